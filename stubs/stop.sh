#!/usr/bin/env bash
# Stops the stub server that start.sh started, and waits until it is gone.
cd "$(dirname "$0")"
if [ -f .work/server.pid ]; then
  pid=$(cat .work/server.pid)
  kill "$pid" 2>/dev/null
  while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  rm -f .work/server.pid
fi
exit 0
