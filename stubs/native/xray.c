/*
 * Stand-in for libxray.so, the xray-core executable run by V2RayTunnel as
 * "libxray.so run -c CONFIG.json". It listens on the first inbound's listen/port, prints
 * "Xray started", and accepts and closes connections until killed. No traffic is relayed.
 */
#include "common.h"

#include <stdio.h>
#include <string.h>

int main(int argc, char **argv) {
    setvbuf(stdout, NULL, _IOLBF, 0);
    if (argc != 4 || strcmp(argv[1], "run") != 0 || strcmp(argv[2], "-c") != 0) {
        fprintf(stderr, "usage: %s run -c CONFIG.json\n", argv[0]);
        return 2;
    }
    char *json = read_file(argv[3]);
    if (!json) {
        fprintf(stderr, "cannot read config %s\n", argv[3]);
        return 1;
    }
    const char *inb = strstr(json, "\"inbounds\"");
    char *port = json_value(inb, "port");
    char *host = json_value(inb, "listen");
    if (!port || !*port) {
        fprintf(stderr, "no inbound port in config\n");
        return 1;
    }
    int lfd = listen_on(host && *host ? host : "127.0.0.1", port);
    printf("Xray started\n");
    fflush(stdout);
    accept_close_loop(lfd);
    return 0;
}
