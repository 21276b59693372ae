/*
 * Stand-in for librns, the native Reticulum node that PeelrRnsPlugin drives through JNA
 * (interface PeelrRnsPlugin.Rns, loaded as "rns"). It is NOT Reticulum: no crypto, no real mesh.
 * It exports exactly the functions of that interface, written from how the plugin calls them, and
 * reaches other nodes through stubs/rns/relay.c (the mesh gateway stand-in) over one TCP connection
 * to target_host:target_port, taken from the first TCPClientInterface in the config file.
 *
 * Build: gcc -shared -fPIC -O2 -o librns.so stubs/rns/rns.c -lpthread
 *
 * Conventions: handles are nonzero int64 values, 0 on failure. int results: 0 success, -1 failure
 * with a message for rns_last_error (kept per calling thread); rns_event_poll returns 1 when no
 * event came in time. Buffer calls copy min(length, capacity) bytes, add a NUL if room remains and
 * report the full length. rns_identity_hash gives 32 lowercase hex characters (the plugin reads it
 * as text); destination hashes, link ids and request ids are 16 raw bytes. A mesh round trip is
 * modelled as RNS_STUB_RTT_MS (default 200) ms: the opener's link events (kind 2/3) come no sooner
 * after rns_link_open, nor a response (kind 7) after rns_link_request (the plugin registers its
 * waiters only after those calls return). Wire frame (shared with relay.c): u32 big-endian length
 * of type+payload, type, payload.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define HL 16
#define KEYLEN 64
#define MAXFRAME (16u << 20)

typedef struct { /* field for field PeelrRnsPlugin.RnsEvent (JNA: Java long = int64) */
    int32_t kind;
    uint8_t link_id[HL];          int64_t link_id_len;
    uint8_t destination_hash[HL]; int64_t destination_hash_len;
    uint8_t identity_hash[HL];    int64_t identity_hash_len;
    uint8_t request_id[HL];       int64_t request_id_len;
    uint8_t hops;
    char path[256];               int32_t path_truncated;
    char error_message[256];      int32_t error_message_truncated;
    uint8_t *app_data; int64_t app_data_len; int64_t app_data_cap; int32_t app_data_truncated;
} RnsEvent;

typedef struct { /* field for field PeelrRnsPlugin.RnsIface */
    char name[96]; char type_name[32]; int32_t online, enabled; int64_t rx_bytes, tx_bytes, rx_packets, tx_packets;
} RnsIface;

enum { T_NODE = 1, T_ID, T_DEST, T_LINK, T_INLINK, T_OUTREQ, T_INREQ };
enum { E_LINK = 1, E_DEST = 2, E_IDH = 4, E_RID = 8 };

typedef struct Ev {
    struct Ev *next; int kind, has, hops; int64_t due;
    uint8_t link[HL], dest[HL], idh[HL], rid[HL]; char *path, *err; uint8_t *data; size_t dlen;
} Ev;

typedef struct Node {
    char host[256], port[8], ifname[96], iftype[32]; int enabled, rtt_ms;
    int running, dead, busy, online, fd, stopping; /* fd guarded by wm, the rest by G */
    uint8_t idh[HL];
    pthread_t th; pthread_cond_t cv; pthread_mutex_t wm;
    Ev *head; int64_t rxb, rxp, txb, txp; /* rx* under G, tx* under wm */
} Node;

/* Every handle and every piece of node state lives in one list guarded by G.
 * id/dest by type: ID: identity hash, key | DEST: destination hash, identity hash, paths, state=direction
 * LINK (ours): link id, destination hash, state 0 pending 1 up 2 closed, t = opened at
 * INLINK (peer's link to our destination): link id, our destination hash
 * OUTREQ: request id, link id, t = sent at, state = timeout ms or 0 | INREQ: request id, link id */
typedef struct Obj {
    struct Obj *next; int64_t h; int type, state; Node *n; int64_t t;
    uint8_t id[HL], dest[HL], key[KEYLEN]; char *paths;
} Obj;

static pthread_mutex_t G = PTHREAD_MUTEX_INITIALIZER;
static Obj *objs;
static int64_t next_h = 0x100000001LL; /* above 2^32, so a handle squeezed through an int breaks */
static __thread char err_buf[512]; /* empty: no error yet on this thread */

static int fail(const char *fmt, ...) {
    va_list ap; va_start(ap, fmt); vsnprintf(err_buf, sizeof err_buf, fmt, ap); va_end(ap);
    return -1;
}
#define LOCK() pthread_mutex_lock(&G)
#define UNLOCK() pthread_mutex_unlock(&G)
#define FAIL0(...) do { fail(__VA_ARGS__); return 0; } while (0)          /* for handle results */
#define UNLOCK_FAIL(...) do { UNLOCK(); return fail(__VA_ARGS__); } while (0) /* for int results */
#define GET(v, h, type, what) LOCK(); Obj *v = get(h, type); if (!v) UNLOCK_FAIL("invalid " what " handle")
#define GETN(v, h) LOCK(); Node *v = node_of(h); if (!v) UNLOCK_FAIL("invalid node handle")

