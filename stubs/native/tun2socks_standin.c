/*
 * Stand-in for the tun2socks executable (libtun2socks.so) that the VLESS backend runs from
 * Tun2socksRunner: takes the tun2socks command line, waits on the unix socket given by --sock-path
 * (relative to the working directory, the app's filesDir) for the tun descriptor sent with
 * SCM_RIGHTS, checks that the SOCKS5 server answers a no-auth greeting, then reads packets from the
 * tun and counts them until it is terminated. No traffic is forwarded to the SOCKS server.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static volatile sig_atomic_t stopping;

static void on_signal(int sig) { stopping = sig; }

static int fail(const char *what, const char *arg)
{
	fprintf(stderr, "tun2socks: %s%s%s\n", what, arg ? ": " : "", arg ? arg : "");
	return 1;
}

/* "a.b.c.d:port" or "[addr]:port" */
static int parse_addr(const char *s, struct sockaddr_storage *ss, socklen_t *len)
{
	char host[64];
	const char *colon = strrchr(s, ':');
	char *end;
	long port = colon ? strtol(colon + 1, &end, 10) : -1;
	size_t n = colon ? (size_t)(colon - s) : 0;
	if (!colon || !colon[1] || *end || port < 1 || port > 65535 || n < 2 || n >= sizeof host) return -1;
	memset(ss, 0, sizeof *ss);
	if (*s == '[') {
		struct sockaddr_in6 *a = (struct sockaddr_in6 *)ss;
		if (colon[-1] != ']') return -1;
		memcpy(host, s + 1, n - 2);
		host[n - 2] = 0;
		a->sin6_family = AF_INET6;
		a->sin6_port = htons((unsigned short)port);
		*len = sizeof *a;
		return inet_pton(AF_INET6, host, &a->sin6_addr) == 1 ? 0 : -1;
	}
	struct sockaddr_in *a = (struct sockaddr_in *)ss;
	memcpy(host, s, n);
	host[n] = 0;
	a->sin_family = AF_INET;
	a->sin_port = htons((unsigned short)port);
	*len = sizeof *a;
	return inet_pton(AF_INET, host, &a->sin_addr) == 1 ? 0 : -1;
}

/* Waits up to 10 s for one connection on sock_path and returns the descriptor it carries. */
static int receive_fd(const char *path)
{
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	int fd = -1, conn, sock = socket(AF_UNIX, SOCK_STREAM, 0);
	char byte, control[CMSG_SPACE(sizeof(int))];
	struct iovec iov = { &byte, 1 };
	struct msghdr msg = { .msg_iov = &iov, .msg_iovlen = 1,
		.msg_control = control, .msg_controllen = sizeof control };
	struct pollfd pfd = { sock, POLLIN, 0 };
	if (sock < 0 || strlen(path) >= sizeof addr.sun_path) return -1;
	strcpy(addr.sun_path, path);
	unlink(path);
	if (bind(sock, (struct sockaddr *)&addr, sizeof addr) || listen(sock, 1)
			|| poll(&pfd, 1, 10000) != 1 || (conn = accept(sock, NULL, NULL)) < 0) {
		close(sock);
		unlink(path);
		return -1;
	}
	if (recvmsg(conn, &msg, 0) > 0) {
		struct cmsghdr *c = CMSG_FIRSTHDR(&msg);
		if (c && c->cmsg_level == SOL_SOCKET && c->cmsg_type == SCM_RIGHTS)
			memcpy(&fd, CMSG_DATA(c), sizeof fd);
	}
	close(conn);
	close(sock);
	unlink(path);
	return fd;
}

static int socks_answers(const struct sockaddr_storage *ss, socklen_t len)
{
	unsigned char reply[2];
	int ok = 0, s = socket(ss->ss_family, SOCK_STREAM, 0);
	if (s < 0) return 0;
	if (!connect(s, (const struct sockaddr *)ss, len) && write(s, "\5\1\0", 3) == 3)
		ok = read(s, reply, 2) == 2 && reply[0] == 5 && reply[1] == 0;
	close(s);
	return ok;
}

int main(int argc, char **argv)
{
	const char *ipaddr = NULL, *netmask = NULL, *socks = NULL, *sock_path = "sock_path";
	long mtu = 1500;
	struct sockaddr_storage socks_addr, any;
	socklen_t socks_len, any_len;
	unsigned char a[16];
	for (int i = 1; i < argc; i++) {
		const char *o = argv[i], *v = i + 1 < argc ? argv[i + 1] : NULL;
		char *end;
		if (!strcmp(o, "--enable-udprelay")) continue;
		if (!v) return fail("option requires an argument", o);
		i++;
		if (!strcmp(o, "--netif-ipaddr")) ipaddr = v;
		else if (!strcmp(o, "--netif-netmask")) netmask = v;
		else if (!strcmp(o, "--socks-server-addr")) socks = v;
		else if (!strcmp(o, "--sock-path")) sock_path = v;
		else if (!strcmp(o, "--tunmtu")) {
			mtu = strtol(v, &end, 10);
			if (*end || mtu < 68 || mtu > 65535) return fail("wrong --tunmtu", v);
		} else if (!strcmp(o, "--netif-ip6addr")) {
			if (inet_pton(AF_INET6, v, a) != 1) return fail("wrong --netif-ip6addr", v);
		} else if (!strcmp(o, "--dnsgw")) {
			if (parse_addr(v, &any, &any_len)) return fail("wrong --dnsgw", v);
		} else if (strcmp(o, "--loglevel")) return fail("unknown option", o);
	}
	if (!ipaddr || inet_pton(AF_INET, ipaddr, a) != 1) return fail("missing or wrong --netif-ipaddr", ipaddr);
	if (!netmask || inet_pton(AF_INET, netmask, a) != 1) return fail("missing or wrong --netif-netmask", netmask);
	if (!socks || parse_addr(socks, &socks_addr, &socks_len))
		return fail("missing or wrong --socks-server-addr", socks);

	struct sigaction sa = { .sa_handler = on_signal };
	sigaction(SIGTERM, &sa, NULL);
	sigaction(SIGINT, &sa, NULL);
	signal(SIGPIPE, SIG_IGN);

	int tun = receive_fd(sock_path);
	if (tun < 0) return fail("no tun descriptor received on", sock_path);
	if (!socks_answers(&socks_addr, socks_len)) fail("SOCKS5 server does not answer", socks);

	unsigned char *buf = malloc(mtu);
	unsigned long long packets = 0, bytes = 0;
	struct pollfd pfd = { tun, POLLIN, 0 };
	while (!stopping) {
		if (poll(&pfd, 1, -1) < 0) continue; /* EINTR from the signal */
		ssize_t n = read(tun, buf, mtu);
		if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
		if (n <= 0) {
			fprintf(stderr, "tun2socks: tun closed after %llu packets, %llu bytes\n", packets, bytes);
			return 1;
		}
		packets++;
		bytes += n;
	}
	fprintf(stderr, "tun2socks: signal %d after %llu packets, %llu bytes\n", (int)stopping, packets, bytes);
	return 0;
}
