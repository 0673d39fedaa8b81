#!/usr/bin/env bash
# Starts Keyboard Studio with scratch folders and the stand-ins from stubs/.
# KEYBOARD_STUDIO_PROFILES and KEYBOARD_STUDIO_HOME may point elsewhere.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(dirname "$here")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export JAVA_HOME
scratch="${TMPDIR:-/tmp}/keyboard-studio"
export KEYBOARD_STUDIO_PROFILES="${KEYBOARD_STUDIO_PROFILES:-$scratch/profiles}"
home="${KEYBOARD_STUDIO_HOME:-$scratch/home}"
# Where the keyboard stand-in keeps each board's state and reads a person's commands.
export KEYBOARD_STUB_STATE="${KEYBOARD_STUB_STATE:-$scratch/keyboard}"
# The URL opener stand-in comes first on the PATH.
export PATH="$here/bin:$PATH"
mkdir -p "$KEYBOARD_STUDIO_PROFILES" "$home"

bash "$here/build.sh"
jar="$root/target/keyboard-studio-1.0-SNAPSHOT.jar"
if [ ! -f "$jar" ]; then
    (cd "$root" && mvn -q -B package -DskipTests)
fi
exec "$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -Dkeyboard-studio.home="$home" -Djna.library.path="$here/hid" \
    -Dkeyboard-studio.project-dir="$here/firmware" -jar "$jar" "$@"
