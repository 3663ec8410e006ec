-- Stand-in chat server: configuration for Debian's prosody (a real XMPP server), started by
-- stubs/run.sh with --config. Listens on 127.0.0.1:5222 only, TLS required (certificate made at
-- start by run.sh), one virtual host = the app's chat host; accounts (userid / token) are made by
-- the stand-in backend with prosodyctl when it issues a token. Paths come from the environment.
local dir = os.getenv("STUB_PROSODY_DIR") or "/tmp/stubs/prosody"
local host = os.getenv("STUB_CHAT_HOST") or "localhost"

data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log"; error = dir .. "/prosody.err" }
daemonize = false
run_as_root = true
prosody_user = "root"
prosody_group = "root"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = {}
admin_shell_socket = dir .. "/prosody.sock"

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix"; "carbons"; "offline" }
modules_disabled = { "s2s" }

authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = true
allow_registration = false

ssl = {
    key = dir .. "/chat.key";
    certificate = dir .. "/chat.crt";
}

VirtualHost(host)
