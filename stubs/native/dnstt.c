/*
 * Stand-in for libdnstt.so, the dnstt DNS tunnel client executable run by SlowDNSTunnel as
 * "libdnstt.so (-udp|-dot|-doh) RESOLVER -pubkey KEY DOMAIN LISTEN_ADDR". It checks the
 * arguments, listens on LISTEN_ADDR, prints "dnstt listening on ...", and holds each accepted
 * connection open until the peer closes it; runs until killed. No traffic is relayed.
 */
#include "common.h"

#include <ctype.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static void *hold(void *arg) {
    int c = (int)(intptr_t)arg;
    char buf[4096];
    while (read(c, buf, sizeof buf) > 0) {
    }
    close(c);
    return NULL;
}

static int is_hex(const char *s) {
    if (!*s) return 0;
    for (; *s; s++)
        if (!isxdigit((unsigned char)*s)) return 0;
    return 1;
}

int main(int argc, char **argv) {
    setvbuf(stdout, NULL, _IOLBF, 0);
    char host[256], port[32];
    if (argc != 7 ||
        (strcmp(argv[1], "-udp") && strcmp(argv[1], "-dot") && strcmp(argv[1], "-doh")) ||
        !argv[2][0] || strcmp(argv[3], "-pubkey") || !is_hex(argv[4]) || !argv[5][0] ||
        split_hostport(argv[6], host, sizeof host, port, sizeof port) != 0) {
        fprintf(stderr, "usage: %s (-udp|-dot|-doh) RESOLVER -pubkey KEY DOMAIN LISTEN_ADDR\n",
                argv[0]);
        return 2;
    }
    int lfd = listen_on(host, port);
    printf("dnstt listening on %s:%s\n", host, port);
    fflush(stdout);
    for (;;) {
        int c = accept(lfd, NULL, NULL);
        if (c < 0) continue;
        pthread_t t;
        if (pthread_create(&t, NULL, hold, (void *)(intptr_t)c) == 0)
            pthread_detach(t);
        else
            close(c);
    }
}
