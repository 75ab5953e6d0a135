/*
 * Stand-in for the AmneziaWG userspace engine behind net.alvanix.app.wg.android.GoBackend:
 * checks the UAPI settings text that AwgBackend hands to awgTurnOn, takes ownership of the tun
 * descriptor, holds UDP sockets on listen_port, and reads packets from the tun, adding each one to
 * the tx_bytes of the peer whose allowed_ip matches its destination. Nothing is encrypted or sent,
 * so rx_bytes stays 0 and no handshake ever happens (last_handshake_time_sec=0).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_TUNNELS 16

struct allowed_ip { int family, cidr; unsigned char addr[16]; };

struct peer {
	char public_key[65], endpoint[64];
	long keepalive;
	struct allowed_ip *ips;
	int nips;
	uint64_t rx, tx;
};

struct tunnel {
	int tun_fd, stop[2], sock4, sock6;
	pthread_t thread;
	struct peer *peers;
	int npeers;
};

static struct tunnel *tunnels[MAX_TUNNELS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int is_key(const char *v)
{
	return strlen(v) == 64 && strspn(v, "0123456789abcdefABCDEF") == 64;
}

static int number(const char *v, unsigned long long max, long *out)
{
	char *end;
	if (*v < '0' || *v > '9') return -1;
	errno = 0;
	unsigned long long n = strtoull(v, &end, 10);
	if (errno || *end || n > max) return -1;
	if (out) *out = (long)n;
	return 0;
}

/* "a.b.c.d:port" or "[v6]:port", as an already resolved endpoint is written. */
static int is_endpoint(const char *v)
{
	unsigned char a[16];
	char host[64];
	const char *colon = strrchr(v, ':');
	size_t len;
	if (!colon || number(colon + 1, 65535, NULL)) return -1;
	if (*v == '[') {
		len = colon - v - 2;
		if (len >= sizeof host || colon[-1] != ']') return -1;
		memcpy(host, v + 1, len);
		host[len] = 0;
		return inet_pton(AF_INET6, host, a) == 1 ? 0 : -1;
	}
	len = colon - v;
	if (len >= sizeof host) return -1;
	memcpy(host, v, len);
	host[len] = 0;
	return inet_pton(AF_INET, host, a) == 1 ? 0 : -1;
}

static int add_allowed_ip(struct peer *p, char *v)
{
	char *slash = strchr(v, '/');
	long cidr;
	struct allowed_ip ip;
	if (!slash) return -1;
	*slash = 0;
	ip.family = strchr(v, ':') ? AF_INET6 : AF_INET;
	if (inet_pton(ip.family, v, ip.addr) != 1) return -1;
	if (number(slash + 1, ip.family == AF_INET ? 32 : 128, &cidr)) return -1;
	ip.cidr = (int)cidr;
	struct allowed_ip *ips = realloc(p->ips, (p->nips + 1) * sizeof *ips);
	if (!ips) return -1;
	p->ips = ips;
	p->ips[p->nips++] = ip;
	return 0;
}

static void free_tunnel(struct tunnel *t)
{
	for (int i = 0; i < t->npeers; i++) free(t->peers[i].ips);
	free(t->peers);
	if (t->sock4 >= 0) close(t->sock4);
	if (t->sock6 >= 0) close(t->sock6);
	free(t);
}

