/*
 * Part of the host stand-in: Robolectric's AudioTrack shadow lacks native_write_short, so the tone
 * DecoderNative.switchOn writes into its static track would leave the track uninitialized. This
 * shadow takes the samples as written.
 */
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowToneTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
