#!/usr/bin/env bash
# Stand-in for the app's XMPP server (xmpp.chat.example:5222): runs Debian's prosody (0.12) with
# prosody.cfg.lua.in and mod_welnotec.lua from this dir, on 127.0.0.1 with a self-signed certificate.
# Usage: prosody.sh start | stop | register NICK PASSWORD
# Settings (environment): XMPP_DIR runtime dir (default /tmp/welnotec-xmpp: config, cert.pem/key.pem, data,
# prosody.pid, prosody.log), XMPP_PORT c2s port (5222), XMPP_HTTP_PORT port of mod_welnotec's endpoints
# (5280, http://127.0.0.1:PORT/welnotec/), XMPP_DOMAIN (xmpp.chat.example), XMPP_REST_URL REST API base URL
# that members' chat messages are copied to (e.g. http://127.0.0.1:8080/v1/; unset: not copied).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${XMPP_DIR:-/tmp/welnotec-xmpp}
port=${XMPP_PORT:-5222}
http_port=${XMPP_HTTP_PORT:-5280}
domain=${XMPP_DOMAIN:-xmpp.chat.example}
cfg=$dir/prosody.cfg.lua

running() { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid" 2>/dev/null)" 2>/dev/null; }
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

case "${1:-}" in
start)
    if running; then echo "prosody already running (pid $(cat "$dir/prosody.pid"), $dir)"; exit 0; fi
    mkdir -p "$dir/data"
    if [ ! -f "$dir/cert.pem" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$domain" -addext "subjectAltName=DNS:$domain" \
            -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    fi
    sed -e "s|@DIR@|$dir|g" -e "s|@MODULES@|$here|g" -e "s|@PORT@|$port|g" -e "s|@HTTP_PORT@|$http_port|g" \
        -e "s|@DOMAIN@|$domain|g" -e "s|@REST_URL@|${XMPP_REST_URL:-}|g" "$here/prosody.cfg.lua.in" > "$cfg"
    prosody --config "$cfg" -D
    for _ in $(seq 100); do
        if running && listening "$port" && listening "$http_port"; then
            echo "prosody started (pid $(cat "$dir/prosody.pid")): c2s 127.0.0.1:$port, $domain, trust $dir/cert.pem"
            exit 0
        fi
        sleep 0.1
    done
    echo "prosody did not start, see $dir/prosody.log" >&2
    exit 1;;
stop)
    if running; then
        pid=$(cat "$dir/prosody.pid")
        kill "$pid"
        for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi;;
register)
    prosodyctl --config "$cfg" register "$2" "$domain" "$3";;
*)
    echo "usage: $0 start | stop | register NICK PASSWORD" >&2
    exit 2;;
esac