/* Fills t from the UAPI "key=value" lines; returns 0 or -EINVAL. */
static int parse(struct tunnel *t, char *text, long *listen_port)
{
	int have_private_key = 0;
	struct peer *p = NULL;
	char *save, *line;
	long n;
	for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		char *v = strchr(line, '=');
		if (!v) return -EINVAL;
		*v++ = 0;
		if (!p && !strcmp(line, "private_key")) {
			if (!is_key(v)) return -EINVAL;
			have_private_key = 1;
		} else if (!p && !strcmp(line, "listen_port")) {
			if (number(v, 65535, listen_port)) return -EINVAL;
		} else if (!p && (!strcmp(line, "jc") || !strcmp(line, "jmin") || !strcmp(line, "jmax")
				|| !strcmp(line, "s1") || !strcmp(line, "s2") || !strcmp(line, "h1")
				|| !strcmp(line, "h2") || !strcmp(line, "h3") || !strcmp(line, "h4"))) {
			if (number(v, UINT32_MAX, NULL)) return -EINVAL;
		} else if (!p && !strcmp(line, "replace_peers")) {
			if (strcmp(v, "true")) return -EINVAL;
		} else if (!strcmp(line, "public_key")) {
			struct peer *peers = realloc(t->peers, (t->npeers + 1) * sizeof *peers);
			if (!is_key(v) || !peers) return -EINVAL;
			t->peers = peers;
			p = &t->peers[t->npeers++];
			memset(p, 0, sizeof *p);
			strcpy(p->public_key, v);
		} else if (p && !strcmp(line, "preshared_key")) {
			if (!is_key(v)) return -EINVAL;
		} else if (p && !strcmp(line, "endpoint")) {
			if (is_endpoint(v) || strlen(v) >= sizeof p->endpoint) return -EINVAL;
			strcpy(p->endpoint, v);
		} else if (p && !strcmp(line, "allowed_ip")) {
			if (add_allowed_ip(p, v)) return -EINVAL;
		} else if (p && !strcmp(line, "persistent_keepalive_interval")) {
			if (number(v, 65535, &n)) return -EINVAL;
			p->keepalive = n;
		} else {
			return -EINVAL;
		}
	}
	return have_private_key ? 0 : -EINVAL;
}

static int prefix_match(const struct allowed_ip *ip, const unsigned char *dst)
{
	int bytes = ip->cidr / 8, bits = ip->cidr % 8;
	if (memcmp(ip->addr, dst, bytes)) return 0;
	return !bits || !((ip->addr[bytes] ^ dst[bytes]) & (0xff << (8 - bits)));
}

/* The peer whose allowed_ip is the longest prefix of the packet's destination, as routing does. */
static struct peer *route(struct tunnel *t, const unsigned char *pkt, ssize_t len)
{
	int family, best = -1;
	const unsigned char *dst;
	struct peer *found = NULL;
	if (len >= 20 && pkt[0] >> 4 == 4) family = AF_INET, dst = pkt + 16;
	else if (len >= 40 && pkt[0] >> 4 == 6) family = AF_INET6, dst = pkt + 24;
	else return NULL;
	for (int i = 0; i < t->npeers; i++)
		for (int j = 0; j < t->peers[i].nips; j++) {
			struct allowed_ip *ip = &t->peers[i].ips[j];
			if (ip->family == family && ip->cidr > best && prefix_match(ip, dst))
				best = ip->cidr, found = &t->peers[i];
		}
	return found;
}

static void *pump(void *arg)
{
	struct tunnel *t = arg;
	unsigned char buf[65536];
	struct pollfd fds[2] = { { t->tun_fd, POLLIN, 0 }, { t->stop[0], POLLIN, 0 } };
	for (;;) {
		if (poll(fds, 2, -1) < 0) {
			if (errno == EINTR) continue;
			break;
		}
		if (fds[1].revents || (fds[0].revents & POLLNVAL)) break;
		ssize_t n = read(t->tun_fd, buf, sizeof buf);
		if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
		if (n <= 0) break;
		struct peer *p = route(t, buf, n);
		if (p) __atomic_add_fetch(&p->tx, (uint64_t)n, __ATOMIC_RELAXED);
	}
	return NULL;
}

