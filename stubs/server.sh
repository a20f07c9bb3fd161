#!/usr/bin/env bash
# Stand-in for the Dasu servers (dasu.servers): a plain static web server over stubs/server/ on
# localhost:18080, serving /dasu/ws/config-list.dat, the signed rules it names and
# /dasu/description/message-list.dat. Runs in the background; starting it again while it runs
# does nothing.
#
#   bash stubs/server.sh         starts it
#   bash stubs/server.sh stop    stops it
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
port=18080
pidfile="${TMPDIR:-/tmp}/dasu-server-stand-in.pid"
running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

if [ "${1:-}" = stop ]; then
	if running; then
		kill "$(cat "$pidfile")"
		echo "server stand-in stopped"
	fi
	rm -f "$pidfile"
	exit 0
fi
if running; then
	echo "server stand-in already runs (pid $(cat "$pidfile"))"
	exit 0
fi
nohup python3 -m http.server "$port" --bind 127.0.0.1 --directory "$here/server" \
	>"${TMPDIR:-/tmp}/dasu-server-stand-in.log" 2>&1 </dev/null &
echo $! >"$pidfile"
for i in $(seq 1 50); do
	if python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null; then
		echo "server stand-in serves $here/server on http://localhost:$port (pid $(cat "$pidfile"))"
		exit 0
	fi
	running || break
	sleep 0.1
done
echo "server stand-in did not start, see ${TMPDIR:-/tmp}/dasu-server-stand-in.log" >&2
exit 1
