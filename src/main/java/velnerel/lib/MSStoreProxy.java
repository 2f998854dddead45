package velnerel.lib;

import java.io.IOException;

/**
 * One in-app purchase. BattleNet fills in the item and the link that takes the receipt;
 * BillingActivity sets bSuccess and strItemName (the purchase's payload) and reports back here.
 */
public class MSStoreProxy {
	public MSNetwork NL;
	public int nType;
	public String strLink;
	public int nPrice;
	public String strPID;
	public boolean bSuccess = false;
	public String strItemName;

	/** Sends the receipt to the server, whose reply page shows the result. */
	public void onItemPurchaseComplete(String originalJson, String signature) {
		String url = strLink + (strLink.indexOf('?') < 0 ? "?" : "&")
				+ "J=" + MSNetwork.HexEncode(originalJson)
				+ "&S=" + MSNetwork.HexEncode(signature)
				+ "&N=" + MSNetwork.HexEncode(strItemName);
		try {
			NL.getURL(url);
		} catch (IOException e) {
			NL.OnError(MSNetwork.ERR_BROKEN);
		}
	}

	public void onClose(boolean bPaid) {
		if (!bPaid) {
			GameView.showBriefMsg("구매하지 않았습니다.");
		}
	}
}
