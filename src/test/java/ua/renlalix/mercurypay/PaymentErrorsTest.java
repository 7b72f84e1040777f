package ua.renlalix.mercurypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentErrorsTest {

	@Rule
	public AppRule app = new AppRule();

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void unknownTerminalGetsTheServersMessage() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0000");

		app.host.launch(ArchiveActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals("Терминал 0000 не зарегистрирован", app.toast());
		app.pay("DELIVERY", "1001");
		assertEquals("Терминал 0000 не зарегистрирован", app.toast());
		assertEquals("", app.text(R.id.tvReceiverName));
	}

	@Test
	public void badStartsUnknownAndPaidOrdersAreRefused() {
		app.pay("REFUND", "1001");
		assertEquals(string(R.string.text_main_params_error), app.toast());
		app.pay("ORDER", " ");
		assertEquals(string(R.string.text_main_params_error), app.toast());
		app.pay("DELIVERY", "2001");
		assertEquals(string(R.string.text_main_params_fail), app.toast());

		app.payDeliveryByHand("1001");
		app.pay("DELIVERY", "1001");
		assertEquals(string(R.string.text_main_order_payed_yet), app.toast());
		assertTrue(!app.host.top().findViewById(R.id.bPayStart).isEnabled());
	}

	@Test
	public void phoneAndAmountAreCheckedBeforePaying() {
		app.pay("ORDER", "2001");
		app.enterCardByHand(AppRule.CARD, "12", AppRule.YEAR);
		assertEquals(string(R.string.text_main_phone_mandatory), app.toast());
		app.type(R.id.etPhonePayer, "0501234567");
		app.click(R.id.bPayStart);
		assertEquals(string(R.string.text_main_phone_error), app.toast());
		app.type(R.id.etPhonePayer, "+380501234567");
		app.type(R.id.etAmount, "");
		app.click(R.id.bPayStart);
		assertEquals(string(R.string.text_main_amount_mandatory), app.toast());
		app.type(R.id.etAmount, "abc");
		app.click(R.id.bPayStart);
		assertEquals(string(R.string.text_main_amount_param_error), app.toast());
		assertNull(app.server.payments().get(0).status);

		app.type(R.id.etAmount, "0");
		app.click(R.id.bPayStart);
		assertEquals(string(R.string.text_server_error) + "\nНеверная сумма платежа: 0.0", app.toast());
		assertTrue(app.host.top().findViewById(R.id.bPayStart).isEnabled());
	}

	@Test
	public void serverNotAnsweringIsAConnectionError() {
		app.pay("DELIVERY", "1001");
		app.type(R.id.etPhonePayer, "+380501234567");
		app.server.stop();
		app.enterCardByHand(AppRule.CARD, "12", AppRule.YEAR);
		assertEquals(string(R.string.text_connection_error), app.toast());
		assertTrue(app.host.top().findViewById(R.id.bPayStart).isEnabled());

		app.host.launch(ArchiveActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(string(R.string.text_connection_error), app.toast());
	}
}
