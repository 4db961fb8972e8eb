#!/usr/bin/env bash
# Starts the app under Robolectric, its host here: BrareLorApp and MainActivity with the stub server
# (stubs/AppServer.java, offering version 1.2) on 127.0.0.1:8765; prints what Home shows.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/stub && echo "BrareLor 1.2" > target/stub/app.apk
java stubs/AppServer.java 8765 target/stub/crash target/stub/app.apk 1.2 3 BrareLor & stub=$!
trap 'kill $stub' EXIT
bash test.sh -q -Dstyle.color=never -Dtest=AppTest#startsAtHome -Dbrarelor.server=http://127.0.0.1:8765 | grep -v "^\[INFO\]"
