package ua.renlalix.mercurypay;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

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

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
