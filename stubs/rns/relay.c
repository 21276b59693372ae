/*
 * Stand-in for the mesh gateway that the app's Reticulum node (librns, here stubs/rns/rns.c)
 * connects to as its one TCPClientInterface. Not Reticulum. Usage: relay PORT (0 picks a free
 * port); it listens on 127.0.0.1 only and prints "relay listening on 127.0.0.1:PORT".
 * Build: gcc -O2 -o relay stubs/rns/relay.c -lpthread
 *
 * One thread, poll(), non-blocking sockets with per-connection output queues, so it never blocks
 * on a slow node. Frames: u32 big-endian length of (type + payload), type byte, payload.
 *   'A' hops dest[16] identity[16] app_data  announce: remembered (dest -> node), sent to every
 *                                            other node with hops + 1
 *   'O' link[16] dest[16]                    open a link: to the node that announced dest, or
 *                                            'C' back when dest is unknown
 *   'U' link | 'Q' link rid plen(u16) path body | 'R' link rid body | 'C' link reason
 *                                            link traffic: passed to the link's other end; 'C' ends it
 * When a node disconnects its destinations are forgotten and its links' other ends get 'C'.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAXC 64
#define MAXT 4096
#define MAXFRAME (16u << 20)
#define MAXQUEUE (64u << 20)

typedef struct { int fd, dead; uint8_t *rb, *wb; size_t rl, rc, wl, wc; } Conn;
static Conn c[MAXC];
static struct { uint8_t h[16]; int c; } D[MAXT]; /* destination -> connection that announced it */
static struct { uint8_t id[16]; int a, b; } L[MAXT]; /* link -> opener, destination's node */
static int nd, nl;

static int grow(uint8_t **b, size_t *cap, size_t need) {
    if (need <= *cap) return 0;
    size_t nc = *cap ? *cap : 4096;
    while (nc < need) nc *= 2;
    uint8_t *p = realloc(*b, nc);
    if (!p) return -1;
    *b = p; *cap = nc;
    return 0;
}

static void out(int i, int type, const void *h, size_t hl, const void *b, size_t bl) {
    Conn *k = &c[i];
    uint32_t n = (uint32_t)(1 + hl + bl);
    if (k->dead) return;
    if (k->wl + 4 + n > MAXQUEUE || grow(&k->wb, &k->wc, k->wl + 4 + n)) { k->dead = 1; return; }
    uint8_t *p = k->wb + k->wl;
    p[0] = n >> 24; p[1] = n >> 16; p[2] = n >> 8; p[3] = n; p[4] = (uint8_t)type;
    memcpy(p + 5, h, hl);
    if (bl) memcpy(p + 5 + hl, b, bl);
    k->wl += 4 + n;
}

static int find_dest(const uint8_t *h) { for (int i = 0; i < nd; i++) if (!memcmp(D[i].h, h, 16)) return i; return -1; }
static int find_link(const uint8_t *id) { for (int i = 0; i < nl; i++) if (!memcmp(L[i].id, id, 16)) return i; return -1; }

static void handle(int i, int t, uint8_t *p, size_t l) {
    int k;
    if (t == 'A' && l >= 33) {
        if ((k = find_dest(p + 1)) < 0 && nd < MAXT) { k = nd++; memcpy(D[k].h, p + 1, 16); }
        if (k >= 0) D[k].c = i;
        if (p[0] < 255) p[0]++;
        for (int j = 0; j < MAXC; j++) if (j != i && c[j].fd >= 0) out(j, 'A', p, l, NULL, 0);
    } else if (t == 'O' && l >= 32) {
        if ((k = find_dest(p + 16)) < 0 || nl >= MAXT) {
            const char *why = k < 0 ? "destination unknown to the gateway" : "gateway link table full";
            out(i, 'C', p, 16, why, strlen(why));
        } else if (find_link(p) < 0) {
            memcpy(L[nl].id, p, 16); L[nl].a = i; L[nl].b = D[k].c; nl++;
            out(D[k].c, 'O', p, l, NULL, 0);
        }
    } else if ((t == 'U' || t == 'Q' || t == 'R' || t == 'C') && l >= 16 && (k = find_link(p)) >= 0
               && (L[k].a == i || L[k].b == i)) {
        out(L[k].a == i ? L[k].b : L[k].a, t, p, l, NULL, 0);
        if (t == 'C') L[k] = L[--nl];
    }
}

