/*
 * Robolectric tests that run BillingActivity against the stub market binder, registered under the
 * market's component name. Results are checked through the "hn" log messages and through the
 * activity's mOwnedItems field, read by reflection. The cases are a cancelled, a paid and a failed
 * purchase, a second start that sees items bought earlier, and a market that cannot be bound.
 */
package com.pelmera.hn.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import com.android.vending.billing.MarketBillingService;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	/**
	 * One stub serves each test, so a second start() in the same test sees the orders it stored
	 * earlier.
	 */
	private final MarketBillingService mMarket = new MarketBillingService();

	private BillingActivity start() {
		shadowOf(getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), mMarket);
		return Robolectric.buildActivity(BillingActivity.class).setup().get();
	}

	// Waits for the owned ids' load in a background thread.
	private static Object owned(BillingActivity activity) throws Exception {
		// Polls up to 200 times at 10 ms intervals while the main looper is idle, meaning until
		// the background load has posted its result, and then log() runs that result.
		for (int i = 0; i < 200 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
		log();
		return ReflectionHelpers.getField(activity, "mOwnedItems");
	}

	private static List<String> log() {
		// Running the queued main-looper tasks first lets handler-posted callbacks log before the
		// messages are read.
		shadowOf(getMainLooper()).idle();
		return ShadowLog.getLogsForTag("hn").stream().map(item -> item.msg).toList();
	}

	@Test
	public void purchase() throws Exception {
		BillingActivity activity = start();
		assertTrue(activity.requestPurchase("Sword"));
		// Before setPaid(true), the stub answers a purchase with code 1, which maps to
		// RESULT_USER_CANCELED.
		assertTrue(log().contains("user canceled purchase"));
		assertEquals(Set.of(), owned(activity));
		mMarket.setPaid(true);
		activity.requestPurchase("Sword");
		assertTrue(log().contains("onItemPurchased: Sword"));
		// An empty item id makes the stub answer with code 5, which maps to
		// RESULT_DEVELOPER_ERROR.
		activity.requestPurchase("");
		assertTrue(log().contains("purchase failed"));
	}

	@Test
	public void startAndRestore() throws Exception {
		mMarket.setPaid(true);
		BillingActivity activity = start();
		owned(activity);
		activity.requestPurchase("Sword");
		log();
		// The new activity binds to the same stub, which still holds the Sword order from the
		// first activity.
		activity = start();
		assertEquals(Set.of("sword"), owned(activity));
		assertTrue(activity.checkBillingSupported());
		assertTrue(log().contains("onItemPurchased: sword"));
		assertTrue(activity.getPreferences(0).getBoolean("db_initialized", false));
		activity.checkBillingSupported();
		// Two billing checks must produce exactly one completed restore.
		assertEquals(1, Collections.frequency(log(), "completed RestoreTransactions request"));
	}

	@Test
	public void noMarket() {
		// Binding to the market's action fails, so runRequest returns false.
		shadowOf(getApplication()).declareActionUnbindable(
				"com.android.vending.billing.MarketBillingService.BIND");
		assertFalse(start().checkBillingSupported());
	}
}
