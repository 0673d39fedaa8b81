#!/usr/bin/env bash
# STAND-IN for the firmware project's build: no firmware is compiled. For each device of the newest
# profile in $KEYBOARD_STUDIO_PROFILES it writes firmware/actif/<layoutId>.bin, an image holding a
# build stamp, the --etiquette label and the profile itself, and prints "-> <layoutId>.bin".
set -euo pipefail
cd "$(dirname "$0")"
label=""
if [ "${1:-}" = "--etiquette" ]; then label="${2:-}"; fi
dir="${KEYBOARD_STUDIO_PROFILES:-}"
profile=$(ls -t "$dir"/*.json 2>/dev/null | head -1 || true)
if [ -z "$dir" ] || [ -z "$profile" ]; then
    echo "no profile found in '${dir}' (KEYBOARD_STUDIO_PROFILES)"
    exit 1
fi
echo "building from $profile"
layouts=$(grep -o '"layoutId" *: *"[^"]*"' "$profile" | sed 's/.*"\([^"]*\)"$/\1/' || true)
if [ -z "$layouts" ]; then
    echo "cannot read the devices of $profile"
    exit 1
fi
stamp=$(date +%Y-%m-%d-%H:%M:%S)
mkdir -p firmware/actif
for layout in $layouts; do
    { echo "KEYBOARD-IMAGE $stamp $label $layout"; cat "$profile"; } > "firmware/actif/$layout.bin"
    echo "-> $layout.bin ($stamp)"
done
