/*
 * Shows the payment failure layout; EnterActivity finishes itself when this screen returns.
 */
package ua.renlalix.mercurypay;

import android.app.Activity;
import android.os.Bundle;

public class PaymentFailActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_fail_activity);
	}
}
