/*
 * Stand-in for the native library UdpClient (libUdpClient.so, not served) that
 * ch.dorlevan.nxdroid.core.jobs.tasks.impl.udp.UdpJniBridge loads: a plain UDP echo client.
 *
 * Init checks the UdpClientConfiguration and opens a UDP socket to pHostName:port.
 * ManageConnections sends numPackets datagrams of packetSize bytes, one every packetInterval ms,
 * takes the echoes the peer sends back, and after the last packet waits until no echo has come
 * for packetTimeout ms. It then fills UdpStatistics and returns 0, or a kLPL_ERROR_* code.
 *
 * Each datagram starts with a 16 byte header, big endian: connection UDID (4), sequence
 * number (4), client send time in microseconds (8); the rest is filler. The peer is any UDP echo
 * server (it sends each datagram back unchanged). Round-trip times are in seconds. An echo that
 * comes back proves that the peer read the packet, so the server-side counters are taken from
 * the echoes: server read = distinct packets echoed, server lost = sent - server read.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define kLPL_Ok 0
#define kLPL_ERROR_InvalidConfiguration -1
#define kLPL_ERROR_CantCreateSocket -2
#define kLPL_ERROR_CantFindConnectionId -3
#define kLPL_ERROR_TerminateConnectionIsCalled -4
#define kLPL_ERROR_SocketSelect -5
#define kLPL_ERROR_ReadingData -6
#define kLPL_ERROR_NoPackets -9
#define kLPL_ERROR_NoCorrectPackets -10

#define HEADER_SIZE 16
#define MAX_CONNECTIONS 64

typedef struct {
	int used;
	int fd;
	uint32_t udid;
	int numPackets;
	int packetSize;
	int packetInterval;
	int packetTimeout;
	volatile int terminated;
	volatile int finished;
	volatile int sent;
	volatile int processed;
} Connection;

static Connection connections[MAX_CONNECTIONS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static int64_t now_us(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void put32(unsigned char *p, uint32_t v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const unsigned char *p) {
	return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put64(unsigned char *p, int64_t v) {
	put32(p, (uint32_t) ((uint64_t) v >> 32));
	put32(p + 4, (uint32_t) v);
}

static int64_t get64(const unsigned char *p) {
	return (int64_t) (((uint64_t) get32(p) << 32) | get32(p + 4));
}

static Connection *lookup(jint id) {
	if (id < 0 || id >= MAX_CONNECTIONS || !connections[id].used) {
		return NULL;
	}
	return &connections[id];
}

static int int_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
	jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
	return f ? (*env)->GetIntField(env, obj, f) : 0;
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int value) {
	jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
	if (f) (*env)->SetIntField(env, obj, f, value);
}

static void set_double(JNIEnv *env, jobject obj, jclass cls, const char *name, double value) {
	jfieldID f = (*env)->GetFieldID(env, cls, name, "D");
	if (f) (*env)->SetDoubleField(env, obj, f, value);
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_nxdroid_core_jobs_tasks_impl_udp_UdpJniBridge_Init(JNIEnv *env, jclass clazz, jobject config) {
	if (config == NULL) {
		return kLPL_ERROR_InvalidConfiguration;
	}
	jclass cls = (*env)->GetObjectClass(env, config);
	jfieldID hostField = (*env)->GetFieldID(env, cls, "pHostName", "Ljava/lang/String;");
	jfieldID portField = (*env)->GetFieldID(env, cls, "port", "S");
	if (hostField == NULL || portField == NULL) {
		return kLPL_ERROR_InvalidConfiguration;
	}
	jstring jhost = (jstring) (*env)->GetObjectField(env, config, hostField);
	/* The Java side narrows the port to a short; the low 16 bits are the port. */
	uint16_t port = (uint16_t) (*env)->GetShortField(env, config, portField);
	int numPackets = int_field(env, config, cls, "numPackets");
	int packetSize = int_field(env, config, cls, "packetSize");
	int packetInterval = int_field(env, config, cls, "packetInterval");
	int packetTimeout = int_field(env, config, cls, "packetTimeout");
	if (jhost == NULL || port == 0 || numPackets <= 0 || packetSize < HEADER_SIZE || packetSize > 65507
			|| packetInterval < 0 || packetTimeout < 0) {
		return kLPL_ERROR_InvalidConfiguration;
	}

	const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
	char service[8];
	snprintf(service, sizeof(service), "%u", (unsigned) port);
	struct addrinfo hints, *res = NULL;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_DGRAM;
	int rc = getaddrinfo(host, service, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	if (rc != 0 || res == NULL) {
		return kLPL_ERROR_CantCreateSocket;
	}
	int fd = -1;
	struct addrinfo *ai;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		/* A connected UDP socket only takes datagrams from the peer. */
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd < 0) {
		return kLPL_ERROR_CantCreateSocket;
	}

	pthread_mutex_lock(&table_lock);
	int id;
	for (id = 0; id < MAX_CONNECTIONS; id++) {
		if (!connections[id].used) break;
	}
	if (id == MAX_CONNECTIONS) {
		/* Reuse the first finished slot. */
		for (id = 0; id < MAX_CONNECTIONS; id++) {
			if (connections[id].finished) break;
		}
	}
	if (id == MAX_CONNECTIONS) {
		pthread_mutex_unlock(&table_lock);
		close(fd);
		return kLPL_ERROR_CantCreateSocket;
	}
	Connection *c = &connections[id];
	memset(c, 0, sizeof(*c));
	c->used = 1;
	c->fd = fd;
	c->udid = (uint32_t) (now_us() ^ ((uint64_t) getpid() << 16) ^ (uint32_t) (id * 2654435761u));
	c->numPackets = numPackets;
	c->packetSize = packetSize;
	c->packetInterval = packetInterval;
	c->packetTimeout = packetTimeout;
	pthread_mutex_unlock(&table_lock);
	return id;
}

