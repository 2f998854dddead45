package velnerel.game.ms4.Google;

/** Build settings of this client. */
public class def {
	/** 0 = test build, 1 = the player's client, 2 = administrator's client. */
	public static int nClientVersion = 1;

	/** Cash items, indexed by the item type that a purchase command names: price (won) and store product id. */
	public static int[] nPriceCashItem = { 1100, 3300, 5500, 11000, 33000 };
	public static String[] strCodeCashItem = { "ms4_cash_1100", "ms4_cash_3300", "ms4_cash_5500", "ms4_cash_11000", "ms4_cash_33000" };
}
