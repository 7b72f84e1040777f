/*
 * Drives a card payment as a step-by-step screen. After a splash screen returns, it authorizes,
 * loads the payment named by the launching intent's extras, then lets one main button walk through
 * card reading, payment, signature and check sending. The int stateApp selects what each click
 * does, and each network step moves it forward or back through HttpHandler callbacks run by
 * APIOperation. Child screens are started for results, and onActivityResult routes their data by
 * request code. isNetworkProcessing blocks the back key during requests, and resultOfPayment
 * decides what result the caller gets on exit.
 */
package ua.renlalix.mercurypay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.mercurypay.model.APIOperation;
import ua.renlalix.mercurypay.model.ApiRequest;
import ua.renlalix.mercurypay.model.AuthRequest;
import ua.renlalix.mercurypay.model.CheckRequest;
import ua.renlalix.mercurypay.model.GetPaymentRequest;
import ua.renlalix.mercurypay.model.HttpHandler;
import ua.renlalix.mercurypay.model.PaymentRequest;

public class EnterActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * States of application
	 */
	private int stateApp;
	private boolean isAuthorized;
	/**
	 * True while a payment or check request is running; onBackPressed ignores the back key then.
	 */
	private boolean isNetworkProcessing;
	/**
	 * -1 before payment, 10 once the payment succeeded, 0 once the check was also sent;
	 * onBackPressed and prepareResult report it to the caller.
	 */
	private int resultOfPayment = -1;

	/**
	 * Application state
	 */
	private static final int STATE_APP_INIT = 100;
	/**
	 * Clicks advance INIT, CARD_READ, PAYMENT_DONE, SIGN_GOT, FINISH in that order, and a failed
	 * payment returns to INIT.
	 */
	private static final int STATE_APP_CARD_READ = 200;
	private static final int STATE_APP_PAYMENT_DONE = 300;
	private static final int STATE_APP_SIGN_GOT = 400;
	private static final int STATE_APP_FINISH = 500;
	
	/**
	 * Request code for startActivityForResult
	 */
	public static final int REQUEST_CARD_NUMBER = 135;
	public static final int REQUEST_PAYMENT_SIGN = 235;
	public static final int SPLASH_MAIN = 1280;
	/**
	 * Each code is matched in onActivityResult; when the FAIL_PAYMENT screen returns, this screen
	 * finishes.
	 */
	public static final int FAIL_PAYMENT = 335;
	public static final int MANUAL_PAY = 336;
	
	/**
	 * Operation to prepare payment
	 */
	private String typeOperation;
	/**
	 * Read from the tag_payment_id extra and sent with both the preparation and the payment
	 * requests.
	 */
	private String paymentIdMercury;

	/**
	 * Terminal params of payment
	 */
	private String terminalId;
	/**
	 * Set either from track characters 1 to 16 or from manual entry.
	 */
	private String cardNumber;
	/**
	 * Set only by manual entry as the month string plus the year string, e.g. "05" + "27" gives
	 * "0527".
	 */
	private String expd;
	private String trackCardPayer;
	private String phonePayer;
	private String emailPayer;
	private String signPayer;

	/**
	 * First taken from the preparation response, then replaced by the payment response's refpay,
	 * which the check request sends.
	 */
	private String refPay;
	private String receiverName;
	private String details;
	private String orderNumber;
	private double amount;

	private ProgressDialog pd;
	private EditText etPhonePayer;
	private EditText etAmount;
	private Button nextButton;
	private TextView tvHint;
	private TextView tvReceiverName;
	private TextView tvPaymentName;
	private String panCardPayer;
	private short monthExpCardPayer;
	private short yearExpCardPayer;
	private MenuItem arch;

	private Handler mHandler = new Handler();
	/**
	 * Posted from onCreate, so the splash screen is started by the main looper after onCreate
	 * returns; its result triggers initActivity.
	 */
	private Runnable mSplashScreen = new Runnable(){
		@Override
		public void run() {
	        Intent startMainIntent = new Intent(EnterActivity.this, SplashActivity.class);
	        startActivityForResult(startMainIntent, SPLASH_MAIN);
		}
		
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler.post(mSplashScreen);
	}

	/**
	 * Builds the main screen with the button disabled and blank texts, enters STATE_APP_INIT and
	 * starts authorization; it runs each time the splash screen returns a result.
	 */
	private void initActivity() {
		setContentView(R.layout.enter_activity);
		
		nextButton = (Button) findViewById(R.id.bPayStart);
		nextButton.setText(getString(R.string.text_main_button_continue));
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);
		
		tvHint = (TextView) findViewById(R.id.tvPaymentHint);
		tvHint.setText("");
		
		tvReceiverName = (TextView) findViewById(R.id.tvReceiverName);
		tvReceiverName.setText("");

		tvPaymentName = (TextView) findViewById(R.id.tvPaymentName);
		tvPaymentName.setText("");
		
		etPhonePayer = (EditText) findViewById(R.id.etPhonePayer);
		etAmount = (EditText) findViewById(R.id.etAmount);
		
		stateApp = STATE_APP_INIT;
		isAuthorized = false;
		sendAuth();
	}
	
	/**
	 * Reads the launch parameters and requests the payment data
	 */
	private void initApp() {
		setCaption(getString(R.string.text_main_params_label));
		isNetworkProcessing = false;
		resultOfPayment = -1;
		// On missing or bad extras only a toast is shown, and the main button stays disabled.
		if(!getPaymentsParams()) {
			Toast.makeText(EnterActivity.this, getString(R.string.text_main_params_error), Toast.LENGTH_LONG).show();
		} else {
			requestPaymentById();
		}
	}

	
	private void requestPaymentById() {
		// terminalId and the extras read by getPaymentsParams must already be set; authorization
		// followed by initApp provides that order.
		GetPaymentRequest gpr = new GetPaymentRequest("mercury_pay_prep", terminalId, paymentIdMercury, typeOperation);
		HttpHandler opHandler = new HttpHandler() {
			@Override
			public void onResponceSuccess(ApiRequest ar) {
				processPaymentPreparation(ar);
			}

			@Override
			public void onResponceError(String errCode, String errMsg) {
				processPaymentPrepareError(errCode, errMsg);
			}

			@Override
			public void onRequestFail() {
				Toast.makeText(EnterActivity.this, EnterActivity.this.getString(R.string.text_connection_error), Toast.LENGTH_LONG).show();
			}
		};
		new APIOperation(this, gpr, opHandler).execute();
	}

	/**
	 * Copies the preparation response into fields, checks the amount for DELIVERY and shows the
	 * data; the main button is enabled only if that check passes.
	 */
	private void processPaymentPreparation(ApiRequest ar) {
		boolean isAmountCorrect = true;
		try {
			JSONObject jo = new JSONObject(ar.getResponce());
			refPay = jo.getString("refpay");
			receiverName = jo.getString("receiver");
			orderNumber = jo.getString("numzakaz");
			details = jo.getString("details");
			try {
				// A missing or non-numeric amt only clears isAmountCorrect, so the text fields
				// above still load.
				amount = jo.getDouble("amt");
			} catch(Exception e) {
				isAmountCorrect = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		boolean isReady = true;
		if(typeOperation.equals("DELIVERY")) {
			// DELIVERY needs a server amount of at least 0.01; e.g. an amt of 0.005, or no amt at
			// all, keeps the button disabled.
			if(!isAmountCorrect || amount < 0.01) {
				Toast.makeText(EnterActivity.this, getString(R.string.text_main_amount_param_error), Toast.LENGTH_LONG).show();
				isReady = false;
			}
		} else {
			// ORDER starts from 0, and the payer types the amount into the editable field.
			amount = 0;
		}

		showParams();
		
		if(isReady) nextButton.setEnabled(true);
	}
	
	private void processPaymentPrepareError(String errCode, String errMsg) {
		// Two codes map to localized messages; any other error shows the raw code and message.
		if("CODE0004".equals(errCode)) {
			Toast.makeText(EnterActivity.this, getString(R.string.text_main_params_fail), Toast.LENGTH_LONG).show();
		} else if("CODE0009".equals(errCode)) {
			Toast.makeText(EnterActivity.this, getString(R.string.text_main_order_payed_yet), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(EnterActivity.this, errCode + " " + errMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts the launch only when the intent has extras, tag_operation is exactly DELIVERY or
	 * ORDER, and tag_payment_id is non-null and not blank, so "  " fails.
	 */
	private boolean getPaymentsParams() {
		boolean isStartedCorrect = true;

		Intent intent = getIntent();
		if (intent != null) {
			Bundle params = intent.getExtras();
			if (params != null) {
				typeOperation = params.getString("tag_operation");
				paymentIdMercury = params.getString("tag_payment_id");
				if (!"DELIVERY".equals(typeOperation) && !"ORDER".equals(typeOperation)) {
					isStartedCorrect = false;
				} else if (paymentIdMercury == null || paymentIdMercury.trim().equals("")) {
					isStartedCorrect = false;
				}
			} else {
				isStartedCorrect = false;
			}
		} else {
			isStartedCorrect = false;
		}

		return isStartedCorrect;
	}

	/**
	 * Payment data visualization
	 */
	
	private void showParams() {
		tvReceiverName.setText(receiverName);
		tvPaymentName.setText(details);
		
		tvHint.setText(getString(R.string.text_main_order_label) + " " + orderNumber);

		// The field is locked for DELIVERY, where the server fixes the amount, and editable for
		// ORDER.
		if(typeOperation.equals("DELIVERY")) {
			etAmount.setText(String.valueOf(amount));
			etAmount.setEnabled(false);
		} else {
			etAmount.setText(String.valueOf(amount));
			etAmount.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One always-visible overflow submenu holds the archive item; arch is kept so
		// onOptionsItemSelected can match its id.
		SubMenu sm = menu.addSubMenu(null);
		arch = sm.add(getString(R.string.text_main_archive_menu));
		sm.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sm.getItem().setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Checking the state of the application when you click on main button
	 */
	@Override
	public void onClick(View v) {
		// Each state maps to one step, and that step's callbacks set the next state, so a click
		// repeats the current step until it moves on.
		if(stateApp == STATE_APP_INIT) {
			showCardReader();
			
		} else if(stateApp == STATE_APP_CARD_READ) {
			sendPayment();
			
		} else if(stateApp == STATE_APP_PAYMENT_DONE) {
			signCheck();
			
		} else if(stateApp == STATE_APP_SIGN_GOT) {
			sendCheck();
			
		} else if(stateApp == STATE_APP_FINISH) {
			setResult(RESULT_OK, prepareResult());
			finish();
		}
	}

	/**
	 * STATE_APP_INIT
	 * Launch a module reader credit cards
	 */
	
	private void showCardReader() {
		Intent intent = new Intent(this, ReadCardActivity.class);
		startActivityForResult(intent, REQUEST_CARD_NUMBER);
	}

	/**
	 * STATE_APP_INIT
	 * Sending authorization request
	 */
	
	private void sendAuth() {
		showProgress(true);
		
		AuthRequest ar = new AuthRequest("mercury_props");
		HttpHandler opHandler = new HttpHandler() {
			@Override
			public void onResponceSuccess(ApiRequest ar) {
				showProgress(false);
				setAuthSuccess(ar);
			}

			@Override
			public void onResponceError(String errCode, String errMsg) {
				showProgress(false);
				// CODE1000 shows the server's own message; any other error code shows the generic
				// device message.
				if("CODE1000".equals(errCode)) {
					Toast.makeText(EnterActivity.this, errMsg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EnterActivity.this, getString(R.string.text_main_incorrect_device), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onRequestFail() {
				showProgress(false);
				Toast.makeText(EnterActivity.this, EnterActivity.this.getString(R.string.text_connection_error), Toast.LENGTH_LONG).show();
			}
		};
		new APIOperation(this, ar, opHandler).execute();
	}
	
	/**
	 * Fixes the terminal id used by later requests, marks the device authorized and goes on to
	 * load the payment.
	 */
	private void setAuthSuccess(ApiRequest ar) {
		terminalId = "Mercury";
		isAuthorized = true;
		if(isAuthorized) {
			initApp();
		} else {
			Toast.makeText(EnterActivity.this, getString(R.string.text_main_auth_fail), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * STATE_APP_CARD_READ
	 * Sending payment request
	 */

	private void sendPayment() {
		// Checks the phone, then the amount, then locks the inputs and sends the card data; a
		// failed check only shows a toast and leaves the state at STATE_APP_CARD_READ.
		phonePayer = etPhonePayer.getText().toString();
		
		if(phonePayer == null || phonePayer.equals("")) {
			Toast.makeText(EnterActivity.this, getString(R.string.text_main_phone_mandatory), Toast.LENGTH_LONG).show();
			
		} else {
			phonePayer = phonePayer.trim();
			// A plus sign followed by 11 or 12 digits, so "+12345678901" passes while
			// "12345678901" or "+1234567890" fails; surrounding spaces are trimmed first.
			Pattern pattern = Pattern.compile("^\\+[0-9]{11,12}$");
			
			if(!pattern.matcher(phonePayer).matches()) {
				Toast.makeText(EnterActivity.this, getString(R.string.text_main_phone_error), Toast.LENGTH_LONG).show();
				
			} else {
				if(etAmount.getText().toString() == null || etAmount.getText().toString().equals("")) {
					Toast.makeText(EnterActivity.this, getString(R.string.text_main_amount_mandatory), Toast.LENGTH_LONG).show();			
				
				} else {
					try {
						// Text such as "12,5" throws here, which shows the amount error and
						// returns before any input is locked.
						amount = Double.parseDouble(etAmount.getText().toString());
					} catch(Exception e) {
						Toast.makeText(EnterActivity.this, getString(R.string.text_main_amount_param_error), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Inputs and the button stay locked until a callback restores them or moves to
					// the next state.
					etAmount.setEnabled(false);
					etPhonePayer.setEnabled(false);
					nextButton.setEnabled(false);
					isNetworkProcessing = true;

					showProgress(true);
					
					// The amount is sent in UAH; expd is set only by manual entry and
					// trackCardPayer only by a card read.
					PaymentRequest pr = new PaymentRequest("mercury_pay", terminalId, cardNumber, trackCardPayer, phonePayer, amount, "UAH", refPay, paymentIdMercury, typeOperation, expd);
					HttpHandler opHandler = new HttpHandler() {
						@Override
						public void onResponceSuccess(ApiRequest ar) {
							showProgress(false);
							setStatusPaymentDone(ar);		
						}
						
						@Override
						public void onResponceError(String errCode, String errMsg) {
							showProgress(false);
							setStatusPaymentFail(errCode, errMsg);						
						}
						
						@Override
						public void onRequestFail() {
							showProgress(false);
							Toast.makeText(EnterActivity.this, EnterActivity.this.getString(R.string.text_connection_error), Toast.LENGTH_LONG).show();
							etPhonePayer.setEnabled(true);
							// Only ORDER gets an editable amount back, matching showParams.
							etAmount.setEnabled("ORDER".equals(typeOperation));
							nextButton.setEnabled(true);
							isNetworkProcessing = false;
						}
					};
					new APIOperation(this, pr, opHandler).execute();
				}
			}
		}
	}
	
	/**
	 * Its result arrives in onActivityResult under REQUEST_PAYMENT_SIGN.
	 */
	private void signCheck() {
		Intent intent = new Intent(this, SignPaymentActivity.class);
		startActivityForResult(intent, REQUEST_PAYMENT_SIGN);
	}

	/**
	 * Marks the payment done, stores resultOfPayment 10 and opens the signature screen at once; if
	 * that screen returns without RESULT_OK, the state stays STATE_APP_PAYMENT_DONE and a click
	 * reopens it.
	 */
	private void setStatusPaymentDone(ApiRequest ar) {
		stateApp = STATE_APP_PAYMENT_DONE;
		
		nextButton.setText(getString(R.string.text_main_button_sign));
		nextButton.setEnabled(true);
		
		tvHint.setText(getString(R.string.text_main_payment_success));
		
		setCaption(getString(R.string.text_main_send_sign_label));

		isNetworkProcessing = false;
		resultOfPayment = 10;
		
		// The response's refpay replaces the preparation value for the check request; on a parse
		// error the old value stays.
		try {
			JSONObject jo = new JSONObject(ar.getResponce());
			refPay = jo.getString("refpay");
		} catch (Exception e) {
			e.printStackTrace();
		}

		signCheck();
	}

	/**
	 * Returns to STATE_APP_INIT with the inputs unlocked, so the next click reads a card again.
	 */
	private void setStatusPaymentFail(String errCode, String errMsg) {
		stateApp = STATE_APP_INIT;

		tvHint.setText(getString(R.string.text_main_order_label) + " " + orderNumber);
		
		nextButton.setText(getString(R.string.text_main_button_continue));
		nextButton.setEnabled(true);
		etPhonePayer.setEnabled(true);
		etAmount.setEnabled("ORDER".equals(typeOperation));

		isNetworkProcessing = false;

		Intent intent = new Intent(this, PaymentFailActivity.class);
		// Only CODE0005 opens the failure screen, whose return finishes this activity; other codes
		// just show the server message.
		if("CODE0005".equals(errCode)) {
			startActivityForResult(intent, FAIL_PAYMENT);
		} else {
			Toast.makeText(EnterActivity.this, getString(R.string.text_server_error) + "\n" + errMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Results of the card reader, manual input, signature and splash screens
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CARD_NUMBER, REQUEST_PAYMENT_SIGN and MANUAL_PAY act only on RESULT_OK, while
		// SPLASH_MAIN runs initActivity for any result code.
		switch (requestCode) {
		case REQUEST_CARD_NUMBER:
			if(resultCode == RESULT_OK) {
				// A manual_pay key, whatever its value, switches to manual card entry instead of
				// using track data.
				if(data.getExtras().containsKey("manual_pay")) {
					Intent intent = new Intent(this, ManualPayActivity.class);
					startActivityForResult(intent, MANUAL_PAY);
				} else {
					String track = data.getExtras().getString("card_track");
					String pan = data.getExtras().getString("card_pan");
					// Bundle.getShort gives 0 when a key is absent.
					short year = data.getExtras().getShort("card_year");
					short month = data.getExtras().getShort("card_month");
					setCardStatusOk(track, pan, month, year);
				}
			}
			break;
		case REQUEST_PAYMENT_SIGN:
			if(resultCode == RESULT_OK) {
				String email = data.getExtras().getString("sign_email");
				String sign = data.getExtras().getString("sign_value");
				setPaymentSigned(email, sign);
			}
			break;
		case MANUAL_PAY:
			if(resultCode == RESULT_OK) {
				cardNumber = data.getExtras().getString("card_number");
				expd = data.getExtras().getString("card_month") + data.getExtras().getString("card_year");
				// Goes straight to payment by simulating a click in STATE_APP_CARD_READ, so
				// sendPayment validates and sends without a second tap.
				stateApp = STATE_APP_CARD_READ;
				nextButton.performClick();
			}
			break;
		case SPLASH_MAIN:
			initActivity();
			break;
		// Any return from PaymentFailActivity ends this screen without setting a result here.
		case FAIL_PAYMENT:
			finish();
		}
	}

	/**
	 * Stores the read card data and moves to STATE_APP_CARD_READ; the user then confirms with a
	 * click, which calls sendPayment.
	 */
	private void setCardStatusOk(String track, String pan, short month, short year) {
		trackCardPayer = track;
		panCardPayer = pan;
		monthExpCardPayer = month;
		yearExpCardPayer = year;

		// Skips the first track character and takes the next 16, so a track shorter than 17
		// characters throws StringIndexOutOfBoundsException.
		cardNumber = trackCardPayer.substring(1, 17);
		
		stateApp = STATE_APP_CARD_READ;
		tvHint.setText(getString(R.string.text_main_card_read));
		nextButton.setText(getString(R.string.text_main_button_confirm));
		setCaption(getString(R.string.text_main_payment_confirm_label));
	}

	/**
	 * STATE_APP_SIGN_GOT
	 * Sending confirmation and check request
	 */
	
	private void sendCheck() {
		// On either failure callback the button is re-enabled while the state stays
		// STATE_APP_SIGN_GOT, so a click sends the check again.
		nextButton.setEnabled(false);
		isNetworkProcessing = true;
		
		showProgress(true);
		
		CheckRequest cr = new CheckRequest("check", refPay, phonePayer, emailPayer, signPayer);
		HttpHandler opHandler = new HttpHandler() {
			@Override
			public void onResponceSuccess(ApiRequest ar) {
				showProgress(false);
				setPaymentFinished();
			}

			@Override
			public void onResponceError(String errCode, String errMsg) {
				showProgress(false);
				Toast.makeText(EnterActivity.this, EnterActivity.this.getString(R.string.text_server_error) + "\n" + errMsg, Toast.LENGTH_LONG).show();
				nextButton.setEnabled(true);
				isNetworkProcessing = false;
			}

			@Override
			public void onRequestFail() {
				showProgress(false);
				Toast.makeText(EnterActivity.this, EnterActivity.this.getString(R.string.text_connection_error), Toast.LENGTH_LONG).show();
				nextButton.setEnabled(true);
				isNetworkProcessing = false;
			}
		};
		new APIOperation(this, cr, opHandler).execute();
	}

	/**
	 * Stores the email and signature from the signature screen and sends the check right away; the
	 * new button text labels any retry.
	 */
	private void setPaymentSigned(String email, String sign) {
		stateApp = STATE_APP_SIGN_GOT;

		nextButton.setText(getString(R.string.text_main_button_send_check));
		
		emailPayer = email;
		signPayer = sign;

		sendCheck();
	}

	/**
	 * Records resultOfPayment 0 and moves to STATE_APP_FINISH, where the next click returns
	 * RESULT_OK to the caller.
	 */
	private void setPaymentFinished() {
		stateApp = STATE_APP_FINISH;
		
		nextButton.setText(getString(R.string.text_main_button_finish));
		nextButton.setEnabled(true);

		isNetworkProcessing = false;
		resultOfPayment = 0;
		
		showCheckSuccess();
	}

	private void showCheckSuccess() {
		Intent intent = new Intent(this, CheckSuccessActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The submenu's own item only opens the menu; the archive item starts ArchiveActivity.
		if (item.hasSubMenu()) {
			return true;
		}
		if (item.getItemId() == arch.getItemId()) {
			Intent intent = new Intent(this, ArchiveActivity.class);
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// While a request runs the back key does nothing; otherwise it returns RESULT_OK only
		// after payment (10) or check (0) succeeded, and leaves the result unset otherwise.
		if(!isNetworkProcessing) {
			if(resultOfPayment == 0 || resultOfPayment == 10) {
				setResult(RESULT_OK, prepareResult());
			}
			super.onBackPressed();
		}
	}

	/**
	 * tag_result holds resultOfPayment, and tag_amount is added only for ORDER, where the payer
	 * entered it.
	 */
	private Intent prepareResult() {
		Intent intent = new Intent();
		intent.putExtra("tag_result", resultOfPayment);
		if("ORDER".equals(typeOperation)) {
			intent.putExtra("tag_amount", amount);
		}
		
		return intent;
	}

	private void setCaption(String title) {
		ActionBar ab = getSupportActionBar();
		ab.setTitle(title);
	}
	
	/**
	 * Each true call creates a new dialog in pd; a false call dismisses only that last dialog and
	 * needs a prior true call, since pd starts null.
	 */
	private void showProgress(boolean isShow) {
		if(isShow) {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.text_progress));
			pd.setCancelable(false);
			pd.show();
		} else {
			if(pd.isShowing()) pd.dismiss();
		}
	}
}
