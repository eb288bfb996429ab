#!/usr/bin/env bash
# MariaDB for the MySQL storage tests: installs it from Debian's packages when missing, starts it on
# 127.0.0.1, creates the test database and user (idempotent), and prints on stdout the Maven system
# properties that hand the tests its address, e.g.  mvn ... test $(bash .ci/mariadb.sh)
set -euo pipefail
DB=auctionhouse_test DB_USER=ah_test DB_PASS=ah_test_pw PORT=3306

if ! command -v mariadb-admin >/dev/null || ! [ -x /usr/sbin/mariadbd ]; then
    apt-get update -qq >&2
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    if ! service mariadb start >&2; then
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        nohup mysqld_safe --bind-address=127.0.0.1 --port=$PORT >/dev/null 2>&1 &
    fi
    for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $DB;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON $DB.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL ON $DB.* TO '$DB_USER'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "-Dah.mysql.host=127.0.0.1 -Dah.mysql.port=$PORT -Dah.mysql.database=$DB -Dah.mysql.user=$DB_USER -Dah.mysql.password=$DB_PASS"
