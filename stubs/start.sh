#!/usr/bin/env bash
# Starts the service with its stand-ins: a socat pty pair, EltenixService under Robolectric (the
# host, stubs/host) on one end, and the MCU stand-in (stubs/mcu) on the other, reading MCU events
# typed here. Ctrl-C stops all three.
set -eu
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
socat pty,raw,echo=0,link="$dir/mcu" pty,raw,echo=0,link="$dir/arm" &
socat_pid=$!
host_pid=
trap 'set +e; kill $socat_pid 2>/dev/null; [ -n "$host_pid" ] && kill -- -$host_pid 2>/dev/null; rm -rf "$dir"' EXIT
while [ ! -e "$dir/arm" ]; do sleep 0.1; done
setsid mvn -q -B test -Dtest=EltenixHost -Deltenix.uart="$dir/arm" </dev/null &
host_pid=$!
java stubs/mcu/McuStandIn.java "$dir/mcu"
