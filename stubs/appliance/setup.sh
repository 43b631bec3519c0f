#!/bin/bash
# Setup command for this machine (run as root, idempotent). Each service may append a marked section.
set -euo pipefail
REPO="$(cd "$(dirname "$0")/../.." && pwd)"

# >>> appliance base (002_h4): tool stand-ins, databases, root password, folders
H4=/opt/vmware/h4
# Programs the tools need: sudo (the services call every tool through /usr/bin/sudo), openssl (backup
# encryption), the PostgreSQL client (database dump and load), ssh-keygen/ssh-keyscan, python3.
missing=()
[ -x /usr/bin/sudo ] || missing+=(sudo)
command -v openssl >/dev/null || missing+=(openssl)
command -v pg_dump >/dev/null && command -v psql >/dev/null || missing+=(postgresql-client)
command -v ssh-keygen >/dev/null || missing+=(openssh-client)
[ -x /usr/bin/python3 ] || missing+=(python3)
if [ ${#missing[@]} -gt 0 ]; then
   apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
mkdir -p "$H4/bin" "$H4/etc" "$H4/log" "$H4/fileserver" "$H4/guestinfo" "$H4/web"
# The appliance tools at the paths the code names (stand-ins; see the head of each file).
for tool in "$REPO"/stubs/appliance/bin/*; do
   name=$(basename "$tool")
   [ "$name" = vmware-rpctool ] && continue
   install -m 0755 "$tool" "$H4/bin/$name"
done
chmod 0644 "$H4/bin/h4appliance.py"
# The virtual machine tools' rpctool: only where this machine has none of its own.
if [ ! -e /usr/bin/vmware-rpctool ] || grep -q 'Stand-in' /usr/bin/vmware-rpctool; then
   install -m 0755 "$REPO/stubs/appliance/bin/vmware-rpctool" /usr/bin/vmware-rpctool
fi
# Initial root password of the appliance (authenticate.py checks it, chpasswd.py changes it); kept once set.
if [ ! -f "$H4/etc/root-password.json" ]; then
   H4_ROOT_PASSWORD="${H4_ROOT_PASSWORD:-h4appliance-root1}" python3 - "$H4/etc/root-password.json" <<'PY'
import datetime, json, os, sys
sys.path.insert(0, "/opt/vmware/h4/bin")
import h4appliance
record = h4appliance.hash_password(os.environ["H4_ROOT_PASSWORD"])
record["changed"] = datetime.date.today().isoformat()
with open(sys.argv[1], "w") as f:
    json.dump(record, f)
PY
   chmod 0600 "$H4/etc/root-password.json"
fi
# Account lockout defaults the appliance reports.
[ -f "$H4/etc/account-lockout.json" ] || \
   echo '{"maxFailedAttempts": 3, "unlockTimeSeconds": 900, "lockRoot": false}' > "$H4/etc/account-lockout.json"
# The services' databases on PostgreSQL at 127.0.0.1:5432 (trust auth).
if ! pg_isready -h 127.0.0.1 -p 5432 -q; then
   pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start || true
   for _ in $(seq 30); do pg_isready -h 127.0.0.1 -p 5432 -q && break; sleep 1; done
fi
for db in h4cloud h4manager h4replicator h4tunnel; do
   if ! echo "SELECT 1 FROM pg_database WHERE datname = :'name'" | \
         psql -h 127.0.0.1 -p 5432 -U postgres -d postgres -tA -v name="$db" | grep -q 1; then
      createdb -h 127.0.0.1 -p 5432 -U postgres "$db"
   fi
done
# A setting from a service's settings file: service_setting SERVICE_HOME KEY
service_setting() { sed -n "s/^$2=//p" "$1/config/application.properties" | tail -1; }
# The key store a service's settings name, made once with a key for 127.0.0.1: service_keystore SERVICE_HOME OU
service_keystore() {
   local keystore
   keystore="$(service_setting "$1" keystore.location)"
   [ -f "$keystore" ] && return 0
   keytool -genkeypair -noprompt -alias "$(service_setting "$1" keystore.alias)" -keyalg RSA -keysize 2048 \
      -validity 3650 -dname "CN=127.0.0.1, OU=$2" -ext "SAN=IP:127.0.0.1,DNS:localhost" \
      -storetype "$(service_setting "$1" keystore.type)" -keystore "$keystore" \
      -storepass "$(service_setting "$1" keystore.password)" -keypass "$(service_setting "$1" keystore.keypassword)"
}
# A service's shipped settings file, copied once to its folder (a file the service has already changed is
# kept), with an instance UUID of its own: an appliance is deployed with its own, which the services read as
# their identity (tunnel server names, peer and task records): service_settings SHIPPED_FILE SERVICE_HOME
service_settings() {
   [ -f "$2/config/application.properties" ] && return 0
   sed "s/^instance\.uuid=.*/instance.uuid=$(cat /proc/sys/kernel/random/uuid)/" "$1" > "$2/config/application.properties"
}
# <<< appliance base

# >>> tunnel service (014_tunnel/015_tunnel): service folder, settings file, keystore
TUNNEL_HOME=/opt/vmware/h4/tunnel
mkdir -p "$TUNNEL_HOME/config" "$TUNNEL_HOME/db" "$TUNNEL_HOME/backup" "$TUNNEL_HOME/restore" \
         "$TUNNEL_HOME/support" "$TUNNEL_HOME/logs"
# The shipped settings; a settings file the service has already changed is kept.
service_settings "$REPO/015_tunnel/settings/application.properties" "$TUNNEL_HOME"
service_keystore "$TUNNEL_HOME" tunnel
# <<< tunnel service

# >>> cloud service (004_cloud/006_cloud): service folder, settings file, keystore
CLOUD_HOME=/opt/vmware/h4/cloud
# billing: the usage meter's folder, where each started VM replication is appended to replications.json
mkdir -p "$CLOUD_HOME/config" "$CLOUD_HOME/backup" "$CLOUD_HOME/restore" "$CLOUD_HOME/support" "$CLOUD_HOME/logs" \
         "$CLOUD_HOME/billing"
# The shipped settings; a settings file the service has already changed is kept.
service_settings "$REPO/006_cloud/config/application.properties" "$CLOUD_HOME"
[ -f "$CLOUD_HOME/config/logback.xml" ] || cp "$REPO/006_cloud/config/logback.xml" "$CLOUD_HOME/config/logback.xml"
# Stand-ins for the appliance's cloud director UI plugin archives that the service uploads to the cloud
# director (/opt/vmware/h4/web: the stub plugin *plugin*.jar, the live plugin *plugin*.zip with the files
# the service patches: manifest.json, bundle.js and the i18n files).
for archive in "$H4/web/h4-ui-plugin.jar" "$H4/web/h4-ui-plugin.zip"; do
   [ -f "$archive" ] || python3 - "$archive" <<'PY'
import json, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "w") as z:
    z.writestr("manifest.json", json.dumps({"urn": "vmware:h4:plugin", "name": "H4", "module": "h4",
                                            "route": "h4", "version": "4.7.0"}))
    z.writestr("bundle.js", "/* H4 plugin stand-in: h4.navigator.label h4.navigator.description */\n")
    z.writestr("en.json", json.dumps({"en": {"h4.navigator.label": "H4",
                                             "h4.navigator.description": "H4"}}))
