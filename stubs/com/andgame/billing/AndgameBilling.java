// Stand-in for the andgame (China Mobile) billing SDK, a billing service this project can't have.
// It keeps its own state: every order is unpaid and no agreement is signed, unless a test's own
// call to markPaid or sign says otherwise.
package com.andgame.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndgameBilling {

	private static final AndgameBilling s_instance = new AndgameBilling();
	private final Set<String> paidOrders = new HashSet<String>();
	/** agreement number -> user id and product */
	private final Map<String, String> agreements = new HashMap<String, String>();

	public static AndgameBilling getInstance() {
		return s_instance;
	}

	/** For tests only. */
	public void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	/** For tests only. */
	public void sign(String agreementNo, String userId, int productId) {
		agreements.put(agreementNo, userId + "/" + productId);
	}

	public boolean isOrderPaid(String orderId) {
		return paidOrders.contains(orderId);
	}

	public boolean isSigned(String userId, int productId) {
		return agreements.containsValue(userId + "/" + productId);
	}

	/** Ends a signed agreement; false for an unknown one. */
	public boolean cancelSign(String agreementNo) {
		return agreements.remove(agreementNo) != null;
	}
}
