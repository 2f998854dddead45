package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A bitmap with the size it is drawn at (width, height) and, from a chunk file, outline points in
 * the bitmap's pixels; getPoint scales them to the drawn size.
 */
public class Image {
	public Bitmap bmp;
	public float width, height;
	float[] pts = new float[0];
	Graphics gc;

	public Image(Bitmap bmp) {
		this.bmp = bmp;
		if (bmp != null) {
			width = bmp.getWidth();
			height = bmp.getHeight();
		}
	}

	public static Image createImage(int w, int h) {
		return new Image(Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888));
	}

	public static Image createImage(byte[] data, int off, int len) {
		Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, off, len);
		return b == null ? null : new Image(b);
	}

	/** The picture a page carries as URL-safe base64 text in the current scene. */
	public static Image createImage(MSTextFile f) {
		try {
			byte[] data = f.readWCT64();
			return data == null ? null : createImage(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** A picture from the gallery or camera, drawn at w x h. */
	public static Image createImage(Uri uri, int w, int h) {
		try {
			InputStream in = GameView.mContext.getContentResolver().openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			if (b == null) return null;
			return new Image(Bitmap.createScaledBitmap(b, w, h, true));
		} catch (Exception e) {
			return null;
		}
	}

	public Graphics getGraphics() {
		if (gc == null) gc = new Graphics(bmp);
		return gc;
	}

	/** The bitmap as JPEG of the given quality, URL-safe base64. */
	public String getBase64(int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public Image forceSize(float w, float h) {
		width = w;
		height = h;
		return this;
	}

	public Image forceWidth(float w) {
		height = w * bmp.getHeight() / bmp.getWidth();
		width = w;
		return this;
	}

	/** Largest size that fits inside w x h with the bitmap's proportions. */
	public Image ensureSize(float w, float h) {
		float r = Math.min(w / bmp.getWidth(), h / bmp.getHeight());
		return forceSize(bmp.getWidth() * r, bmp.getHeight() * r);
	}

	/** Smallest size that covers w x h with the bitmap's proportions. */
	public Image ensureFillSize(float w, float h) {
		float r = Math.max(w / bmp.getWidth(), h / bmp.getHeight());
		return forceSize(bmp.getWidth() * r, bmp.getHeight() * r);
	}

	public Bitmap extractAlpha() {
		return bmp.extractAlpha();
	}

	public int getPointCount() {
		return pts.length / 2;
	}

	public void getPoint(int n, PointF pt) {
		pt.set(pts[n * 2] * width / bmp.getWidth(), pts[n * 2 + 1] * height / bmp.getHeight());
	}
}
