package com.pelmera.hn.billing;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.pelmera.hn.Logger;

import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Game activity that owns the billing service, the purchase database and the observer, and keeps
 * the set of owned product ids.
 */
public class BillingActivity extends Cocos2dxActivity {

	private static final String DB_INITIALIZED = "db_initialized";

	private BillingService mBillingService;

	private PurchaseDatabase mPurchaseDatabase;

	private BillingPurchaseObserver mBillingPurchaseObserver;

	private Handler mHandler;

	private Set<String> mOwnedItems = new HashSet<String>();

	private String mPayloadContents = null;

	private boolean mPurchaseCalled;
	
	private String mPurchaseName;
	
	// payment pop activity start
	private boolean mPaymentPopActivityStarted;
	
	// sms purchase start
	private boolean mSMSPurchaseStart;
	
	// inapp purchase start
	private boolean mInAppPurchaseStart;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
		mBillingService = new BillingService();

		mBillingService.setContext(this);

		mPurchaseDatabase = new PurchaseDatabase(this);

		// Register PurchaseObserver
		ResponseHandler.register(mBillingPurchaseObserver);

		initializeOwnedItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.l("BillingActivity["+hashCode()+"] onDestroy");
		

		ResponseHandler.unregister(mBillingPurchaseObserver);
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

	protected boolean returnFromMarket(){
		// Read-and-clear flag: a true value is reported only once, and later calls return false
		// until it is set again.
		boolean retVal = mInAppPurchaseStart;
		mInAppPurchaseStart = false;
		return retVal;
	}

	protected boolean removePlayerOnPause(){
		boolean retVal = mSMSPurchaseStart;
		mSMSPurchaseStart = false;
		return retVal;
	}

	public boolean requestPurchase(String name) {

		mPurchaseName = name;
		// Only the lowercased copy goes to the billing service; mPurchaseName keeps the caller's
		// casing for onItemPurchased.
		name = name.toLowerCase();
		Logger.l("requestPurchase : " + name);

		mPurchaseCalled = true;
		// The observer is registered again before every request, not only in onCreate.
		ResponseHandler.register(mBillingPurchaseObserver);
		return mBillingService.requestPurchase(name, "inapp",
				mPayloadContents);
	}

	/**
	 * Calls {@link BillingService#checkBillingSupported()}.
	 *
	 * @return the result from {@link BillingService#checkBillingSupported()}.
	 */
	protected boolean checkBillingSupported() {
		return mBillingService.checkBillingSupported();
	}

	protected void onItemPurchased(String item){
		Logger.l("onItemPurchased: " + item);
	}

	private boolean isPurchaseRequested() {
		// Read-and-clear, like returnFromMarket: each set value is seen by one call only.
		boolean retVal = mPurchaseCalled;
		mPurchaseCalled = false;
		return retVal;
	}
	private boolean isPaymentPopActivityStarted(){
		boolean retVal = mPaymentPopActivityStarted;
		mPaymentPopActivityStarted = false;
		return retVal;
	}

	/**
	 * Restores the transactions if we haven't done so yet.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		// DB_INITIALIZED is set only after a RESULT_OK restore, so a failed restore is tried again
		// the next time billing is reported supported.
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	/**
	 * Initializes the set of owned items in a background thread by querying
	 * the database for all of the owned items.
	 *
	 * This is called when the application starts.
	 */
	private void initializeOwnedItems() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// A null cursor leaves mOwnedItems empty.
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			// Throws if the cursor has no "_id" column; the finally block still closes the cursor.
			int productIdCol = cursor
					.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// We will add the set of owned items in a new Runnable that runs on
		// the UI thread so that we don't need to synchronize access to
		// mOwnedItems.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks for billing
	 * messages sent to this application.
	 */
	private class BillingPurchaseObserver extends PurchaseObserver {
		public BillingPurchaseObserver(Handler handler) {
			super(BillingActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Logger.l("supported: " + supported);
			// A null type is treated as in-app, so it can also start the restore.
			if (type == null || type.equals("inapp")) {
				if (supported) {
					restoreDatabase();
				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Logger.l("onPurchaseStateChange() itemId=" + itemId + ",quantity= "
					+ quantity + ",purchaseTime=" + purchaseTime
					+ ", purchaseState=" + purchaseState);
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				// Passes the name from the most recent requestPurchase, in its original case, when
				// it names this itemId; any other item, such as a restored one, goes by its itemId.
				onItemPurchased(itemId.equalsIgnoreCase(mPurchaseName) ? mPurchaseName : itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Logger.l(request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Logger.l("purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Logger.l("user canceled purchase");
			} else {
				Logger.l("purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

				Logger.l("completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit() writes to disk synchronously before returning.
				edit.commit();
			} else {

				Logger.l("RestoreTransactions error: " + responseCode);
			}
		}
	}

}
