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

# start_server NAME COMMAND...: runs a server that first prints its port ("... http://host:port" or
# "... port N") and sets $address to http://127.0.0.1:port
start_server() {
  local name=$1 port=""; shift
  "$@" > "target/$name.log" 2>&1 &
  pids+=($!)
  for _ in $(seq 50); do
    port=$(grep -oE '(:|port )[0-9]+' "target/$name.log" 2>/dev/null | head -n 1 | grep -oE '[0-9]+' || true)
    [ -n "$port" ] && break
    sleep 0.2
  done
  [ -n "$port" ] || { echo "$name did not start:" >&2; cat "target/$name.log" >&2; exit 1; }
  address="http://127.0.0.1:$port"
  echo "$name: $address"
}

start_server weather-feeds python3 stubs/weather-feeds/server.py --port 0
weather=$address
# the "on this day" server, at the address the app's setting names by default (sp_today_history_server)
start_server todayhistory python3 stubs/todayhistory/server.py --port 8642

mvn -q test ${MVN_ARGS:-} -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dweather.feed.server="$weather"
