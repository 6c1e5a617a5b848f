/*
 * Passes billing results from BillingService to one PurchaseObserver kept in a static field. A new
 * register call replaces the previous observer. Each purchase is written to PurchaseDatabase
 * whether or not an observer is registered. The observer then gets the product's order count as
 * the quantity. Every other result is dropped when no observer is registered.
 */
package com.pelmera.hn.billing;

import android.content.Context;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static void unregister(PurchaseObserver observer) {
		// The identity check means an observer that was already replaced cannot clear its
		// successor.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(boolean supported, String type) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported, type);
		}
	}

	public static void purchaseResponse(Context context, String orderId, String productId,
			long purchaseTime, String developerPayload) {
		// A new database is opened and closed for each order.
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity = db.updatePurchase(orderId, productId);
		db.close();
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId,
					quantity, purchaseTime, developerPayload);
		}
	}

	public static void responseCodeReceived(BillingService.BillingRequest request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver == null) {
			return;
		}
		// A request that is neither a purchase nor a restore matches neither branch and is
		// ignored.
		if (request instanceof BillingService.RequestPurchase) {
			sPurchaseObserver.onRequestPurchaseResponse((BillingService.RequestPurchase) request,
					responseCode);
		} else if (request instanceof BillingService.RestoreTransactions) {
			sPurchaseObserver.onRestoreTransactionsResponse(
					(BillingService.RestoreTransactions) request, responseCode);
		}
	}
}
