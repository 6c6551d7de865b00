/*
 * Stand-in for the native uconDecode library behind com.dalrator.service.DecodeService; the real
 * IR decoder is not rebuilt. It keeps the bytes of each opened file (AC, TV, BLE central) and
 * derives its answers from them and from the arguments:
 * - AC: the supported modes (5), wind speeds (4) and swing states (2) are bit masks read from the
 *   file's bytes (all of them when the bits read are 0); a supported mode's temperature range
 *   lies in 16..30, narrowed by the file's bytes. Control mixes the status (power, mode,
 *   temperature, wind speed, swing) with the file's bytes into a frame.
 * - TV: bytes 0 and 1 are the address, byte 2 + key the key's code; the frame is address, code
 *   and inverted code. A key beyond the file has no pattern.
 * - A frame becomes an IR pattern of mark and space durations in microseconds: a 9000/4500
 *   header, then a 560 mark and a 560 (bit 0) or 1690 (bit 1) space for each bit, then a 560
 *   mark; a limit above 0 cuts it to that many entries.
 * - BLE central: the file is the device name, a 0 byte, a need-connection-ack byte (bit 0), then
 *   records of key, length and that many command bytes; key 0xFF is the connection ack.
 * Open answers 0, or -1 when the file can't be read or is empty. Calls before open or after
 * close answer "not open": -1 or null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BEAN(name) "com/dalrator/bean/jnibean/" name
#define FN(name) Java_com_dalrator_service_DecodeService_##name

typedef struct {
	unsigned char *data;
	long len;
} lib_file;

static lib_file ac, tv, bc;

static void lib_close(lib_file *f) {
	free(f->data);
	f->data = NULL;
	f->len = 0;
}

static jint lib_open(JNIEnv *env, lib_file *f, jstring name) {
	const char *path;
	FILE *fp;
	long n;
	lib_close(f);
	if (name == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	fp = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (fp == NULL)
		return -1;
	fseek(fp, 0, SEEK_END);
	n = ftell(fp);
	rewind(fp);
	if (n > 0 && (f->data = malloc(n)) != NULL && fread(f->data, 1, n, fp) == (size_t) n)
		f->len = n;
	else
		lib_close(f);
	fclose(fp);
	return f->len > 0 ? 0 : -1;
}

static int byte_at(const lib_file *f, long i) {
	return f->data[i % f->len];
}

/* the bits of mask set in the file byte at i, or all of mask when none is */
static jint mask_at(const lib_file *f, long i, int mask) {
	int m = byte_at(f, i) & mask;
	return m ? m : mask;
}

static int ac_mode_ok(jint mode) {
	return ac.len > 0 && mode >= 0 && mode < 5 && (mask_at(&ac, 0, 0x1F) & (1 << mode));
}

static jintArray pattern(JNIEnv *env, const unsigned char *frame, int n, jint limit) {
	jint p[2 + 5 * 16 + 1];
	int k = 0, i, b;
	jintArray a;
	p[k++] = 9000;
	p[k++] = 4500;
	for (i = 0; i < n; i++)
		for (b = 0; b < 8; b++) {
			p[k++] = 560;
			p[k++] = (frame[i] >> b) & 1 ? 1690 : 560;
		}
	p[k++] = 560;
	if (limit > 0 && k > limit)
		k = limit;
	a = (*env)->NewIntArray(env, k);
	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, k, p);
	return a;
}

/* ======================== AC ======================== */
JNIEXPORT jint JNICALL FN(irdaACLibOpen)(JNIEnv *env, jobject self, jstring file) {
	return lib_open(env, &ac, file);
}

JNIEXPORT jintArray JNICALL FN(irdaACControl)(JNIEnv *env, jobject self, jobject status, jint limit) {
	static const char *fields[] = { "acPower", "acMode", "acTemp", "acWindSpeed", "acSwing" };
	unsigned char frame[5];
	jclass cls;
	int i;
	if (ac.len == 0 || status == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, status);
	for (i = 0; i < 5; i++) {
		jfieldID id = (*env)->GetFieldID(env, cls, fields[i], "I");
		if (id == NULL)
			return NULL;
		frame[i] = (unsigned char) ((*env)->GetIntField(env, status, id) ^ byte_at(&ac, 21 + i));
	}
	return pattern(env, frame, 5, limit);
}

JNIEXPORT jobject JNICALL FN(irdaACGetTemperatureRange)(JNIEnv *env, jobject self, jint mode) {
	jclass cls;
	jobject range;
	if (!ac_mode_ok(mode) || (cls = (*env)->FindClass(env, BEAN("JNITemperatureRange"))) == NULL)
		return NULL;
	range = (*env)->AllocObject(env, cls);
	if (range != NULL) {
		(*env)->SetIntField(env, range, (*env)->GetFieldID(env, cls, "tempMin", "I"), 16 + byte_at(&ac, 1 + mode) % 4);
		(*env)->SetIntField(env, range, (*env)->GetFieldID(env, cls, "tempMax", "I"), 30 - byte_at(&ac, 6 + mode) % 4);
	}
	return range;
}

