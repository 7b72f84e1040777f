/*
 * Stand-in for the native library DecoderNative, which is not in the sources and can't be built
 * here: a Robolectric shadow of DecoderNative's native methods. nativeCreateDecoder keeps the
 * track settings (length, start and end characters) and ignores the signal ones (boost, skip,
 * frame size, quorum); nativeLoopDecoder takes the samples the recorder loop hands on, leaves their
 * demodulation to audio.pulse.PulseDecoder and reports each swipe back through the jniCallback
 * methods, until nativeStopDecoder.
 */
package stubs;

import audio.pulse.PulseDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(className = "ua.renlalix.decoder.DecoderNative", isInAndroidSdk = false)
public class ShadowDecoderNative {

    /** Samples kept while no swipe has begun, and the silence kept before a swipe's lead-in. */
    private static final int IDLE_KEEP = 44100;
    private static final int LEAD = 1500;
    /** Samples after the end of a swipe that decodeFrame needs to close it. */
    private static final int TAIL = 200;

    @RealObject
    private Object decoder;

    private int trackLen;
    private char startChunk;
    private char endChunk;
    private final BlockingQueue<short[]> frames = new LinkedBlockingQueue<short[]>();
    private volatile boolean stopRequested;

    @Implementation
    protected void nativeCreateDecoder(int boostLevel, int skipCount, int frameSize, int quorum, int trackLen, char start, char end) {
        this.trackLen = trackLen;
        this.startChunk = start;
        this.endChunk = end;
        frames.clear();
        stopRequested = false;
    }

    @Implementation
    protected void nativeDestroyDecoder() {
        frames.clear();
    }

    @Implementation
    protected void nativeStopDecoder() {
        stopRequested = true;
    }

    /** Called by the recorder loop with each frame it reads. */
    void feed(short[] samples) {
        frames.add(samples);
    }

    @Implementation
    protected void nativeLoopDecoder() throws InterruptedException {
        short[] buf = new short[0];
        int sync = -1;
        while (!stopRequested) {
            short[] frame = frames.poll(20, TimeUnit.MILLISECONDS);
            if (frame == null) {
                continue;
            }
            if (sync < 0 && buf.length > IDLE_KEEP) {
                buf = Arrays.copyOfRange(buf, buf.length - IDLE_KEEP, buf.length);
            }
            short[] joined = Arrays.copyOf(buf, buf.length + frame.length);
            System.arraycopy(frame, 0, joined, buf.length, frame.length);
            buf = joined;
            if (sync < 0) {
                int s = PulseDecoder.findSyncStart(buf, 1, buf.length);
                if (s >= 0 && PulseDecoder.detectPreamble(buf, s, buf.length)) {
                    sync = s;
                    callback("jniCallbackStart");
                }
            }
            if (sync >= 0 && PulseDecoder.detectEndPulse(buf, sync, buf.length - TAIL)) {
                short[] swipe = Arrays.copyOfRange(buf, Math.max(0, sync - LEAD), buf.length);
                byte[] val = new byte[trackLen + 1];
                report(val, PulseDecoder.decodeFrame(swipe, swipe.length, val));
                buf = new short[0];
                sync = -1;
                callback("jniCallbackWait");
            }
        }
        stopRequested = false;
    }

    /** The frame's bytes before its CRC hold the track between the start and end characters. */
    private void report(byte[] val, int count) {
        String data = new String(val, 0, Math.max(0, count - 1), StandardCharsets.US_ASCII);
        int start = data.indexOf(startChunk);
        int end = start < 0 ? -1 : data.indexOf(endChunk, start + 1);
        int sep = start < 0 ? -1 : data.indexOf('=', start);
        if (end < 0 || sep < 0 || sep + 5 > end) {
            callback("jniCallbackFail");
            return;
        }
        String track = data.substring(start, end + 1);
        String pan = data.substring(start + 1, sep);
        try {
            short year = Short.parseShort(data.substring(sep + 1, sep + 3));
            short month = Short.parseShort(data.substring(sep + 3, sep + 5));
            String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
            ReflectionHelpers.callInstanceMethod(decoder, "jniCallbackSuccess",
                    ClassParameter.from(String.class, track),
                    ClassParameter.from(String.class, masked),
                    ClassParameter.from(short.class, month),
                    ClassParameter.from(short.class, year));
        } catch (RuntimeException e) {
            callback("jniCallbackFail");
        }
    }

    private void callback(String name) {
        ReflectionHelpers.callInstanceMethod(decoder, name);
    }
}