static int64_t now_ms(void) {
    struct timespec ts; clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void rnd(uint8_t *b, size_t n) {
    size_t got = 0; int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    while (fd >= 0 && got < n) { ssize_t r = read(fd, b + got, n - got); if (r <= 0) break; got += r; }
    if (fd >= 0) close(fd);
    for (; got < n; got++) b[got] = (uint8_t)(rand() ^ now_ms());
}

static void sha256(const uint8_t *m, size_t n, uint8_t out[32]) {
    static const uint32_t K[64] = {
        0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
        0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
        0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
        0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
        0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
        0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
        0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
        0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
    uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
#define ROR(x, k) ((x) >> (k) | (x) << (32 - (k)))
    size_t total = (n + 9 + 63) / 64 * 64;
    for (size_t off = 0; off < total; off += 64) {
        uint8_t b[64]; uint32_t w[64], a[8];
        for (size_t i = 0; i < 64; i++) {
            size_t p = off + i;
            b[i] = p < n ? m[p] : p == n ? 0x80 : 0;
            if (p >= total - 8) b[i] = (uint8_t)(((uint64_t)n * 8) >> (8 * (total - 1 - p)));
        }
        for (int i = 0; i < 16; i++)
            w[i] = (uint32_t)b[4 * i] << 24 | (uint32_t)b[4 * i + 1] << 16 | b[4 * i + 2] << 8 | b[4 * i + 3];
        for (int i = 16; i < 64; i++)
            w[i] = w[i - 16] + w[i - 7] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ w[i - 15] >> 3)
                 + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ w[i - 2] >> 10);
        memcpy(a, h, sizeof a);
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25))
                        + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
            uint32_t t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22))
                        + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
            memmove(a + 1, a, 7 * sizeof *a); a[4] += t1; a[0] = t1 + t2;
        }
        for (int i = 0; i < 8; i++) h[i] += a[i];
    }
    for (int i = 0; i < 32; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* The shared buffer shape: copy what fits, NUL-terminate if room remains, report the full length. */
static int fill(void *buf, int64_t cap, const void *src, size_t n, int64_t *req) {
    size_t c = !buf || cap <= 0 ? 0 : n < (size_t)cap ? n : (size_t)cap;
    if (c) memcpy(buf, src, c);
    if (buf && cap > 0 && (size_t)cap > n) ((char *)buf)[n] = 0;
    if (req) *req = (int64_t)n;
    return 0;
}

/* ---- object list, all under G ---- */
static Obj *add(int type, Node *n) {
    Obj *o = calloc(1, sizeof *o);
    if (!o) return NULL;
    o->type = type; o->n = n; o->h = next_h++; o->next = objs; objs = o;
    return o;
}
static Obj *get(int64_t h, int type) {
    for (Obj *o = objs; o; o = o->next) if (o->h == h && o->type == type) return o;
    return NULL;
}
static Obj *find(int type, Node *n, const uint8_t *id) {
    for (Obj *o = objs; o; o = o->next)
        if (o->type == type && o->n == n && !memcmp(o->id, id, HL)) return o;
    return NULL;
}
static void drop(Obj *d) {
    for (Obj **p = &objs; *p; p = &(*p)->next)
        if (*p == d) { *p = d->next; free(d->paths); free(d); return; }
}
static Node *node_of(int64_t h) { Obj *o = get(h, T_NODE); return o ? o->n : NULL; }
static void unref(Node *n) { if (--n->busy == 0) pthread_cond_broadcast(&n->cv); }

/* Queue an event for the node; the caller (holding G) fills the rest before unlocking. */
static Ev *ev(Node *n, int kind, const uint8_t *link, const uint8_t *dest, int64_t due) {
    Ev *e = calloc(1, sizeof *e), **pp = &n->head;
    if (!e) return NULL;
    e->kind = kind; e->due = due;
    if (link) { memcpy(e->link, link, HL); e->has |= E_LINK; }
    if (dest) { memcpy(e->dest, dest, HL); e->has |= E_DEST; }
    while (*pp) pp = &(*pp)->next;
    *pp = e;
    pthread_cond_broadcast(&n->cv);
    return e;
}
static void ev_free(Ev *e) { free(e->path); free(e->err); free(e->data); free(e); }
static void ev_data(Ev *e, const uint8_t *p, size_t l) { if (l && (e->data = malloc(l))) memcpy(e->data, p, e->dlen = l); }

/* ---- wire ---- */
static int io(int fd, const void *p, size_t l, int out) { /* all l bytes, or -1 */
    for (char *c = (char *)p; l;) {
        ssize_t r = out ? send(fd, c, l, MSG_NOSIGNAL) : read(fd, c, l);
        if (r <= 0 && !(r < 0 && errno == EINTR)) return -1;
        if (r > 0) { c += r; l -= r; }
    }
    return 0;
}
static int send_frame(Node *n, int type, const void *h, size_t hl, const void *b, size_t bl) {
    uint32_t L = (uint32_t)(1 + hl + bl);
    uint8_t hdr[5] = {L >> 24, L >> 16, L >> 8, L, (uint8_t)type};
    if (1 + hl + bl > MAXFRAME) return fail("frame too large (%zu bytes)", bl);
    pthread_mutex_lock(&n->wm);
    int rc = n->fd < 0 ? -2 : io(n->fd, hdr, 5, 1) || io(n->fd, h, hl, 1) || io(n->fd, b, bl, 1) ? -1 : 0;
    int e = errno;
    if (rc == 0) { n->txb += 4 + L; n->txp++; }
    if (rc == -1) shutdown(n->fd, SHUT_RDWR); /* the reader notices and reconnects */
    pthread_mutex_unlock(&n->wm);
    return rc == -2 ? fail("gateway not connected") : rc ? fail("send to gateway failed: %s", strerror(e)) : 0;
}
/* Called and returns with G held; G is released while sending. Obj pointers may be stale after. */
static int send_ref(Node *n, int type, const void *h, size_t hl, const void *b, size_t bl) {
    n->busy++;
    UNLOCK();
    int rc = send_frame(n, type, h, hl, b, bl);
    LOCK();
    unref(n);
    return rc;
}

/* ---- config ---- */
static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && strchr(" \t\r\n", e[-1])) *--e = 0;
    return s;
}
static int parse_config(Node *n, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return fail("cannot read config %s: %s", path, strerror(errno));
    char line[1024], name[96] = "", type[32] = "", host[256] = "", port[16] = "";
    int in_ifaces = 0, in_sub = 0, enabled = 1, found = 0, eof = 0;
    while (!found && !eof) {
        if ((eof = !fgets(line, sizeof line, f))) strcpy(line, "[");
        char *s = trim(line), *eq;
        if (*s == '[') { /* a section ends: keep the first TCP client interface with a target */
            long p = strtol(port, NULL, 10);
            if (in_sub && !strcmp(type, "TCPClientInterface") && host[0] && p > 0 && p < 65536) {
                snprintf(n->ifname, sizeof n->ifname, "%s", name);
                snprintf(n->iftype, sizeof n->iftype, "%s", type);
                snprintf(n->host, sizeof n->host, "%s", host);
                snprintf(n->port, sizeof n->port, "%ld", p);
                n->enabled = enabled; found = 1;
            }
            in_sub = s[1] == '[' && in_ifaces;
            if (s[1] != '[') in_ifaces = !strncasecmp(s, "[interfaces]", 12);
            s += strspn(s, "["); s[strcspn(s, "]")] = 0;
            snprintf(name, sizeof name, "%s", s);
            type[0] = host[0] = port[0] = 0; enabled = 1;
        } else if (in_sub && *s != '#' && (eq = strchr(s, '='))) {
            *eq = 0;
            char *k = trim(s), *v = trim(eq + 1);
            if (!strcmp(k, "type")) snprintf(type, sizeof type, "%s", v);
            else if (!strcmp(k, "target_host")) snprintf(host, sizeof host, "%s", v);
            else if (!strcmp(k, "target_port")) snprintf(port, sizeof port, "%s", v);
            else if (!strcmp(k, "interface_enabled") || !strcmp(k, "enabled")) enabled = *v && strchr("yYtT1", *v);
        }
    }
    fclose(f);
    return found ? 0 : fail("config %s has no TCPClientInterface with target_host and target_port", path);
}

