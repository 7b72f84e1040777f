package ua.renlalix.decoder;

import java.io.IOException;

/**
 * Capture, loop and teardown all run in native code. Java passes only the config's frame size and
 * reset flag.
 */
class RecordMethodSLES extends RecordMethod {
    static {
        System.loadLibrary("RecorderSLES");
    }

    private int mNativeData;

    @Override
    public void createRecorder() throws IOException {
        // Uses the frame size RecordMethod's constructor stored in config.
        nativeCreateRecorder(mConfig.getFrameSize());
    }

    @Override
    public void loopRecorder(DecoderNative decoder) throws IOException {
        nativeLoopDecoderWithNativeRecorder(mConfig.isNeedReset(), decoder);
    }

    @Override
    public void destroyRecorder() throws IOException {
        nativeDestroyRecorder();
    }

    public RecordMethodSLES(final DecoderNative decoder) {
        super(decoder);
    }


    private native void nativeCreateRecorder(int frameSize) throws IOException;

    private native void nativeDestroyRecorder();

    private native void nativeLoopDecoderWithNativeRecorder(boolean needReset, DecoderNative decoder) throws IOException;
}
