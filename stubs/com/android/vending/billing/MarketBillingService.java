// Stand-in for the market app's billing service: no market behind it. It answers each request
// itself and keeps the orders that it makes; unpaid unless a test calls setPaid(true).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class MarketBillingService extends Binder {

	private final ArrayList<Bundle> mOrders = new ArrayList<Bundle>();

	private boolean mPaid;

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String item = request.getString("ITEM_ID");
		ArrayList<Bundle> orders = new ArrayList<Bundle>();
		int code = 0;
		if (method.equals("RESTORE_TRANSACTIONS")) {
			orders.addAll(mOrders);
		} else if (method.equals("REQUEST_PURCHASE")) {
			code = item.isEmpty() ? 5 : mPaid ? 0 : 1;
			if (code == 0) {
				Bundle order = new Bundle(request);
				order.putString("ORDER_ID", UUID.randomUUID().toString());
				order.putLong("PURCHASE_TIME", System.currentTimeMillis());
				mOrders.add(order);
				orders.add(order);
			}
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		response.putParcelableArrayList("ORDERS", orders);
		return response;
	}
}