/* ---- the node's connection thread ---- */
static int stopping(Node *n) { return __atomic_load_n(&n->stopping, __ATOMIC_SEQ_CST); }

/* Blocking connect, given up after 2 s (socket(7): SO_SNDTIMEO also bounds connect). */
static int dial(Node *n) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *a;
    struct timeval tv = {2, 0}, forever = {0, 0};
    int fd = -1, one = 1;
    if (getaddrinfo(n->host, n->port, &hints, &res)) return -1;
    for (a = res; a && fd < 0 && !stopping(n); a = a->ai_next) {
        if ((fd = socket(a->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, a->ai_addr, a->ai_addrlen)) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &forever, sizeof forever);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return fd;
}

static int registered(Obj *d, const char *path) {
    char *needle;
    if (strchr(path, '\n') || asprintf(&needle, "\n%s\n", path) < 0) return 0;
    int r = strstr(d->paths, needle) != NULL;
    free(needle);
    return r;
}

/* Kind 3 for one of our links (kept, marked closed) or a peer's link to us (forgotten with its
 * unanswered requests). Under G. */
static void end_link(Node *n, Obj *o, const char *why) {
    Ev *e = ev(n, 3, o->id, o->dest, o->type == T_LINK ? o->t + n->rtt_ms : now_ms());
    if (e && why) e->err = strdup(why);
    if (o->type == T_LINK) { o->state = 2; return; }
    for (Obj **pp = &objs; *pp;)
        if ((*pp)->type == T_INREQ && (*pp)->n == n && !memcmp((*pp)->dest, o->id, HL)) drop(*pp);
        else pp = &(*pp)->next;
    drop(o);
}

