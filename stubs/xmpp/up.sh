#!/usr/bin/env bash
# Starts the XMPP stand-in (Debian's prosody) on 127.0.0.1:5222 unless it is up, with an account
# for each user of the backend stand-in's seed (user id without its domain, same password).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
data=${PROSODY_DATA:-/tmp/teaching-prosody}
command -v prosody >/dev/null || { echo "prosody is not installed" >&2; exit 1; }
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  exit 0
fi
mkdir -p "$data/certs"
sed -e "s#DATA_DIR#$data#g" -e "s#PLUGIN_DIR#$here#g" "$here/prosody.cfg.lua" > "$data/prosody.cfg.lua"
python3 - "$here/../server/com/midero/stubs/seed.json" <<'PY' | while read -r user host password; do
import json, sys
for u in json.load(open(sys.argv[1]))["users"]:
    node, host = u["user_id"].split("@")
    print(node, host, u["password"])
PY
  prosodyctl --config "$data/prosody.cfg.lua" register "$user" "$host" "$password"
done
nohup prosody --config "$data/prosody.cfg.lua" -F > "$data/stdout.log" 2>&1 &
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.2
done
echo "prosody did not start; see $data" >&2
exit 1
