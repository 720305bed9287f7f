#!/usr/bin/env bash
# Starts a Redis master on 127.0.0.1:6379 and a Sentinel on 127.0.0.1:26379 that watches it as
# "mymaster", each only when nothing answers on its port yet.
set -e
conf="${TMPDIR:-/tmp}/convert-images-sentinel.conf"
redis-cli -p 6379 ping >/dev/null 2>&1 ||
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir "${TMPDIR:-/tmp}"
if ! redis-cli -p 26379 ping >/dev/null 2>&1; then
  printf '%s\n' 'bind 127.0.0.1' 'port 26379' 'daemonize yes' "dir ${TMPDIR:-/tmp}" \
    'sentinel monitor mymaster 127.0.0.1 6379 1' > "$conf"
  redis-sentinel "$conf"
fi
for port in 6379 26379; do
  for i in $(seq 50); do redis-cli -p $port ping >/dev/null 2>&1 && break; sleep 0.1; done
  redis-cli -p $port ping >/dev/null
done
