#!/usr/bin/env bash
# Builds the stand-ins of the key maker's native libraries (not the real drivers; see
# stub_common.h) for the tests:
#   skf.c  -> libSKFInterface.so  (YDX SKF,    STUB_VENDOR "ydx")
#   skf.c  -> libGsSKFApi.so      (GUOSHI SKF, STUB_VENDOR "guoshi")
#   hafs.c -> libHAFsApi.so       (YDX HAFS)
#   gshafs.c (with hafs.c) -> libGsHAFsApi.so (GUOSHI HAFS)
# into <outputDir>/META-INF/ydx/linux/<arch>/ and <outputDir>/META-INF/guoshi/linux/<arch>/, where
# the SDK's loaders (JNALibLoader, GuoShiJNALibLoader) copy them from. <arch> is amd64 on x86_64 and
# aarch64 on aarch64; both arch folders are created, because the loaders require the folder of the
# running arch and the other one may stay empty. Needs gcc and the OpenSSL 3 headers (libssl-dev).
# Usage: stubs/ukey/build.sh <outputDir>   (Maven passes ${project.build.testOutputDirectory})
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 <outputDir>" >&2
    exit 2
fi
out=$1
src=$(cd "$(dirname "$0")" && pwd)

case "$(uname -m)" in
    x86_64 | amd64) arch=amd64 ;;
    aarch64 | arm64) arch=aarch64 ;;
    *) echo "build.sh: unsupported machine $(uname -m)" >&2; exit 1 ;;
esac

for vendor in ydx guoshi; do
    for a in amd64 aarch64; do
        mkdir -p "$out/META-INF/$vendor/linux/$a"
    done
done
ydx="$out/META-INF/ydx/linux/$arch"
guoshi="$out/META-INF/guoshi/linux/$arch"

cc=${CC:-gcc}
flags=(-shared -fPIC -O2 -Wall -fvisibility=hidden -Wl,-Bsymbolic -I"$src")
libs=(-lcrypto -lpthread)

# Rebuilds a library only when a file of this folder is newer, so repeated test runs stay quick.
build() { # <output> <source> [extra flags...]
    local target=$1 source=$2
    shift 2
    if [ -f "$target" ] && [ -z "$(find "$src" -newer "$target")" ]; then
        return 0
    fi
    echo "build.sh: $(basename "$target") from $(basename "$source")"
    "$cc" "${flags[@]}" "$@" -o "$target.tmp" "$source" "${libs[@]}"
    mv -f "$target.tmp" "$target"
}

build "$ydx/libSKFInterface.so" "$src/skf.c" -DSTUB_VENDOR='"ydx"'
build "$guoshi/libGsSKFApi.so" "$src/skf.c" -DSTUB_VENDOR='"guoshi"'
build "$ydx/libHAFsApi.so" "$src/hafs.c"
build "$guoshi/libGsHAFsApi.so" "$src/gshafs.c"
