package velnerel.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A private file of the app (Context.openFileInput / openFileOutput), read in the order it was
 * written. Values are plain DataInput / DataOutput; a string is its UTF-8 byte count (int) and its
 * bytes, where 0 stands for an empty or null string.
 */
public class MSDRMFile {
	DataInputStream dis = null;
	DataOutputStream dos = null;

	/** Returns false when the file cannot be opened (for reading: it does not exist). */
	public boolean open(String name, boolean bWrite) {
		close();
		try {
			if (bWrite)
				dos = new DataOutputStream(new BufferedOutputStream(GameView.mContext.openFileOutput(name, Context.MODE_PRIVATE)));
			else
				dis = new DataInputStream(new BufferedInputStream(GameView.mContext.openFileInput(name)));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		try {
			if (dis != null) dis.close();
			if (dos != null) dos.close();
		} catch (IOException e) { }
		dis = null;
		dos = null;
	}

	/** True when nothing is left to read. */
	public boolean eof() {
		try {
			dis.mark(1);
			if (dis.read() < 0) return true;
			dis.reset();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	public int readInt() throws IOException {
		return dis.readInt();
	}

	public boolean readBool() throws IOException {
		return dis.readBoolean();
	}

	/** Returns null for a string written empty or null. */
	public String readVarString() throws IOException {
		int n = dis.readInt();
		if (n < 0) throw new IOException("bad string length " + n);
		if (n == 0) return null;
		byte[] b = new byte[n];
		dis.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	// A failed write is dropped; the reader then finds a short file and falls back to its defaults.
	public void writeInt(int v) {
		try {
			dos.writeInt(v);
		} catch (IOException e) { }
	}

	public void writeBool(boolean v) {
		try {
			dos.writeBoolean(v);
		} catch (IOException e) { }
	}

	public void writeVarString(String s) {
		byte[] b = (s == null) ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		try {
			dos.writeInt(b.length);
			dos.write(b);
		} catch (IOException e) { }
	}
}
