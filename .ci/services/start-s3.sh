#!/usr/bin/env bash
# Starts an S3 stand-in (an S3 API server keeping buckets in memory) on 127.0.0.1:9000 for the
# S3/EMR destination's tests. Path-style requests; AWS v2/v4 signatures checked against the fixed
# local identity below. Does nothing when the port already answers.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$DIR/../.." && pwd)"
PORT=9000
WORK="$ROOT/target/services"
DATA=/tmp/pelteno-s3

up() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if up; then echo "s3: 127.0.0.1:$PORT already answers"; exit 0; fi

mkdir -p "$WORK"
CP_FILE="$WORK/s3-classpath.txt"
if [ ! -s "$CP_FILE" ] || [ "$DIR/pom.xml" -nt "$CP_FILE" ]; then
  mvn -q -B -f "$DIR/pom.xml" -Ps3 dependency:build-classpath -Dmdep.outputFile="$CP_FILE" >"$WORK/s3-mvn.log" 2>&1 \
    || { cat "$WORK/s3-mvn.log" >&2; rm -f "$CP_FILE"; exit 1; }
fi

rm -rf "$DATA"
mkdir -p "$DATA"
cat > "$DATA/s3.properties" <<PROPS
s3proxy.endpoint=http://127.0.0.1:$PORT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=local
s3proxy.credential=local-secret
jclouds.provider=transient
jclouds.identity=local
jclouds.credential=local-secret
PROPS
cat > "$DATA/logback.xml" <<XML
<configuration>
  <appender name="out" class="ch.qos.logback.core.ConsoleAppender">
    <encoder><pattern>%d{HH:mm:ss.SSS} %-5level %logger{20} - %msg%n</pattern></encoder>
  </appender>
  <root level="INFO"><appender-ref ref="out"/></root>
</configuration>
XML

nohup java -Xmx512m -Dlogback.configurationFile="$DATA/logback.xml" -cp "$(cat "$CP_FILE")" org.gaul.s3proxy.Main --properties "$DATA/s3.properties" \
  >"$WORK/s3.log" 2>&1 </dev/null &
echo $! >"$WORK/s3.pid"

for _ in $(seq 1 60); do
  if up; then echo "s3: started on 127.0.0.1:$PORT (pid $(cat "$WORK/s3.pid"), log $WORK/s3.log)"; exit 0; fi
  if ! kill -0 "$(cat "$WORK/s3.pid")" 2>/dev/null; then break; fi
  sleep 1
done
echo "s3: server did not answer on 127.0.0.1:$PORT; last log lines:" >&2
tail -n 30 "$WORK/s3.log" >&2
exit 1
