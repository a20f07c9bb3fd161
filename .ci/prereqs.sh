#!/usr/bin/env bash
# Installs the Debian packages and starts the services that the build, the tests and the
# stand-in host need. Run as root (or with sudo); .ci/run calls it first.
set -eu
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y --no-install-recommends maven openjdk-17-jdk-headless xvfb xauth libgtk-3-0

# MariaDB for the results database: install, start, then create the database, its user and the
# tables from the bundled settings and schema. Every step may run again.
apt-get install -y --no-install-recommends mariadb-server mariadb-client
here="$(cd "$(dirname "$0")/.." && pwd)"
setting() { sed -n "s/^dasu\.db\.$1=//p" "$here/src/main/resources/dasu.properties.default" | tail -n 1; }
db_name=$(setting name) db_user=$(setting user) db_pass=$(setting password)
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start || { mkdir -p /run/mysqld; chown mysql:mysql /run/mysqld; (mysqld_safe >/dev/null 2>&1 &); }
fi
for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb-admin ping
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db_name\`;
CREATE OR REPLACE USER '$db_user'@'localhost' IDENTIFIED BY '$db_pass';
CREATE OR REPLACE USER '$db_user'@'127.0.0.1' IDENTIFIED BY '$db_pass';
GRANT ALL PRIVILEGES ON \`$db_name\`.* TO '$db_user'@'localhost', '$db_user'@'127.0.0.1';
SQL
mariadb "$db_name" < "$here/src/main/resources/dasu-schema.sql"

# The NDT server stand-in on port 3001 (the port of the dasu.ndt.servers setting), with
# 2 s transfers to keep the tests short. Started only when nothing answers on the port yet.
ndt_up() { (exec 3<>/dev/tcp/127.0.0.1/3001) 2>/dev/null; }
if ! ndt_up; then
	nohup java "$here/stubs/ndt/NdtServer.java" 3001 2000 >/tmp/dasu-ndt-standin.log 2>&1 &
	echo $! >/tmp/dasu-ndt-standin.pid
	for i in $(seq 1 60); do ndt_up && break; sleep 1; done
fi
ndt_up

# The Dasu server stand-in (static files of stubs/server/ on localhost:18080): python3 serves them.
apt-get install -y --no-install-recommends python3
bash "$here/stubs/server.sh"

# The ping and traceroute probes run the system's tools.
apt-get install -y --no-install-recommends iputils-ping traceroute

# The ISP lookup's DNS stand-in (dnsmasq on the dasu.asn.dns address, see the script),
# started afresh each run as the public address may have changed.
apt-get install -y --no-install-recommends dnsmasq-base iproute2
bash "$here/stubs/asn-dns.sh"