/* One frame from the relay, on the reader thread, under G (released while answering a link). */
static void process(Node *n, int type, const uint8_t *p, size_t l) {
    Obj *o, *d;
    Ev *e;
    int64_t now = now_ms();
    if (type == 'A' && l >= 33 && (e = ev(n, 1, NULL, p + 1, now))) {         /* hops dest idh data */
        e->hops = p[0]; memcpy(e->idh, p + 17, HL); e->has |= E_IDH;
        ev_data(e, p + 33, l - 33);
    } else if (type == 'O' && l >= 32) {                                       /* link dest */
        if ((d = find(T_DEST, n, p + 16)) && (o = add(T_INLINK, n))) {
            memcpy(o->id, p, HL); memcpy(o->dest, p + 16, HL);
            ev(n, 2, p, p + 16, now);
            send_ref(n, 'U', p, HL, NULL, 0);
        } else {
            send_ref(n, 'C', p, HL, "no such destination on that node", 32);
        }
    } else if (type == 'U' && l >= 16 && (o = find(T_LINK, n, p)) && o->state == 0) {
        o->state = 1;
        ev(n, 2, o->id, o->dest, o->t + n->rtt_ms);
    } else if (type == 'C' && l >= 16) {                                       /* link reason */
        char *reason = strndup((const char *)p + 16, l - 16);
        if ((o = find(T_LINK, n, p)) && o->state != 2) end_link(n, o, reason);
        if ((o = find(T_INLINK, n, p))) end_link(n, o, reason);
        free(reason);
    } else if (type == 'Q' && l >= 34) {                                       /* link rid plen path data */
        size_t pl = (size_t)p[32] << 8 | p[33];
        char *path = l >= 34 + pl ? strndup((const char *)p + 34, pl) : NULL;
        /* A request for a path nobody registered is dropped, as a node without a handler would. */
        if (path && strlen(path) == pl && (o = find(T_INLINK, n, p)) && (d = find(T_DEST, n, o->dest))
            && registered(d, path) && (o = add(T_INREQ, n)) && (e = ev(n, 6, p, d->id, now))) {
            memcpy(o->id, p + 16, HL); memcpy(o->dest, p, HL);
            memcpy(e->rid, p + 16, HL); e->has |= E_RID; e->path = path; path = NULL;
            ev_data(e, p + 34 + pl, l - 34 - pl);
        }
        free(path);
    } else if (type == 'R' && l >= 32 && (o = find(T_OUTREQ, n, p + 16))) {   /* link rid data */
        /* Late answers (after the request's timeout) are dropped. */
        if ((!o->state || now <= o->t + o->state) && (e = ev(n, 7, p, NULL, o->t + n->rtt_ms))) {
            if ((d = find(T_LINK, n, p))) { memcpy(e->dest, d->dest, HL); e->has |= E_DEST; }
            memcpy(e->rid, p + 16, HL); e->has |= E_RID;
            ev_data(e, p + 32, l - 32);
        }
        drop(o);
    }
}

/* The gateway went away: every link ends (kind 3) and in-flight requests are forgotten. Under G. */
static void lost(Node *n, const char *why) {
    for (Obj **pp = &objs; *pp;)
        if ((*pp)->n == n && ((*pp)->type == T_OUTREQ || (*pp)->type == T_INREQ)) drop(*pp); else pp = &(*pp)->next;
    for (Obj *o = objs, *x; o; o = x) { /* end_link now drops only o itself */
        x = o->next;
        if (o->n == n && ((o->type == T_LINK && o->state != 2) || o->type == T_INLINK)) end_link(n, o, why);
    }
}

