package ua.renlalix.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;

/**
 * Microphone source for DecoderNative. The recorder thread runs createRecorder then loopRecorder;
 * pause calls destroyRecorder after joining that thread.
 */
abstract class RecordMethod {


    public abstract void createRecorder() throws IOException;

    public abstract void loopRecorder(DecoderNative decoder) throws IOException;

    public abstract void destroyRecorder() throws IOException;

    protected final int frequency = 44100;
    protected final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    protected final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    protected final int DEFAULT_FRAME_SIZE;
    protected final AnalogReaderConfig mConfig;
    protected final DecoderNative mDecoder;

    protected RecordMethod(final DecoderNative decoder) {
        mDecoder = decoder;
        mConfig = (AnalogReaderConfig) decoder.getConfig();
        // Minimum buffer for 44100 Hz mono 16-bit, stored in the shared config and overwriting any
        // earlier frame size.
        DEFAULT_FRAME_SIZE = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        mConfig.setFrameSize(DEFAULT_FRAME_SIZE);
    }
}
