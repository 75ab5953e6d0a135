#!/bin/bash
# Stand-in build: compiles the native stand-ins of stubs/native into <outdir> (the AWG engine as a
# JNI library under the name AwgBackend loads, the tun2socks executable under the name the VLESS
# backend runs, and the host's VPN helper library used by stubs/host/java/stubs/vpn).
set -e
out=${1:?usage: build.sh <outdir>}
dir=$(dirname "$0")
mkdir -p "$out"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
jni="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libawg-go.so" "$dir/awg_standin.c" -lpthread
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libvpnhost_standin.so" "$dir/vpnhost_standin.c"
gcc -O2 -Wall -o "$out/libtun2socks.so" "$dir/tun2socks_standin.c"
