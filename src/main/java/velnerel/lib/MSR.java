package velnerel.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A chunk file in assets, "<name>.msr": int count, per entry int offset and int length from the
 * file start, then the entries. An entry is an int point count, that many float x, y pairs, then
 * the picture bytes (PNG, or GIF for animations). Big-endian throughout.
 */
public class MSR {
	byte[] data;
	int nCount;

	public boolean openChunkFile(String name) {
		try {
			InputStream in = GameView.mContext.getAssets().open(name + ".msr");
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			data = out.toByteArray();
			nCount = readInt(0);
			return true;
		} catch (IOException e) {
			data = null;
			nCount = 0;
			return false;
		}
	}

	public void closeChunkFile() {
		data = null;
		nCount = 0;
	}

	int readInt(int p) {
		return ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
	}

	/** The outline points of entry n, as x, y pairs. */
	public float[] getPoints(int n) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, readInt(4 + n * 8), readInt(8 + n * 8)));
			float[] pts = new float[in.readInt() * 2];
			for (int i = 0; i < pts.length; i++) pts[i] = in.readFloat();
			return pts;
		} catch (IOException e) {
			return new float[0];
		}
	}

	/** The picture bytes of entry n, or null when there is no such entry. */
	public byte[] getPicture(int n) {
		if (data == null || n < 0 || n >= nCount) return null;
		int off = readInt(4 + n * 8), len = readInt(8 + n * 8);
		int skip = 4 + readInt(off) * 8;
		byte[] pic = new byte[len - skip];
		System.arraycopy(data, off + skip, pic, 0, pic.length);
		return pic;
	}

	public Image readImage(int n) {
		byte[] pic = getPicture(n);
		Image img = pic == null ? null : Image.createImage(pic, 0, pic.length);
		if (img != null) img.pts = getPoints(n);
		return img;
	}
}
