/*
 * Stand-in for the native tunnel libraries wg-go and amnezia-wg (JNI; not to be had for a desktop
 * JVM), built by pom.xml for each engine. No handshake, no encryption: TurnOn keeps the tun fd and
 * opens a UDP socket to the Endpoint (sending AmneziaWG's Jc junk datagrams of Jmin to Jmax bytes),
 * GetConfig forwards what the apps wrote into the tun fd and counts both ways, TurnOff closes the
 * socket. The tun fd stays the caller's.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI_NAME2(engine, prefix, name) Java_com_dalvivel_app_tunnel_engines_##engine##_##prefix##name
#define JNI_NAME(engine, prefix, name) JNI_NAME2(engine, prefix, name)
#define FN(name) JNI_NAME(ENGINE, PREFIX, name)
#define MAX_TUNNELS 64

struct tunnel { int used, tun, sock; long long rx_bytes, tx_bytes; };

static struct tunnel tunnels[MAX_TUNNELS];
static char buffer[65536];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Copies the value of the engines' "key = value" line into out; 0 when there is none. */
static int setting(const char *text, const char *key, char *out, size_t size) {
    char pattern[32];
    snprintf(pattern, sizeof pattern, "\n%s = ", key);
    const char *value = strstr(text, pattern);
    if (!value) return 0;
    value += strlen(pattern);
    size_t n = strcspn(value, "\n");
    if (n >= size) n = size - 1;
    memcpy(out, value, n);
    out[n] = 0;
    return 1;
}

static int setting_int(const char *text, const char *key) {
    char value[32];
    return setting(text, key, value, sizeof value) ? atoi(value) : 0;
}

/* A UDP socket connected to "host:port" or "[v6]:port"; -1 when it can't be had. */
static int open_endpoint(char *endpoint) {
    char *colon = strrchr(endpoint, ':'), *host = endpoint;
    if (!colon) return -1;
    *colon = 0;
    if (*host == '[' && colon[-1] == ']') { host++; colon[-1] = 0; }
    struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_DGRAM }, *info;
    if (getaddrinfo(host, colon + 1, &hints, &info) != 0) return -1;
    int sock = socket(info->ai_family, SOCK_DGRAM, 0);
    if (sock >= 0 && connect(sock, info->ai_addr, info->ai_addrlen) != 0) { close(sock); sock = -1; }
    freeaddrinfo(info);
    return sock;
}

static struct tunnel *find(jint handle) {
    return handle >= 0 && handle < MAX_TUNNELS && tunnels[handle].used ? &tunnels[handle] : NULL;
}

JNIEXPORT jint JNICALL FN(TurnOn)(JNIEnv *env, jobject self, jstring name, jint tun_fd, jstring settings) {
    const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
    char endpoint[256];
    int handle = -1, sock = setting(text, "Endpoint", endpoint, sizeof endpoint) ? open_endpoint(endpoint) : -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; sock >= 0 && i < MAX_TUNNELS && handle < 0; i++) {
        if (!tunnels[i].used) handle = i;
    }
    if (handle >= 0) {
        struct tunnel *t = &tunnels[handle];
        *t = (struct tunnel){ .used = 1, .tun = tun_fd, .sock = sock };
        int count = setting_int(text, "Jc"), min = setting_int(text, "Jmin"), max = setting_int(text, "Jmax");
        for (int i = 0; i < count && min > 0; i++) {
            int size = max > min ? min + rand() % (max - min + 1) : min;
            if (size > (int)sizeof buffer) size = sizeof buffer;
            for (int j = 0; j < size; j++) buffer[j] = (char)rand();
            if (send(sock, buffer, size, 0) > 0) t->tx_bytes += size;
        }
    } else if (sock >= 0) {
        close(sock);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, settings, text);
    return handle;
}

JNIEXPORT void JNICALL FN(TurnOff)(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) {
        close(t->sock);
        t->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL FN(GetConfig)(JNIEnv *env, jobject self, jint handle) {
    char stats[96] = "";
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) {
        struct pollfd tun = { .fd = t->tun, .events = POLLIN };
        ssize_t n;
        while (poll(&tun, 1, 0) > 0 && (tun.revents & POLLIN) && (n = read(t->tun, buffer, sizeof buffer)) > 0) {
            if (send(t->sock, buffer, n, 0) > 0) t->tx_bytes += n;
        }
        while ((n = recv(t->sock, buffer, sizeof buffer, MSG_DONTWAIT)) > 0) t->rx_bytes += n;
        snprintf(stats, sizeof stats, "rx_bytes=%lld\ntx_bytes=%lld\n", t->rx_bytes, t->tx_bytes);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, stats);
}
