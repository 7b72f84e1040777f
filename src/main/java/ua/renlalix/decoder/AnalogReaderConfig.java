package ua.renlalix.decoder;

/**
 * Settings of the audio-jack reader. The defaults read track 2, which starts with ';' and ends
 * with '?'.
 */
public class AnalogReaderConfig implements ReaderConfig {
    private int mBoostLevel = 0;
    private int mSkipCount = 0;
    private int mFrameSize;
    private int mQuorum = 1;
    private int mTrackLen = 40;
    private char mStartChunk = ';';
    private char mEndChunk = '?';
    private boolean mUseNative = false;
    private boolean mNeedReset = false;

    public int getBoostLevel() {
        return mBoostLevel;
    }

    public void setBoostLevel(final int boostLevel) {
        mBoostLevel = boostLevel;
    }

    public int getSkipCount() {
        return mSkipCount;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public void setFrameSize(final int frameSize) {
        mFrameSize = frameSize;
    }

    public int getQuorum() {
        return mQuorum;
    }

    public int getTrackLen() {
        return mTrackLen;
    }

    public char getStartChunk() {
        return mStartChunk;
    }

    public char getEndChunk() {
        return mEndChunk;
    }

    public boolean isUseNative() {
        return mUseNative;
    }

    public boolean isNeedReset() {
        return mNeedReset;
    }
}
