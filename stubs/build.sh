#!/usr/bin/env bash
# Builds the stand-ins that are compiled: the keyboard's libhidapi.so (stubs/hid).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if [ -f "$here/hid/hidapi.c" ]; then
    gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -o "$here/hid/libhidapi.so" "$here/hid/hidapi.c"
fi
