/*
 * A stand-in for the game's server, not the real one. It speaks the client's protocol
 * (DESIGN.md section 5) on a port: login and MainMenu.asp get command 1000 with a nation of
 * its own, reqgi.asp a guild picture, every other page its file in pages/ (<Page>.txt, the name
 * without ".asp") with the request's %PARAM%s put in, or else a plain page listing what it got.
 * It pushes notifications and talk to every client, and sends a type 21 update on as talk.
 * Alone: java gameserver.GameServer [port [pages folder]], then lines on stdin:
 *   ntf <cmd> <param> <param2> <text>
 *   talk <id> <text>
 */
package gameserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GameServer {
	final ServerSocket server;
	final File pages;
	final List<Client> clients = new CopyOnWriteArrayList<Client>();
	final Map<String, Nation> nations = new HashMap<String, Nation>();
	final Map<Integer, String> guildImages = new ConcurrentHashMap<Integer, String>();

	public GameServer(int port) throws IOException {
		this(port, new File("stubs/gameserver/pages"));
	}

	public GameServer(int port, File pages) throws IOException {
		this.pages = pages;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		daemon(new Runnable() {
			public void run() {
				try {
					for (;;) {
						Client c = new Client(server.accept());
						clients.add(c);
						daemon(c);
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Client c : clients)
			c.close();
	}

	public void pushNotification(int cmd, int param, int param2, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		broadcast(101, ByteBuffer.allocate(12 + t.length).putInt(cmd).putInt(param).putInt(param2).put(t).array());
	}

	public void talk(int id, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		broadcast(102, ByteBuffer.allocate(4 + t.length).putInt(id).put(t).array());
	}

	void broadcast(int type, byte[] payload) {
		for (Client c : clients)
			c.send(type, payload);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "GameServer");
		t.setDaemon(true);
		t.start();
	}

	static class Nation {
		final int rid;
		final String name;

		Nation(int rid, String name) {
			this.rid = rid;
			this.name = name;
		}
	}

	class Client implements Runnable {
		final Socket s;
		final DataOutputStream out;
		Nation nation = null;

		Client(Socket s) throws IOException {
			this.s = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				for (;;) {
					byte[] f = new byte[in.readInt()];
					in.readFully(f);
					ByteBuffer b = ByteBuffer.wrap(f, 1, f.length - 1);
					if (f[0] == 2) {
						String url = new String(f, 1, f.length - 1, StandardCharsets.UTF_8), script;
						try {
							script = answer(this, url);
						} catch (RuntimeException e) {
							script = plain(url + ": " + e, new HashMap<String, String>());
						}
						reply(script);
					} else if (f[0] == 3 && b.getInt() == 21) {
						int id = b.getInt();
						talk(id, new String(f, 13, f.length - 13, StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
			} finally {
				close();
			}
		}

		/** A URL reply: byte last = 1, then the script in wire form, each byte b ^= 0x5A + i. */
		void reply(String script) {
			byte[] b = script.replace("\r", "").replace(";", "&#59&").replace("\n", ";")
					.getBytes(StandardCharsets.UTF_8);
			byte[] p = new byte[b.length + 1];
			p[0] = 1;
			for (int i = 0; i < b.length; i++)
				p[i + 1] = (byte) (b[i] ^ (0x5A + i));
			send(100, p);
		}

		synchronized void send(int type, byte[] payload) {
			try {
				out.writeInt(payload.length + 1);
				out.writeByte(type);
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The URL is "<app_root>/<page>?<params>". */
	String answer(Client c, String url) {
		int q = url.indexOf('?');
		String path = q < 0 ? url : url.substring(0, q);
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (q >= 0) {
			for (String kv : url.substring(q + 1).split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty())
					p.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
			}
		}
		switch (page) {
		case "ACC_LoginResult.asp":
		case "SO_Auth.asp":
			c.nation = login(p);
			return mainMenu(c.nation);
		case "MainMenu.asp":
			if (c.nation != null)
				return mainMenu(c.nation);
			break;
		case "reqgi.asp":
			return guildImage(p);
		}
		File f = new File(pages, page.replaceFirst("\\.asp$", "") + ".txt");
		if (!f.isFile())
			return plain(page, p);
		try {
			String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			for (Map.Entry<String, String> e : p.entrySet())
				s = s.replace("%" + e.getKey() + "%", safe(e.getValue()));
			return s;
		} catch (IOException e) {
			return plain(page, p);
		}
	}

	/** One nation per login UUID, named by SDN (base64). */
	synchronized Nation login(Map<String, String> p) {
		String uuid = p.containsKey("UUID") ? p.get("UUID") : "";
		Nation n = nations.get(uuid);
		if (n == null) {
			String name;
			try {
				name = new String(Base64.getMimeDecoder().decode(
						p.containsKey("SDN") ? p.get("SDN").replace('-', '+').replace('_', '/') : ""),
						StandardCharsets.UTF_8).trim();
			} catch (IllegalArgumentException e) {
				name = "";
			}
			n = new Nation(nations.size() + 1, name.isEmpty() ? "손님" : name);
			nations.put(uuid, n);
		}
		return n;
	}

	/**
	 * Command 1000: server time, common update, the effects (scene 5: 0 is the protection) and the
	 * nation (scenes 10 to 23).
	 */
	static String mainMenu(Nation n) {
		long t = System.currentTimeMillis() / 1000;
		return ("<1+1000>\n"
				+ "<3+11+%1$d>\n"
				+ "<4+5+6+245+12000+8000+350+-120+400+2+5>\n"
				+ "<5>\n"
				+ "<0+0+240+10+300+%2$d+%3$d>\n보호\n"
				+ "<0+1+241+5+280+%2$d+%4$d>\n풍년\n"
				+ "<10+%5$d+1+0+3+0+55+%5$d+152000+0>\n제후\n%6$s\n&F5&[벨]&F15&\n벨네렐 연합\n"
				+ "<20+5000+4+85+72+30000+400+3+120+150+40+50>\n"
				+ "<21+2+4200+1+2+3>\n"
				+ "<22+-1>\n"
				+ "<23+77>\n&F5&첫 임무&F15&\n장수를 한 명 더 등용하세요.\n").formatted(
						t, t - 600, t + 3000, t + 86400, n.rid, safe(n.name).replace('\n', ' '));
	}

	/**
	 * Command 1001 for guild id: its uploaded picture (up=1 stores one) or a solid square, as
	 * URL-safe base64 in scene 10.
	 */
	String guildImage(Map<String, String> p) {
		int id = Integer.parseInt(p.containsKey("id") ? p.get("id") : "0");
		if ("1".equals(p.get("up"))) {
			guildImages.put(id, p.get("img"));
			return "<1+1001+1+1+" + id + ">\n";
		}
		String img = guildImages.get(id);
		if (img == null)
			img = Base64.getUrlEncoder().encodeToString(png(64, 0x3060C0 + id * 0x202020 & 0xFFFFFF));
		return "<1+1001+1+0+" + id + ">\n벨네렐 연합\n<10>\n" + img + "\n";
	}

	static byte[] png(int size, int rgb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}

	/** A page with no file: its name and the parameters it got, hex-decoded where they are hex. */
	static String plain(String page, Map<String, String> p) {
		StringBuilder s = new StringBuilder("<1+1100+0>\n" + safe(page) + "\n<10>\n&F5&" + safe(page) + "&F15&\n");
		for (Map.Entry<String, String> e : p.entrySet()) {
			String v = e.getValue(), text = unhex(v);
			if (v.length() > 80)
				v = v.substring(0, 80) + "…";
			s.append("&F8&").append(safe(e.getKey())).append("&F15& = ").append(safe(v)).append('\n');
			if (text != null)
				s.append("  → ").append(safe(text)).append('\n');
		}
		return s.toString();
	}

	static String unhex(String v) {
		if (v.isEmpty() || v.length() % 2 != 0 || !v.matches("[0-9A-Fa-f]+"))
			return null;
		byte[] b = new byte[v.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(v.substring(i * 2, i * 2 + 2), 16);
		try {
			String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
			return s.replace("\n", "").replace("\r", "").chars().anyMatch(Character::isISOControl) ? null : s;
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/** Text put into a script: '&' and '<' would start tags and scenes. */
	static String safe(String s) {
		return s.replace("&", "&&").replace("<", "&,&");
	}

	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 9470,
				new File(args.length > 1 ? args[1] : "stubs/gameserver/pages"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String l; (l = in.readLine()) != null;) {
			String[] w = l.trim().split(" ", 5);
			try {
				if (w[0].equals("ntf") && w.length >= 4) {
					s.pushNotification(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
							w.length > 4 ? w[4] : "");
				} else if (w[0].equals("talk") && w.length >= 2) {
					w = l.trim().split(" ", 3);
					s.talk(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
				}
			} catch (NumberFormatException e) {
				System.err.println("? " + l);
			}
		}
		// Without stdin the server goes on until it is stopped.
		Thread.currentThread().join();
	}
}