PY
done
service_keystore "$CLOUD_HOME" cloud
# <<< cloud service

# >>> manager service (009_manager/010_manager): service folder, settings file, keystore
MANAGER_HOME=/opt/vmware/h4/manager
mkdir -p "$MANAGER_HOME/config" "$MANAGER_HOME/backup" "$MANAGER_HOME/restore" "$MANAGER_HOME/support" \
         "$MANAGER_HOME/rrdb" "$MANAGER_HOME/logs"
# The shipped settings; a settings file the service has already changed is kept.
service_settings "$REPO/010_manager/config/application.properties" "$MANAGER_HOME"
[ -f "$MANAGER_HOME/config/logback.xml" ] || cp "$REPO/010_manager/config/logback.xml" "$MANAGER_HOME/config/logback.xml"
service_keystore "$MANAGER_HOME" manager
# The manager's certificate as the appliance reports it (guestinfo.manager.certificate): the cloud service
# reads it through the rpctool to trust the local manager at https://localhost:8044.
keytool -exportcert -rfc -alias "$(service_setting "$MANAGER_HOME" keystore.alias)" \
   -keystore "$(service_setting "$MANAGER_HOME" keystore.location)" \
   -storetype "$(service_setting "$MANAGER_HOME" keystore.type)" \
   -storepass "$(service_setting "$MANAGER_HOME" keystore.password)" > "$H4/guestinfo/manager.certificate"
# <<< manager service