static void *reader(void *arg) {
    Node *n = arg;
    while (!stopping(n)) {
        int fd = dial(n);
        if (fd < 0) { /* retry every 2 s, like an interface that keeps reconnecting */
            for (int i = 0; i < 20 && !stopping(n); i++) usleep(100000);
            continue;
        }
        pthread_mutex_lock(&n->wm); n->fd = fd; pthread_mutex_unlock(&n->wm);
        LOCK(); n->online = 1; UNLOCK();
        for (uint8_t hdr[4], *buf = NULL;; free(buf), buf = NULL) {
            if (io(fd, hdr, 4, 0)) break;
            uint32_t L = (uint32_t)hdr[0] << 24 | hdr[1] << 16 | hdr[2] << 8 | hdr[3];
            if (L < 1 || L > MAXFRAME || !(buf = malloc(L)) || io(fd, buf, L, 0)) { free(buf); break; }
            LOCK();
            n->rxb += 4 + L; n->rxp++;
            process(n, buf[0], buf + 1, L - 1);
            UNLOCK();
        }
        pthread_mutex_lock(&n->wm); n->fd = -1; pthread_mutex_unlock(&n->wm);
        close(fd);
        LOCK(); n->online = 0; lost(n, "gateway connection lost"); UNLOCK();
    }
    return NULL;
}

/* Stop the connection thread if one runs. G not held. */
static void halt(Node *n) {
    LOCK();
    int join = n->running && n->enabled; /* a disabled interface runs no thread */
    n->running = 0;
    __atomic_store_n(&n->stopping, 1, __ATOMIC_SEQ_CST);
    UNLOCK();
    if (!join) return;
    pthread_mutex_lock(&n->wm);
    if (n->fd >= 0) shutdown(n->fd, SHUT_RDWR);
    pthread_mutex_unlock(&n->wm);
    pthread_join(n->th, NULL);
}

/* ======================= the JNA surface ======================= */

const char *rns_version(void) { return "rns-stub 1.0 (stand-in librns, relay protocol 1)"; }

/* -1 when this thread has no error recorded (the plugin then shows "(no detail)"). */
int rns_last_error(char *buf, int64_t cap, int64_t *required) {
    return *err_buf ? fill(buf, cap, err_buf, strlen(err_buf), required) : -1;
}

int64_t rns_node_create(const char *config_path) {
    Node *n = calloc(1, sizeof *n);
    if (!config_path || !n) { free(n); FAIL0(n ? "config path is NULL" : "out of memory"); }
    if (parse_config(n, config_path)) { free(n); return 0; }
    const char *ms = getenv("RNS_STUB_RTT_MS");
    n->rtt_ms = ms ? atoi(ms) : 200;
    n->fd = -1;
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&n->cv, &ca);
    pthread_condattr_destroy(&ca);
    pthread_mutex_init(&n->wm, NULL);
    LOCK();
    Obj *o = add(T_NODE, n);
    int64_t h = o ? o->h : 0;
    UNLOCK();
    if (!h) { free(n); FAIL0("out of memory"); }
    return h;
}

int rns_node_set_identity(int64_t node, int64_t identity) {
    GETN(n, node);
    Obj *id = get(identity, T_ID);
    if (!id) UNLOCK_FAIL("invalid identity handle");
    memcpy(n->idh, id->id, HL);
    UNLOCK();
    return 0;
}

/* Starts the connection thread and returns at once; the interface goes online when the gateway
 * answers and reconnects every 2 s while it does not, so start succeeds offline too. */
int rns_node_start(int64_t node) {
    GETN(n, node);
    if (!n->running) {
        __atomic_store_n(&n->stopping, 0, __ATOMIC_SEQ_CST);
        if (n->enabled && pthread_create(&n->th, NULL, reader, n)) UNLOCK_FAIL("pthread_create failed");
        n->running = 1;
    }
    UNLOCK();
    return 0;
}

int rns_node_stop(int64_t node) {
    GETN(n, node);
    n->busy++;
    UNLOCK();
    halt(n);
    LOCK(); unref(n); UNLOCK();
    return 0;
}

/* Invalidates the node and every destination and link made on it. */
int rns_node_destroy(int64_t node) {
    GETN(n, node);
    for (Obj **pp = &objs; *pp;) if ((*pp)->n == n) drop(*pp); else pp = &(*pp)->next;
    n->dead = 1;
    pthread_cond_broadcast(&n->cv);
    UNLOCK();
    halt(n);
    LOCK();
    while (n->busy) pthread_cond_wait(&n->cv, &G); /* pollers and senders leave first */
    UNLOCK();
    for (Ev *e = n->head, *x; e; e = x) { x = e->next; ev_free(e); }
    pthread_cond_destroy(&n->cv); pthread_mutex_destroy(&n->wm); free(n);
    return 0;
}

/* An identity is 64 random bytes (also its file form); its hash is SHA-256 of them, first 16 bytes. */
static int64_t new_identity(const uint8_t *key) {
    uint8_t hash[32];
    sha256(key, KEYLEN, hash);
    LOCK();
    Obj *o = add(T_ID, NULL);
    if (o) { memcpy(o->key, key, KEYLEN); memcpy(o->id, hash, HL); }
    int64_t h = o ? o->h : 0;
    UNLOCK();
    if (!h) FAIL0("out of memory");
    return h;
}

