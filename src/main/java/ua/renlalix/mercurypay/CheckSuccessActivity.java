package ua.renlalix.mercurypay;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Tells that the check was sent. EnterActivity reads no result from it.
 */
public class CheckSuccessActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_success_activity);
	}
}
