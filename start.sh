#!/usr/bin/env bash
# Builds Minezo, starts the server stand-in, then the MIDlet in MicroEmulator's window.
# PORT (default 18080) is the stand-in's port; every http:// request of the app goes to it through the proxy setting.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-18080}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" com.minezo.server.StandInServer "$PORT" stubs/server-data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
     -Dfileconn.dir.videos=file:///c/videos/ -Dfileconn.dir.memorycard=file:///e/ \
     -cp "$CP" org.microemu.app.Main com.minezo.client.MinezoMIDlet6 \
     --propertiesjad src/main/jad/Minezo.jad --impl org.microemu.cldc.file.FileSystem "$@"