int64_t rns_identity_generate(void) { uint8_t k[KEYLEN]; rnd(k, KEYLEN); return new_identity(k); }

/* Reads the path to end of file (a fifo is drained completely), then needs exactly 64 bytes. */
int64_t rns_identity_load(const char *path) {
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    if (fd < 0) FAIL0("cannot open %s: %s", path ? path : "(null)", strerror(errno));
    uint8_t k[KEYLEN], junk[512];
    size_t got = 0;
    for (ssize_t r;; got += r) {
        r = got < KEYLEN ? read(fd, k + got, KEYLEN - got) : read(fd, junk, sizeof junk);
        if (r < 0 && errno == EINTR) { r = 0; continue; }
        if (r <= 0) break;
    }
    close(fd);
    if (got != KEYLEN) FAIL0("identity in %s is %zu bytes, expected %d", path, got, KEYLEN);
    return new_identity(k);
}

/* Writes the 64 bytes with one open/write/close (opening a fifo waits for its reader). */
int rns_identity_save(int64_t identity, const char *path) {
    uint8_t k[KEYLEN];
    GET(o, identity, T_ID, "identity");
    memcpy(k, o->key, KEYLEN);
    UNLOCK();
    int fd = path ? open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600) : -1, rc = 0;
    if (fd < 0) return fail("cannot open %s: %s", path ? path : "(null)", strerror(errno));
    for (size_t off = 0; off < KEYLEN && !rc;) {
        ssize_t r = write(fd, k + off, KEYLEN - off);
        if (r > 0) off += r;
        else if (!(r < 0 && errno == EINTR)) rc = fail("write %s: %s", path, strerror(errno));
    }
    if (close(fd) && !rc) rc = fail("close %s: %s", path, strerror(errno));
    return rc;
}

static int id_of(int64_t h, int type, const char *what, uint8_t out[HL]) {
    LOCK();
    Obj *o = get(h, type);
    if (o) memcpy(out, o->id, HL);
    UNLOCK();
    return o ? 0 : fail("invalid %s handle", what);
}

/* Text: 32 lowercase hex characters (the plugin decodes this one as a string). */
int rns_identity_hash(int64_t identity, char *buf, int64_t cap, int64_t *required) {
    uint8_t id[HL];
    char hex[2 * HL + 1];
    if (id_of(identity, T_ID, "identity", id)) return -1;
    for (int i = 0; i < HL; i++) sprintf(hex + 2 * i, "%02x", id[i]);
    return fill(buf, cap, hex, 2 * HL, required);
}

/* hash = SHA-256(identity hash || "app.aspect1.aspect2...")[0..16]; names may not contain dots. */
int64_t rns_destination_create(int64_t node, int64_t identity, const char *app, const char **aspects,
                               int64_t aspects_len, int32_t direction) {
    uint8_t buf[HL + 600], hash[32];
    size_t l = HL;
    if (!app || !*app || strchr(app, '.') || aspects_len < 0 || (aspects_len && !aspects))
        FAIL0("app name must be non-empty without dots, aspects an array");
    l += snprintf((char *)buf + l, sizeof buf - l, "%s", app);
    for (int64_t i = 0; i < aspects_len && l < sizeof buf; i++) {
        if (!aspects[i] || !*aspects[i] || strchr(aspects[i], '.')) FAIL0("aspect %d is empty or has a dot", (int)i);
        l += snprintf((char *)buf + l, sizeof buf - l, ".%s", aspects[i]);
    }
    if (l >= sizeof buf) FAIL0("destination name too long");
    LOCK();
    Node *n = node_of(node);
    Obj *id = get(identity, T_ID), *o = NULL;
    if (n && id) {
        memcpy(buf, id->id, HL);
        sha256(buf, l, hash);
        if (!find(T_DEST, n, hash) && (o = add(T_DEST, n))) {
            memcpy(o->id, hash, HL); memcpy(o->dest, id->id, HL); o->state = direction;
            if (!(o->paths = strdup("\n"))) { drop(o); o = NULL; }
        }
    }
    int64_t h = o ? o->h : 0;
    UNLOCK();
    if (!h) FAIL0(!n ? "invalid node handle" : !id ? "invalid identity handle"
                     : "destination already registered on this node (or out of memory)");
    return h;
}

int rns_destination_hash(int64_t destination, uint8_t *buf, int64_t cap, int64_t *required) {
    uint8_t id[HL];
    return id_of(destination, T_DEST, "destination", id) ? -1 : fill(buf, cap, id, HL, required);
}

int rns_destination_destroy(int64_t destination) {
    GET(o, destination, T_DEST, "destination");
    drop(o);
    UNLOCK();
    return 0;
}

