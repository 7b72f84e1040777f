/*
 * Collects a typed card number, expiry month, year and CVV, and checks them in that order when the
 * button is clicked. The first failed check shows a toast and keeps the screen open; if all pass,
 * the screen returns number, month and year as strings with RESULT_OK.
 */
package ua.renlalix.mercurypay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Calendar;

public class ManualPayActivity extends SherlockActivity {
	EditText ed_card;
	EditText ed_mm;
	EditText ed_yy;
	EditText ed_cvv;
	Button pay;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_pay_activity);
		ed_card = (EditText) findViewById(R.id.manual_pay_card);
		ed_mm = (EditText) findViewById(R.id.manual_pay_mounth);
		ed_yy = (EditText) findViewById(R.id.manual_pay_year);
		ed_cvv = (EditText) findViewById(R.id.manual_pay_cvv);
		pay = (Button) findViewById(R.id.manual_pay_btn);
		ed_card.setNextFocusDownId(R.id.manual_pay_mounth);
		ed_mm.setNextFocusDownId(R.id.manual_pay_year);
		ed_yy.setNextFocusDownId(R.id.manual_pay_cvv);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s_card = ed_card.getText().toString();
				String s_month = ed_mm.getText().toString();
				String s_year = ed_yy.getText().toString();
				String s_cvv = ed_cvv.getText().toString();
				// Only the length is checked here, and fewer than 16 characters are rejected.
				if(s_card.length()<16) {
					Toast.makeText(ManualPayActivity.this,getString(R.string.wrong_card),Toast.LENGTH_SHORT).show();
					return;
				}
				short sh_month = 0;
				try {
					sh_month = Short.parseShort(s_month);
					// The month must parse to 1 through 12 and have at least two characters, so
					// "05" passes and "5" fails.
					if(sh_month < 1 || sh_month > 12 || s_month.length()<2) {
						throw new Exception();
					}
				} catch(Exception e) {
					Toast.makeText(ManualPayActivity.this,getString(R.string.wrong_month),Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					short sh_year = Short.parseShort(s_year);
					// Two-digit years are compared with the current year minus 2000, and that
					// value up to ten more passes.
					int i_year = Calendar.getInstance().get(Calendar.YEAR)-2000;
					if(sh_year < i_year || sh_year > i_year+10) {
						throw new Exception();
					}
				} catch(Exception e) {
					Toast.makeText(ManualPayActivity.this,getString(R.string.wrong_year),Toast.LENGTH_SHORT).show();
					return;
				}
				// The CVV needs at least three characters, but the result carries only number,
				// month and year.
				if(s_cvv.length()<3) {
					Toast.makeText(ManualPayActivity.this,"Введите CVV",Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("card_number",s_card);
				intent.putExtra("card_month",s_month);
				intent.putExtra("card_year",s_year);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}
}
