/*
 * Pairs a response code with a message; any code except 0 counts as failure.
 */
package com.ixravo.googlepay;

public class IabResult {

	// the billing service's answers, by response code
	private static final String[] RESPONSES = { "OK", "User cancelled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		// Codes 0 to 8 get a name from RESPONSES by index. For example, 1 gives "IabResult:
		// Purchase failed. (response: 1, User cancelled)", while negative helper codes get no
		// name.
		String desc = mResponse >= 0 && mResponse < RESPONSES.length ? ", " + RESPONSES[mResponse] : "";
		return "IabResult: " + mMessage + " (response: " + mResponse + desc + ")";
	}
}