/* Fails while the gateway is not connected, so a caller retries (the plugin backs off). */
int rns_destination_announce(int64_t destination, const uint8_t *app_data, int64_t len) {
    uint8_t head[1 + 2 * HL] = {0};
    if (len < 0 || (len > 0 && !app_data)) return fail("bad app_data");
    GET(o, destination, T_DEST, "destination");
    Node *n = o->n;
    if (!n->online) UNLOCK_FAIL("no interface online: gateway %s:%s not connected", n->host, n->port);
    memcpy(head + 1, o->id, HL); memcpy(head + 1 + HL, o->dest, HL);
    int rc = send_ref(n, 'A', head, sizeof head, app_data, (size_t)len);
    UNLOCK();
    return rc;
}

int rns_destination_register_request_handler(int64_t destination, const char *path) {
    if (!path || !*path || strchr(path, '\n') || strlen(path) > 65535) return fail("bad request path");
    GET(o, destination, T_DEST, "destination");
    char *p = o->paths;
    if (!registered(o, path) && (p = realloc(o->paths, strlen(o->paths) + strlen(path) + 2)))
        strcat(strcat(o->paths = p, path), "\n");
    UNLOCK();
    return p ? 0 : fail("out of memory");
}

/* Returns at once; kind 2 (up) or kind 3 (refused, unknown destination) follows as an event. */
int64_t rns_link_open(int64_t node, const uint8_t *dest_hash) {
    uint8_t head[2 * HL];
    LOCK();
    Node *n = node_of(node);
    Obj *o = !dest_hash || !n || !n->running || !n->online ? NULL : add(T_LINK, n);
    if (!o) {
        UNLOCK();
        FAIL0(!dest_hash ? "destination hash is NULL" : !n ? "invalid node handle"
              : !n->running ? "node not started" : n->online ? "out of memory" : "gateway not connected");
    }
    rnd(o->id, HL); memcpy(o->dest, dest_hash, HL); o->t = now_ms();
    memcpy(head, o->id, HL); memcpy(head + HL, dest_hash, HL);
    int64_t h = o->h;
    if (send_ref(n, 'O', head, sizeof head, NULL, 0)) { if ((o = get(h, T_LINK))) drop(o); h = 0; }
    UNLOCK();
    return h;
}

int rns_link_id(int64_t link, uint8_t *buf, int64_t cap, int64_t *required) {
    uint8_t id[HL];
    return id_of(link, T_LINK, "link", id) ? -1 : fill(buf, cap, id, HL, required);
}

/* Needs the link up. A response arriving after timeout_ms (if > 0) is dropped. */
int rns_link_request(int64_t node, int64_t link, const char *path, const uint8_t *data, int64_t len,
                     int32_t timeout_ms, uint8_t *rid_buf, int64_t rid_cap, int64_t *required) {
    size_t pl = path ? strlen(path) : 0;
    if (!pl || pl > 65535) return fail("bad request path");
    if (len < 0 || (len > 0 && !data)) return fail("bad request data");
    uint8_t *head = malloc(34 + pl), rid[HL];
    if (!head) return fail("out of memory");
    LOCK();
    Node *n = node_of(node);
    Obj *l = get(link, T_LINK), *r = NULL;
    int64_t now = now_ms(), rh;
    int rc = !n ? fail("invalid node handle") : !l ? fail("invalid link handle")
           : l->n != n ? fail("link belongs to another node")
           : l->state != 1 ? fail(l->state ? "link is closed" : "link not established yet") : 0;
    if (!rc) {
        for (Obj **pp = &objs; *pp;) /* forget requests whose time ran out */
            if ((*pp)->type == T_OUTREQ && (*pp)->state && (*pp)->t + (*pp)->state < now) drop(*pp); else pp = &(*pp)->next;
        if (!(r = add(T_OUTREQ, n))) rc = fail("out of memory");
    }
    if (!rc) {
        rnd(r->id, HL); memcpy(r->dest, l->id, HL); r->t = now; r->state = timeout_ms > 0 ? timeout_ms : 0;
        rh = r->h; memcpy(rid, r->id, HL);
        memcpy(head, l->id, HL); memcpy(head + HL, rid, HL);
        head[32] = (uint8_t)(pl >> 8); head[33] = (uint8_t)pl; memcpy(head + 34, path, pl);
        if ((rc = send_ref(n, 'Q', head, 34 + pl, data, (size_t)len)) && (r = get(rh, T_OUTREQ))) drop(r);
    }
    UNLOCK();
    free(head);
    return rc ? rc : fill(rid_buf, rid_cap, rid, HL, required);
}

