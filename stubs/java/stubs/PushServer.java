package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server that AnViewer.SendPushAlarmInfo sends the GCM token and the
 * push-enabled sites to. Each connection carries a 4-byte big-endian length and that many bytes
 * of UTF-8 JSON; the server keeps the JSON in received and answers with a 4-byte big-endian
 * length and "OK". Run alone: java stubs.PushServer [port] (6602 by default).
 */
public class PushServer
{
	public static final int DEFAULT_PORT = 6602;

	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final int port;
	private ServerSocket server;
	private Thread thread;

	public PushServer(int port)
	{
		this.port = port;
	}

	public void start() throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!server.isClosed())
				{
					try (Socket sock = server.accept())
					{
						serve(sock);
					}
					catch (IOException e)
					{
						if (!server.isClosed())
							System.out.println("push server: " + e);
					}
				}
			}
		}, "PushServer");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket sock) throws IOException
	{
		DataInputStream in = new DataInputStream(sock.getInputStream());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		String json = new String(body, StandardCharsets.UTF_8);
		received.add(json);
		System.out.println("push server received: " + json);

		byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
		OutputStream out = sock.getOutputStream();
		out.write(ByteBuffer.allocate(4 + reply.length).putInt(reply.length).put(reply).array());
		out.flush();
	}

	public void close() throws IOException
	{
		server.close();
	}

	public static void main(String[] args) throws Exception
	{
		PushServer s = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		s.start();
		System.out.println("push server listening on " + s.server.getLocalPort());
		s.thread.join();
	}
}
