/*
 * Stand-in for the device's native socket and descriptor calls that the JVM lacks under Robolectric
 * (used by stubs/host/java/stubs/vpn): a filesystem LocalSocket that connects and passes descriptors
 * with SCM_RIGHTS, dup() for ParcelFileDescriptor.detachFd(), mkfifo() for the stand-in tun device.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

/*
 * Socket paths are limited to 107 bytes; the host's app directories are longer than a device's, so
 * a longer path is reached through its opened directory (/proc/self/fd/<dir>/<name>).
 */
JNIEXPORT jint JNICALL Java_stubs_vpn_HostNative_connect(JNIEnv *env, jclass c, jstring path)
{
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	char p[4096], *slash;
	int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0), dir = -1, err = 0;
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(p, sizeof p, "%s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	slash = strrchr(p, '/');
	if (strlen(p) < sizeof addr.sun_path) {
		strcpy(addr.sun_path, p);
	} else if (slash && slash != p) {
		*slash = 0;
		if ((dir = open(p, O_PATH | O_DIRECTORY | O_CLOEXEC)) < 0) err = errno;
		else if (snprintf(addr.sun_path, sizeof addr.sun_path, "/proc/self/fd/%d/%s", dir, slash + 1)
				>= (int)sizeof addr.sun_path) err = ENAMETOOLONG;
	} else {
		err = ENAMETOOLONG;
	}
	if (!err && fd < 0) err = errno;
	if (!err && connect(fd, (struct sockaddr *)&addr, sizeof addr)) err = errno;
	if (err && fd >= 0) close(fd);
	if (dir >= 0) close(dir);
	return err ? -err : fd;
}

/* Writes the bytes with the descriptors attached, as LocalSocket's output stream does. */
JNIEXPORT jint JNICALL Java_stubs_vpn_HostNative_send(JNIEnv *env, jclass c, jint sock, jintArray fds, jbyteArray data)
{
	int n = fds ? (*env)->GetArrayLength(env, fds) : 0, len = (*env)->GetArrayLength(env, data);
	char control[CMSG_SPACE(16 * sizeof(int))], buf[4096];
	struct iovec iov = { buf, len < (int)sizeof buf ? len : (int)sizeof buf };
	struct msghdr msg = { .msg_iov = &iov, .msg_iovlen = 1 };
	if (n > 16) return -EINVAL;
	(*env)->GetByteArrayRegion(env, data, 0, iov.iov_len, (jbyte *)buf);
	if (n) {
		msg.msg_control = control;
		msg.msg_controllen = CMSG_SPACE(n * sizeof(int));
		struct cmsghdr *cm = CMSG_FIRSTHDR(&msg);
		cm->cmsg_level = SOL_SOCKET;
		cm->cmsg_type = SCM_RIGHTS;
		cm->cmsg_len = CMSG_LEN(n * sizeof(int));
		(*env)->GetIntArrayRegion(env, fds, 0, n, (jint *)CMSG_DATA(cm));
	}
	return sendmsg(sock, &msg, MSG_NOSIGNAL) < 0 ? -errno : (int)iov.iov_len;
}

JNIEXPORT jint JNICALL Java_stubs_vpn_HostNative_close(JNIEnv *env, jclass c, jint fd)
{
	return close(fd) ? -errno : 0;
}

JNIEXPORT jint JNICALL Java_stubs_vpn_HostNative_dup(JNIEnv *env, jclass c, jint fd)
{
	int d = dup(fd);
	return d < 0 ? -errno : d;
}

JNIEXPORT jint JNICALL Java_stubs_vpn_HostNative_mkfifo(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int rc = mkfifo(p, 0600) ? -errno : 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return rc;
}
