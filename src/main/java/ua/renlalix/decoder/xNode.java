package ua.renlalix.decoder;

public abstract class xNode {
    public interface DecodeResultListener {
        void onDecodeSuccess(SecuredCard card);

        void onDecodeFailed();
    }

    /**
     * The result goes to decodeResultListener, either success or failure.
     */
    public abstract void decode(final String track1, final String track2, final Decoder.ReaderType readerType, final DecodeResultListener decodeResultListener);
}
