/*
 * Sends billing requests to the market's billing service and binds to it on first use. A request
 * made before the connection exists waits in a queue, and onServiceConnected sends the queue once
 * the binder arrives. For each response, send first passes every returned order to
 * ResponseHandler.purchaseResponse and then passes the response code to responseCodeReceived,
 * which a subclass can override. setContext attaches the context that bindService and
 * unbindService run against, so it has to come before the first request.
 */
package com.pelmera.hn.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	private MarketBillingService mService;

	/**
	 * Set by the first bindService that succeeds and cleared only by unbind, so requests that
	 * queue while a connection is pending never bind a second time.
	 */
	private boolean mBound;

	/**
	 * Holds requests made while mService is null, oldest first, until onServiceConnected drains
	 * them.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {
		final Bundle mRequest = new Bundle();

		BillingRequest(String method) {
			mRequest.putString("BILLING_REQUEST", method);
		}

		// Sends now when the market is connected, else queues until it is; false if unbindable.
		boolean runRequest() {
			if (mService != null) {
				send();
				return true;
			}
			mPendingRequests.add(this);
			if (!mBound) {
				mBound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
						.setPackage("com.android.vending"), BillingService.this, BIND_AUTO_CREATE);
			}
			return mBound;
		}

		void send() {
			Bundle response = mService.sendBillingRequest(mRequest);
			// Orders are stored before the code is reported, so the purchase database already
			// holds them when the observer hears the result.
			for (Bundle order : response.<Bundle>getParcelableArrayList("ORDERS")) {
				ResponseHandler.purchaseResponse(BillingService.this, order.getString("ORDER_ID"),
						order.getString("ITEM_ID"), order.getLong("PURCHASE_TIME"),
						order.getString("DEVELOPER_PAYLOAD"));
			}
			// The int is used as the enum ordinal, so a code of 1 becomes RESULT_USER_CANCELED.
			responseCodeReceived(Consts.ResponseCode.values()[response.getInt("RESPONSE_CODE")]);
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId, String type, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("ITEM_TYPE", type);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The anonymous request reports to onBillingSupported instead of the default handler, with
	 * supported true only for RESULT_OK.
	 */
	public boolean checkBillingSupported() {
		return new BillingRequest("CHECK_BILLING_SUPPORTED") {

			@Override
			void responseCodeReceived(Consts.ResponseCode responseCode) {
				ResponseHandler.checkBillingSupportedResponse(
						responseCode == Consts.ResponseCode.RESULT_OK, "inapp");
			}
		}.runRequest();
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		return new RequestPurchase(productId, type, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = (MarketBillingService) service;
		BillingRequest request;
		// Sends each queued request in the order it was added.
		while ((request = mPendingRequests.poll()) != null) {
			request.send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Later requests queue again because mService is null, but mBound stays true, so
		// runRequest does not bind again.
		mService = null;
	}

	/**
	 * Does nothing unless a bind succeeded, which keeps unbindService from running without a
	 * matching bind.
	 */
	public void unbind() {
		if (mBound) {
			unbindService(this);
			mBound = false;
		}
	}
}
