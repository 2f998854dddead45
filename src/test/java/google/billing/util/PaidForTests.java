package google.billing.util;

/** Tests only: the billing stand-in ends purchase flows paid while this is set. */
public class PaidForTests {
	public static void set(boolean bPaid) {
		IabHelper.bPaidForTests = bPaid;
	}
}
