package ua.renlalix.mercurypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

	private static final String CARD = AppRule.CARD;
	private static final String YEAR = AppRule.YEAR;

	@Rule
	public AppRule app = new AppRule();

	@Test
	public void deliveryIsPaidSignedAndChecked() {
		EnterActivity enter = app.pay("DELIVERY", "1001");
		assertEquals("ООО \"Быстрая доставка\"", app.text(R.id.tvReceiverName));
		assertEquals("Доставка мебели", app.text(R.id.tvPaymentName));
		assertEquals("Заказ - Z-1001", app.text(R.id.tvPaymentHint));
		assertEquals("150.0", app.text(R.id.etAmount));
		assertFalse(enter.findViewById(R.id.etAmount).isEnabled());

		app.type(R.id.etPhonePayer, "+380501234567");
		app.enterCardByHand(CARD, "12", YEAR);
		assertTrue(app.host.top() instanceof SignPaymentActivity);
		app.sign("payer@example.com");
		assertTrue(app.host.top() instanceof CheckSuccessActivity);
		// Closing the success screen with OK is no new signature.
		app.host.top().setResult(Activity.RESULT_OK);
		app.host.back();
		assertEquals(enter.getString(R.string.text_main_button_finish), app.text(R.id.bPayStart));
		app.click(R.id.bPayStart);

		assertNull(app.host.top());
		assertEquals(Activity.RESULT_OK, app.host.resultCode());
		assertEquals(0, app.host.resultData().getIntExtra("tag_result", -1));
		assertFalse(app.host.resultData().hasExtra("tag_amount"));
		PaymentServer.Payment payment = app.server.payments().get(0);
		assertEquals("ct", payment.status);
		assertEquals("payer@example.com", payment.mail);
		assertEquals('P', payment.sign[1]);
	}

	@Test
	public void orderReturnsTheTypedAmountWhenLeftAfterPaying() {
		app.pay("ORDER", "2001");
		assertTrue(app.host.top().findViewById(R.id.etAmount).isEnabled());
		app.type(R.id.etAmount, "99.5");
		app.type(R.id.etPhonePayer, "+380501234567");
		app.enterCardByHand(CARD, "12", YEAR);
		app.host.back();
		app.host.back();

		assertEquals(Activity.RESULT_OK, app.host.resultCode());
		assertEquals(10, app.host.resultData().getIntExtra("tag_result", -1));
		assertEquals(99.5, app.host.resultData().getDoubleExtra("tag_amount", 0), 0.001);
		assertEquals("pr", app.server.payments().get(0).status);
	}

	@Test
	public void declinedCardOpensTheFailureScreenWhoseCloseEndsThePayment() {
		app.pay("DELIVERY", "1001");
		app.type(R.id.etPhonePayer, "+380501234567");
		app.enterCardByHand("4111111111111112", "12", YEAR);
		assertTrue(app.host.top() instanceof PaymentFailActivity);

		app.host.back();
		assertNull(app.host.top());
		assertEquals("er", app.server.payments().get(0).status);
	}

	@Test
	public void archiveListsPaymentsAndFiltersThemByDateAndReceiver() {
		app.payDeliveryByHand("1001");
		app.pay("ORDER", "2001");
		app.type(R.id.etAmount, "40");
		app.type(R.id.etPhonePayer, "+380501234567");
		app.enterCardByHand("4111111111111112", "12", YEAR);
		app.host.back();
		app.pay("ORDER", "2002");
		app.type(R.id.etAmount, "75");
		app.type(R.id.etPhonePayer, "+380501234567");
		app.enterCardByHand(CARD, "12", YEAR);

		ArchiveActivity archive = app.host.launch(ArchiveActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		String screen = app.host.describe();
		assertTrue(screen, screen.contains("text: 150.0 UAH") && screen.contains("image: archive_ok")
				&& screen.contains("text: Заказ - Z-1001") && screen.contains("text: 40.0 UAH")
				&& screen.contains("image: archive_fail") && !screen.contains("75.0"));
		ListView list = (ListView) archive.findViewById(R.id.lvArchive);
		assertEquals(2, list.getAdapter().getCount());

		archive.findViewById(R.id.bDateFrom).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.host.settle();
		assertEquals(0, list.getAdapter().getCount());

		AutoCompleteTextView sort = (AutoCompleteTextView) archive.findViewById(R.id.actSortBy);
		sort.setText("По получателю");
		AutoCompleteTextView receiver = (AutoCompleteTextView) archive.findViewById(R.id.actReceiver);
		assertEquals(View.VISIBLE, receiver.getVisibility());
		assertEquals(View.GONE, archive.findViewById(R.id.archive_date_filter).getVisibility());
		assertEquals("ЧП Иваненко", receiver.getAdapter().getItem(1));
		receiver.getOnItemClickListener().onItemClick(null, null, 1, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(40.0, ((ua.renlalix.mercurypay.model.ArchiveItem) list.getAdapter().getItem(0)).getAmount(), 0.001);
	}

	@Test
	public void overflowMenuOpensTheArchive() {
		app.payDeliveryByHand("1001");
		EnterActivity enter = app.pay("DELIVERY", "1002");
		shadowOf(enter).clickMenuItem(0);
		app.host.settle();

		assertTrue(app.host.top() instanceof ArchiveActivity);
		assertEquals(1, ((ListView) app.host.top().findViewById(R.id.lvArchive)).getAdapter().getCount());
	}
}
