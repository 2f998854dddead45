package velnerel.lib;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import velnerel.game.ms4.Google.R;

/**
 * The game's TCP link. Every frame, both ways, is an int32 length of what follows, a type byte
 * and the payload, big-endian. A reader thread queues incoming frames; isWaiting4Data hands them
 * to the handlers on the game thread. Writes run in order on one sender thread.
 */
public class MSNetwork {
	public static final int ERR_CONNECT = 1;
	public static final int ERR_BROKEN = 2;
	public static final int ERR_TIMEOUT = 3;
	static final int TIMEOUT = 20000;

	public static int nClientVersion, nGameID;
	public static boolean bLocal = false;

	public interface AckStreamHandler {
		void on(DataInputStream dis, int nSize, boolean bLast) throws IOException;
	}

	public interface AckTalkAllHandler {
		void on(int idTalk, String msg);
	}

	public volatile boolean bWait4Data = false;
	public volatile int nErrorCode = 0;
	public volatile String strError = "";
	public int nLastSubCommand;

	String strHost;
	int nPort;
	volatile Socket sock = null;
	volatile boolean bConnected = false;
	ExecutorService sender = null;
	long tmRequest = 0;
	ConcurrentLinkedQueue<byte[]> frames = new ConcurrentLinkedQueue<byte[]>();
	AckStreamHandler onReqURL = null, onNTF = null;
	AckTalkAllHandler onTalkAll = null;

	public MSNetwork(Context context) {
		strHost = context.getString(R.string.server_host).trim();
		nPort = Integer.parseInt(context.getString(R.string.server_port).trim());
		// Refined from the resolved address once connecting.
		bLocal = strHost.equalsIgnoreCase("localhost") || strHost.startsWith("127.") || strHost.equals("::1");
	}

	public void registerAckReqURLHandler(AckStreamHandler h) { onReqURL = h; }
	public void registerNTFHandler(AckStreamHandler h) { onNTF = h; }
	public void registerAckTalkAllHandler(AckTalkAllHandler h) { onTalkAll = h; }

	/** Starts connecting in the background; an open link is kept unless bReconnect. */
	public synchronized void initComm(boolean bReconnect) {
		if (bConnected && !bReconnect)
			return;
		disconnect(false);
		final Socket s = new Socket();
		sock = s;
		sender = Executors.newSingleThreadExecutor();
		Thread t = new Thread(new Runnable() {
			public void run() {
				receive(s);
			}
		}, "MSNetwork");
		t.setDaemon(true);
		t.start();
	}