/*
 * Reads every datagram waiting on the socket within timeout_ms and books it. Returns 0, or a
 * kLPL_ERROR_* code.
 */
static int receive(Connection *c, int timeout_ms, unsigned char *buf, int bufsize, unsigned char *seen,
		double *rtts, int *correct, int *duplicates, int *discarded, int *total, int64_t *last_rx) {
	struct pollfd pfd;
	pfd.fd = c->fd;
	pfd.events = POLLIN;
	int64_t end = now_us() + (int64_t) timeout_ms * 1000;
	for (;;) {
		if (c->terminated) return kLPL_ERROR_TerminateConnectionIsCalled;
		int64_t left = (end - now_us()) / 1000;
		if (left < 0) left = 0;
		/* Short slices, so a TerminateConnection is seen quickly. */
		int slice = left > 50 ? 50 : (int) left;
		int r = poll(&pfd, 1, slice);
		if (r < 0) {
			if (errno == EINTR) continue;
			return kLPL_ERROR_SocketSelect;
		}
		if (r > 0) {
			ssize_t n = recv(c->fd, buf, bufsize, 0);
			if (n < 0) {
				/* Nothing listening on the peer port answers with ICMP; the packet is lost. */
				if (errno == ECONNREFUSED || errno == EAGAIN || errno == EINTR) continue;
				return kLPL_ERROR_ReadingData;
			}
			int64_t rx = now_us();
			(*total)++;
			*last_rx = rx;
			if (n < HEADER_SIZE || get32(buf) != c->udid) {
				(*discarded)++;
				continue;
			}
			uint32_t seq = get32(buf + 4);
			if (seq >= (uint32_t) c->numPackets) {
				(*discarded)++;
				continue;
			}
			if (seen[seq]) {
				(*duplicates)++;
				(*discarded)++;
				continue;
			}
			seen[seq] = 1;
			rtts[seq] = (double) (rx - get64(buf + 8)) / 1e6;
			(*correct)++;
			c->processed = *correct;
			continue;
		}
		if (left == 0) return kLPL_Ok;
	}
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_nxdroid_core_jobs_tasks_impl_udp_UdpJniBridge_ManageConnections(JNIEnv *env, jclass clazz, jint id, jobject stats) {
	Connection *c = lookup(id);
	if (c == NULL) {
		return kLPL_ERROR_CantFindConnectionId;
	}
	int n = c->numPackets;
	int bufsize = c->packetSize > 65535 ? c->packetSize : 65535;
	unsigned char *out = calloc(1, c->packetSize);
	unsigned char *in = malloc(bufsize);
	unsigned char *seen = calloc(n, 1);
	double *rtts = calloc(n, sizeof(double));
	int correct = 0, duplicates = 0, discarded = 0, total = 0;
	int64_t last_rx = 0;
	int rc = kLPL_Ok;
	int i;
	if (out == NULL || in == NULL || seen == NULL || rtts == NULL) {
		rc = kLPL_ERROR_ReadingData;
		goto done;
	}
	for (i = HEADER_SIZE; i < c->packetSize; i++) {
		out[i] = (unsigned char) ('A' + i % 26);
	}

	for (i = 0; i < n && rc == kLPL_Ok; i++) {
		if (c->terminated) {
			rc = kLPL_ERROR_TerminateConnectionIsCalled;
			break;
		}
		put32(out, c->udid);
		put32(out + 4, (uint32_t) i);
		put64(out + 8, now_us());
		if (send(c->fd, out, c->packetSize, 0) < 0 && errno != ECONNREFUSED) {
			rc = kLPL_ERROR_CantCreateSocket;
			break;
		}
		c->sent = i + 1;
		rc = receive(c, i + 1 < n ? c->packetInterval : 0, in, bufsize, seen, rtts, &correct, &duplicates,
				&discarded, &total, &last_rx);
	}
	int sent = c->sent;
	/* After the last packet, wait until no echo has come for packetTimeout ms. */
	while (rc == kLPL_Ok && correct < sent) {
		int before = total;
		rc = receive(c, c->packetTimeout, in, bufsize, seen, rtts, &correct, &duplicates, &discarded, &total, &last_rx);
		if (rc != kLPL_Ok || total == before) break;
	}

	{
		double min = 0, max = 0, sum = 0, jitter = 0, prev = -1;
		int k, counted = 0, jitterCount = 0;
		for (k = 0; k < n; k++) {
			if (!seen[k]) continue;
			double r = rtts[k];
			if (counted == 0 || r < min) min = r;
			if (counted == 0 || r > max) max = r;
			sum += r;
			counted++;
			/* Mean difference between consecutive round-trip times. */
			if (prev >= 0) {
				jitter += r > prev ? r - prev : prev - r;
				jitterCount++;
			}
			prev = r;
		}
		int lost = sent - correct;
		jclass cls = (*env)->GetObjectClass(env, stats);
		set_int(env, stats, cls, "packetsSent", sent);
		set_int(env, stats, cls, "packetsCorrect", correct);
		set_int(env, stats, cls, "packetsDiscarded", discarded);
		set_int(env, stats, cls, "packetsLost", lost);
		set_double(env, stats, cls, "minTime", min);
		set_double(env, stats, cls, "maxTime", max);
		set_double(env, stats, cls, "avgTime", counted > 0 ? sum / counted : 0);
		set_double(env, stats, cls, "jitter", jitterCount > 0 ? jitter / jitterCount : 0);
		set_double(env, stats, cls, "packetLoss", sent > 0 ? (double) lost / sent : 0);
		set_int(env, stats, cls, "clientReadPackets", correct);
		set_int(env, stats, cls, "clientLostPackets", lost);
		set_int(env, stats, cls, "clientDuplicatedPackets", duplicates);
		set_int(env, stats, cls, "clientTotalReadPackets", total);
		set_int(env, stats, cls, "serverReadPackets", correct);
		set_int(env, stats, cls, "serverLostPackets", lost);
		set_int(env, stats, cls, "serverDuplicatedPackets", 0);
		set_int(env, stats, cls, "serverTotalReadPackets", correct);
	}
	if (rc == kLPL_Ok) {
		if (total == 0) rc = kLPL_ERROR_NoPackets;
		else if (correct == 0) rc = kLPL_ERROR_NoCorrectPackets;
	}

done:
	free(out);
	free(in);
	free(seen);
	free(rtts);
	pthread_mutex_lock(&table_lock);
	c->finished = 1;
	if (c->fd >= 0) {
		close(c->fd);
		c->fd = -1;
	}
	/* The slot stays open as finished, so GetProgress keeps answering 1.0 for it. */
	pthread_mutex_unlock(&table_lock);
	return rc;
}

JNIEXPORT void JNICALL Java_ch_dorlevan_nxdroid_core_jobs_tasks_impl_udp_UdpJniBridge_TerminateConnection(JNIEnv *env, jclass clazz, jint id) {
	pthread_mutex_lock(&table_lock);
	Connection *c = lookup(id);
	if (c != NULL) {
		c->terminated = 1;
	}
	pthread_mutex_unlock(&table_lock);
}

/*
 * Share of the exchange done: packets sent over packets to send, 1.0 once ManageConnections has
 * returned (or for a negative id), 0.0 for an id that is not open.
 */
JNIEXPORT jfloat JNICALL Java_ch_dorlevan_nxdroid_core_jobs_tasks_impl_udp_UdpJniBridge_GetProgress(JNIEnv *env, jclass clazz, jint id) {
	if (id < 0) {
		return 1.0f;
	}
	pthread_mutex_lock(&table_lock);
	Connection *c = lookup(id);
	float progress = 0.0f;
	if (c != NULL) {
		progress = c->finished ? 1.0f : (float) c->sent / (float) c->numPackets;
		/* 1.0 means finished, so a running exchange stays just below it. */
		if (!c->finished && progress >= 1.0f) progress = 0.99f;
	}
	pthread_mutex_unlock(&table_lock);
	return progress;
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_nxdroid_core_jobs_tasks_impl_udp_UdpJniBridge_GetNumPacketsProcessed(JNIEnv *env, jclass clazz, jint id) {
	pthread_mutex_lock(&table_lock);
	Connection *c = lookup(id);
	int processed = c != NULL ? c->processed : 0;
	pthread_mutex_unlock(&table_lock);
	return processed;
}
