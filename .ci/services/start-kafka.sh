#!/usr/bin/env bash
# Starts a single-node Kafka broker (KRaft mode, broker and controller in one process) on
# 127.0.0.1:9092 for the Kafka destination's tests. Does nothing when the port already answers.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$DIR/../.." && pwd)"
PORT=9092
WORK="$ROOT/target/services"
DATA=/tmp/pelteno-kafka

up() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if up; then echo "kafka: 127.0.0.1:$PORT already answers"; exit 0; fi

mkdir -p "$WORK"
CP_FILE="$WORK/kafka-classpath.txt"
if [ ! -s "$CP_FILE" ] || [ "$DIR/pom.xml" -nt "$CP_FILE" ]; then
  mvn -q -B -f "$DIR/pom.xml" -Pkafka dependency:build-classpath -Dmdep.outputFile="$CP_FILE" >"$WORK/kafka-mvn.log" 2>&1 \
    || { cat "$WORK/kafka-mvn.log" >&2; rm -f "$CP_FILE"; exit 1; }
fi
CP="$(cat "$CP_FILE")"

# A broker that is not running leaves nothing worth keeping: start from empty storage.
rm -rf "$DATA"
mkdir -p "$DATA/logs"
cat > "$DATA/server.properties" <<PROPS
node.id=1
process.roles=broker,controller
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:$PORT,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
inter.broker.listener.name=PLAINTEXT
log.dirs=$DATA/logs
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
cat > "$DATA/log4j.properties" <<PROPS
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS

JOPTS=(-Xmx512m -Dlog4j.configuration="file:$DATA/log4j.properties")
CLUSTER_ID="$(java "${JOPTS[@]}" -cp "$CP" kafka.tools.StorageTool random-uuid)"
java "${JOPTS[@]}" -cp "$CP" kafka.tools.StorageTool format -t "$CLUSTER_ID" -c "$DATA/server.properties" >"$WORK/kafka-format.log" 2>&1 \
  || { cat "$WORK/kafka-format.log" >&2; exit 1; }

nohup java "${JOPTS[@]}" -cp "$CP" kafka.Kafka "$DATA/server.properties" >"$WORK/kafka.log" 2>&1 </dev/null &
echo $! >"$WORK/kafka.pid"

for _ in $(seq 1 60); do
  if up; then echo "kafka: started on 127.0.0.1:$PORT (pid $(cat "$WORK/kafka.pid"), log $WORK/kafka.log)"; exit 0; fi
  if ! kill -0 "$(cat "$WORK/kafka.pid")" 2>/dev/null; then break; fi
  sleep 1
done
echo "kafka: broker did not answer on 127.0.0.1:$PORT; last log lines:" >&2
tail -n 30 "$WORK/kafka.log" >&2
exit 1