static int udp_socket(int family, long port)
{
	struct sockaddr_in a4 = { .sin_family = AF_INET, .sin_port = htons((uint16_t)port) };
	struct sockaddr_in6 a6 = { .sin6_family = AF_INET6, .sin6_port = htons((uint16_t)port) };
	int one = 1, fd = socket(family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	if (fd < 0) return -1;
	if (family == AF_INET6) setsockopt(fd, IPPROTO_IPV6, IPV6_V6ONLY, &one, sizeof one);
	if (family == AF_INET ? bind(fd, (struct sockaddr *)&a4, sizeof a4)
			: bind(fd, (struct sockaddr *)&a6, sizeof a6)) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgTurnOn(
		JNIEnv *env, jclass c, jstring if_name, jint tun_fd, jstring settings)
{
	struct tunnel *t = calloc(1, sizeof *t);
	const char *s = settings ? (*env)->GetStringUTFChars(env, settings, NULL) : NULL;
	char *text = s ? strdup(s) : NULL;
	long listen_port = 0;
	int handle = -1, rc = -EINVAL;
	if (s) (*env)->ReleaseStringUTFChars(env, settings, s);
	if (t) t->sock4 = t->sock6 = -1;
	if (!t || !text || !if_name || tun_fd < 0) goto fail;
	if ((rc = parse(t, text, &listen_port))) goto fail;
	rc = -EADDRINUSE;
	if ((t->sock4 = udp_socket(AF_INET, listen_port)) < 0) goto fail;
	t->sock6 = udp_socket(AF_INET6, listen_port); /* -1 where IPv6 is unavailable */
	rc = -ENOMEM;
	if (pipe(t->stop)) goto fail;
	t->tun_fd = tun_fd;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_TUNNELS && handle < 0; i++)
		if (!tunnels[i]) handle = i;
	if (handle >= 0 && !pthread_create(&t->thread, NULL, pump, t)) tunnels[handle] = t;
	else handle = -1;
	pthread_mutex_unlock(&lock);
	if (handle >= 0) {
		free(text);
		return handle;
	}
	close(t->stop[0]);
	close(t->stop[1]);
fail:
	/* The caller detached the descriptor, so it is closed here on failure too. */
	if (tun_fd >= 0) close(tun_fd);
	if (t) free_tunnel(t);
	free(text);
	return rc;
}

static struct tunnel *take(jint handle)
{
	struct tunnel *t = NULL;
	pthread_mutex_lock(&lock);
	if (handle >= 0 && handle < MAX_TUNNELS) t = tunnels[handle], tunnels[handle] = NULL;
	pthread_mutex_unlock(&lock);
	return t;
}

JNIEXPORT void JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgTurnOff(
		JNIEnv *env, jclass c, jint handle)
{
	struct tunnel *t = take(handle);
	if (!t) return;
	(void)!write(t->stop[1], "", 1);
	pthread_join(t->thread, NULL);
	close(t->stop[0]);
	close(t->stop[1]);
	close(t->tun_fd);
	free_tunnel(t);
}

JNIEXPORT jstring JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgGetConfig(
		JNIEnv *env, jclass c, jint handle)
{
	char *out = NULL, addr[INET6_ADDRSTRLEN];
	size_t size = 0;
	jstring result = NULL;
	pthread_mutex_lock(&lock);
	struct tunnel *t = handle >= 0 && handle < MAX_TUNNELS ? tunnels[handle] : NULL;
	FILE *f = t ? open_memstream(&out, &size) : NULL;
	for (int i = 0; f && i < t->npeers; i++) {
		struct peer *p = &t->peers[i];
		fprintf(f, "public_key=%s\n", p->public_key);
		if (*p->endpoint) fprintf(f, "endpoint=%s\n", p->endpoint);
		for (int j = 0; j < p->nips; j++)
			fprintf(f, "allowed_ip=%s/%d\n",
				inet_ntop(p->ips[j].family, p->ips[j].addr, addr, sizeof addr), p->ips[j].cidr);
		fprintf(f, "persistent_keepalive_interval=%ld\n", p->keepalive);
		fprintf(f, "rx_bytes=%llu\ntx_bytes=%llu\nlast_handshake_time_sec=0\n",
			(unsigned long long)__atomic_load_n(&p->rx, __ATOMIC_RELAXED),
			(unsigned long long)__atomic_load_n(&p->tx, __ATOMIC_RELAXED));
	}
	pthread_mutex_unlock(&lock);
	if (f && !fclose(f)) result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

static jint socket_of(jint handle, int v6)
{
	int fd = -1;
	pthread_mutex_lock(&lock);
	if (handle >= 0 && handle < MAX_TUNNELS && tunnels[handle])
		fd = v6 ? tunnels[handle]->sock6 : tunnels[handle]->sock4;
	pthread_mutex_unlock(&lock);
	return fd;
}

JNIEXPORT jint JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgGetSocketV4(
		JNIEnv *env, jclass c, jint handle)
{
	return socket_of(handle, 0);
}

JNIEXPORT jint JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgGetSocketV6(
		JNIEnv *env, jclass c, jint handle)
{
	return socket_of(handle, 1);
}

JNIEXPORT jstring JNICALL Java_net_alvanix_app_wg_android_GoBackend_awgVersion(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, "0.0.0-standin");
}
