/*
 * Stand-in for the in-app billing helper's result (google.billing.util, Play in-app billing v3).
 * No store exists here: see IabHelper.
 */
package google.billing.util;

/** The outcome of a billing call: a response code (0 = success) and a message. */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
