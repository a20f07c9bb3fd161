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
CREATE USER IF NOT EXISTS '$db_user'@'localhost' IDENTIFIED BY '$db_pass';
CREATE USER IF NOT EXISTS '$db_user'@'127.0.0.1' IDENTIFIED BY '$db_pass';
GRANT ALL PRIVILEGES ON \`$db_name\`.* TO '$db_user'@'localhost', '$db_user'@'127.0.0.1';
SQL
mariadb "$db_name" < "$here/src/main/resources/dasu-schema.sql"
