#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3306 and creates the
# database and user that src/main/resources/payment.yml names, and the tests' own database, capybara_test.
set -e
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for _ in $(seq 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS capybara;
CREATE DATABASE IF NOT EXISTS capybara_test;
CREATE USER IF NOT EXISTS 'capybara'@'127.0.0.1' IDENTIFIED BY 'capybara';
CREATE USER IF NOT EXISTS 'capybara'@'localhost' IDENTIFIED BY 'capybara';
GRANT ALL ON capybara.* TO 'capybara'@'127.0.0.1';
GRANT ALL ON capybara.* TO 'capybara'@'localhost';
GRANT ALL ON capybara_test.* TO 'capybara'@'127.0.0.1';
GRANT ALL ON capybara_test.* TO 'capybara'@'localhost';
SQL
