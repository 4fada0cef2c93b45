-- The XMPP server for the tests and the start command: Debian's prosody on loopback, legacy
-- auth on, TLS off, with a MUC component for live-lesson chat. up.sh fills in DATA_DIR and
-- PLUGIN_DIR (this folder, for mod_bare_conflict and mod_rtc_broker).
run_as_root = true
daemonize = false
pidfile = "DATA_DIR/prosody.pid"
data_path = "DATA_DIR"
log = { info = "DATA_DIR/prosody.log"; error = "DATA_DIR/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
plugin_paths = { "PLUGIN_DIR" }
modules_enabled = { "roster"; "saslauth"; "legacyauth"; "disco"; "ping"; "presence"; "private"; "vcard"; "bare_conflict"; "rtc_broker" }
modules_disabled = { "s2s"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

Component "muc.localhost" "muc"
