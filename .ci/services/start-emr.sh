#!/usr/bin/env bash
# Starts the EMR stand-in (stubs/emr-server) on 127.0.0.1:9010 for the S3/EMR destination's tests.
# Extra arguments go to the server (e.g. --tag KEY=VALUE, --fail-marker TEXT). Does nothing when the
# port already answers.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$DIR/../.." && pwd)"
PORT=9010
WORK="$ROOT/target/services"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if up; then echo "emr: 127.0.0.1:$PORT already answers"; exit 0; fi

mkdir -p "$WORK"
if [ ! -s "$ROOT/target/classpath.txt" ]; then
  (cd "$ROOT" && mvn -q -B generate-sources >"$WORK/emr-mvn.log" 2>&1) || { cat "$WORK/emr-mvn.log" >&2; exit 1; }
fi
nohup "$ROOT/stubs/emr-server" --port "$PORT" "$@" >"$WORK/emr.log" 2>&1 </dev/null &
echo $! >"$WORK/emr.pid"

for _ in $(seq 1 60); do
  if up; then echo "emr: started on 127.0.0.1:$PORT (pid $(cat "$WORK/emr.pid"), log $WORK/emr.log)"; exit 0; fi
  if ! kill -0 "$(cat "$WORK/emr.pid")" 2>/dev/null; then break; fi
  sleep 1
done
echo "emr: server did not answer on 127.0.0.1:$PORT; last log lines:" >&2
tail -n 30 "$WORK/emr.log" >&2
exit 1