JNIEXPORT void JNICALL FN(irdaACLibClose)(JNIEnv *env, jobject self) {
	lib_close(&ac);
}

JNIEXPORT jint JNICALL FN(irdaACGetSupportedMode)(JNIEnv *env, jobject self) {
	return ac.len > 0 ? mask_at(&ac, 0, 0x1F) : -1;
}

JNIEXPORT jint JNICALL FN(irdaACGetSupportedWindSpeed)(JNIEnv *env, jobject self, jint mode) {
	return ac_mode_ok(mode) ? mask_at(&ac, 11 + mode, 0x0F) : -1;
}

JNIEXPORT jint JNICALL FN(irdaACGetSupportedSwing)(JNIEnv *env, jobject self, jint mode) {
	return ac_mode_ok(mode) ? mask_at(&ac, 16 + mode, 0x03) : -1;
}

/* ======================== TV ======================== */
JNIEXPORT jint JNICALL FN(irdaTVLibOpen)(JNIEnv *env, jobject self, jstring file) {
	return lib_open(env, &tv, file);
}

JNIEXPORT jintArray JNICALL FN(irdaTVControl)(JNIEnv *env, jobject self, jint key) {
	unsigned char frame[4];
	if (key < 0 || 2 + (long) key >= tv.len)
		return NULL;
	frame[0] = tv.data[0];
	frame[1] = tv.data[1];
	frame[2] = tv.data[2 + key];
	frame[3] = (unsigned char) ~frame[2];
	return pattern(env, frame, 4, 0);
}

JNIEXPORT void JNICALL FN(irdaTVLibClose)(JNIEnv *env, jobject self) {
	lib_close(&tv);
}

/* ======================== BLE central ======================== */
/* where the device name's 0 byte is (the file's end when it has none) */
static long bc_name_end(void) {
	const unsigned char *z = memchr(bc.data, 0, bc.len);
	return z ? z - bc.data : bc.len;
}

/* the record after pos: its start, or -1 past the last whole one */
static long bc_next(long pos) {
	return pos + 2 <= bc.len && pos + 2 + bc.data[pos + 1] <= bc.len ? pos : -1;
}

static jobject bc_commands(JNIEnv *env, jint key) {
	long pos;
	jclass cls;
	jobject cmds;
	jbyteArray bytes;
	if (bc.len == 0)
		return NULL;
	for (pos = bc_name_end() + 2; (pos = bc_next(pos)) >= 0; pos += 2 + bc.data[pos + 1])
		if (bc.data[pos] == key)
			break;
	if (pos < 0 || (cls = (*env)->FindClass(env, BEAN("JNIBCCommands"))) == NULL)
		return NULL;
	cmds = (*env)->AllocObject(env, cls);
	bytes = (*env)->NewByteArray(env, bc.data[pos + 1]);
	if (cmds == NULL || bytes == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, bytes, 0, bc.data[pos + 1], (const jbyte *) bc.data + pos + 2);
	(*env)->SetObjectField(env, cmds, (*env)->GetFieldID(env, cls, "commands", "[B"), bytes);
	return cmds;
}

JNIEXPORT jint JNICALL FN(bcLibOpen)(JNIEnv *env, jobject self, jstring file) {
	return lib_open(env, &bc, file);
}

JNIEXPORT jobject JNICALL FN(bcGetConnAck)(JNIEnv *env, jobject self) {
	return bc_commands(env, 0xFF);
}

JNIEXPORT jobject JNICALL FN(bcGetCommand)(JNIEnv *env, jobject self, jint key) {
	return key >= 0 && key < 0xFF ? bc_commands(env, key) : NULL;
}

JNIEXPORT void JNICALL FN(bcLibClose)(JNIEnv *env, jobject self) {
	lib_close(&bc);
}

JNIEXPORT jstring JNICALL FN(bcGetDeviceName)(JNIEnv *env, jobject self) {
	char name[64];
	long n;
	if (bc.len == 0)
		return NULL;
	n = bc_name_end() < (long) sizeof(name) ? bc_name_end() : (long) sizeof(name) - 1;
	memcpy(name, bc.data, n);
	name[n] = 0;
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL FN(bcGetNeedConnAck)(JNIEnv *env, jobject self) {
	if (bc.len == 0)
		return -1;
	return bc_name_end() + 1 < bc.len ? bc.data[bc_name_end() + 1] & 1 : 0;
}

JNIEXPORT jintArray JNICALL FN(bcGetValidKeys)(JNIEnv *env, jobject self) {
	jint keys[256];
	int n = 0;
	long pos;
	jintArray a;
	if (bc.len == 0)
		return NULL;
	for (pos = bc_name_end() + 2; (pos = bc_next(pos)) >= 0 && n < 256; pos += 2 + bc.data[pos + 1])
		if (bc.data[pos] != 0xFF)
			keys[n++] = bc.data[pos];
	a = (*env)->NewIntArray(env, n);
	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, n, keys);
	return a;
}
