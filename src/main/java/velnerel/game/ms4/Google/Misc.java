package velnerel.game.ms4.Google;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Misc {
	static final String[] UNITS = { "", "만", "억", "조", "경" };

	/**
	 * Writes a number with Korean units of 10^4, keeping the two highest non-empty ones:
	 * 12345 gives "1만2345", 123456789 gives "1억2345만", 100000000 gives "1억", 999 gives "999".
	 * With bSign a positive number gets "+"; a negative number always gets "-".
	 */
	public static String MakeTitleNumber(long n, boolean bSign) {
		String sign = (n < 0) ? "-" : (bSign && n > 0) ? "+" : "";
		long v = Math.abs(n);
		if (v < 10000)
			return sign + v;

		int[] part = new int[UNITS.length];
		int top = 0;
		for (; v > 0; v /= 10000)
			part[top++] = (int) (v % 10000);
		top--;

		StringBuilder sb = new StringBuilder(sign);
		sb.append(part[top]).append(UNITS[top]);
		if (part[top - 1] > 0)
			sb.append(part[top - 1]).append(UNITS[top - 1]);
		return sb.toString();
	}

	/** URL-safe base64 of the UTF-8 bytes, on one line; null is encoded as "". */
	public static String base64Encode(String s) {
		if (s == null) return "";
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
