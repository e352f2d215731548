#!/usr/bin/env bash
# Builds the native stand-ins (see the comment at the top of each C file) for this machine's own
# architecture into OUTDIR: libtun2socks.so (JNI library) and the executables libhysteria.so,
# libxray.so and libdnstt.so. Outputs newer than their sources are left alone.
set -euo pipefail

out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
mkdir -p "$out"

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni="-I$jdk/include -I$jdk/include/linux"
cflags="-O2 -Wall -pthread"

# build OUTPUT "GCC ARGS" SOURCES...
build() {
    local name=$1 target=$out/$1 args=$2
    shift 2
    local src stale=0
    [ -e "$target" ] || stale=1
    for src in "$@" "$here/common.h" "$here/build.sh"; do
        if [ "$src" -nt "$target" ]; then stale=1; fi
    done
    [ $stale = 1 ] || return 0
    echo "build.sh: building $name"
    # shellcheck disable=SC2086
    gcc $cflags $args -o "$target.tmp" "$@"
    mv -f "$target.tmp" "$target"
}

build libtun2socks.so "-shared -fPIC $jni" "$here/tun2socks.c"
build libhysteria.so "" "$here/hysteria.c" "$here/common.c"
build libxray.so "" "$here/xray.c" "$here/common.c"
build libdnstt.so "" "$here/dnstt.c" "$here/common.c"
