/*
 * Shows the user's past payments from the server and lets them filter the list either by a date
 * range or by one chosen receiver. On a launcher start (ACTION_MAIN or no intent), SplashActivity
 * is opened for a result first, then an auth request runs, and the screen is built only after it
 * succeeds; any other start builds it at once. initArchive wires the views and requests the
 * archive, and showArchive parses the reply into allArchiveItems. reOrderArchive sorts that list
 * and refills archiveListFiltered, the list the ListView shows, with the items that pass the
 * current filter. Changing the sort mode, the picked receiver or either date button reruns
 * reOrderArchive.
 */
package ua.renlalix.mercurypay;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.renlalix.mercurypay.model.APIOperation;
import ua.renlalix.mercurypay.model.ApiRequest;
import ua.renlalix.mercurypay.model.ArchiveAdapter;
import ua.renlalix.mercurypay.model.ArchiveItem;
import ua.renlalix.mercurypay.model.ArchiveRequest;
import ua.renlalix.mercurypay.model.AuthRequest;
import ua.renlalix.mercurypay.model.HttpHandler;

public class ArchiveActivity extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * A new dialog is created on each showProgress(true), so showProgress(false) depends on an
	 * earlier showProgress(true) having set this field.
	 */
	private ProgressDialog progressDialog;

	private Handler mHandler = new Handler();

	private AutoCompleteTextView actSort;
	private AutoCompleteTextView actReceiver;

	private Button bDateFrom;
	private Button bDateTo;

	private LinearLayout dateLayout;

	private String sortType;
	/**
	 * Changed only when a receiver is picked from the dropdown, and read only in receiver mode.
	 */
	private String receiverFilterValue = "";

	private ListView lvArchive;

	/**
	 * Every parsed payment, kept in the current sort order; archiveListFiltered holds the subset
	 * that is on screen.
	 */
	private List<ArchiveItem> allArchiveItems;
	private List<ArchiveItem> archiveListFiltered;

	private ArrayAdapter<String> adapterReceiver;

	/**
	 * Request code for the splash screen; onActivityResult acts only on results carrying it.
	 */
	public static final int SPLASH_ARCHIVE = 1278;

	/**
	 * Used both as the number of days asked from the server and as the default span between the
	 * From and To buttons.
	 */
	private static final int MAX_ARCHIVE_DAYS = 31;

	/**
	 * These labels are both the sort dropdown entries and the values compared in changeSort,
	 * isItemAllowed and sortArchive, so the field text must match one of them exactly.
	 */
	private static final String SORT_BY_DATE = "По дате оплаты";
	private static final String SORT_BY_RECEIVER = "По получателю";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_activity);
		setupActionBar();

		Intent intent = getIntent();
		if (intent == null) {
			// Posting with a short delay starts the splash after onCreate has returned, not during
			// it.
			mHandler.postDelayed(mSplashScreen, 10);
		} else {
			String action = intent.getAction();
			if (Intent.ACTION_MAIN.equals(action)) {
				mHandler.postDelayed(mSplashScreen, 10);
			} else {
				initArchive();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SPLASH_ARCHIVE) {
			// Auth runs whatever resultCode the splash returned.
			sendAuth();
		}
	}

	private void sendAuth() {
		showProgress(true);
		AuthRequest ar = new AuthRequest("mercury_props");
		HttpHandler opHandler = new HttpHandler() {
			@Override
			public void onResponceSuccess(ApiRequest ar) {
				showProgress(false);
				initArchive();
			}

			@Override
			public void onResponceError(String errCode, String errMsg) {
				showProgress(false);
				// Only CODE1000 shows the server's own message; every other error code gets the
				// generic device message.
				if ("CODE1000".equals(errCode)) {
					showToast(errMsg);
				} else {
					showToast(getString(R.string.text_main_incorrect_device));
				}
			}

			@Override
			public void onRequestFail() {
				showProgress(false);
				showToast(getString(R.string.text_connection_error));
			}
		};
		new APIOperation(this, ar, opHandler).execute();
	}

	private Runnable mSplashScreen = new Runnable() {
		public void run() {
			Intent intent = new Intent(ArchiveActivity.this, SplashActivity.class);
			startActivityForResult(intent, SPLASH_ARCHIVE);
		}
	};

	private void initArchive() {
		lvArchive = (ListView) findViewById(R.id.lvArchive);
		allArchiveItems = new LinkedList<ArchiveItem>();
		archiveListFiltered = new LinkedList<ArchiveItem>();
		// The adapter keeps a reference to archiveListFiltered, so reOrderArchive must change that
		// list in place rather than replace it.
		ArchiveAdapter aa = new ArchiveAdapter(this, archiveListFiltered);
		lvArchive.setAdapter(aa);
		actSort = (AutoCompleteTextView) findViewById(R.id.actSortBy);
		actReceiver = (AutoCompleteTextView) findViewById(R.id.actReceiver);
		dateLayout = (LinearLayout) findViewById(R.id.archive_date_filter);
		bDateFrom = (Button) findViewById(R.id.bDateFrom);
		bDateTo = (Button) findViewById(R.id.bDateTo);

		actReceiver.setVisibility(View.GONE);
		actReceiver.setText("");

		// Setting sortType before the watcher is attached lets changeSort's equality guard ignore
		// this initial text.
		sortType = SORT_BY_DATE;
		actSort.setText(SORT_BY_DATE);

		actSort.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				changeSort();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
		});

		String[] sortTypes = { SORT_BY_DATE, SORT_BY_RECEIVER };
		ArrayAdapter<String> adapterSort = new ArrayAdapter<String>(this,
				R.layout.layout_dropdown_row, sortTypes);

		actSort.setAdapter(adapterSort);

		// Returning true consumes the touch, so tapping only opens the list of sort modes instead
		// of doing normal text-field handling.
		actSort.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((AutoCompleteTextView) v).showDropDown();
				return true;
			}
		});

		// The receiver list stays empty until createReceiverFilter rebuilds it from the loaded
		// payments.
		String[] emptyRec = new String[0];
		adapterReceiver = new ArrayAdapter<String>(this,
				R.layout.layout_dropdown_row, emptyRec);

		actReceiver.setAdapter(adapterReceiver);
		actReceiver.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((AutoCompleteTextView) v).showDropDown();
				return true;
			}
		});

		actReceiver.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The name is read from the adapter, whose items createReceiverFilter sorted
				// alphabetically.
				receiverFilterValue = (String) actReceiver.getAdapter().getItem(position);
				reOrderArchive();
			}
		});

		// To shows today and From shows MAX_ARCHIVE_DAYS earlier, matching the window requested
		// from the server.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		bDateTo.setText(df.format(c.getTime()));
		c.add(Calendar.DATE, -MAX_ARCHIVE_DAYS);
		bDateFrom.setText(df.format(c.getTime()));

		bDateFrom.setOnClickListener(this);
		bDateTo.setOnClickListener(this);

		requestArchive();
	}

	private void changeSort() {
		// Returns early when the text equals the current mode, so re-selecting the same entry does
		// no re-filtering.
		if (actSort.getText().toString().equals(sortType))
			return;

		sortType = actSort.getText().toString();
		if (sortType.equals(SORT_BY_DATE)) {
			dateLayout.setVisibility(View.VISIBLE);
			actReceiver.setVisibility(View.GONE);
		} else {
			dateLayout.setVisibility(View.GONE);
			actReceiver.setVisibility(View.VISIBLE);
		}

		reOrderArchive();
	}

	private void showArchive(String json) {
		// Clearing first makes a repeated response replace the list rather than add to it.
		allArchiveItems.clear();
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray ja = jo.getJSONArray("pays");
			ArchiveItem aItem;
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject onePayment = ja.getJSONObject(i);
					// Payments with status "pr" are left out of the archive.
					if (!onePayment.getString("status").equals("pr")) {
						aItem = new ArchiveItem(
								onePayment.getString("status"),
								onePayment.getString("date"),
								onePayment.getString("details"),
								onePayment.getDouble("amt"),
								onePayment.getString("ccy"),
								onePayment.getString("receiver"),
								onePayment.getString("numzakaza"));
						allArchiveItems.add(aItem);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list is filtered before the receiver choices are rebuilt.
		reOrderArchive();
		createReceiverFilter();
	}

	private void createReceiverFilter() {
		// The set drops duplicate receivers, so each name appears once in the dropdown.
		HashSet<String> receivers = new HashSet<String>();
		
		for(int i=0;i<allArchiveItems.size();i++) {
			receivers.add(allArchiveItems.get(i).getReceiver());
		}
		String[] recFilter = receivers.toArray(new String[receivers.size()]);
		
		adapterReceiver = new ArrayAdapter<String>(this,
				R.layout.layout_dropdown_row, recFilter);
		actReceiver.setAdapter(adapterReceiver);
		// Sorting runs on the adapter after it is attached and orders names by String.compareTo,
		// which compares character codes and so is case-sensitive.
		adapterReceiver.sort(new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		adapterReceiver.notifyDataSetChanged();
		// Only the visible text is cleared; receiverFilterValue keeps the earlier pick.
		actReceiver.setText("");
	}

	private void requestArchive() {
		showProgress(true);
		ArchiveRequest ar = new ArchiveRequest("mercury_archive",
				MAX_ARCHIVE_DAYS);
		HttpHandler opHandler = new HttpHandler() {
			@Override
			public void onResponceSuccess(ApiRequest ar) {
				showProgress(false);
				showArchive(ar.getResponce());
			}

			@Override
			public void onResponceError(String errCode, String errMsg) {
				showProgress(false);
				showToast(getString(R.string.text_server_error) + "\n" + errMsg);
			}

			@Override
			public void onRequestFail() {
				showProgress(false);
				showToast(getString(R.string.text_connection_error));
			}
		};
		new APIOperation(this, ar, opHandler).execute();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View view) {
		// Only the two date buttons are registered with this listener.
		if (view == bDateFrom || view == bDateTo) {
			inputDate(view);
		}
	}

	private void inputDate(View view) {
		final Button b = (Button) view;
		SimpleDateFormat sf = new SimpleDateFormat("dd.MM.yyyy");
		Date date = null;
		try {
			date = sf.parse(b.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// A fresh Calendar keeps the current time of day, but the format below
						// drops it, so only the picked day, month and year reach the button.
						Calendar c = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat(
								"dd.MM.yyyy");
						c.set(Calendar.DATE, dayOfMonth);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.YEAR, year);
						b.setText(df.format(c.getTime()));
						reOrderArchive();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));

		dateDialog.show();
	}

	private void reOrderArchive() {
		sortArchive();
		// Refilling the list in place keeps the adapter bound to the same list object.
		archiveListFiltered.clear();
		for(int i=0;i<allArchiveItems.size();i++) {
			if (isItemAllowed(allArchiveItems.get(i)))
				archiveListFiltered.add(allArchiveItems.get(i));
		}
		ArchiveAdapter aa = (ArchiveAdapter) lvArchive.getAdapter();
		aa.notifyDataSetChanged();
	}

	private boolean isItemAllowed(ArchiveItem ai) {
		boolean allowed = false;
		// Receiver mode ignores the date buttons, and date mode ignores the picked receiver.
		if (sortType.equals(SORT_BY_RECEIVER)) {
			allowed = receiverFilterValue.equals(ai.getReceiver());
		} else {
			// dd.MM.yyyy -> yyyy-MM-dd so that string comparison follows date order
			String dateFromValue = bDateFrom.getText().toString();
			// substring(6) takes the year, (3,5) the month and (0,2) the day, so the text must be
			// in exactly dd.MM.yyyy form.
			dateFromValue = dateFromValue.substring(6) + "-" + dateFromValue.substring(3,5) + "-" + dateFromValue.substring(0,2);
			
			String dateToValue = bDateTo.getText().toString();
			dateToValue = dateToValue.substring(6) + "-" + dateToValue.substring(3,5) + "-" + dateToValue.substring(0,2);

			// The first ten characters of the item's date-time are taken as its dd.MM.yyyy day and
			// reordered the same way.
			String curValue = ai.getDateTime().substring(0,10);
			curValue = curValue.substring(6) + "-" + curValue.substring(3,5) + "-" + curValue.substring(0,2);
			
			// Both ends of the range are included; if From is later than To, no item passes.
			allowed = (curValue.compareTo(dateFromValue)>=0) && (curValue.compareTo(dateToValue)<=0);
		}

		return allowed;
	}

	private void sortArchive() {
		Collections.sort(allArchiveItems, new Comparator<ArchiveItem>() {

			@Override
			public int compare(ArchiveItem lhs, ArchiveItem rhs) {
				// sortType is read on each compare, so the order follows the mode at the moment of
				// sorting: raw date-time strings in date mode, receiver names otherwise.
				return sortType.equals(SORT_BY_DATE) ? lhs.getDateTime()
						.compareTo(rhs.getDateTime()) : lhs.getReceiver()
						.compareTo(rhs.getReceiver());
			}
		});

	}

	private void setupActionBar() {
		getSupportActionBar().setIcon(R.drawable.mercury_logo_small);
	}

	private void showProgress(boolean isShow) {
		if (isShow) {
			// The dialog cannot be cancelled, so the user waits until a request callback hides it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.text_progress));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
