package ua.renlalix.mercurypay;

import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.PaymentServer;

/**
 * The app as its users run it: the payment server's stand-in up, the terminal known to it, and
 * the host's activity stack.
 */
public class AppRule extends ExternalResource {

	public static final String CARD = "4111111111111111";
	public static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2000 + 1);

	public PaymentServer server;
	public final Host host = new Host();

	@Override
	protected void before() throws Throwable {
		server = PaymentServer.start();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, server.terminals().get(0));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** EnterActivity started by a caller app with these extras. */
	public EnterActivity pay(String operation, String paymentId) {
		return host.launch(EnterActivity.class, new Intent()
				.putExtra("tag_operation", operation)
				.putExtra("tag_payment_id", paymentId));
	}

	public String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	public void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	public void click(int id) {
		ShadowToast.reset();
		host.top().findViewById(id).performClick();
		host.settle();
	}

	/** From the payment screen: the reader screen, its manual entry, then the typed card. */
	public void enterCardByHand(String card, String month, String year) {
		click(R.id.bPayStart);
		click(R.id.read_card_manual_btn);
		type(R.id.manual_pay_card, card);
		type(R.id.manual_pay_mounth, month);
		type(R.id.manual_pay_year, year);
		type(R.id.manual_pay_cvv, "123");
		click(R.id.manual_pay_btn);
	}

	/** A whole DELIVERY payment, from the caller's start to "finish". */
	public void payDeliveryByHand(String paymentId) {
		pay("DELIVERY", paymentId);
		type(R.id.etPhonePayer, "+380501234567");
		enterCardByHand(CARD, "12", YEAR);
		sign("payer@example.com");
		host.back();
		click(R.id.bPayStart);
	}

	/** On the signature screen: a stroke, the e-mail, confirm. */
	public void sign(String mail) {
		View pad = host.top().findViewById(R.id.touchViewSign);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 90, 60, 0));
		type(R.id.etEmailSign, mail);
		click(R.id.bConfirm);
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
