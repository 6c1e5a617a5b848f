/*
 * Keeps a private SQLite table in purchase.db with one row per order id and that order's product
 * id. The constructor opens the database and creates the table if needed, each method then uses
 * that connection, and close releases it.
 */
package com.pelmera.hn.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class PurchaseDatabase {

	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDb = context.openOrCreateDatabase("purchase.db", Context.MODE_PRIVATE, null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS history (_id TEXT PRIMARY KEY, productId TEXT)");
	}

	public Cursor queryAllPurchasedItems() {
		// DISTINCT yields one row per product however many orders it has, renamed to _id.
		return mDb.rawQuery("SELECT DISTINCT productId AS _id FROM history", null);
	}

	// A repeated order replaces its row; returns the product's order count.
	public int updatePurchase(String orderId, String productId) {
		mDb.execSQL("INSERT OR REPLACE INTO history VALUES (?, ?)",
				new Object[] { orderId, productId });
		return (int) DatabaseUtils.queryNumEntries(mDb, "history", "productId = ?",
				new String[] { productId });
	}

	public void close() {
		mDb.close();
	}
}