/* Tears the link down; the far end gets kind 3, this side none. The handle is invalid afterwards. */
int rns_link_close(int64_t link) {
    uint8_t id[HL];
    GET(o, link, T_LINK, "link");
    Node *n = o->n;
    int tell = o->state != 2 && n->online;
    memcpy(id, o->id, HL);
    for (Obj **pp = &objs; *pp;)
        if ((*pp)->type == T_OUTREQ && (*pp)->n == n && !memcmp((*pp)->dest, id, HL)) drop(*pp);
        else pp = &(*pp)->next;
    drop(o);
    if (tell) send_ref(n, 'C', id, HL, "link closed by initiator", 24);
    UNLOCK();
    return 0;
}

/* Answers a kind 6 request once; unknown or already answered ids fail. */
int rns_request_respond(int64_t node, const uint8_t *rid, int64_t rid_len, const uint8_t *resp, int64_t len) {
    uint8_t head[2 * HL];
    if (!rid || rid_len != HL) return fail("request id must be %d bytes", HL);
    if (len < 0 || (len > 0 && !resp)) return fail("bad response data");
    GETN(n, node);
    Obj *r = find(T_INREQ, n, rid);
    if (!r) UNLOCK_FAIL("unknown request id (answered already, or its link closed)");
    memcpy(head, r->dest, HL); memcpy(head + HL, rid, HL);
    drop(r);
    int rc = send_ref(n, 'R', head, sizeof head, resp, (size_t)len);
    UNLOCK();
    return rc;
}

/* Always exactly one interface, the gateway, with wire counters (bytes incl. framing, frames). */
int rns_interfaces(int64_t node, RnsIface *buf, int64_t cap, int64_t *total) {
    RnsIface it;
    memset(&it, 0, sizeof it);
    GETN(n, node);
    snprintf(it.name, sizeof it.name, "%s", n->ifname);
    snprintf(it.type_name, sizeof it.type_name, "%s", n->iftype);
    it.online = n->online; it.enabled = n->enabled;
    it.rx_bytes = n->rxb; it.rx_packets = n->rxp;
    pthread_mutex_lock(&n->wm);
    it.tx_bytes = n->txb; it.tx_packets = n->txp;
    pthread_mutex_unlock(&n->wm);
    UNLOCK();
    if (buf && cap >= 1) buf[0] = it;
    if (total) *total = 1;
    return 0;
}

static void put_id(uint8_t *dst, int64_t *len, const uint8_t *src, int on) {
    if (on) { memcpy(dst, src, HL); *len = HL; }
}
static void put_str(char *dst, int32_t *truncated, const char *src) {
    if (src) { snprintf(dst, 256, "%s", src); *truncated = strlen(src) > 255; }
}

/* 0 = one event written, 1 = none within timeout_ms, -1 = error. Keeps the caller's app_data and
 * app_data_cap, zeroes every other field, copies min(len, cap) bytes and reports the full length. */
int rns_event_poll(int64_t node, RnsEvent *out, int32_t timeout_ms) {
    if (!out) return fail("event is NULL");
    GETN(n, node);
    n->busy++;
    int64_t end = now_ms() + (timeout_ms > 0 ? timeout_ms : 0);
    int rc = 1;
    while (rc == 1) {
        if (n->dead) { rc = fail("node destroyed"); break; }
        int64_t t = now_ms(), wake = end;
        Ev **pp = &n->head, *e = NULL;
        for (; *pp; pp = &(*pp)->next) { /* the first event that is due */
            if ((*pp)->due <= t) { e = *pp; break; }
            if ((*pp)->due < wake) wake = (*pp)->due;
        }
        if (e) {
            *pp = e->next;
            uint8_t *data = out->app_data;
            int64_t cap = out->app_data_cap;
            size_t c = !data || cap <= 0 ? 0 : e->dlen < (size_t)cap ? e->dlen : (size_t)cap;
            memset(out, 0, sizeof *out);
            out->app_data = data; out->app_data_cap = cap;
            out->kind = e->kind; out->hops = (uint8_t)e->hops;
            put_id(out->link_id, &out->link_id_len, e->link, e->has & E_LINK);
            put_id(out->destination_hash, &out->destination_hash_len, e->dest, e->has & E_DEST);
            put_id(out->identity_hash, &out->identity_hash_len, e->idh, e->has & E_IDH);
            put_id(out->request_id, &out->request_id_len, e->rid, e->has & E_RID);
            put_str(out->path, &out->path_truncated, e->path);
            put_str(out->error_message, &out->error_message_truncated, e->err);
            if (c) memcpy(data, e->data, c);
            out->app_data_len = (int64_t)e->dlen;
            out->app_data_truncated = c < e->dlen;
            ev_free(e);
            rc = 0;
        } else if (t >= end) {
            break;
        } else {
            struct timespec ts = {wake / 1000, (wake % 1000) * 1000000};
            pthread_cond_timedwait(&n->cv, &G, &ts);
        }
    }
    unref(n);
    UNLOCK();
    return rc;
}
