package ua.renlalix.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Card reader. getInstance keeps one decoder until it is destroyed; its events reach the listener
 * on the main thread, whatever thread the decoder reports them from.
 */
public abstract class Decoder {

    public enum ReaderType {
        analog
    }

    public interface EventListener {
        void onDecodeSuccess(MaskedCard card);

        void onDecodeFail();

        void onDecodeStart();

        void onDecodeWait();

        void onDecodeEnable();

        void onDecodeDisable();
    }

    private static Decoder sInstance;

    private final EventListener mEventListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected Decoder(final EventListener eventListener) {
        mEventListener = eventListener;
    }

    public static synchronized Decoder getInstance(final ReaderType readerType, final Context context, final EventListener eventListener) {
        if (sInstance == null) {
            switch (readerType) {
                case analog:
                    sInstance = new DecoderNative(context, eventListener);
                    break;
            }
        }
        return sInstance;
    }

    protected static synchronized void destroyInstance() {
        sInstance = null;
    }

    public abstract void switchOn();

    public abstract void switchOff();

    public abstract boolean isSwitchedOn();

    public abstract ReaderConfig getConfig();

    protected void performDecodeSuccess(final MaskedCard card) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeSuccess(card);
            }
        });
    }

    protected void performDecodeFail() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeFail();
            }
        });
    }

    protected void performDecodeStart() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeStart();
            }
        });
    }

    protected void performDecodeWait() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeWait();
            }
        });
    }

    protected void performDecodeEnable() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeEnable();
            }
        });
    }

    protected void performDecodeDisable() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEventListener.onDecodeDisable();
            }
        });
    }
}
