#!/usr/bin/env bash
# Starts the stub server (StubServer.java) unless it already answers, making its certificate,
# trust store and audio first; waits until it answers. Extra arguments go to the server's JVM
# (e.g. -Dstub.missing=live.x16).
set -e
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null \
  && (exec 3<>/dev/tcp/127.0.0.2/443) 2>/dev/null; }
if up; then echo "stub server already up"; exit 0; fi
mkdir -p .work
if [ ! -f .work/truststore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:www.facebook.com,dns:api.theradiohub.com -storetype PKCS12 \
    -keystore .work/server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias stub -keystore .work/server.p12 -storepass changeit -file .work/stub.crt
  keytool -importcert -noprompt -alias stub -file .work/stub.crt -storetype PKCS12 \
    -keystore .work/truststore.p12 -storepass changeit
fi
for f in acc:adts x16:latm; do
  [ -f ".work/live.${f%%:*}" ] || ffmpeg -loglevel error -y -f lavfi -i "sine=frequency=440:duration=10" \
    -ac 2 -ar 44100 -c:a aac -b:a 64k -f "${f##*:}" ".work/live.${f%%:*}"
done
nohup java -Djava.awt.headless=true "$@" StubServer.java . > .work/server.log 2>&1 &
echo $! > .work/server.pid
for i in $(seq 1 120); do
  if up; then echo "stub server up"; exit 0; fi
  sleep 0.5
done
echo "stub server did not start:"; cat .work/server.log; exit 1
