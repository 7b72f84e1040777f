package audio.pulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.CardReader;

@RunWith(RobolectricTestRunner.class)
public class PulseDecoderTest {

	private static final byte[] FRAME = CardReader.frame(";4111111111111111=3012101?");

	@Test
	public void frameDecodesToItsBytes() {
		short[] pcm = CardReader.pulseTrain(FRAME);
		int sync = PulseDecoder.findSyncStart(pcm, 1, pcm.length);
		assertTrue(sync > 0);
		assertTrue(PulseDecoder.detectPreamble(pcm, 1, pcm.length));
		assertTrue(PulseDecoder.detectEndPulse(pcm, sync, pcm.length));

		byte[] val = new byte[64];
		assertEquals(FRAME.length, PulseDecoder.decodeFrame(pcm, pcm.length, val));
		assertArrayEquals(FRAME, Arrays.copyOf(val, FRAME.length));
	}

	@Test
	public void oneDamagedBitFailsTheCrc() {
		byte[] damaged = FRAME.clone();
		damaged[5] ^= 0x01;
		short[] pcm = CardReader.pulseTrain(damaged);

		assertTrue(PulseDecoder.detectPreamble(pcm, 1, pcm.length));
		assertEquals(0, PulseDecoder.decodeFrame(pcm, pcm.length, new byte[64]));
	}

	@Test
	public void frameLargerThanTheBufferGivesNothing() {
		short[] pcm = CardReader.pulseTrain(FRAME);

		assertEquals(0, PulseDecoder.decodeFrame(pcm, pcm.length, new byte[FRAME.length - 1]));
	}

	@Test
	public void silenceGivesNothing() {
		short[] pcm = new short[30000];

		assertEquals(-1, PulseDecoder.findSyncStart(pcm, 1, pcm.length));
		assertFalse(PulseDecoder.detectPreamble(pcm, 1, pcm.length));
		assertEquals(0, PulseDecoder.decodeFrame(pcm, pcm.length, new byte[64]));
	}

	@Test
	public void quietNoiseGivesNothing() throws InterruptedException {
		Random random = new Random(1);
		short[] pcm = new short[50000];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (random.nextGaussian() * 300);

		// Robolectric's own timeout cannot stop a loop that spins, so the decoding gets a thread of its own.
		int[] count = {-1};
		Thread decoding = new Thread(() -> count[0] = PulseDecoder.decodeFrame(pcm, pcm.length, new byte[64]));
		decoding.setDaemon(true);
		decoding.start();
		decoding.join(5000);
		assertFalse("decodeFrame still running after 5 s", decoding.isAlive());
		assertEquals(0, count[0]);
	}

	@Test
	public void buzzAfterTheLeadInGivesNothing() {
		// Silence, the lead-in and the wide half-cycle that starts the data, then 3-sample
		// half-cycles to the end of the recording
		short[] pcm = new short[70000];
		int pos = 20000;
		for (int i = 0; pos + 3 <= pcm.length; i++) {
			int width = i < 40 ? 11 : i == 40 ? 22 : 3;
			Arrays.fill(pcm, pos, pos + width, (short) (i % 2 == 0 ? 10000 : -10000));
			pos += width;
		}

		assertEquals(0, PulseDecoder.decodeFrame(pcm, pcm.length, new byte[64]));
	}

	@Test
	public void logGoesToItsTagOnlyWhenEnabled() {
		short[] pcm = CardReader.pulseTrain(FRAME);
		PulseDecoder.configureLog("", true);
		PulseDecoder.detectPreamble(pcm, 1, pcm.length);
		assertEquals("Detect Begin....", ShadowLog.getLogsForTag("gd-seed").get(0).msg);

		ShadowLog.reset();
		PulseDecoder.configureLog("reader", false);
		PulseDecoder.detectPreamble(pcm, 1, pcm.length);
		assertTrue(ShadowLog.getLogsForTag("reader").isEmpty());
	}
}
