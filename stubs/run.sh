#!/usr/bin/env bash
# Starts or stops the app's stand-in servers, all on 127.0.0.1: the backend API (HTTP, port
# 8080) and the room server (WebSocket, port 8081), both one Java process built here from
# stubs/server/src with javac, and the chat server (Debian's prosody, XMPP with TLS, port 5222).
# Pid files and logs go to /tmp/stubs (STUB_RUN_DIR). Usage: bash stubs/run.sh start|stop
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${STUB_RUN_DIR:-/tmp/stubs}
M2=${MAVEN_REPO:-$HOME/.m2/repository}
GSON=$M2/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
WS=$M2/org/java-websocket/Java-WebSocket/1.3.4/Java-WebSocket-1.3.4.jar
export STUB_CHAT_HOST=${STUB_CHAT_HOST:-localhost}
export STUB_PROSODY_DIR=$RUN/prosody
PROSODY_CFG=$HERE/server/prosody.cfg.lua

wait_port() { # port seconds
    for _ in $(seq 1 "$2"); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        sleep 1
    done
    echo "port $1 did not open; see $RUN/*.log" >&2
    return 1
}

stop_one() { # name
    local f=$RUN/$1.pid
    if [ -f "$f" ]; then
        local pid
        pid=$(cat "$f")
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
            kill -9 "$pid" 2>/dev/null || true
        fi
        rm -f "$f"
    fi
}

start() {
    command -v prosody >/dev/null && command -v openssl >/dev/null \
        || { echo "needs prosody and openssl: apt-get install -y prosody openssl" >&2; exit 1; }
    for a in com.google.code.gson:gson:2.8.9 org.java-websocket:Java-WebSocket:1.3.4; do
        [ -f "$GSON" ] && [ -f "$WS" ] || (cd /tmp && mvn -q dependency:get -Dartifact="$a" -Dmaven.repo.local="$M2")
    done
    stop
    mkdir -p "$RUN/classes" "$STUB_PROSODY_DIR/data" "$RUN/data"
    rm -rf "$RUN/classes"/* "$STUB_PROSODY_DIR/data"/* "$RUN/data"/*

    # Chat: a fresh self-signed certificate for the chat host, trusted by the JVM through
    # -Djavax.net.ssl.trustStore=$RUN/truststore.p12 (password changeit).
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$STUB_CHAT_HOST" \
        -addext "subjectAltName=DNS:$STUB_CHAT_HOST" \
        -keyout "$STUB_PROSODY_DIR/chat.key" -out "$STUB_PROSODY_DIR/chat.crt" 2>/dev/null
    rm -f "$RUN/truststore.p12"
    keytool -importcert -noprompt -alias stub-chat -file "$STUB_PROSODY_DIR/chat.crt" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    prosody --config "$PROSODY_CFG" -F >"$RUN/prosody.log" 2>&1 &
    echo $! >"$RUN/prosody.pid"

    # Backend API + room server.
    javac -encoding UTF-8 -nowarn -d "$RUN/classes" -cp "$GSON:$WS" $(find "$HERE/server/src" -name '*.java')
    java -Djava.awt.headless=true -cp "$RUN/classes:$GSON:$WS" \
        -Dstub.seed="$HERE/server/seed.json" -Dstub.data="$RUN/data" \
        -Dstub.prosody.config="$PROSODY_CFG" -Dstub.chat.host="$STUB_CHAT_HOST" \
        stub.server.Main >"$RUN/backend.log" 2>&1 &
    echo $! >"$RUN/backend.pid"

    wait_port 8080 60 && wait_port 8081 30 && wait_port 5222 30
    # the chat account that sends the app's pushed notices
    prosodyctl --config "$PROSODY_CFG" register admin "$STUB_CHAT_HOST" "${STUB_CHAT_ADMIN_PASSWORD:-admin123456}"
    echo "stand-ins up: backend http://127.0.0.1:8080/  room ws://127.0.0.1:8081  chat xmpp 127.0.0.1:5222 ($STUB_CHAT_HOST)"
    echo "logs and pids in $RUN; JVM trust store $RUN/truststore.p12 (changeit)"
}

stop() {
    stop_one backend
    stop_one prosody
}

case "${1:-}" in
    start) start ;;
    stop) stop; echo "stand-ins stopped" ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
