package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A picture and/or centred lines of text that take no input. Made from a URL, the picture (a
 * player's photo) is fetched in the background once and kept in imgs by its URL; until it is
 * there a grey shape stands in.
 */
public class CtrlStatic extends CtrlBase {
	public static final Map<String, Image> imgs = new ConcurrentHashMap<String, Image>();

	public volatile Image imgStatic;
	public int rgbFont = 0xffffff;
	int rgbFontBg = -7;
	int nFontSize = defkey.FONT_SIZE;
	public boolean bCircle = false;
	String strURL;

	public CtrlStatic(Image imgStatic, String strTitle) {
		this.imgStatic = imgStatic;
		this.strTitle = strTitle;
	}

	public CtrlStatic(String strURL) {
		this.strURL = strURL;
		imgStatic = imgs.get(strURL);
		if (imgStatic == null && strURL.matches("(https?|file|content)://.*")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Image img = fetch(CtrlStatic.this.strURL);
					if (img != null) {
						imgs.put(CtrlStatic.this.strURL, img);
						imgStatic = img;
						invalidate();
					}
				}
			}).start();
		}
	}

	/** A picture on the web, or a file or content of this device (the signed-in account's photo). */
	static Image fetch(String strURL) {
		try {
			HttpURLConnection con = null;
			InputStream in;
			if (strURL.startsWith("http")) {
				con = (HttpURLConnection) new URL(strURL).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				in = con.getInputStream();
			} else {
				in = GameView.mContext.getContentResolver().openInputStream(Uri.parse(strURL));
			}
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			if (con != null) con.disconnect();
			return b == null ? null : new Image(b);
		} catch (Exception e) {
			return null;
		}
	}

	/** fg and bg as Graphics.setFontColor takes them. */
	public CtrlBase setProperty(int fg, int bg, int nFontSize) {
		rgbFont = fg;
		rgbFontBg = bg;
		this.nFontSize = nFontSize;
		invalidate();
		return this;
	}

	@Override
	public void OnPaint(Graphics g) {
		Image img = imgStatic;
		// beside text the picture keeps to a square at the left
		float iw = strTitle == null ? width : Math.min(width, height);
		float tx = 0;
		if (img != null && img.bmp != null) {
			if (bCircle) {
				img.ensureFillSize(iw, height);
				g.drawImageCircle(img, iw / 2, height / 2, 1f, 3);
			} else {
				img.ensureSize(iw, height);
				g.drawImage(img, iw / 2, height / 2, 3);
			}
			if (strTitle != null) tx = iw;
		} else if (strURL != null) {
			g.setColor(0x606060);
			if (bCircle) g.fillArc(width / 2, height / 2, Math.min(width, height) / 2);
			else g.fillRect(0, 0, width, height);
		}
		if (strTitle != null) {
			float fs = g.getFontSize();
			g.setFontSize(nFontSize);
			g.saveFontColor();
			g.setFontColor(rgbFont, rgbFontBg);
			String[] lines = strTitle.split("\n");
			float ly = (height - lines.length * g.FNT_HEIGHT) / 2;
			for (String s : lines) {
				g.drawString(s, (tx + width) / 2, ly, 17);
				ly += g.FNT_HEIGHT;
			}
			g.restoreFontColor();
			g.setFontSize(fs);
		}
	}
}
