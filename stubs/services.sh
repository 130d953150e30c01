#!/bin/bash
# Starts the stand-ins the app talks to on this machine, runs the given command and stops them
# again: the backend (stubs/backend/backend.py, http on 18080, https on 18443) and the time
# server (chrony, NTP on 11123). The command gets their process ids as BACKEND_PID and
# CHRONYD_PID. Usage: bash stubs/services.sh <command> [arguments]
cd "$(dirname "$0")/.."
run=$(mktemp -d)
python3 stubs/backend/backend.py > "$run/backend.log" 2>&1 &
backend=$!
sed "s|@RUN@|$run|" stubs/chrony.conf > "$run/chrony.conf"
chronyd -x -u root -f "$run/chrony.conf" || echo "chronyd did not start" >&2
for _ in $(seq 50); do
    python3 -c "import socket; socket.create_connection(('localhost', 18080), 1)" 2>/dev/null && break
    sleep 0.2
done
for _ in $(seq 50); do [ -s "$run/chronyd.pid" ] && break; sleep 0.2; done
export BACKEND_PID=$backend CHRONYD_PID=$(cat "$run/chronyd.pid" 2>/dev/null)

"$@"
status=$?

kill "$BACKEND_PID" 2>/dev/null
[ -n "$CHRONYD_PID" ] && kill "$CHRONYD_PID"
rm -rf "$run"
exit $status
