package ua.renlalix.decoder;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Captures through a Java AudioRecord, while the decode loop runs in native code with the frame
 * size and reset flag from config.
 */
class RecordMethodJNI extends RecordMethod {
    static {
        System.loadLibrary("RecorderJNI");
    }
    private AudioRecord mAudioRecord;
    private int mNativeData;

    @Override
    public void createRecorder() throws IOException {
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                frequency, channelConfiguration, audioEncoding, mConfig.getFrameSize());
        // Recording starts here, before the native loop is entered from loopRecorder.
        mAudioRecord.startRecording();
    }

    @Override
    public void loopRecorder(DecoderNative decoder) throws IOException {
        loopDecoderWithJNIRecorder(mConfig.getFrameSize(), mConfig.isNeedReset(), decoder);
    }

    @Override
    public void destroyRecorder() throws IOException {
        // Stop precedes release; nulling prevents reuse after release.
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }

    public RecordMethodJNI(final DecoderNative decoder) {
        super(decoder);
    }

    private native void loopDecoderWithJNIRecorder(int frameSize, boolean needReset, DecoderNative decoder) throws IOException;
}
