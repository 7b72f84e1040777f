package ua.renlalix.mercurypay;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Tells that the check was sent. EnterActivity starts it with REQUEST_PAYMENT_SIGN, so it returns
 * no result: RESULT_OK there would be read as a new signature.
 */
public class CheckSuccessActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_success_activity);
	}
}
