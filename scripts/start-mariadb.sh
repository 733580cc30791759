#!/usr/bin/env bash
# Installs Debian's MariaDB server where it is missing, starts it on this machine, and creates the
# databases and the user that the tests and the example use (see README.md, Settings).
set -euo pipefail
DB_USER=${DB_USER:-meizu}
DB_PASSWORD=${DB_PASSWORD:-meizu_test}

if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	service mariadb start
fi
for i in $(seq 60); do
	mariadb-admin ping --silent >/dev/null 2>&1 && break
	sleep 1
done

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS ds_router;
CREATE DATABASE IF NOT EXISTS ds_default;
CREATE DATABASE IF NOT EXISTS ds_shard1;
CREATE DATABASE IF NOT EXISTS ds_shard2;
CREATE DATABASE IF NOT EXISTS ds_read;
CREATE DATABASE IF NOT EXISTS ds_write;
CREATE DATABASE IF NOT EXISTS ds_backup;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'%' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL ON \`ds\_%\`.* TO '${DB_USER}'@'localhost';
GRANT ALL ON \`ds\_%\`.* TO '${DB_USER}'@'%';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up on 127.0.0.1:3306 for ${DB_USER}"
