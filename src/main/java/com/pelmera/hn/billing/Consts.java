package com.pelmera.hn.billing;

public class Consts {

	// Ordinals are the market's response codes.
	public enum ResponseCode {
		/**
		 * Don't reorder these: send() indexes values() by the market's code.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR
	}

	public enum PurchaseState {
		PURCHASED
	}
}
