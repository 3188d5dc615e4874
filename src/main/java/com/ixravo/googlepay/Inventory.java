/*
 * Collects the verified purchases; getAllPurchases returns a copy, so callers cannot change the
 * stored list.
 */
package com.ixravo.googlepay;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
