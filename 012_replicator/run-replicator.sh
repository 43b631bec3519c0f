#!/bin/bash
# Starts the replicator service on this machine: InitDatabaseSchema creates the schema in the database the
# settings file WORKDIR/config/application.properties names (a copy of 012_replicator/config/application.properties,
# database h4replicator), then the Application starts with that file.
# Usage: 012_replicator/run-replicator.sh [WORKDIR]    (default /opt/vmware/h4/replicator, the replicator beside the
# manager, prepared by stubs/appliance/setup.sh; build first with mvn package)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=${1:-/opt/vmware/h4/replicator}
jar=$(ls "$here"/${H4_TARGET:-target}/012_replicator-*.jar | grep -v original | head -1)

mkdir -p "$work/config" "$work/backup" "$work/restore" "$work/support" "$work/logs"
[ -f "$work/config/application.properties" ] || sed "s/^instance\.uuid=.*/instance.uuid=$(cat /proc/sys/kernel/random/uuid)/" \
   "$here/config/application.properties" > "$work/config/application.properties"
cd "$work"
prop() { sed -n "s/^$1=//p" config/application.properties | tail -1; }
if [ ! -f "$(prop keystore.location)" ]; then
   keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype "$(prop keystore.type)" \
      -alias "$(prop keystore.alias)" -keystore "$(prop keystore.location)" \
      -storepass "$(prop keystore.password)" -keypass "$(prop keystore.keypassword)" \
      -dname "CN=127.0.0.1" -ext "SAN=IP:127.0.0.1,DNS:localhost"
fi
if [ ! -f "$(prop hbr.cert.location)" ]; then
   keytool -exportcert -rfc -alias "$(prop keystore.alias)" -keystore "$(prop keystore.location)" \
      -storepass "$(prop keystore.password)" -file "$(prop hbr.cert.location)"
fi
inventory=$(prop vc.inventory.file)
vcstate=$(prop vc.state.file)
hbrstate=$(prop hbr.state.file)
edgestate=$(prop edge.state.file)

java -Dloader.main=com.vmware.h4.replicator.InitDatabaseSchema -jar "$jar" config/application.properties
exec java ${inventory:+-Dvc.inventory.file="$inventory"} ${vcstate:+-Dvc.state.file="$vcstate"} \
   ${hbrstate:+-Dhbr.state.file="$hbrstate"} ${edgestate:+-Dedge.state.file="$edgestate"} -jar "$jar"
