package ua.renlalix.mercurypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualPayActivityTest {

	private ManualPayActivity activity;
	private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2000);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ManualPayActivity.class).setup().get();
	}

	private String submit(String card, String month, String year, String cvv) {
		((EditText) activity.findViewById(R.id.manual_pay_card)).setText(card);
		((EditText) activity.findViewById(R.id.manual_pay_mounth)).setText(month);
		((EditText) activity.findViewById(R.id.manual_pay_year)).setText(year);
		((EditText) activity.findViewById(R.id.manual_pay_cvv)).setText(cvv);
		ShadowToast.reset();
		activity.findViewById(R.id.manual_pay_btn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void returnsTheTypedCard() {
		submit("4111111111111111", "07", year, "123");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("4111111111111111", result.getStringExtra("card_number"));
		assertEquals("07", result.getStringExtra("card_month"));
		assertEquals(year, result.getStringExtra("card_year"));
	}

	@Test
	public void refusesEachBadField() {
		String wrongCard = activity.getString(R.string.wrong_card);
		String wrongMonth = activity.getString(R.string.wrong_month);
		String wrongYear = activity.getString(R.string.wrong_year);
		String nextYear = String.valueOf(Integer.parseInt(year) + 1);

		assertEquals(wrongCard, submit("411111111111111", "07", year, "123"));
		assertEquals(wrongMonth, submit("4111111111111111", "7", year, "123"));
		assertEquals(wrongMonth, submit("4111111111111111", "13", year, "123"));
		assertEquals(wrongMonth, submit("4111111111111111", "ab", year, "123"));
		assertEquals(wrongYear, submit("4111111111111111", "12", String.valueOf(Integer.parseInt(year) - 1), "123"));
		assertEquals(wrongYear, submit("4111111111111111", "12", String.valueOf(Integer.parseInt(year) + 11), "123"));
		assertEquals("Введите CVV", submit("4111111111111111", "12", nextYear, "12"));
		assertFalse(activity.isFinishing());
	}
}
