#!/usr/bin/env bash
# Starts the app as Android would, in Robolectric: the stand-in server on a free local port, then
# the manifest's launcher activity with the app's servers pointed at it; prints what the screen shows.
# --no-server: no server reachable.
set -euo pipefail
cd "$(dirname "$0")/.."
server=""
if [ "${1:-}" != "--no-server" ]; then
    data=$(mktemp -d)
    java stubs/server/standin/StandInServer.java 0 "$data" > "$data.log" 2>&1 &
    pid=$!
    trap 'kill $pid 2>/dev/null' EXIT
    until grep -q listening "$data.log" 2>/dev/null; do sleep 0.2; done
    server="http://$(grep -o '127.0.0.1:[0-9]*' "$data.log")"
fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dserver_url="$server"
