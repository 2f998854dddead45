/*
 * Checked exception that carries an IabResult; every constructor ends in the (IabResult,
 * Exception) one, which uses the result's message as the exception message and keeps the result
 * for getResult.
 */
package google.billing.util;

@SuppressWarnings("serial")
public class IabException extends Exception {
    IabResult mResult;

    public IabException(int code, String message) {
        this(new IabResult(code, message));
    }

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int code, String message, Exception cause) {
        this(new IabResult(code, message), cause);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getResult() { return mResult; }
}
