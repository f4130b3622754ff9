#!/bin/sh
# Builds libUdpClient.so (stand-in for the native UdpClient library that UdpJniBridge loads with
# System.loadLibrary("UdpClient")) from udpclient.c with the machine's gcc.
# Usage: stubs/udpclient/build.sh [output-dir]   (default: stubs/udpclient/build)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:-$HERE/build}
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	for d in /usr/lib/jvm/*; do
		if [ -f "$d/include/jni.h" ]; then JAVA_HOME=$d; break; fi
	done
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	echo "jni.h not found: set JAVA_HOME to a JDK" >&2
	exit 1
fi
mkdir -p "$OUT"
gcc -O2 -Wall -fPIC -shared -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$OUT/libUdpClient.so" "$HERE/udpclient.c" -lpthread
echo "$OUT/libUdpClient.so"
