#!/bin/sh
# Builds the stand-in for the BioVox speaker-verification engine, which can't be had here (see
# README.md): libBioVox_ndk.so (the engine) and libBioVoxWrapper.so (the JNI layer, linked to it
# and finding it in its own folder), for this machine's processor (x86_64 or aarch64).
# Maven runs it in generate-resources: sh stubs/biovox/build.sh <java.home> <outdir>
set -e
[ $# -eq 2 ] || { echo "usage: sh stubs/biovox/build.sh <java.home> <outdir>" >&2; exit 2; }
jh=$1
out=$2
src=$(dirname "$0")
# A JDK 8 style java.home is the jre folder inside the JDK.
[ -f "$jh/include/jni.h" ] || [ ! -f "$jh/../include/jni.h" ] || jh="$jh/.."
mkdir -p "$out"
# -ffp-contract=off: the same arithmetic on both processors (no fused multiply-add on Arm).
cflags="-shared -fPIC -O2 -ffp-contract=off -I$jh/include -I$jh/include/linux"
gcc $cflags -o "$out/libBioVox_ndk.so" -Wl,-soname,libBioVox_ndk.so "$src/biovox_engine.c" -lm -pthread
gcc $cflags -o "$out/libBioVoxWrapper.so" "$src/biovox_jni.c" -L"$out" -lBioVox_ndk -Wl,-rpath,'$ORIGIN'