	void receive(Socket s) {
		try {
			InetAddress a = InetAddress.getByName(strHost);
			bLocal = a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
			s.connect(new InetSocketAddress(a, nPort), TIMEOUT);
		} catch (IOException e) {
			fail(s, ERR_CONNECT, e);
			return;
		}
		synchronized (this) {
			if (s != sock)
				return;
			bConnected = true;
		}
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			for (;;) {
				byte[] f = new byte[in.readInt()];
				in.readFully(f);
				if (s != sock)
					return;
				frames.add(f);
			}
		} catch (IOException e) {
			fail(s, ERR_BROKEN, e);
		}
	}

	/** An error on the current socket drops the link; one on a socket already let go is ignored. */
	void fail(Socket s, int code, Exception e) {
		synchronized (this) {
			if (s != sock)
				return;
			disconnect(false);
		}
		strError = e.toString();
		OnError(code);
	}

	public boolean isConnected() {
		return bConnected;
	}

	/** With bFlush the writes already queued are sent before the socket closes. */
	public void disconnect(boolean bFlush) {
		Socket s;
		ExecutorService ex;
		synchronized (this) {
			s = sock;
			ex = sender;
			sock = null;
			sender = null;
			bConnected = false;
			bWait4Data = false;
			frames.clear();
		}
		if (ex != null) {
			if (bFlush) {
				ex.shutdown();
				try {
					ex.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			} else {
				ex.shutdownNow();
			}
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized void send(int type, byte[] payload) throws IOException {
		final Socket s = sock;
		if (!bConnected || s == null) {
			strError = "Not connected";
			throw new IOException(strError);
		}
		final byte[] frame = ByteBuffer.allocate(payload.length + 5).putInt(payload.length + 1)
				.put((byte) type).put(payload).array();
		try {
			sender.execute(new Runnable() {
				public void run() {
					try {
						s.getOutputStream().write(frame);
					} catch (IOException e) {
						fail(s, ERR_BROKEN, e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			strError = "Not connected";
			throw new IOException(strError);
		}
	}

	static byte[] pack(byte[] tail, int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4 + (tail == null ? 0 : tail.length));
		for (int i : v)
			b.putInt(i);
		if (tail != null)
			b.put(tail);
		return b.array();
	}

	public void sendCmdString(byte type, String text) throws IOException {
		send(type, text.getBytes(StandardCharsets.UTF_8));
	}

	public void EnterRoom(int room, int param) throws IOException {
		send(1, pack(null, room, param, nGameID, nClientVersion));
	}

	public void getURL(String url) throws IOException {
		resetTimeout();
		bWait4Data = true;
		GameView.showWaitCursor(true);
		try {
			send(2, url.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			bWait4Data = false;
			GameView.showWaitCursor(false);
			throw e;
		}
	}

	public void ReqUpdateData(int type, int id, int param, byte[] data) throws IOException {
		send(3, pack(data, type, id, param));
	}

	/**
	 * Runs on the game thread: hands the queued frames to the handlers, up to and including one
	 * URL reply so that a page is taken in before the next reply, then checks the reply timeout.
	 */
	public boolean isWaiting4Data() {
		byte[] f;
		while (nErrorCode == 0 && (f = frames.poll()) != null) {
			try {
				if (handle(f))
					break;
			} catch (IOException e) {
				strError = e.toString();
				OnError(ERR_BROKEN);
			}
		}
		if (bWait4Data && System.currentTimeMillis() - tmRequest > TIMEOUT) {
			strError = "No reply in " + TIMEOUT / 1000 + " s";
			OnError(ERR_TIMEOUT);
		}
		return bWait4Data;
	}

	boolean handle(byte[] f) throws IOException {
		// Each handler reads a stream over its own frame only.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(f, 1, f.length - 1));
		switch (f[0]) {
		case 100:
			boolean bLast = dis.readByte() != 0;
			if (bLast) {
				bWait4Data = false;
				GameView.showWaitCursor(false);
			}
			if (onReqURL != null)
				onReqURL.on(dis, f.length - 2, bLast);
			return true;
		case 101:
			if (onNTF != null)
				onNTF.on(dis, f.length - 13, true);
			break;
		case 102:
			int id = dis.readInt();
			if (onTalkAll != null)
				onTalkAll.on(id, getString(dis, f.length - 5));
			break;
		}
		return false;
	}

	public void resetTimeout() {
		tmRequest = System.currentTimeMillis();
	}

	public void resetError() {
		nErrorCode = 0;
		strError = "";
	}

	public void OnError(int code) {
		bWait4Data = false;
		if (strError == null || strError.isEmpty())
			strError = "Network error " + Integer.toHexString(code);
		nErrorCode = code;
	}

	/** Ints arrive big-endian and DataInputStream reads them so, so nothing is left to swap. */
	public static int htonl(int v) {
		return v;
	}

	public static void DecryptBuffer(byte[] buf, int off, int len) {
		for (int i = 0; i < len; i++)
			buf[off + i] ^= (0x5A + i) & 0xFF;
	}

	public static String HexEncode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes(StandardCharsets.UTF_8))
			b.append(String.format("%02X", c & 0xFF));
		return b.toString();
	}

	public static String getString(DataInputStream dis, int len) throws IOException {
		if (len <= 0)
			return "";
		byte[] b = new byte[len];
		dis.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
