/*
 * Stand-in for the audio-jack magnetic-stripe reader, a device that can't be had here. It plugs
 * and unplugs itself (the sticky headset-plug broadcast and the wired-headset state) and swipes
 * cards into the microphone that RecordMethodJNI's AudioRecord reads, paced like a microphone: a
 * swipe is the card's track 2 and its CRC-8 byte as the 44.1 kHz pulse train that
 * audio.pulse.PulseDecoder reads.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CardReader implements ShadowAudioRecord.AudioRecordSource {

    private static final int RATE = 44100;
    private static final short LEVEL = 20000;
    /** A narrow half-cycle is PulseDecoder.baseUnit samples long, a wide one twice that. */
    private static final int NARROW = 11;
    private static final int WIDE = 22;
    private static final int LEAD_IN = 40;
    private static final int SILENCE = 2000;

    private final Context context;
    private short[] swipe = new short[0];
    private int swipePos;

    private CardReader(Context context) {
        this.context = context;
    }

    /** Becomes the microphone of every AudioRecord. */
    public static CardReader attach(Context context) {
        CardReader reader = new CardReader(context);
        ShadowAudioRecord.setSource(reader);
        return reader;
    }

    public void plug() {
        setPlugged(true);
    }

    public void unplug() {
        setPlugged(false);
    }

    private void setPlugged(boolean plugged) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
    }

    /** Swipes a card with this track 2 (sentinels included). */
    public void swipe(String track) {
        play(pulseTrain(frame(track)));
    }

    /** Swipes a card whose signal loses one bit: its CRC-8 no longer checks. */
    public void swipeDamaged(String track) {
        byte[] frame = frame(track);
        frame[frame.length / 2] ^= 0x10;
        play(pulseTrain(frame));
    }

    private synchronized void play(short[] signal) {
        swipe = signal;
        swipePos = 0;
    }

    /** The track's bytes followed by their CRC-8 (polynomial 0x07). */
    public static byte[] frame(String track) {
        byte[] data = track.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = Arrays.copyOf(data, data.length + 1);
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        frame[data.length] = (byte) crc;
        return frame;
    }

    /**
     * Silence, a lead-in of narrow half-cycles, one wide half-cycle that starts the data at bit 1,
     * then each bit most significant first: a bit that differs from the one before is a wide
     * half-cycle; a repeated bit is two narrow ones, or one right after a wide or the start. A last
     * narrow half-cycle closes the data, then silence.
     */
    public static short[] pulseTrain(byte[] frame) {
        short[] out = new short[2 * SILENCE + (LEAD_IN + 2 + frame.length * 8 * 2) * WIDE];
        int pos = SILENCE;
        int sign = 1;
        for (int i = 0; i < LEAD_IN; i++, sign = -sign) {
            pos = halfCycle(out, pos, NARROW, sign);
        }
        pos = halfCycle(out, pos, WIDE, sign);
        sign = -sign;
        int bit = 1;
        boolean single = true;
        for (byte b : frame) {
            for (int i = 7; i >= 0; i--) {
                int next = (b >> i) & 1;
                if (next != bit) {
                    pos = halfCycle(out, pos, WIDE, sign);
                    sign = -sign;
                    bit = next;
                    single = true;
                    continue;
                }
                for (int n = single ? 1 : 2; n > 0; n--, sign = -sign) {
                    pos = halfCycle(out, pos, NARROW, sign);
                }
                single = false;
            }
        }
        pos = halfCycle(out, pos, NARROW, sign);
        return Arrays.copyOf(out, pos + SILENCE);
    }

    private static int halfCycle(short[] out, int pos, int width, int sign) {
        Arrays.fill(out, pos, pos + width, (short) (sign * LEVEL));
        return pos + width;
    }

    /** The microphone: waits as long as the samples last, and gives the swipe or silence. */
    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        try {
            Thread.sleep(sizeInShorts * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            int n = Math.min(sizeInShorts, swipe.length - swipePos);
            System.arraycopy(swipe, swipePos, audioData, offsetInShorts, n);
            Arrays.fill(audioData, offsetInShorts + n, offsetInShorts + sizeInShorts, (short) 0);
            swipePos += n;
        }
        return sizeInShorts;
    }
}
