#!/usr/bin/env bash
# The start command (README): starts the replacement servers on this machine, then the app under
# Robolectric, which stands in for Android (src/test/java/host/StartRunner.java), with the servers'
# addresses as its settings. Prints each screen and its texts; the last one is saved as
# target/start-last-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT

# start_server NAME COMMAND...: runs a server that prints its address ("... on http://host:port") first
start_server() {
  local name=$1; shift
  "$@" > "target/$name.log" 2>&1 &
  pids+=($!)
  for _ in $(seq 50); do
    grep -qo 'http://[0-9.:]*' "target/$name.log" 2>/dev/null && break
    sleep 0.2
  done
  grep -o 'http://[0-9.:]*' "target/$name.log" | head -n 1
}

weather=$(start_server weather-feeds python3 stubs/weather-feeds/server.py --port 0)
echo "weather feeds: $weather"

mvn -q test ${MVN_ARGS:-} -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dweather.feed.server="$weather"
