/*
 * Stand-in for libhysteria.so, the hysteria UDP tunnel client executable run by UDPTunnel as
 * "libhysteria.so -c CONFIG.json". It checks the user part of auth_str (empty -> "auth error",
 * exit 1), listens on socks5.listen, prints a line ending in "Connected", and then accepts and
 * closes connections until killed. No traffic is relayed.
 */
#include "common.h"

#include <stdio.h>
#include <string.h>

int main(int argc, char **argv) {
    setvbuf(stdout, NULL, _IOLBF, 0);
    if (argc != 3 || strcmp(argv[1], "-c") != 0) {
        fprintf(stderr, "usage: %s -c CONFIG.json\n", argv[0]);
        return 2;
    }
    char *json = read_file(argv[2]);
    if (!json) {
        printf("error: cannot read config %s\n", argv[2]);
        return 1;
    }
    char *auth = json_value(json, "auth_str");
    if (!auth || auth[0] == ':' || auth[0] == 0) {
        printf("auth error: empty user\n");
        fflush(stdout);
        return 1;
    }
    char *listen_addr = json_value(strstr(json, "\"socks5\""), "listen");
    char host[256], port[32];
    if (split_hostport(listen_addr, host, sizeof host, port, sizeof port) != 0) {
        printf("error: no socks5.listen in config\n");
        return 1;
    }
    int lfd = listen_on(host, port);
    printf("SOCKS5 server listening on %s:%s\n", host, port);
    printf("Connected\n");
    fflush(stdout);
    accept_close_loop(lfd);
    return 0;
}
