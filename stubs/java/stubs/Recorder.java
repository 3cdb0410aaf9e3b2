/*
 * Stand-in for the CCTV recorder (the DVR/NVR device) that dranoria.viewer.MyClientWh talks to.
 * It is not a rebuild of any recorder: it speaks the client's protocol as MyClientWh reads and
 * writes it, and serves a plain test picture (each channel its own RGB565 colour) and a tone.
 *
 * Connections: one that sends "LIVE" gets [id,0,0,0] and is the control socket; "DAT"+id is that
 * session's data socket; "MACA" gets the 6-byte MAC and is closed.
 * Packets both ways: a1 a2 a3 a4, type, 3-byte little-endian length, payload. The client sends
 * everything on the control socket; the recorder answers there and streams live frames (30) and
 * audio (32) on the data socket.
 *
 * Run: java -cp <classes> stubs.Recorder [port [channels [user [password]]]]
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Recorder implements AutoCloseable
{
	public interface Extension
	{
		boolean onPacket(Recorder rec, int type, byte[] payload) throws IOException;
	}

	public static final class Packet
	{
		public final int type;
		public final byte[] payload;
		volatile boolean taken;

		Packet(int type, byte[] payload)
		{
			this.type = type;
			this.payload = payload;
		}

		public String toString()
		{
			return "Packet(" + type + ", " + payload.length + " bytes)";
		}
	}

	public static final int LOGIN = 3, MODE = 5, STATUS = 0x23, LIVE_IMAGE = 30, LIVE_AUDIO = 32,
			LIVE_AUDIO_PCM = 46, GOP_DATA = 0x31, LIVE_AUDIO_CH = 64, STREAM_CONFIG = 66, LIVE_CH = 74,
			DVR_INFO = 0x6c;

	public final int channels;
	public final String user;
	public final String password;
	public final byte[] mac = { 0x00, 0x1c, 0x2d, 0x3e, 0x4f, 0x50 };
	public volatile int subModel = 2;
	public volatile int h4 = 0;
	/** The recorder's clock as sent in 0x23; null follows the system clock, a value is held. */
	public volatile LocalDateTime clock;
	public volatile int fps = 4;
	public volatile int width = 640, height = 360;
	/** Live frames and audio go out only while true; the client's PT_MODE (5) sets it, 0 live, 1 playback. */
	public volatile boolean liveEnabled = true;
	public volatile int streamRes = 2, streamQuality = 2;

	public final List<Extension> extensions = new CopyOnWriteArrayList<>();
	/** Every packet the clients sent, in order; iterate it inside synchronized (received). */
	public final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());

	private final ServerSocket server;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final Thread acceptor, ticker;
	private volatile boolean running = true;
	private int nextId = 0;

	public Recorder(int port, int channels, String user, String password) throws IOException
	{
		this(InetAddress.getLoopbackAddress(), port, channels, user, password);
	}

	/** bind null listens on every interface. */
	public Recorder(InetAddress bind, int port, int channels, String user, String password) throws IOException
	{
		this.channels = channels;
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 50, bind);
		acceptor = new Thread(this::acceptLoop, "recorder-accept");
		ticker = new Thread(this::tickLoop, "recorder-live");
		acceptor.setDaemon(true);
		ticker.setDaemon(true);
		acceptor.start();
		ticker.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** How many clients are connected (control sockets open). */
	public int clients()
	{
		return sessions.size();
	}

	/** RGB565 colour of a 0-based channel: eight hues, then the same hues dark, pale and darker. */
	public static int colour(int ch)
	{
		int[] hue = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff8000, 0x8000ff };
		int v = ch / 8 % 4, rgb = hue[ch % 8], c = 0;
		for (int shift = 16; shift >= 0; shift -= 8)
		{
			int x = rgb >> shift & 0xff;
			x = v == 0 ? x : v == 1 ? x / 2 : v == 2 ? (x + 255) / 2 : x / 4;
			c = c << 8 | x;
		}
		return (c >> 8 & 0xf800) | (c >> 5 & 0x07e0) | (c >> 3 & 0x001f);
	}

	/** Sends a packet to every connected client: 30, 31, 0x3d, 32 and 46 on the data socket, the rest on control. */
	public void send(int type, byte[] payload) throws IOException
	{
		for (Session s : sessions)
			s.send(type, payload);
	}

	/** Waits for the oldest packet of this type not returned before; null when none comes in ms. */
	public Packet await(int type, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		synchronized (received)
		{
			while (true)
			{
				for (Packet p : received)
				{
					if (p.type == type && !p.taken)
					{
						p.taken = true;
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				received.wait(left);
			}
		}
	}

	public void close()
	{
		running = false;
		try
		{
			server.close();
		}
		catch (IOException e)
		{
		}
		for (Session s : sessions)
			s.close();
		ticker.interrupt();
		try
		{
			acceptor.join(1000);
			ticker.join(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	byte[] clockBytes()
	{
		LocalDateTime t = clock != null ? clock : LocalDateTime.now();
		return new byte[] { (byte) (t.getYear() / 100), (byte) (t.getYear() % 100), (byte) t.getMonthValue(),
				(byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond() };
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> handshake(s), "recorder-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!running)
					return;
			}
		}
	}

	private void handshake(Socket sock)
	{
		Session session = null;
		try
		{
			byte[] hello = readFully(sock.getInputStream(), 4);
			String word = new String(hello, 0, 3, StandardCharsets.ISO_8859_1);
			if (new String(hello, StandardCharsets.ISO_8859_1).equals("MACA"))
			{
				sock.getOutputStream().write(mac);
				sock.getOutputStream().flush();
				sock.close();
				return;
			}
			else if (new String(hello, StandardCharsets.ISO_8859_1).equals("LIVE"))
			{
				synchronized (this)
				{
					nextId = nextId % 127 + 1;
					session = new Session(nextId, sock);
				}
				sessions.add(session);
				sock.getOutputStream().write(new byte[] { (byte) session.id, 0, 0, 0 });
			}
			else if (word.equals("DAT"))
			{
				for (Session s : sessions)
				{
					if (s.id == hello[3])
					{
						session = s;
						s.data = sock;
					}
				}
			}
			if (session == null || !running)
			{
				sock.close();
				return;
			}
			readLoop(session, sock.getInputStream());
		}
		catch (IOException e)
		{
		}
		if (session != null)
			session.close();
		else
			closeQuietly(sock);
	}

	private void readLoop(Session s, InputStream in) throws IOException
	{
		while (running)
		{
			int matched = 0;
			while (matched < 4)
			{
				int b = in.read();
				if (b < 0)
					throw new IOException("closed");
				matched = b == 0xa1 + matched ? matched + 1 : (b == 0xa1 ? 1 : 0);
			}
			byte[] h = readFully(in, 4);
			int type = h[0] & 0xff;
			byte[] payload = readFully(in, (h[1] & 0xff) | (h[2] & 0xff) << 8 | (h[3] & 0xff) << 16);
			try
			{
				boolean done = false;
				for (Extension x : extensions)
					done |= x.onPacket(this, type, payload);
				if (!done)
					handle(s, type, payload);
			}
			finally
			{
				synchronized (received)
				{
					received.add(new Packet(type, payload));
					received.notifyAll();
				}
			}
		}
	}

	private void handle(Session s, int type, byte[] p) throws IOException
	{
		if (type == LOGIN && p.length >= 32)
		{
			String u = cString(p, 0), pw = cString(p, 16);
			if (!u.equals(user))
				s.send(LOGIN, new byte[] { 0, 0, 0, 0 });
			else if (!pw.equals(password))
				s.send(LOGIN, new byte[] { 2, 0, 0, 0 });
			else
			{
				s.send(LOGIN, new byte[] { 1, 0, 0, (byte) channels });
				s.send(DVR_INFO, new byte[] { (byte) subModel, 0, 0, 0, (byte) h4, 0, 0, 0 });
				s.send(STATUS, clockBytes());
				s.loggedIn = true;
			}
		}
		// 74 and 64 carry a 1-based channel (74: 0 is all channels); frames carry it 0-based
		else if (type == LIVE_CH && p.length > 0)
		{
			s.selected = p[0] & 0xff;
			s.frameNo = new int[channels];
		}
		else if (type == LIVE_AUDIO_CH && p.length > 0)
			s.audioCh = p[0] & 0xff;
		else if (type == MODE && p.length > 0)
			liveEnabled = p[0] == 0;
		else if (type == STREAM_CONFIG && p.length >= 2)
		{
			streamRes = p[0];
			streamQuality = p[1];
			s.send(STREAM_CONFIG, new byte[] { p[0], p[1], 0, 0, 0, 0, 0, 0, 0, 0 });
		}
	}

	private void tickLoop()
	{
		long tick = 0;
		while (running)
		{
			int rate = Math.max(1, fps);
			try
			{
				Thread.sleep(1000 / rate);
			}
			catch (InterruptedException e)
			{
				return;
			}
			tick++;
			for (Session s : sessions)
			{
				if (!s.loggedIn)
					continue;
				try
				{
					if (tick % rate == 0)
						s.send(STATUS, clockBytes());
					if (liveEnabled && s.data != null)
					{
						for (int ch = 0; ch < channels; ch++)
						{
							if (s.selected == 0 || s.selected == ch + 1)
								s.send(LIVE_IMAGE, frame(ch, s.frameNo[ch]++ % rate == 0));
						}
						if (s.audioCh >= 1)
							s.send(LIVE_AUDIO, s.tone(8000 / rate, 300 + 100 * s.audioCh));
					}
				}
				catch (IOException e)
				{
					s.close();
				}
			}
		}
	}

	/** 20-byte header (channel 0-based, frame type 0 key / 1 other, width, height, size, time stamp), then the payload. */
	byte[] frame(int ch, boolean key)
	{
		byte[] f = new byte[20 + 16];
		int c = colour(ch), w = width, h = height, ms = (int) System.currentTimeMillis();
		f[0] = (byte) ch;
		f[1] = (byte) (key ? 0 : 1);
		f[4] = (byte) w;
		f[5] = (byte) (w >> 8);
		f[6] = (byte) h;
		f[7] = (byte) (h >> 8);
		f[8] = 16;
		for (int i = 0; i < 4; i++)
			f[16 + i] = (byte) (ms >> (8 * i));
		f[20] = (byte) c;
		f[21] = (byte) (c >> 8);
		f[22] = (byte) ch;
		return f;
	}

	static String cString(byte[] b, int off)
	{
		int n = 0;
		while (n < 16 && b[off + n] != 0)
			n++;
		return new String(b, off, n, StandardCharsets.UTF_8);
	}

	static byte[] readFully(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		int got = 0;
		while (got < n)
		{
			int r = in.read(b, got, n - got);
			if (r < 0)
				throw new IOException("closed");
			got += r;
		}
		return b;
	}

	static void closeQuietly(Socket s)
	{
		try
		{
			if (s != null)
				s.close();
		}
		catch (IOException e)
		{
		}
	}

	final class Session
	{
		final int id;
		final Socket control;
		volatile Socket data;
		volatile boolean loggedIn;
		volatile int selected = 0;
		volatile int audioCh = 0;
		volatile int[] frameNo = new int[channels];
		double phase;

		Session(int id, Socket control)
		{
			this.id = id;
			this.control = control;
		}

		void send(int type, byte[] payload) throws IOException
		{
			// 0x3d (new data follows) marks its place in the GOP stream, so it goes the same way
			boolean media = type == LIVE_IMAGE || type == GOP_DATA || type == 0x3d || type == LIVE_AUDIO || type == LIVE_AUDIO_PCM;
			Socket sock = media && data != null ? data : control;
			byte[] pkt = new byte[8 + payload.length];
			pkt[0] = (byte) 0xa1;
			pkt[1] = (byte) 0xa2;
			pkt[2] = (byte) 0xa3;
			pkt[3] = (byte) 0xa4;
			pkt[4] = (byte) type;
			pkt[5] = (byte) payload.length;
			pkt[6] = (byte) (payload.length >> 8);
			pkt[7] = (byte) (payload.length >> 16);
			System.arraycopy(payload, 0, pkt, 8, payload.length);
			synchronized (sock)
			{
				OutputStream out = sock.getOutputStream();
				out.write(pkt);
				out.flush();
			}
		}

		/** 16-bit little-endian mono PCM at 8 kHz. */
		byte[] tone(int samples, int hz)
		{
			byte[] b = new byte[samples * 2];
			for (int i = 0; i < samples; i++)
			{
				short v = (short) (8000 * Math.sin(phase));
				phase += 2 * Math.PI * hz / 8000;
				b[2 * i] = (byte) v;
				b[2 * i + 1] = (byte) (v >> 8);
			}
			phase %= 2 * Math.PI;
			return b;
		}

		void close()
		{
			sessions.remove(this);
			closeQuietly(control);
			closeQuietly(data);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		int channels = args.length > 1 ? Integer.parseInt(args[1]) : 4;
		Recorder rec = new Recorder(null, port, channels, args.length > 2 ? args[2] : "admin",
				args.length > 3 ? args[3] : "");
		System.out.println("Recorder: port " + rec.getPort() + ", " + channels + " channels");
		Runtime.getRuntime().addShutdownHook(new Thread(rec::close));
		rec.acceptor.join();
	}
}
