/*
 * Screen that collects a signature drawn on a TouchView plus an e-mail address, and returns both
 * to the caller. The clear button empties the drawing. The confirm button turns the view into a
 * PNG, Base64-encodes it and finishes with RESULT_OK, putting the image in "sign_value" and the
 * address in "sign_email".
 */
package ua.renlalix.mercurypay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;

import ua.renlalix.mercurypay.ui.TouchView;

public class SignPaymentActivity extends SherlockActivity implements View.OnClickListener {

	private TouchView sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_payment_activity);

		sign = (TouchView) findViewById(R.id.touchViewSign);

		Button clearButton = (Button)findViewById(R.id.bSignClear);
		clearButton.setOnClickListener(this);
		Button bSignOn = (Button) findViewById(R.id.bConfirm);
		bSignOn.setOnClickListener(this);

		// set action bar title
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.title_activity_sign_payment);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bSignClear) {
			clearSign();			
		} else if (v.getId() == R.id.bConfirm) {
			returnSign();
		}
	}

	private void clearSign()
	{
		sign.clear();
	}

	private void returnSign()
	{
		Intent intent = new Intent();
		EditText emailText = (EditText) findViewById(R.id.etEmailSign);
		String mail = emailText.getText().toString();
		intent.putExtra("sign_email", mail);
		// The drawing cache must be enabled before getDrawingCache, or there is no bitmap of the
		// drawn signature to copy.
		sign.setDrawingCacheEnabled(true);
		Bitmap bm = Bitmap.createBitmap(sign.getDrawingCache());
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, bao);
		// Base64 text lets the binary PNG travel as a String extra. Base64.DEFAULT inserts line
		// breaks into the encoded text.
		String signBase64 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
		intent.putExtra("sign_value", signBase64);
		setResult(Activity.RESULT_OK, intent);
		finish(); 
	}

}
