/*
 * Screen that waits for a card swipe through a card reader and returns the card data to the
 * activity that started it. onCreate builds the views and gets a Decoder that reports to this
 * activity through the listener callbacks below. Those callbacks move the screen between three
 * display states: ready, no reader found, and read failed. A successful decode finishes the screen
 * with the card fields as extras. The manual button instead finishes with a flag telling the
 * caller to take card data by hand. The reader is switched off in onPause and on again in
 * onResume, so it runs only while this screen is in front.
 */
package ua.renlalix.mercurypay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import ua.renlalix.decoder.Card;
import ua.renlalix.decoder.Decoder;
import ua.renlalix.decoder.MaskedCard;

public class ReadCardActivity extends SherlockActivity  implements Decoder.EventListener{

	private TextView hintView,statusView;
	private ImageView ivFail;
	private Decoder cardDecoder;
	Button manual;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_card_activity);

		// link ui elements with resources
		ivFail = (ImageView) findViewById(R.id.ivCardReadFail);
		hintView = (TextView) findViewById(R.id.tvCardReaderHint);
		statusView = (TextView) findViewById(R.id.tvCardReaderStatus);
		
		// Start in the ready state. The failure icon is gone and the status line is invisible but
		// keeps its space until a decoder callback changes it.
		ivFail.setVisibility(View.GONE);
		hintView.setText(getString(R.string.text_read_card_put_card));
		statusView.setVisibility(View.INVISIBLE);

		// set action bar title
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getString(R.string.title_activity_read_card));
		
		manual = (Button) findViewById(R.id.read_card_manual_btn);
		manual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Both exits return RESULT_OK, so the caller must check the "manual_pay" extra to
				// tell a manual choice from a decoded card.
				intent.putExtra("manual_pay", true);
				setResult(Activity.RESULT_OK, intent);
				ReadCardActivity.this.finish();
			}
		});

		// create Decoder instance
		
		Decoder.ReaderType rt = Decoder.ReaderType.analog;
		// The reader type is always analog here.
		cardDecoder = Decoder.getInstance(rt, this, this);

		// switch the reader on if it is off
		if(!cardDecoder.isSwitchedOn())
			cardDecoder.switchOn();

	}

	// set NOT_READ status
	private void setStatusCardNotRead(){
		hintView.setText(getString(R.string.text_read_card_put_card));
		ivFail.setVisibility(View.VISIBLE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(getString(R.string.text_read_card_try_again));
		statusView.setGravity(Gravity.LEFT);
	}

	// set NO_DEVICE status
	private void setStatusNoDevice(){
		hintView.setText(getString(R.string.text_read_card_reader_not_found));
		ivFail.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(getString(R.string.text_read_card_insert_reader));
		statusView.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	// set READY status
	private void setStatusReady(){
		hintView.setText(getString(R.string.text_read_card_put_card));
		ivFail.setVisibility(View.GONE);
		statusView.setVisibility(View.INVISIBLE);
	}

	// Override Decoder handlers
	@Override
	public void onDecodeSuccess(MaskedCard result) {
		// The listener receives a MaskedCard, and the track, PAN, month and year are read from it
		// as a Card.
		Card card = (Card) result;
		Intent intent = new Intent();
		intent.putExtra("card_track", card.track);
		intent.putExtra("card_pan", card.pan);
		intent.putExtra("card_month", card.month);
		intent.putExtra("card_year", card.year);
		setResult(Activity.RESULT_OK, intent);
		finish(); 
	}

	@Override
	public void onDecodeFail() {
		// Nothing finishes the activity here, so the screen stays open with the retry message for
		// another swipe.
		setStatusCardNotRead();
	}

	@Override
	public void onDecodeStart() {
		// no implementation	
	}

	@Override
	public void onDecodeWait() {
		// no implementation 
	}

	@Override		
	public void onDecodeEnable() {
		setStatusReady();				
	}
	
	@Override
	public void onDecodeDisable() {
		setStatusNoDevice();		
	}

	@Override
	protected void onPause() {
		// The reader is switched off before super.onPause, so it does not keep running while
		// another screen is in front.
		if(cardDecoder.isSwitchedOn())
			cardDecoder.switchOff();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!cardDecoder.isSwitchedOn())
			cardDecoder.switchOn();
	}

	@Override 
	protected void onDestroy() {
		cardDecoder = null;
		super.onDestroy();
	}


}
