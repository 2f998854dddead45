package velnerel.lib;

public class defkey {
	public static final int FONT_SIZE = 20;
	/** the market this build is for: 1 = Google Play */
	public static final int TargetMarket = 1;
}
