/*
 * Stand-in for the native library RecorderJNI, which is not in the sources and can't be built
 * here: a Robolectric shadow of RecordMethodJNI's native loop. While the decoder is open it reads
 * RecordMethodJNI's AudioRecord a frame at a time and hands the samples to the decoder loop.
 */
package stubs;

import android.media.AudioRecord;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

@Implements(className = "ua.renlalix.decoder.RecordMethodJNI", isInAndroidSdk = false)
public class ShadowRecordMethodJNI {

    @RealObject
    private Object recordMethod;

    @Implementation
    protected void loopDecoderWithJNIRecorder(int frameSize, boolean needReset,
            @ClassName("ua.renlalix.decoder.DecoderNative") Object decoder) throws IOException {
        AudioRecord record = ReflectionHelpers.getField(recordMethod, "mAudioRecord");
        Object mutex = ReflectionHelpers.getField(decoder, "mMutexIsOpen");
        ShadowDecoderNative target = Shadow.extract(decoder);
        short[] frame = new short[frameSize];
        while (true) {
            synchronized (mutex) {
                if (!(Boolean) ReflectionHelpers.getField(decoder, "mFlagIsOpen")) {
                    return;
                }
            }
            int n = record.read(frame, 0, frameSize);
            if (n < 0) {
                throw new IOException("AudioRecord.read: " + n);
            }
            target.feed(Arrays.copyOf(frame, n));
        }
    }
}