# >>> replicator service (011_replicator/012_replicator): the certificate the appliance reports for its
# data mover (guestinfo.h4dm.certificate, read by the replicator through the rpctool); made once.
if [ ! -f "$H4/guestinfo/h4dm.certificate" ]; then
   h4dm_tmp=$(mktemp -d)
   openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
      -keyout "$h4dm_tmp/h4dm.key" -out "$h4dm_tmp/h4dm.pem" 2>/dev/null
   install -m 0644 "$h4dm_tmp/h4dm.pem" "$H4/guestinfo/h4dm.certificate"
   rm -rf "$h4dm_tmp"
fi
# The replicator beside the manager (012_replicator/run-replicator.sh's default working folder): its settings
# file and keystore, made once, and its certificate as the appliance reports it
# (guestinfo.replicator.certificate), which the manager trusts for POST /replicators/local.
REPLICATOR_HOME=/opt/vmware/h4/replicator
mkdir -p "$REPLICATOR_HOME/config"
service_settings "$REPO/012_replicator/config/application.properties" "$REPLICATOR_HOME"
(cd "$REPLICATOR_HOME" && service_keystore . replicator)
keytool -exportcert -rfc -alias "$(service_setting "$REPLICATOR_HOME" keystore.alias)" \
   -keystore "$REPLICATOR_HOME/$(service_setting "$REPLICATOR_HOME" keystore.location)" \
   -storetype "$(service_setting "$REPLICATOR_HOME" keystore.type)" \
   -storepass "$(service_setting "$REPLICATOR_HOME" keystore.password)" > "$H4/guestinfo/replicator.certificate"
# <<< replicator service

# >>> traffic proxy (lwdproxy) stand-in for the replicator: its certificate (made once), the thumbprints the
# appliance reports for it (guestinfo.lwdproxy.thumbprint and thumbprint256), its settings file conf/LWDPROXY (its
# API address, read by a replicator whose working folder is beside it, as /opt/vmware/h4/replicator is), and the
# stand-in itself on port 8045 and data ports 44045 and 44046 of every address (a proxy per address: another replicator
# with its own lwd address names it in the conf/LWDPROXY beside its working folder), started in the background when
# nothing listens on 127.0.0.1:8045 yet.
LWD=$H4/lwdproxy
mkdir -p "$LWD/conf"
echo "APIENDPOINT=as://127.0.0.1:8045" > "$LWD/conf/LWDPROXY"
if [ ! -f "$LWD/lwdproxy.pem" ]; then
   openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
      -keyout "$LWD/lwdproxy.key" -out "$LWD/lwdproxy.pem" 2>/dev/null
fi
for bits in 512 256; do
   fingerprint=$(openssl x509 -in "$LWD/lwdproxy.pem" -noout -fingerprint "-sha$bits" | sed 's/^.*=//')
   [ "$bits" = 512 ] && key=thumbprint || key=thumbprint256
   echo "SHA-$bits:$fingerprint" > "$H4/guestinfo/lwdproxy.$key"
done
install -m 0755 "$REPO/stubs/appliance/lwdproxy.py" "$LWD/lwdproxy.py"
if ! (exec 3<>/dev/tcp/127.0.0.1/8045) 2>/dev/null; then
   nohup python3 "$LWD/lwdproxy.py" "$LWD/lwdproxy.pem" "$LWD/lwdproxy.key" 8045 >"$H4/log/lwdproxy.log" 2>&1 &
   for _ in $(seq 20); do (exec 3<>/dev/tcp/127.0.0.1/8045) 2>/dev/null && break; sleep 0.5; done
fi
# <<< traffic proxy

# >>> virtualization manager stand-in's certificate download (stubs/appliance/vc-certs.py): the trusted roots of
# stubs/src/main/resources/vc-inventory.json on https://127.0.0.1:443/certs/download.zip (the data file's vc.url),
# which the replicator fetches for the data mover (TLS with the data file's vc.sslTrust certificate, whose key is in
# stubs/appliance/vc-certs.pem: the replicator checks it); started in the background when nothing listens there yet.
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
   nohup python3 "$REPO/stubs/appliance/vc-certs.py" "$REPO/stubs/src/main/resources/vc-inventory.json" \
      "$REPO/stubs/appliance/vc-certs.pem" "$REPO/stubs/appliance/vc-certs.pem" 443 >"$H4/log/vc-certs.log" 2>&1 &
   for _ in $(seq 20); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.5; done
fi
# <<< virtualization manager stand-in's certificate download
