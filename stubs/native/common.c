/* Shared helpers for the stand-in tunnel binaries; see common.h. */
#include "common.h"

#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 4096, len = 0, n;
    char *buf = malloc(cap);
    while (buf && (n = fread(buf + len, 1, cap - len - 1, f)) > 0) {
        len += n;
        if (cap - len - 1 == 0) buf = realloc(buf, cap *= 2);
    }
    fclose(f);
    if (buf) buf[len] = 0;
    return buf;
}

char *json_value(const char *from, const char *key) {
    char pat[256];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = from ? strstr(from, pat) : NULL;
    if (!p) return NULL;
    p += strlen(pat);
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    if (*p++ != ':') return NULL;
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    char *out = malloc(strlen(p) + 1), *o = out;
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) {
            if (*p == '\\' && p[1]) p++;
            *o++ = *p;
        }
    } else {
        while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\n') *o++ = *p++;
    }
    *o = 0;
    return out;
}

int split_hostport(const char *addr, char *host, int hostlen, char *port, int portlen) {
    const char *c = addr ? strrchr(addr, ':') : NULL;
    if (!c || c == addr || !c[1] || c - addr >= hostlen || (int)strlen(c + 1) >= portlen) return -1;
    memcpy(host, addr, c - addr);
    host[c - addr] = 0;
    strcpy(port, c + 1);
    return 0;
}

int listen_on(const char *host, const char *port) {
    struct addrinfo hints = {0}, *res;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0) {
        fprintf(stderr, "cannot resolve %s:%s: %s\n", host, port, gai_strerror(rc));
        exit(1);
    }
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    int one = 1;
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0 ||
        bind(fd, res->ai_addr, res->ai_addrlen) < 0 || listen(fd, 64) < 0) {
        fprintf(stderr, "cannot listen on %s:%s: ", host, port);
        perror(NULL);
        exit(1);
    }
    freeaddrinfo(res);
    return fd;
}

void accept_close_loop(int lfd) {
    for (;;) {
        int c = accept(lfd, NULL, NULL);
        if (c >= 0) close(c);
    }
}
