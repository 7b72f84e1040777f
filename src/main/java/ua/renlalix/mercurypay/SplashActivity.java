package ua.renlalix.mercurypay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash screen for a moment and returns to the caller, which goes on from
 * onActivityResult whatever the result code.
 */
public class SplashActivity extends Activity {

	private static final int SPLASH_DELAY = 1500;

	private Handler mHandler = new Handler();
	private Runnable mFinish = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		mHandler.postDelayed(mFinish, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mFinish);
		super.onDestroy();
	}
}
