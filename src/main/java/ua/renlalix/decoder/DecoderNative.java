package ua.renlalix.decoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Random;

/**
 * Drives the native decoder from microphone audio. Headset plug events switch it between enabled
 * and paused while switched on.
 */
final class DecoderNative extends Decoder {
    static {
        System.loadLibrary("DecoderNative");
    }
    private final Context mContext;
    private AudioTrack mAudioTrack;

    private boolean mFlagIsOpen = false;
    private boolean mFlagIsSwitched = false;
    private final Object mMutexIsOpen = new Object();
    private int mNativeData;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        private static final int STATE_UNPLUGGED = 0;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A real plug broadcast replaces the 500 ms fallback check posted by switchOn.
            if (mTimeoutHandler.hasMessages(MSG_TIMEOUT)) {
                mTimeoutHandler.removeMessages(MSG_TIMEOUT);
            }
            // true means unplugged: state 0 is the unplugged value.
            boolean unplugged = intent.getExtras().getInt("state") == STATE_UNPLUGGED;
            processPlugState(unplugged);
        }
    };

    private static final int MSG_TIMEOUT = 1;
    private final Handler mTimeoutHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    onSwitchStatusTimeout();
                    break;
            }
        }
    };

    private RecordMethod mRecordMethod;

    private Thread mRecorderThread;

    private Thread mDecoderThread;

    private final AudioManager mAudioManager;

    private final AnalogReaderConfig mConfig;

    /**
     * Fallback when no plug broadcast arrives within 500 ms. The plug state comes from
     * isWiredHeadsetOn instead.
     */
    private void onSwitchStatusTimeout() {
        processPlugState(!mAudioManager.isWiredHeadsetOn());
    }

    /**
     * resume throws if already open, so a repeated plugged state must not reach it twice.
     */
    private void processPlugState(boolean unplugged) {
        if (unplugged) {
            if (mFlagIsSwitched) {
                this.pause();
            }
            performDecodeDisable();
        } else {
            performDecodeEnable();
            this.resume();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // switchOff (via pause) must clear mFlagIsOpen before this object is collected.
        if (mFlagIsOpen) {
            throw new IllegalStateException(DecoderNative.class.getSimpleName() + " was not closed exception");
        }
    }

    DecoderNative(final Context context, final EventListener eventListener) {
        super(eventListener);

        this.mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mConfig = new AnalogReaderConfig();
        // RecordMethod's constructor reads getConfig(), so mConfig must be assigned before this
        // line.
        mRecordMethod = mConfig.isUseNative() ? new RecordMethodSLES(this) : new RecordMethodJNI(this);
    }

    @Override
    public final void switchOn() {
        mFlagIsSwitched = true;
        // 44100 * 2 = 88200, used both as the buffer size and as the sample count.
        final int lenOfTone = mRecordMethod.frequency * 2;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mRecordMethod.frequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, lenOfTone, AudioTrack.MODE_STATIC);
        mAudioTrack.setStereoVolume(1.0F, 1.0F);
        Random rnd = new Random();
        // Every sample gets the same random value, in the range -32000 to 27999.
        int val = rnd.nextInt(60000);
        short [] track = new short[lenOfTone];
        // Writes in pairs, so lenOfTone must stay even; 88200 is.
        for (int i = 0; i < track.length; i += 2) {
            short sval = (short)(val - 32000);
            track[i] = sval;
            track[i + 1] = sval;
        }
        mAudioTrack.write(track, 0, track.length);
        // Loops frames 0 to 200 indefinitely (-1) once play() starts in resume.
        mAudioTrack.setLoopPoints(0, 200, -1);
        // The native decoder must exist before resume starts nativeLoopDecoder.
        nativeCreateDecoder(mConfig.getBoostLevel(), mConfig.getSkipCount(), mConfig.getFrameSize(),
                mConfig.getQuorum(), mConfig.getTrackLen(), mConfig.getStartChunk(), mConfig.getEndChunk());
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Posted before registering so that onReceive can cancel it. The plug action is sticky, so
        // the current state is normally delivered right after registration.
        mTimeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 500);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public final void switchOff() {
        // Threads are stopped before the native decoder they use is destroyed.
        this.pause();
        nativeDestroyDecoder();
        mConfig.setBoostLevel(0);
        performDecodeDisable();
        mContext.unregisterReceiver(mBroadcastReceiver);
        destroyInstance();
        mFlagIsSwitched = false;
        mAudioTrack.release();
    }

    @Override
    public final boolean isSwitchedOn() {
        return mFlagIsSwitched;
    }

    @Override
    public final ReaderConfig getConfig() {
        return mConfig;
    }

    protected void pause() {
        // Clearing the flag under the lock makes a second pause a no-op.
        synchronized (mMutexIsOpen) {
            if (!mFlagIsOpen) {
                return;
            }
            mFlagIsOpen = false;
        }
        
        try {
			// The recorder loop must end before its recorder is destroyed.
			mRecorderThread.join();
		} catch (InterruptedException e) {}
		
		try {
			mRecordMethod.destroyRecorder();
		} catch (IOException e) {}

        // Lets nativeLoopDecoder return so the join below can finish.
        nativeStopDecoder();
        
        try {
			mDecoderThread.join();
		} catch (InterruptedException e) {}
        mAudioTrack.pause();
    }

    protected void resume() {
        synchronized (mMutexIsOpen) {
            if (mFlagIsOpen) {
                throw new RuntimeException("DecoderBlackImpl already opened");
            }
        }

        synchronized (mMutexIsOpen) {
            mFlagIsOpen = true;
        }

        try {
            mAudioTrack.play();
        }
        catch (Exception e) {
        }
        //тред для декодирования аудиопотока
        mDecoderThread = new Thread("DecoderThread"){
            @Override
    	    public void run() {
    	    	nativeLoopDecoder();
    	    }
    	};
    	
    	//тред для записи аудиопотока
        mRecorderThread = new Thread("RecorderThread") {
            @Override
            public void run() {
                try {
                    mRecordMethod.createRecorder();
                    // The decoder thread starts only after createRecorder succeeds. If it fails,
                    // pause's join on the unstarted thread returns at once.
                    mDecoderThread.start();
                    mRecordMethod.loopRecorder(DecoderNative.this);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        mRecorderThread.setPriority(Thread.MAX_PRIORITY);
        mRecorderThread.start();
    }

    /**
     * Called from native code. Note that Card takes masked first and year before month.
     */
    private void jniCallbackSuccess(final String track, final String masked, final short month, final short year) {
        performDecodeSuccess(new Card(masked, track, year, month));
    }

    private void jniCallbackFail() {
        performDecodeFail();
    }

    private void jniCallbackStart() {
        performDecodeStart();
    }

    private void jniCallbackWait() {
        performDecodeWait();
    }
    
    private native void nativeCreateDecoder(int boostLevel, int skipCount, int frameSize, int quorum, int trackLen, char start, char end);
    
    private native void nativeDestroyDecoder();
    
    private native void nativeLoopDecoder();
    
    private native void nativeStopDecoder();
}