static void drop_conn(int i) {
    fprintf(stderr, "relay: node %d disconnected\n", i);
    close(c[i].fd);
    free(c[i].rb); free(c[i].wb);
    memset(&c[i], 0, sizeof c[i]);
    c[i].fd = -1;
    for (int k = nd - 1; k >= 0; k--) if (D[k].c == i) D[k] = D[--nd];
    for (int k = nl - 1; k >= 0; k--) {
        if (L[k].a != i && L[k].b != i) continue;
        int other = L[k].a == i ? L[k].b : L[k].a;
        if (other != i) out(other, 'C', L[k].id, 16, "peer left the gateway", 21);
        L[k] = L[--nl];
    }
}

int main(int argc, char **argv) {
    if (argc != 2) { fprintf(stderr, "usage: %s PORT\n", argv[0]); return 2; }
    signal(SIGPIPE, SIG_IGN);
    for (int i = 0; i < MAXC; i++) c[i].fd = -1;
    struct sockaddr_in sa = {0};
    socklen_t sl = sizeof sa;
    int one = 1, ls = socket(AF_INET, SOCK_STREAM, 0);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((uint16_t)atoi(argv[1]));
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (ls < 0 || bind(ls, (struct sockaddr *)&sa, sizeof sa) || listen(ls, 16)
        || getsockname(ls, (struct sockaddr *)&sa, &sl)) { perror("relay"); return 1; }
    printf("relay listening on 127.0.0.1:%d\n", ntohs(sa.sin_port));
    fflush(stdout);
    for (;;) {
        struct pollfd pf[MAXC + 1];
        int idx[MAXC + 1], np = 1;
        pf[0] = (struct pollfd){ls, POLLIN, 0};
        for (int i = 0; i < MAXC; i++)
            if (c[i].fd >= 0) { pf[np] = (struct pollfd){c[i].fd, POLLIN | (c[i].wl ? POLLOUT : 0), 0}; idx[np++] = i; }
        if (poll(pf, np, -1) < 0) { if (errno == EINTR) continue; perror("poll"); return 1; }
        if (pf[0].revents & POLLIN) {
            int fd = accept(ls, NULL, NULL), i = 0;
            while (fd >= 0 && i < MAXC && c[i].fd >= 0) i++;
            if (fd >= 0 && i == MAXC) close(fd);
            else if (fd >= 0) {
                fcntl(fd, F_SETFL, O_NONBLOCK);
                setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
                c[i].fd = fd;
                fprintf(stderr, "relay: node %d connected\n", i);
            }
        }
        for (int q = 1; q < np; q++) {
            Conn *k = &c[idx[q]];
            if (k->fd < 0 || k->dead) continue;
            if (pf[q].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t r = grow(&k->rb, &k->rc, k->rl + 65536) ? -1 : read(k->fd, k->rb + k->rl, 65536);
                if (r == 0 || (r < 0 && errno != EAGAIN && errno != EINTR)) { k->dead = 1; continue; }
                if (r > 0) k->rl += r;
                size_t off = 0;
                while (k->rl - off >= 4) {
                    uint8_t *f = k->rb + off;
                    uint32_t n = (uint32_t)f[0] << 24 | f[1] << 16 | f[2] << 8 | f[3];
                    if (n < 1 || n > MAXFRAME) { k->dead = 1; break; }
                    if (k->rl - off < 4 + n) break;
                    handle(idx[q], f[4], f + 5, n - 1);
                    off += 4 + n;
                }
                memmove(k->rb, k->rb + off, k->rl - off);
                k->rl -= off;
            }
            if (k->wl && (pf[q].revents & POLLOUT)) {
                ssize_t w = send(k->fd, k->wb, k->wl, MSG_NOSIGNAL);
                if (w < 0 && errno != EAGAIN && errno != EINTR) k->dead = 1;
                if (w > 0) { memmove(k->wb, k->wb + w, k->wl - w); k->wl -= w; }
            }
        }
        for (int i = 0; i < MAXC; i++) if (c[i].fd >= 0 && c[i].dead) drop_conn(i);
    }
}
