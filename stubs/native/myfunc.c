/*
 * Stand-in for libmyfunc, the app's native library (JNI natives of dranoria.viewer.AnViewer).
 * Only the natives the Java code calls are here:
 * - DecodeFunc, DecodeFunc3 stand for the H.264 decoder (a renderer, not rebuilt): the output
 *   picture is filled in RGB565 with the 16-bit colour that the frame's payload starts with.
 * - p2pConnect, p2pDisconnect, p2pTerm, p2pSendPacket stand for the P2P service: a recorder's
 *   MAC resolves to the TCP address in the Java system property p2p.relay (host:port), handed
 *   back through AnViewer.JniTcpConnect so that MyClientWh joins over TCP.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* The frame header that precedes each frame's payload. */
#define FRAME_HEADER 20

/*
 * Fills w x h pixels of out_buf (2 bytes a pixel, rows top to bottom, as
 * Bitmap.copyPixelsFromBuffer reads an RGB_565 bitmap) with the two payload bytes at
 * buf[off + FRAME_HEADER], copied as they are (little-endian RGB565).
 */
static void fill_picture(JNIEnv *env, jbyteArray buf, jint off, jbyteArray out_buf, jint w, jint h)
{
	jsize in_len = (*env)->GetArrayLength(env, buf);
	jsize out_len = (*env)->GetArrayLength(env, out_buf);
	jbyte colour[2];
	jbyte *out;
	long n;
	long i;

	if (off < 0 || off + FRAME_HEADER + 2 > in_len || w <= 0 || h <= 0)
		return;
	(*env)->GetByteArrayRegion(env, buf, off + FRAME_HEADER, 2, colour);
	n = (long) w * h;
	if (n > out_len / 2)
		n = out_len / 2;
	out = (*env)->GetPrimitiveArrayCritical(env, out_buf, NULL);
	if (out == NULL)
		return;
	for (i = 0; i < n; i++)
	{
		out[2 * i] = colour[0];
		out[2 * i + 1] = colour[1];
	}
	(*env)->ReleasePrimitiveArrayCritical(env, out_buf, out, 0);
}

/*
 * Called as DecodeFunc(3, pal, ch, frame, out_buf, offset, length, width, height): the frame's
 * header starts at offset. Returns out_buf; with null buffers (onDestroy) it returns null.
 */
JNIEXPORT jbyteArray JNICALL Java_dranoria_viewer_AnViewer_DecodeFunc(JNIEnv *env, jobject self,
		jint ssrc, jint pos, jint isSPS, jbyteArray buf, jbyteArray out_buf, jint len,
		jint vx, jint vy, jint vrotate)
{
	if (buf == NULL || out_buf == NULL)
		return NULL;
	fill_picture(env, buf, len, out_buf, vy, vrotate);
	return out_buf;
}

/* Called as DecodeFunc3(ch, frame, out_buf, width, height, width, height): the header is at 0. */
JNIEXPORT void JNICALL Java_dranoria_viewer_AnViewer_DecodeFunc3(JNIEnv *env, jobject self,
		jint ssrc, jbyteArray buf, jbyteArray out_buf, jint vx, jint vy, jint vrotate, jint pal)
{
	if (buf == NULL || out_buf == NULL)
		return;
	fill_picture(env, buf, 0, out_buf, vx, vy);
}

static void client_status(JNIEnv *env, jclass viewer, jint n)
{
	jmethodID m = (*env)->GetStaticMethodID(env, viewer, "JniClientStatus", "(I)V");

	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, viewer, m, n);
}

/*
 * Reports status 1 (connecting), resolves the MAC in host to the p2p.relay address, hands it
 * over through JniTcpConnect, reports status 5 (relay route) and returns 0. Without a usable
 * p2p.relay, or when a Java call throws, it returns -1.
 */
JNIEXPORT jint JNICALL Java_dranoria_viewer_AnViewer_p2pConnect(JNIEnv *env, jobject self,
		jlong handle, jstring host, jint port, jint log_type, jstring local_ip, jstring regid)
{
	jclass viewer = (*env)->FindClass(env, "dranoria/viewer/AnViewer");
	jclass sys;
	jmethodID get_property;
	jmethodID tcp_connect;
	jstring relay;
	const char *addr;
	const char *colon;
	jbyteArray j_host;
	jint relay_port;

	if (viewer == NULL)
		return -1;
	client_status(env, viewer, 1);
	if ((*env)->ExceptionCheck(env))
		return -1;

	sys = (*env)->FindClass(env, "java/lang/System");
	get_property = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	relay = (*env)->CallStaticObjectMethod(env, sys, get_property, (*env)->NewStringUTF(env, "p2p.relay"));
	if (relay == NULL)
		return -1;

	addr = (*env)->GetStringUTFChars(env, relay, NULL);
	colon = strrchr(addr, ':');
	if (colon == NULL || colon == addr)
	{
		(*env)->ReleaseStringUTFChars(env, relay, addr);
		return -1;
	}
	relay_port = atoi(colon + 1);
	j_host = (*env)->NewByteArray(env, (jsize) (colon - addr));
	(*env)->SetByteArrayRegion(env, j_host, 0, (jsize) (colon - addr), (const jbyte *) addr);
	(*env)->ReleaseStringUTFChars(env, relay, addr);

	tcp_connect = (*env)->GetStaticMethodID(env, viewer, "JniTcpConnect", "([BI)V");
	(*env)->CallStaticVoidMethod(env, viewer, tcp_connect, j_host, relay_port);
	if ((*env)->ExceptionCheck(env))
		return -1;
	client_status(env, viewer, 5);
	if ((*env)->ExceptionCheck(env))
		return -1;
	return 0;
}

/* The stand-in never holds a P2P session (it always hands over to TCP), so there is nothing to end. */
JNIEXPORT void JNICALL Java_dranoria_viewer_AnViewer_p2pDisconnect(JNIEnv *env, jobject self,
		jlong handle, jchar result)
{
}

JNIEXPORT void JNICALL Java_dranoria_viewer_AnViewer_p2pTerm(JNIEnv *env, jobject self, jlong handle)
{
}

/* With no P2P session no packet can be sent: returns 0 (not sent). */
JNIEXPORT jchar JNICALL Java_dranoria_viewer_AnViewer_p2pSendPacket(JNIEnv *env, jobject self,
		jlong handle, jint c_type, jbyteArray packet, jint p_len)
{
	return 0;
}
