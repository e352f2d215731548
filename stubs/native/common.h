/*
 * Shared helpers for the stand-in tunnel binaries (libhysteria.so, libxray.so, libdnstt.so),
 * which stand in for the hysteria, xray-core and dnstt client executables the app runs from
 * its native library directory.
 */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H

/* Whole file as a NUL-terminated string, or NULL. */
char *read_file(const char *path);

/* Crude JSON lookup: the value of the first "key" at or after from, as a new string (string
 * values unescaped, numbers as text), or NULL. */
char *json_value(const char *from, const char *key);

/* Listening TCP socket on host:port with SO_REUSEADDR; exits 1 with a message on failure. */
int listen_on(const char *host, const char *port);

/* Splits "host:port" (last colon) into the two buffers; 0 on success. */
int split_hostport(const char *addr, char *host, int hostlen, char *port, int portlen);

/* Accepts and closes connections forever. */
void accept_close_loop(int lfd);

#endif
