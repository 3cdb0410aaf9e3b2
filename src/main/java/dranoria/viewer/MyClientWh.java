/*
 * Connects to a recorder over two TCP sockets (a control socket and a data socket), logs in, and
 * turns the packets it receives into live video, audio and status updates for the viewer. Each
 * receive thread reassembles framed packets and hands each body to pkt_proc, which dispatches on
 * the type byte. Live image packets are queued per channel into ring buffers owned by a single
 * decoder thread. That thread drains the queues and either feeds H.264 data to a MediaCodec that
 * renders to a surface (full-screen view with the GPU flag on) or calls the viewer's software
 * decoder and draws scaled bitmaps. The shared Active flag ends the receive loops at their next
 * pass and makes the decoder drop its queues; in P2P mode without a TCP join, sending and
 * disconnecting go through the viewer's p2p calls instead.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyClientWh {
	/**
	 * Type byte values compared against the type of each received packet and written into the
	 * headers of outgoing packets.
	 */
	final byte NET_LOGIN = 0x03;
	final byte NET_DISCONNECT = 0x06;
	final byte NET_LIVE_IMAGE = 0x1e;
	final byte NET_LIVE_AUDIO = 0x20;
	final byte NET_DVR_STATUS = 0x23;
	final byte NET_LIVE_AUDIO_PCM = 0x2e;
	final byte NET_CLIENT_TYPE = 0x51;
	final byte NET_I_ONLY = 0x52;
	final byte NET_DVR_INFO = 0x6c;

	/**
	 * Seven bytes copied from each status packet; dt[0] combines the first two as m_dvr_time[0] *
	 * 100 + m_dvr_time[1], so bytes 1 and 5 give 105.
	 */
	byte[] m_dvr_time = new byte[7];
	/**
	 * Run flag shared by both receive loops and the decoder loop; the Connect paths set it, while
	 * Disconnect and a P2P disconnect packet clear it.
	 */
	boolean Active = true;
	String m_host;
	int m_port;
	String m_user;
	String m_password;
	/**
	 * Login state: 0 before any reply, 1 after the first login reply has triggered a resend of the
	 * credentials, 9 after a status packet; live images are handled only at 1 or above.
	 */
	int m_LoginCheck = 0;
	final byte head_buf[] = { (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4 };
	/**
	 * 33 slots: slots 0 to 31 are indexed by channel, and slot 32 of bmp2 holds the full-screen
	 * software frame.
	 */
	final Bitmap[] bmp1 = new Bitmap[33];
	final Bitmap[] bmp2 = new Bitmap[33];
	Bitmap bmp_single;
	public int cnt = 1;
	AnViewer m_viewer;
	CRecvThread main_thread = null;
	CRecvThread data_thread = null;
	/**
	 * The decoder thread only ever creates codec[0]; Connect still stops and releases every
	 * non-null slot.
	 */
	MediaFormat[] format = new MediaFormat[32];
	MediaCodec[] codec = new MediaCodec[32];
	int outIndex;
	/**
	 * Set by the decoder thread from the single view's surface when it configures codec[0], and
	 * read by decode_image to pick the render path.
	 */
	Surface surface = null;

	boolean b_single_clear = false;
	boolean b_connect_clear = true;
	int hw_single_cnt = 0;
	int m_old_ch = -1;
	int loop_cnt = 0;

	int hw_codec = 0;
	int hw_codec_num = 0;
	byte g_type = 0;
	static int d_cnt = 0;
	int frame_cnt = 0;
	/**
	 * pkt_proc only creates my_dec[0], and the queues of every channel live inside that one
	 * thread.
	 */
	CMyDecThread[] my_dec = new CMyDecThread[32];

	/**
	 * Last resolution accepted for each channel; a change is taken only on a key frame.
	 */
	int[] old_w = new int[32];
	int[] old_h = new int[32];
	/**
	 * Per-channel gate: 1 means only a type 0 frame may be queued next. It is set after a
	 * resolution change or after a frame could not be queued.
	 */
	int[] waiti = new int[32];

	/**
	 * Stores nothing and leaves m_viewer null, so methods that touch the viewer need the other
	 * constructor.
	 */
	public MyClientWh(String host, int port) {

	}

	public MyClientWh(AnViewer viewer) {
		m_viewer = viewer;
		for (int i = 0; i < 32; i++)
			;
		// Hardware decoding flags follow the viewer's global GPU setting at construction time.
		if (AnViewer.b_hw_gpu_use) {
			hw_codec = 1;
			hw_codec_num = 1;
		} else {
			hw_codec = 0;
			hw_codec_num = 0;
		}
	}

	/**
	 * Reads framed packets from one socket. State 0 waits for the four fixed marker bytes, state 1
	 * reads a 4-byte header (type byte plus a 3-byte little-endian length), and state 2 reads the
	 * body and passes it to pkt_proc.
	 */
	public class CRecvThread extends Thread {
		Socket sock;
		byte[] r_buf = new byte[4];
		byte[] s_buf = new byte[4];
		byte[] m_out_data = new byte[1024];
		int nLen = 0;
		/**
		 * Bytes still needed to finish the current stage; nLen counts the bytes already placed in
		 * r_buf.
		 */
		int nReqLen = 4;
		int State = 0;
		int nPktLen = 0;
		long pkt_type = 0;
		int type = 0;

		public void set_type(int type) {
			this.type = type;
		}

		public void set_socket(Socket p) {
			sock = p;
		}

		/**
		 * Shuts down input and output before closing; any exception is only printed, so callers
		 * never see a failure.
		 */
		public void disconnect() {
			try {
				sock.shutdownInput();
				sock.shutdownOutput();
				sock.close();
			} catch (Exception e) {
				System.out.println(">> " + e.toString());
			}
		}

		public void run() {
			while (Active) {
				try {
					// Reads at most 10000 bytes per call into r_buf at offset nLen, so a large
					// body fills over several passes; a 25000-byte body takes reads of at most
					// 10000, 10000 and 5000.
					int len = sock.getInputStream().read(r_buf, nLen, (nReqLen > 10000) ? 10000 : nReqLen);
					if (len >= 0) {
						if (len > 0) {
							nLen += len;
							nReqLen -= len;
						} else {
							// A zero-byte read loops again without touching the framing state.
							continue;
						}
					} else {
						// End of stream: the other side has closed the connection.
						break;
					}
					if (nReqLen == 0) {
						switch (State) {
						case 0:
							// On a mismatch the state stays 0 and the next four bytes are tried as
							// the marker.
							if (r_buf[0] == (byte) 0xa1 && r_buf[1] == (byte) 0xa2 && r_buf[2] == (byte) 0xa3
									&& r_buf[3] == (byte) 0xa4)
								State = 1;
							nReqLen = 4;
							nLen = 0;

							break;
						case 1:
							State = 2;
							// The length comes from bytes 3, 2 and 1 as high, middle and low.
							// Example: header 0x1e, 0x10, 0x27, 0x00 gives type 0x1e and length
							// 0x10 + 0x27 * 256 = 10000.
							int nLen1 = r_buf[3];
							int nLen2 = r_buf[2];
							int nLen3 = r_buf[1];
							nLen1 = nLen1 < 0 ? nLen1 + 256 : nLen1;
							nLen2 = nLen2 < 0 ? nLen2 + 256 : nLen2;
							nLen3 = nLen3 < 0 ? nLen3 + 256 : nLen3;
							int nLen4 = (nLen1 * (256 * 256)) + (nLen2 * 256) + nLen3;
							// The type byte is sign-extended, so values of 0x80 and above become
							// negative longs.
							pkt_type = r_buf[0];
							nPktLen = nLen4;

							// A zero-length packet returns to state 0 without calling pkt_proc.
							if (nPktLen > 0) {
								nReqLen = nPktLen;
								nLen = 0;
								// A fresh array per body matters because pkt_proc's UI runnables
								// keep a reference to it after this thread moves on.
								r_buf = new byte[nPktLen];
							} else {
								r_buf = new byte[4];
								State = 0;
								nReqLen = 4;
								nLen = 0;
							}
							break;
						case 2:
							if (r_buf != null)
								pkt_proc(pkt_type, r_buf, nPktLen);
							r_buf = new byte[4];
							State = 0;
							nReqLen = 4;
							nLen = 0;
							break;
						}
					}
				} catch (IOException e) {
					break;
				} catch (Exception e) {
					r_buf = new byte[4];
					State = 0;
					nReqLen = 4;
					nLen = 0;
				}
			}
		}
	}

	/**
	 * Takes at most one decoded output buffer from codec[out_ch] without waiting. With a surface
	 * it renders the frame and sends the title data. Otherwise it copies the YUV data out,
	 * converts it through DecodeFunc3 into rgb_data and draws a scaled bitmap. The decoder loop
	 * calls it just before queueing the next input, so each call shows output from earlier input.
	 */
	void decode_image(int out_ch, int ch, int w, int h, int disp_width, int disp_height, byte[] rgb_data) {
		int full_screen = 0;
		// Split mode to grid: 1 is full screen, 8 or 9 gives 3x3, 16 gives 4x4, and anything else
		// gives 2x2.
		int m = m_viewer.m_SplitMode;
		int mw = 2;
		int mh = 2;
		if (m == 1)
			full_screen = 1;
		else if (m == 8 || m == 9) {
			mw = 3;
			mh = 3;
		} else if (m == 16) {
			mw = 4;
			mh = 4;
		}

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		Log.d("mc", "dequeue output buffer 111 " + info.toString());

		// A timeout of 0 returns at once; INFO_TRY_AGAIN_LATER comes back when nothing is ready.
		outIndex = codec[out_ch].dequeueOutputBuffer(info, 0);

		Log.d("mc", "outIndex "+ outIndex);
		
		switch (outIndex) {
		case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
			Log.d("mc", "INFO_OUTPUT_BUFFERS_CHANGED");
			codec[out_ch].getOutputBuffers();
			break;
		case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
			Log.d("mc", "INFO_OUTPUT_FORMAT_CHANGED format : " + codec[out_ch].getOutputFormat());
			break;
		case MediaCodec.INFO_TRY_AGAIN_LATER:
			Log.d("mc", "INFO_TRY_AGAIN_LATER");
			break;
		default:
			Log.d("mc", "Live diplay proc >>>>");
			ByteBuffer bb;
			bb = codec[out_ch].getOutputBuffers()[outIndex];
			// A codec configured with a surface hands out no buffer to read, only one to render.
			if (bb != null || surface != null) {
				// dt layout: [0] from the first two time bytes, [1] to [5] the remaining time
				// bytes, [6] and [7] the frame size, [8] the frame type. This path passes the
				// 16-aligned w and h.
				int[] dt = new int[10];
				dt[0] = (m_dvr_time[0] * 100) + m_dvr_time[1];
				dt[1] = m_dvr_time[2];
				dt[2] = m_dvr_time[3];
				dt[3] = m_dvr_time[4];
				dt[4] = m_dvr_time[5];
				dt[5] = m_dvr_time[6];
				dt[6] = w;
				dt[7] = h;
				dt[8] = g_type;

				m_viewer.hw_single_cover(View.GONE);
				m_viewer.send_single_title(out_ch, dt);

				// Rendered directly to the configured surface
				codec[out_ch].releaseOutputBuffer(outIndex, true);
				break;
			} else {
				bb.rewind();
				Log.d("mc", "dequeue output buffer 222");
				// Only w * h * 3 / 2 bytes (one 4:2:0 frame) are copied into the larger array; at
				// 1920x1088 that is 3,133,440 bytes.
				byte[] yuv = new byte[w * h * 2];
				bb.get(yuv, 0, w * h * 3 / 2);
				m_viewer.DecodeFunc3(out_ch, yuv, rgb_data, w, h, w, h);

				codec[out_ch].releaseOutputBuffer(outIndex, false);

				Log.d("mc", "dequeue output buffer 333");

				int[] dt = new int[10];
				dt[0] = (m_dvr_time[0] * 100) + m_dvr_time[1];
				dt[1] = m_dvr_time[2];
				dt[2] = m_dvr_time[3];
				dt[3] = m_dvr_time[4];
				dt[4] = m_dvr_time[5];
				dt[5] = m_dvr_time[6];
				dt[6] = disp_width;
				dt[7] = disp_height;
				dt[8] = g_type;

				// The mutex is held while the bitmaps are filled and drawn; the catch below
				// swallows drawing errors, so the unlock is still reached.
				my_dec[ch % 32].myr._mutex.lock();

				if (full_screen == 0) {
					try {
						// When the decoded width is the 16-aligned one, the frame is built at w x
						// h and cropped back to the display size; a 1000-wide stream decodes at
						// 1008 and is cut to 1000.
						if (w != disp_width) {
							Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
							b.copyPixelsFromBuffer(ByteBuffer.wrap(rgb_data));
							bmp1[out_ch] = Bitmap.createBitmap(b, 0, 0, disp_width, disp_height);
						} else
							bmp1[out_ch].copyPixelsFromBuffer(ByteBuffer.wrap(rgb_data));
						// Scales to one grid cell, the device size divided by mw and mh.
						bmp_single = Bitmap.createScaledBitmap(bmp1[out_ch], AnViewer.viewer.deviceWidth / mw,
								AnViewer.viewer.deviceHeight / mh, true);

						m_viewer.draw_image(bmp_single, ch, dt);
					} catch (Exception e) {

					}

				}

				my_dec[ch % 32].myr._mutex.unlock();
			}
			break;
		}
	}

	void cc(Context context) {

		for (int i = 0; i < 32; i++)
			;

	}

	/**
	 * Little-endian 4-byte read; {0x01, 0x02, 0x00, 0x00} gives 513. The shift runs in int, so a
	 * top byte of 0x80 or above yields a negative result.
	 */
	long byte_to_long(byte[] data) {
		long result = 0;
		int i;
		for (i = 3; i >= 0; i--) {
			result += ((data[i] & 0xff) << (i * 8));
		}
		return result;
	}

	/**
	 * The same little-endian read starting at index; it needs index + 3 to be inside data.
	 */
	long byte_to_long(byte[] data, int index) {
		long result = 0;
		int i;
		for (i = index + 3; i >= index; i--) {
			result += ((data[i] & 0xff) << ((i - index) * 8));
		}
		return result;
	}

	/**
	 * Big-endian 4-byte read; {0x00, 0x00, 0x02, 0x01} gives 513.
	 */
	long net_byte_to_long(byte[] data) {
		long result = 0;
		int cnt = 4;
		int i;
		int temp = 4;
		for (i = 0; i < temp; i++) {
			result += ((data[i] & 0xff) << ((cnt - 1) * 8));
			cnt--;
		}
		return result;
	}

	long net_byte_to_long(byte[] data, int index) {
		long result = 0;
		int cnt = 4;
		for (int i = index; i < index + 4; i++) {
			result += ((data[i] & 0xff) << ((cnt - 1) * 8));
			cnt--;
		}
		return result;
	}

	/**
	 * Little-endian 2-byte read, in the range 0 to 65535.
	 */
	long byte_to_short(byte[] data, int index) {
		long result = 0;
		for (int i = index; i < index + 2; i++) {
			result += ((data[i] & 0xff) << ((i - index) * 8));
		}
		return result;
	}

	/**
	 * Big-endian 2-byte read, in the range 0 to 65535.
	 */
	long net_byte_to_short(byte[] data, int index) {
		long result = 0;
		int cnt = 2;
		for (int i = index; i < index + 2; i++) {
			result += ((data[i] & 0xff) << ((cnt - 1) * 8));
			cnt--;
		}
		return result;
	}

	/**
	 * Writes the low 32 bits big-endian, and the int cast drops higher bits; 1394 becomes 0x00,
	 * 0x00, 0x05, 0x72.
	 */
	void net_long_to_byte(long a, byte[] b) {
		b[0] = (byte) (((int) a >> 24) & 0xff);
		b[1] = (byte) (((int) a >> 16) & 0xff);
		b[2] = (byte) (((int) a >> 8) & 0xff);
		b[3] = (byte) (((int) a >> 0) & 0xff);
	}

	void net_long_to_byte(long a, byte[] b, int index) {
		b[index + 0] = (byte) (((int) a >> 24) & 0xff);
		b[index + 1] = (byte) (((int) a >> 16) & 0xff);
		b[index + 2] = (byte) (((int) a >> 8) & 0xff);
		b[index + 3] = (byte) (((int) a >> 0) & 0xff);
	}

	/**
	 * Writes the low 16 bits big-endian at index and index + 1.
	 */
	void net_short_to_byte(long a, byte[] b, int index) {
		b[index + 0] = (byte) (((int) a >> 8) & 0xff);
		b[index + 1] = (byte) (((int) a >> 0) & 0xff);
	}

	/**
	 * Writes the low 32 bits little-endian; 2000 becomes 0xD0, 0x07, 0x00, 0x00.
	 */
	void long_to_byte(long a, byte[] b) {
		b[3] = (byte) (((int) a >> 24) & 0xff);
		b[2] = (byte) (((int) a >> 16) & 0xff);
		b[1] = (byte) (((int) a >> 8) & 0xff);
		b[0] = (byte) (((int) a >> 0) & 0xff);
	}

	void int_to_byte(int a, byte[] b) {
		b[3] = (byte) ((a >> 24) & 0xff);
		b[2] = (byte) ((a >> 16) & 0xff);
		b[1] = (byte) ((a >> 8) & 0xff);
		b[0] = (byte) ((a >> 0) & 0xff);
	}

	/**
	 * Socket.isConnected stays true once a socket has connected, even after close, so this reports
	 * whether the control socket ever connected. A missing thread gives false.
	 */
	public boolean IsConnected() {
		boolean _IsConnected = false;

		try {
			if (main_thread == null)
				_IsConnected = false;
			else if (main_thread.sock.isConnected() == true)
				_IsConnected = true;
			else if (main_thread.sock.isConnected() == false)
				_IsConnected = false;
		} catch (Exception e) {
			Log.d("IsConnected", "Err : " + e.toString());
		}

		return _IsConnected;
	}

	/**
	 * In P2P mode without a TCP join, it tears down the p2p session. Otherwise it disconnects and
	 * drops both receive threads. Either way it clears Active afterwards.
	 */
	public void Disconnect() {
		if (AnViewer.nP2p == 1 && AnViewer.p2p_Tcp_join == false) {
			m_viewer.p2pDisconnect(10, (char)0);
			m_viewer.p2pTerm(10);
		} else {
			try {
				if (main_thread != null) {
					main_thread.interrupt();
					main_thread.wait(1000);
					main_thread.disconnect();
				}
			} catch (Exception e) {
				main_thread.disconnect();
				m_viewer.SetText(m_viewer.getString(R.string.Disconnect));
			}
			main_thread = null;
			try {
				if (data_thread != null) {
					data_thread.interrupt();
					data_thread.wait(1000);
					data_thread.disconnect();
				}
			} catch (Exception e) {
				data_thread.disconnect();
				m_viewer.SetText(m_viewer.getString(R.string.Disconnect));
			}
			data_thread = null;
		}
		// Clearing Active ends the receive loops and makes the decoder empty its queues on its
		// next pass.
		Active = false;

		System.gc();
	}

	/**
	 * Handshake: opens the control socket, writes "LIVE" and reads the reply, whose first byte
	 * goes back on a second socket as "DAT" plus that byte. Both receive threads start only after
	 * the second socket connects, and the login packet follows. It returns true once the first
	 * socket connects, even if the second one does not.
	 */
	public boolean Connect_Sub(String host, int port, String user, String password)
	{
		try {

			Log.d("MyClinet", " Connect Start >>>> " + AnViewer.p2p_Tcp_join);
			m_viewer.SetText(m_viewer.getString(R.string.connecting)+"\n"+host+":"+port);
			InetSocketAddress endpoint = new InetSocketAddress(host, port);
			Socket sock = new Socket();
			// Connects without a timeout, so this blocks until the system gives up on an
			// unreachable host.
			sock.connect(endpoint);
			if (sock.isConnected() == true) {
				m_viewer.SetText(m_viewer.getString(R.string.connected));

				Thread.sleep(100);

				try {
					InetAddress inet = InetAddress.getByName(host);
					// The 100 ms reachability probe only changes the status label and does not
					// affect the connection.
					boolean isIpReachable = inet.isReachable(100);
					if (!isIpReachable) {
						AnViewer.viewer.SetText2("INTERNET");
					} 
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sock.getOutputStream().write("LIVE".getBytes(), 0, 4);
				byte[] r_buf = new byte[4];
				// The read may return fewer than 4 bytes or -1; only r_buf[0] is used afterwards.
				int len = sock.getInputStream().read(r_buf, 0, 4);
				Log.d("IDX", "recv : " + len + ":" + r_buf[0]);
				Active = true;
				main_thread = new CRecvThread();
				main_thread.set_socket(sock);
				main_thread.set_type(0);

				InetSocketAddress endpoint2 = new InetSocketAddress(host, port);
				Socket sock_data = new Socket();
				// The receive buffer size is set before connect.
				sock_data.setReceiveBufferSize(65536);
				sock_data.connect(endpoint2);
				if (sock_data.isConnected() == true) {
					Thread.sleep(100);
					byte[] buf = { 'D', 'A', 'T', r_buf[0] };
					sock_data.getOutputStream().write(buf);

					data_thread = new CRecvThread();
					data_thread.set_socket(sock_data);
					data_thread.set_type(1);

					// The threads start before the login is sent, so main_thread is already
					// reading when the reply arrives.
					main_thread.start();
					data_thread.start();

					byte[] tt = new byte[32];
					// 32-byte credential block: user in bytes 0 to 15 and password in 16 to 31,
					// each cut to 16 and zero-padded. pkt_proc builds the same block when it
					// resends the login.
					System.arraycopy(user.getBytes(), 0, tt, 0, user.length() > 16 ? 16 : user.length());
					System.arraycopy(password.getBytes(), 0, tt, 16, password.length() > 16 ? 16 : password.length());
					SendPkt(NET_LOGIN, tt, 32);
				} else {
					sock.close();
					Log.d("NET FAIL", "STEP 1 >>>>>>>>>>>>>>>>>");
					m_viewer.refresh_live_list(false);
					m_viewer.SetText(m_viewer.getString(R.string.fail));
				}
				return true;

			} else {
				Log.d("NET FAIL", "STEP 2 >>>>>>>>>>>>>>>>>");
				m_viewer.refresh_live_list(false);
				m_viewer.SetText(m_viewer.getString(R.string.fail));
				return false;
			}
		} catch (Exception e) {
			Log.d("NET FAIL", "STEP 3 >>>>>>>>>>>>>>>>>");
			m_viewer.refresh_live_list(false);
			m_viewer.SetText(m_viewer.getString(R.string.fail));
			return false;
		}
	}

	/**
	 * Resets the login state, keeps the credentials for the resend in pkt_proc, releases every
	 * codec and posts the live list refresh. It then connects over P2P or plain TCP. A p2pConnect
	 * result of 1 gives false, 0 falls back to a TCP join through Connect_Sub, and any other value
	 * reports failure.
	 */
	public boolean Connect(String host, int port, String user, String password, int p2p_enable) {
		boolean bRet = true;
		System.gc();

		m_LoginCheck = 0;
		AnViewer.m_SingleView.Clear();
		m_host = host;
		m_port = port;
		m_user = user;
		m_password = password;

		AnViewer.p2p_Tcp_join = false;

		// Releases the codecs so the decoder thread builds codec[0] again for the new stream; each
		// slot's errors are caught separately.
		for (int i = 0; i < 32; i++) {
			try {
				if (codec[i] != null) {
					codec[i].stop();
					codec[i].release();
					codec[i] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		AnViewer.viewer.SetText2("LAN");
		// Connect runs on a Timer thread; the live list is a view, so it is filled on the UI thread.
		AnViewer.viewer.runOnUiThread(new Runnable() {
			public void run() {
				AnViewer.viewer.get_live_dvr_list();
			}
		});

		if (p2p_enable == 1) {
			int ret = m_viewer.p2pConnect(10, host, port, 0, user, password);
			Log.d("P2P CONNECTING", "RETURN : " + ret);
			Active = true;
			if (ret == 1) {
				bRet = false;
			} else if (ret == 0) {
				AnViewer.p2p_Tcp_join = true;
				bRet = Connect_Sub(m_host, m_port, m_user, m_password);
			} else {
				m_viewer.refresh_live_list(false);
				m_viewer.SetText(m_viewer.getString(R.string.fail));
				bRet = false;
			}
		} else
			bRet = Connect_Sub(host, port, user, password);

		return bRet;
	}

	/**
	 * Returns false and logs on any write exception; callers such as SendPkt ignore the result.
	 */
	public boolean SendBuf(Socket sock, byte[] buf, int len) {
		boolean bRet = false;

		try {
			sock.getOutputStream().write(buf, 0, len);
			bRet = true;
		} catch (Exception e) {
			bRet = false;
			Log.d("net", "SendBuf FAIL");
		}
		
		return bRet;
	}

	/**
	 * Any exception is swallowed and yields false.
	 */
	public boolean SendBuf(Socket sock, String str) {
		boolean bRet = false;
		try {
			sock.getOutputStream().write(str.getBytes());
			bRet = true;
		} catch (Exception e) {

		}

		return bRet;
	}

	/**
	 * 8-byte body: 2000 as a little-endian word, then channel and command as big-endian 16-bit
	 * values, sent with type 0.
	 */
	public void SendPtzCmd(short ch, short cmd) {
		byte[] buf = new byte[8];

		long_to_byte(2000, buf);
		net_short_to_byte(ch, buf, 4);
		net_short_to_byte(cmd, buf, 6);
		SendPkt(0, buf, 8);
	}

	/**
	 * synchronized so that the header and body from concurrent callers never interleave on the
	 * control socket. The result only says whether a control thread exists in TCP mode; write
	 * errors are not reported.
	 */
	public synchronized boolean SendPkt(int type, byte[] buf, int len) {
		if (AnViewer.nP2p == 1 && AnViewer.p2p_Tcp_join == false) {
			m_viewer.p2pSendPacket(0, type, buf, len);
		} else {
			if (main_thread == null)
			{
				return false;
			}
			else {
				// Header matching CRecvThread's parser: the four marker bytes, the type, then a
				// 3-byte little-endian length; len 32 gives 0x20, 0x00, 0x00.
				byte[] key_buf = { (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) type,
						(byte) (len & 0xff), (byte) ((len >> 8) & 0xff), (byte) ((len >> 16) & 0xff) };

				SendBuf(main_thread.sock, key_buf, 8);
				SendBuf(main_thread.sock, buf, len);
			}
		}

		return true;
	}

	/**
	 * On the data socket it writes 1394 and len as big-endian words, then rewrites the first four
	 * bytes of buf in place from little- to big-endian before sending it, so the caller's buffer
	 * changes.
	 */
	public boolean SendPktData(byte[] buf, int len) {
		if (data_thread == null)
			return false;
		byte[] key_buf = new byte[8];
		net_long_to_byte(1394, key_buf);
		SendBuf(data_thread.sock, key_buf, 4);
		net_long_to_byte(len, key_buf);
		SendBuf(data_thread.sock, key_buf, 4);
		long cmd = byte_to_long(buf);
		net_long_to_byte(cmd, buf);

		Log.d("net", ">CMD : " + cmd);

		SendBuf(data_thread.sock, buf, len);
		return true;
	}

	/**
	 * Runs on a receive thread and dispatches on the type byte; viewer work that must touch views
	 * is posted with runOnUiThread.
	 */
	void pkt_proc(long pkt_type, final byte[] r_buf, final int nPktLen) {
		if (pkt_type == AnViewer.NET_CALENDAR) {
			AnViewer.Search.runOnUiThread(new Runnable() {
				public void run() {
					AnViewer.Search.SetCalData(r_buf, nPktLen);
				}
			});
		} else if (pkt_type == 0x31) {
			// Type 0x31 bodies are shown only while m_wait_new_data is 0, and a NET_NEW_DATA
			// packet sets it back to 0.
			if (AnViewer.m_wait_new_data == 0) {
				m_viewer.ShowImageWh(r_buf, nPktLen);
			}
		} else if (pkt_type == AnViewer.NET_NEW_DATA) {
			AnViewer.m_wait_new_data = 0;
		} else if (pkt_type == NET_DVR_STATUS) {
			// Moving to 9 here lets a later login reply with code 2 count as success.
			m_LoginCheck = 9;
			System.arraycopy(r_buf, 0, m_dvr_time, 0, 7);
		} else if (pkt_type == NET_DVR_INFO) {
			AnViewer.g_h4_model = 0;
			AnViewer.m_DvrSubModel = r_buf[0];
			AnViewer.g_h4_model = r_buf[4];
			Log.d("DVR TYPE ", "SUB MODEL " + AnViewer.m_DvrSubModel + 
					" H4 Idx : " + AnViewer.g_h4_model);
			
		} else if (pkt_type == NET_DISCONNECT) {
			if (AnViewer.nP2p == 1 && AnViewer.p2p_Tcp_join == false) {
				Log.d("P2P NET ", "DSICONNECTING >>>>>>>>>>>> 11");
				m_viewer.p2pDisconnect(10, (char)0);
				m_viewer.p2pTerm(10);
				Active = false;
				System.gc();
			}
			m_viewer.SetText(m_viewer.getString(R.string.Disconnect));
		} else if (pkt_type == NET_LOGIN) {
			// The first reply, at state 0, only triggers a credential resend and moves the state
			// to 1. After that, code 1 succeeds, code 2 succeeds only at state 9, any other code 2
			// means a wrong password, and other codes mean no such user. Example: a status packet,
			// then a reply with code 2, connects.
			if (m_LoginCheck == 0) {
				m_LoginCheck = 1;
				byte[] tt = new byte[32];
				System.arraycopy(m_user.getBytes(), 0, tt, 0, m_user.length() > 16 ? 16 : m_user.length());
				System.arraycopy(m_password.getBytes(), 0, tt, 16, m_password.length() > 16 ? 16 : m_password.length());
				SendPkt(NET_LOGIN, tt, 32);
			} else if (r_buf[0] == 1) {

				byte[] tt = new byte[32];
				tt[0] = 1;
				tt[1] = 0;

				m_viewer.runOnUiThread(new Runnable() {
					public void run() {
						// r_buf[3] is the channel count; the captured array belongs to this packet
						// alone.
						m_viewer.SetChNum(r_buf[3]);
					}
				});
				
				if (AnViewer.b_push_play == true)
					AnViewer.pushalarmlist.PushPlay();

				byte[] tt2 = new byte[16];
				tt2[0] = 1;
				SendPkt(AnViewer.NET_LIVE_AUDIO_CH, tt2, 16);

				b_connect_clear = true;
				m_viewer.refresh_live_list(false);
				
			} else if (r_buf[0] == 2 && m_LoginCheck == 9) {
				byte[] tt = new byte[32];
				tt[0] = 1;
				tt[1] = 0;

				m_viewer.runOnUiThread(new Runnable() {
					public void run() {
						m_viewer.SetChNum(r_buf[3]);
					}
				});
				
				if (AnViewer.b_push_play == true)
					AnViewer.pushalarmlist.PushPlay();

				byte[] tt2 = new byte[16];
				tt2[0] = 1;
				SendPkt(AnViewer.NET_LIVE_AUDIO_CH, tt2, 16);

				b_connect_clear = true;
				m_viewer.refresh_live_list(false);
			} else if (r_buf[0] == 2) {
				m_viewer.SetText(m_viewer.getString(R.string.pass_fail));
				m_viewer.m_connected = false;
				m_LoginCheck = 0;
				m_viewer.refresh_live_list(false);
			}

			else {
				m_viewer.SetText(m_viewer.getString(R.string.no_user));
				m_viewer.m_connected = false;
				m_LoginCheck = 0;
				m_viewer.refresh_live_list(false);
			}

		} else if (pkt_type == AnViewer.NET_STREAM_CONFIG) {
			m_viewer.SetStreamConfig(r_buf[0], r_buf[1]);
		} else if (pkt_type == NET_LIVE_AUDIO) {
			m_viewer.DoAudio(r_buf, nPktLen);
		} else if (pkt_type == NET_LIVE_AUDIO_PCM) {
			m_viewer.DoAudio(r_buf, nPktLen);
		} else if (pkt_type == NET_LIVE_IMAGE) {
			// Live images are processed only while the viewer is connected and the login state is
			// 1 or above, and each one is answered with a NET_LIVE_IMAGE packet whose first byte
			// is 1.
			if (m_viewer.m_connected == true && m_LoginCheck >= 1) {
				byte[] tt = new byte[32];

				tt[0] = 1;
				tt[1] = 0;
				SendPkt(NET_LIVE_IMAGE, tt, 32);

				int m = m_viewer.m_SplitMode;

				switch (m) {

				case 1:
					break;
				case 4:
					break;
				case 8:
					break;
				case 9:
					break;
				case 16:
					break;
				}

				if (m == 1) {
					int w = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
					int h = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));

				} else {

				}

				// Header: byte 0 is the channel, byte 1 the frame type, bytes 4-5 and 6-7 the
				// width and height little-endian; 0x80, 0x07, 0x38, 0x04 gives 1920x1080.
				int ch = r_buf[0];

				// The channel byte is signed, so values of 0x80 and above arrive negative and are
				// rejected here.
				if (ch < 0 || ch >= 32) {
					Log.d("P2P", "Ch Num Error ");
					return;
				}

				int type = r_buf[1];

				int w = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
				int h = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));

				// A resolution change is only accepted on a key frame
				if (old_w[ch] != w || old_h[ch] != h) {
					if (type != 0)
						return;
					old_w[ch] = w;
					old_h[ch] = h;

					// Only key frames pass the queueing gate until one is accepted.
					waiti[ch] = 1;
				}

				int[] dt = new int[10];
				dt[0] = (m_dvr_time[0] * 100) + m_dvr_time[1];
				dt[1] = m_dvr_time[2];
				dt[2] = m_dvr_time[3];
				dt[3] = m_dvr_time[4];
				dt[4] = m_dvr_time[5];
				dt[5] = m_dvr_time[6];
				dt[6] = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
				dt[7] = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));
				dt[8] = r_buf[1];

				if (m_viewer.m_DvrMode == AnViewer.MODE_LIVE) {

					if (true) {

						if (ch < 32) {
							
							int width = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
							int height = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));

							int disp_width=width;
							int disp_height=height;

							// Only the width is rounded up to a multiple of 16 here, so 1000
							// becomes 1008.
							if (width % 16 != 0)
								width = (width / 16 + 1) * 16;

							ch = ch % 32;
							// The single decoder thread is created on the first live image, with
							// the channel argument 0.
							if (my_dec[0] == null) {
								my_dec[0] = new CMyDecThread();
								my_dec[0].set(0, width, height, disp_width, disp_height);
								my_dec[0].start();
							} else if (my_dec[0].running == 0)
								my_dec[0].running = 1;

							// A frame is queued when it is a key frame or the channel is not
							// waiting for one.
							if (type == 0 || waiti[ch] == 0) {
								char in_group = 1;
								int full_screen = 0;
								int split = 0;
								int split_seq = AnViewer.m_SplitView.m_split_seq;

								if (m == 1)
									split = m;
								else
									split = AnViewer.m_SplitView.m_Split;

								// Skip channels outside the visible split group
								if (full_screen == 0) {
									// With a split of 2 to 4, only channels split_seq to split_seq
									// + split - 1 are queued; split 4 with seq 4 keeps channels 4
									// to 7.
									if (split > 1 && split < 5) {
										if (ch < split_seq || ch >= split_seq + split)
											in_group = 0;
									}
								}
								int added = 0;
								if (in_group == 1) {
									added = my_dec[0].myr.add(ch, r_buf, nPktLen, 0);
								}

								// A dropped frame breaks the decode chain, so the channel waits
								// for the next key frame; this covers frames outside the group and
								// frames the full queue refused.
								if (added == 0) {
									waiti[ch] = 1;
								} else
									waiti[ch] = 0;
							}
						}
					}
				}
			} else {
				Log.d("Net", "Connect fail >>>>");
			}

		}
	}

	/**
	 * The index is cut to a byte in the body. The same body also selects the audio channel when
	 * index is above 0.
	 */
	public void SelectChannel(long index) {
		byte[] tt = new byte[32];
		tt[0] = (byte) index;
		tt[1] = 0;
		SendPkt(AnViewer.NET_LIVE_CH, tt, 32);
		if (index > 0)
			SendPkt(AnViewer.NET_LIVE_AUDIO_CH, tt, 32);

	}

	public void Surface_Release() {
	}

	/**
	 * Releases codec[0] only and logs any error.
	 */
	public void clean_codec() {
		try {
			if (codec[0] != null) {
				codec[0].stop();
				codec[0].release();
				codec[0] = null;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * One ring of 10 slots per channel. add, on the receive thread, writes at front. run, on the
	 * decoder thread, reads at rear. The atomic cnt lets both sides agree on how many slots are
	 * filled.
	 */
	class CMyDecRunnable {
		int ch;
		int width;
		int height;

		int disp_width;
		int disp_height;

		int old_ch;
		int old_w = 0;
		int old_h = 0;

		char running = 0;
		int[] front = new int[32];
		int[] rear = new int[32];
		AtomicIntegerArray cnt = new AtomicIntegerArray(32);
		int skip_hw_type;

		ByteBuffer[][] buf = new ByteBuffer[32][10];
		int[][] size = new int[32][10];
		byte[] rgb_data1 = null;
		byte[] rgb_data2 = null;

		Lock _mutex;

		public CMyDecRunnable() {
			_mutex = new ReentrantLock(false);
			for (int i = 0; i < 32; i++) {
				front[i] = 0;
				rear[i] = 0;
				cnt.set(i, 0);
			}
		}

		public void set_skip_hw_type(int skip_hw_type) {
			this.skip_hw_type = skip_hw_type;
		}

		public void set_type(char type) {

		}

		/**
		 * Copies the packet into a new buffer at front. The cap is 8 frames in full screen and 4
		 * otherwise, below the ring size of 10, so front never reaches an unread slot. Returns 1
		 * when queued and 0 when full.
		 */
		public int add(int ch, byte[] data, int size, int type) {
			int m = m_viewer.m_SplitMode;
			int max = 8;

			if (m != 1)
				max = 4;

			ch = ch % 32;
			int added = 0;
			if (cnt.get(ch) < max) {
				buf[ch][front[ch]] = ByteBuffer.allocate(size);
				buf[ch][front[ch]].put(data, 0, size);
				this.size[ch][front[ch]] = size;
				skip_hw_type = type;

				// Wraps to slot 0 after slot 9; rear follows the same rule in run.
				if (front[ch] < 9)
					front[ch]++;
				else
					front[ch] = 0;
				cnt.incrementAndGet(ch);
				added = 1;
			}

			return added;

		}

		public void set(int ch, int width, int height, int disp_width, int disp_height) {
			this.ch = ch;
			this.width = width;
			this.height = height;

			this.disp_width = disp_width;
			this.disp_height = disp_height;
		}

		/**
		 * Loops until running changes from 1. Each pass serves the oldest frame of every channel
		 * below GetChNum, and the value 2 marks the exit.
		 */
		public void run() {
			running = 1;

			int waiti = 0;
			int single_waiti = 0;

			while (running == 1) {
				// While inactive, every queue is emptied and the thread sleeps 100 ms, so frames
				// from an old connection are not shown later.
				if (Active == false) {
					for (ch = 0; ch < 32; ch++) {
						while (cnt.get(ch) > 0) {
							buf[ch][rear[ch]].clear();

							if (rear[ch] < 9)
								rear[ch]++;
							else
								rear[ch] = 0;
							cnt.decrementAndGet(ch);
						}
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
					continue;
				}


				// Only channels below the viewer's channel count are served; frames queued for
				// higher channels stay where they are.
				int ch_num = m_viewer.GetChNum();
				for (ch = 0; ch < ch_num; ch++) {
					if (this.cnt.get(ch) <= 0) {
						try {
							int i = m_viewer.m_SplitMode;
						} catch (Exception e) {

						}
						continue;
					}

					try {
						int m = m_viewer.m_SplitMode;
						byte[] r_buf = buf[ch][rear[ch]].array(); 
						int buf_ch = r_buf[0];
						int w = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
						int h = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));

						// In full screen, frames for any channel other than m_Sel_Cur_Ch are
						// dropped and the cover view is shown.
						if (m == 1) {
							m_viewer.GetCurCh();
							if (ch != AnViewer.m_Sel_Cur_Ch) {
								m_viewer.hw_single_cover(View.VISIBLE);
								buf[ch][rear[ch]].clear();
								if (rear[ch] < 9)
									rear[ch]++;
								else
									rear[ch] = 0;
								cnt.decrementAndGet(ch);
								continue;
							}
						}

						int disp_width = w;
						int disp_height = h;

						// Both sizes are padded to multiples of 16 for the codec; 1920x1080
						// becomes 1920x1088.
						if (w % 16 != 0)
							w = (w / 16 + 1) * 16;
						if (h % 16 != 0)
							h = (h / 16 + 1) * 16;
						if (AnViewer.b_hw_gpu_use == true && m == 1) {
							// Setting all 16 low bits means that, after leaving the hardware view,
							// channels 0 to 15 of the software path wait for a key frame.
							waiti = 65535;

							// The codec is torn down when the padded size or the packet channel
							// changes, or when the viewer requests a fresh start.
							if (old_w != w || old_h != h || old_ch != buf_ch || AnViewer.b_hw_single_init == true) {
								AnViewer.b_hw_single_init = false;
								old_ch = buf_ch;
								old_w = w;
								old_h = h;

								try {
									if (codec[0] != null) {
										Log.d("TTT", "Codec Down 11");
										codec[0].stop();
										codec[0].release();
										codec[0] = null;
									}
								} catch (Exception e) {
									Log.d("TTT", "Codec Down 22");
									codec[0] = null;
								}
							}

							// The teardown skips to the next channel without consuming the frame,
							// so it is decoded by a new codec on a later pass.
							if (AnViewer.b_hw_exit_check == true) {
								Log.d("NET ", "Codec Update >>>>>>>>>>>>");
								AnViewer.b_hw_exit_check = false;
								try {
									if (codec[0] != null) {
										codec[0].stop();
										codec[0].reset();
										codec[0].release();
										codec[0] = null;
										continue;
									}
								} catch (Exception e) {
								}
							}

							if (codec[0] == null) // Init Codec
							{
								// After a codec start, channels 0 to 15 drop non-key frames; for
								// channel 2, bit 4 is set, so a type 1 frame is discarded.
								single_waiti = 65535;
								rgb_data1 = new byte[w * h * 2];
								format[0] = MediaFormat.createVideoFormat("video/avc", w, h);
								try {
									codec[0] = MediaCodec.createDecoderByType("video/avc");
								} catch (Exception e) {
									Log.d("TTT", "Codec Down 33");
									codec[0].reset();
									continue;
								}
								if (codec[0] == null)
									return;

								surface = AnViewer.m_SingleView.m_ch_hw.m_Surface;

								try {
									// Configured with the surface, the codec renders output
									// straight to the view. On failure the viewer is told through
									// b_hw_exit_check and both surface references are cleared.
									codec[0].configure(format[0], surface, null, 0);
								} catch (Exception e) {
									Log.d("TTT", "Codec Down 44");
									AnViewer.b_hw_exit_check = true;
									m_viewer.hw_single_cover(View.GONE);
									surface = null;
									AnViewer.m_SingleView.m_ch_hw.m_Surface = null;
									codec[0].reset();
									continue;
								}
								try {
									codec[0].start();
								} catch (Exception e) {
									Log.d("TTT", "Codec Down 55");
									m_viewer.SetText2("E3" + e.toString());
									codec[0].stop();
									codec[0].release();
									codec[0] = null;
									continue;
								}
							}
							g_type = r_buf[1];

							b_single_clear = true;

							m_old_ch = ch;

							// One pending output is drained before the input is queued; buf_ch is
							// the channel byte from the packet header.
							decode_image(0, buf_ch, w, h, disp_width, disp_height, rgb_data1);

							// Waits up to 10 ms for an input buffer. If none is free, the frame
							// stays at rear and is retried on a later pass.
							int inputBufferIndex = codec[0].dequeueInputBuffer(10000);
							if (inputBufferIndex >= 0) {
								int type = r_buf[1];
								int ch_check = (1 << ch) & single_waiti;
								// After a codec reset, drop frames until a key frame arrives
								if (type != 0 && ch_check != 0) {
									buf[ch][rear[ch]].clear();
									if (rear[ch] < 9)
										rear[ch]++;
									else
										rear[ch] = 0;
									cnt.decrementAndGet(ch);
								} else {
									// Clearing the channel's bit opens the gate once a frame
									// passes it.
									single_waiti &= (~(1 << ch));
									ByteBuffer b = codec[0].getInputBuffers()[inputBufferIndex];
									b.rewind();
									buf[ch][rear[ch]].rewind();
									byte[] bb = buf[ch][rear[ch]].array();
									// Skip the 20-byte packet header
									b.put(bb, 20, this.size[ch][rear[ch]] - 20);
									b.rewind();
									codec[0].queueInputBuffer(inputBufferIndex,
											0, this.size[ch][rear[ch]] - 20,
											0, 0);

									buf[ch][rear[ch]].clear();
									if (rear[ch] < 9)
										rear[ch]++;
									else
										rear[ch] = 0;
									cnt.decrementAndGet(ch);
								}
							}

						} else {
							int type = r_buf[1];
							int ch_check = (1 << ch) & waiti;
							// The same key-frame gate as the hardware path, using the local waiti
							// mask.
							if (type != 0 && ch_check != 0) {
								buf[ch][rear[ch]].clear();
								if (rear[ch] < 9)
									rear[ch]++;
								else
									rear[ch] = 0;
								cnt.decrementAndGet(ch);
							} else {
								waiti &= (~(1 << ch));
								int mw = 2;
								int mh = 2;
								int zoom_x, zoom_y;
								// Fixed decode sizes: 1920x1080 in full screen, 640x360 per split
								// cell. The RGB_565 arrays need 2 bytes per pixel, so rgb_data2 is
								// 460,800 bytes.
								if (m == 1) {
									zoom_x = 1920;
									zoom_y = 1080;
								} else {
									zoom_x = 640;
									zoom_y = 360;
									if (m == 8 || m == 9) {
										mw = 3;
										mh = 3;
									} else if (m == 16) {
										mw = 4;
										mh = 4;
									}
								}

								int[] dt = new int[10];
								dt[0] = (m_dvr_time[0] * 100) + m_dvr_time[1];
								dt[1] = m_dvr_time[2];
								dt[2] = m_dvr_time[3];
								dt[3] = m_dvr_time[4];
								dt[4] = m_dvr_time[5];
								dt[5] = m_dvr_time[6];
								dt[6] = ((r_buf[5] & 0xff) * 256) + ((r_buf[4] & 0xff));
								dt[7] = ((r_buf[7] & 0xff) * 256) + ((r_buf[6] & 0xff));
								dt[8] = r_buf[1];

								/**
								 * 디코더 작동
								 */
								try {
									if (m == 1) {
										// The packet channel is compared as buf_ch + 1, so channel
										// 0 matches a current-channel value of 1.
										if (buf_ch + 1 == m_viewer.GetCurCh()) {
											
											m_viewer.DecodeFunc(3, AnViewer.m_NtPal, ch % 32,
													r_buf, AnViewer.m_rgb_data,
													0, size[ch][rear[ch]], zoom_x,
													zoom_y);

											if (bmp2[32] == null)
												bmp2[32] = Bitmap.createBitmap(zoom_x, zoom_y, Bitmap.Config.RGB_565);
											bmp2[32].copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.m_rgb_data));
											
											bmp_single = Bitmap.createScaledBitmap(bmp2[32],
													AnViewer.viewer.deviceWidth,
													AnViewer.viewer.deviceHeight,
													true);
											
											m_viewer.draw_image(bmp_single, buf_ch, dt);
										}
										else{
											
										}
									} else {
										if (rgb_data2 == null)
											rgb_data2 = new byte[zoom_x * zoom_y * 2];
										m_viewer.DecodeFunc(3, AnViewer.m_NtPal, ch % 32, 
																r_buf, rgb_data2,
																0, size[ch][rear[ch]], zoom_x, zoom_y);
										if (bmp2[ch] == null)
											bmp2[ch] = Bitmap.createBitmap(zoom_x, zoom_y, Bitmap.Config.RGB_565);
										bmp2[ch].copyPixelsFromBuffer(ByteBuffer.wrap(rgb_data2));
										bmp_single = Bitmap.createScaledBitmap(bmp2[ch],
												AnViewer.viewer.deviceWidth / mw,
												AnViewer.viewer.deviceHeight / mh,
												true);

			
										m_viewer.draw_image(bmp_single, buf_ch, dt);
										
									}
								} catch (Exception e) {

								}
								// The frame is consumed whether or not decoding or drawing
								// succeeded.
								buf[ch][rear[ch]].clear();
								if (rear[ch] < 9)
									rear[ch]++;
								else
									rear[ch] = 0;
								cnt.decrementAndGet(ch);
							}
						}
					} catch (Exception e) {
						// Any failure drops the frame at rear, so a bad packet cannot block its
						// channel's queue.
						buf[ch][rear[ch]].clear();
						if (rear[ch] < 9)
							rear[ch]++;
						else
							rear[ch] = 0;
						cnt.decrementAndGet(ch);
					}
				}
			}
			running = 2;
		}
	}

	/**
	 * Runs a CMyDecRunnable's loop on its own thread. set passes the sizes to the runnable and
	 * keeps copies; pkt_proc adds frames through myr and decode_image locks myr's mutex.
	 */
	public class CMyDecThread extends Thread {
		int ch;
		int width;
		int height;

		int disp_width;
		int disp_height;

		char running = 0;
		CMyDecRunnable myr = new CMyDecRunnable();

		public void run() {
			myr.run();
		}

		public void set(int ch, int width, int height, int disp_width, int disp_height) {
			myr.set(ch, width, height, disp_width, disp_height);
			this.ch = ch;
			this.width = width;
			this.height = height;
			this.disp_width = disp_width;
			this.disp_height = disp_height;
		}
	}
}
