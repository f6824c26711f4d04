#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <unistd.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_dralafen_fingodataplugin_FingoData_##name
#define HEADER ((volatile int32_t *)map[1])
#define QUEUE "/tmp/FingoMsgQueue"

/* 0 the video mapping, 1 the event mapping: int32 blockSize, blockCount, written, then blocks. */
static char *map[2];
static unsigned reader;
static int queue = -1;

F(jlong, setMemoryFile)(JNIEnv *env, jclass c, jint fd, jlong size, jint id) {
	struct stat st;
	if (!size && !fstat(fd, &st))
		size = st.st_size;
	void *p = mmap(0, size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	if (p == MAP_FAILED)
		return 0;
	map[id] = p;
	return (jlong)(intptr_t)p;
}

F(jboolean, freeMemoryFile)(JNIEnv *env, jclass c, jint fd, jlong addr, jint size) {
	return !munmap((void *)(intptr_t)addr, size);
}

F(jlong, getVideoBuffer)(JNIEnv *env, jclass c) {
	return (jlong)(intptr_t)map[0];
}

F(jobject, getSharedMemory)(JNIEnv *env, jclass c, jlong offset, jlong length, jint protection) {
	return map[0] ? (*env)->NewDirectByteBuffer(env, map[0] + offset, length) : NULL;
}

F(jint, nativeGetSharedMemoryBlockSize)(JNIEnv *env, jclass c) {
	return map[1] ? HEADER[0] : 0;
}

F(jint, nativeGetSharedMemoryBlockCount)(JNIEnv *env, jclass c) {
	return map[1] ? HEADER[1] : 0;
}

F(jlong, initSharedEventQueue)(JNIEnv *env, jclass c) {
	reader = map[1] ? HEADER[2] : 0;
	return (jlong)(intptr_t)&reader;
}

F(jobject, nativeReadEvent)(JNIEnv *env, jclass c) {
	if (!map[1])
		return NULL;
	unsigned written = HEADER[2], size = HEADER[0], count = HEADER[1];
	if (reader == written)
		return NULL;
	if (written - reader > count)
		reader = written - count;
	char *block = map[1] + 3 * sizeof(int32_t) + (size_t)(reader++ % count) * size;
	return (*env)->NewDirectByteBuffer(env, block, size);
}

F(void, registerMsgQueue)(JNIEnv *env, jclass c, jobject fingoData) {
	mkfifo(QUEUE, 0666);
	if (queue < 0)
		queue = open(QUEUE, O_RDWR | O_NONBLOCK);
}

F(void, unregisterMsgQueue)(JNIEnv *env, jclass c) {
	if (queue >= 0)
		close(queue);
	queue = -1;
}

F(void, shutDownMsgQueue)(JNIEnv *env, jclass c) {
	unlink(QUEUE);
}

F(jbyteArray, getMessage)(JNIEnv *env, jclass c) {
	int32_t length;
	jbyte message[PIPE_BUF];
	if (queue < 0 || read(queue, &length, sizeof length) != sizeof length
			|| (unsigned)length > PIPE_BUF || read(queue, message, length) != length)
		return NULL;
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, message);
	return array;
}
