package com.fenreren.rasa;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. Every purchase is answered
 * unpaid; only a test's own call to answerPaidForTest makes it answer paid.
 */
public class Billing {
	private static boolean paid = false;

	public static boolean purchase(String productID, int price) {
		return paid;
	}

	public static void answerPaidForTest(boolean answer) {
		paid = answer;
	}
}
