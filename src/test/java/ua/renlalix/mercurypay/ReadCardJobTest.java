package ua.renlalix.mercurypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CardReader;
import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ReadCardJobTest {

	private static final String TRACK = ";4111111111111111=3012101?";

	@Rule
	public AppRule app = new AppRule();

	@Test
	public void swipedCardIsReadAndPaidWithItsTrack() {
		CardReader reader = CardReader.attach(RuntimeEnvironment.getApplication());
		app.pay("DELIVERY", "1001");
		app.click(R.id.bPayStart);
		ReadCardActivity screen = (ReadCardActivity) app.host.top();
		assertEquals(screen.getString(R.string.text_read_card_reader_not_found), app.text(R.id.tvCardReaderHint));

		reader.plug();
		app.host.settle();
		assertEquals(screen.getString(R.string.text_read_card_put_card), app.text(R.id.tvCardReaderHint));

		reader.swipeDamaged(TRACK);
		assertTrue(app.host.waitFor(() -> screen.getString(R.string.text_read_card_try_again).equals(app.text(R.id.tvCardReaderStatus)), 5000));

		reader.swipe(TRACK);
		assertTrue(app.host.waitFor(() -> app.host.top() instanceof EnterActivity, 5000));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse(t.getName(), t.getName().equals("RecorderThread") || t.getName().equals("DecoderThread"));
		}
		assertEquals(screen.getString(R.string.text_main_card_read), app.text(R.id.tvPaymentHint));

		app.type(R.id.etPhonePayer, "+380501234567");
		app.click(R.id.bPayStart);
		assertTrue(app.host.top() instanceof SignPaymentActivity);
		List<PaymentServer.Payment> payments = app.server.payments();
		assertEquals("pr", payments.get(0).status);
	}
}
