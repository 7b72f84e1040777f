package ua.renlalix.mercurypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignPaymentActivityTest {

	private SignPaymentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(SignPaymentActivity.class).setup().get();
		View pad = activity.findViewById(R.id.touchViewSign);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 20, 0));
	}

	private int darkPixels() {
		activity.findViewById(R.id.bConfirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		byte[] png = Base64.decode(shadowOf(activity).getResultIntent().getStringExtra("sign_value"), Base64.DEFAULT);
		Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
		int dark = 0;
		for (int x = 0; x < bm.getWidth(); x++) {
			for (int y = 0; y < bm.getHeight(); y++) {
				if (Color.red(bm.getPixel(x, y)) < 128) dark++;
			}
		}
		return dark;
	}

	@Test
	public void returnsThePngOfTheStrokesAndTheMail() {
		((EditText) activity.findViewById(R.id.etEmailSign)).setText("payer@example.com");

		assertTrue(darkPixels() > 50);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("payer@example.com", result.getStringExtra("sign_email"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clearWipesTheStrokes() {
		activity.findViewById(R.id.bSignClear).performClick();

		assertEquals(0, darkPixels());
	}
}
