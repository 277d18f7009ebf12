#!/usr/bin/env bash
# The app's local WordPress site, from Debian's packages, at http://localhost:8080/ (loopback only).
#   wordpress/site.sh start   installs missing packages, starts MariaDB and PHP's web server, and
#                             installs and seeds a fresh site (seed.php; the mu-plugin lets
#                             anonymous REST comments in)
#   wordpress/site.sh stop    stops the servers that start started (by their PIDs)
# Data (database, uploads, logs) lives in $WP_DATA, /var/tmp/dino-wordpress by default.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${WP_DATA:-/var/tmp/dino-wordpress}
run=$data/run
sock=$run/mysqld.sock

packages() {
    local missing="" created=""
    for p in wordpress mariadb-server mariadb-client php-cli php-mysql php-gd php-mbstring php-xml; do
        dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
    done
    [ -z "$missing" ] && return 0
    # apache2 comes with wordpress; keep its install script from starting it on port 80.
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d && created=1
    fi
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing >/dev/null
    [ -n "$created" ] && rm -f /usr/sbin/policy-rc.d
    return 0
}

stop() {
    for name in web mariadb; do
        if [ -f "$run/$name.pid" ]; then
            kill -- "-$(cat "$run/$name.pid")" 2>/dev/null || true
            rm -f "$run/$name.pid"
        fi
    done
    for _ in $(seq 50); do [ -e "$sock" ] || break; sleep 0.2; done
}

start_db() {
    mkdir -p "$data/db" "$run" "$data/tmp"
    chown mysql:mysql "$data/db" "$run" "$data/tmp"
    cat > "$data/my.cnf" <<CNF
[mysqld]
user = mysql
datadir = $data/db
tmpdir = $data/tmp
socket = $sock
pid-file = $run/mariadbd.pid
skip-networking
innodb_use_native_aio = 0
CNF
    if [ ! -d "$data/db/mysql" ]; then
        mariadb-install-db --defaults-file="$data/my.cnf" --user=mysql --skip-test-db --force \
            --auth-root-authentication-method=socket > "$data/install-db.log" 2>&1
    fi
    setsid mariadbd --defaults-file="$data/my.cnf" > "$data/mariadb.log" 2>&1 < /dev/null &
    echo $! > "$run/mariadb.pid"
    for _ in $(seq 100); do mariadb-admin --socket="$sock" ping >/dev/null 2>&1 && break; sleep 0.2; done
    mariadb --socket="$sock" -uroot -e "DROP DATABASE IF EXISTS wordpress; CREATE DATABASE wordpress;
        CREATE USER IF NOT EXISTS 'wp'@'localhost' IDENTIFIED BY 'wp';
        GRANT ALL ON wordpress.* TO 'wp'@'localhost';"
}

configure() {
    local content=$data/wp-content
    rm -rf "$content/uploads"
    mkdir -p "$content/uploads" "$content/mu-plugins"
    for d in plugins themes languages; do ln -sfn "/var/lib/wordpress/wp-content/$d" "$content/$d"; done
    cp "$here/mu-plugin.php" "$content/mu-plugins/dino.php"
    mkdir -p /etc/wordpress
    cat > /etc/wordpress/config-localhost.php <<PHP
<?php
define('DB_NAME', 'wordpress');
define('DB_USER', 'wp');
define('DB_PASSWORD', 'wp');
define('DB_HOST', 'localhost:$sock');
define('WP_HOME', 'http://localhost:8080');
define('WP_SITEURL', 'http://localhost:8080');
define('WP_CONTENT_DIR', '$content');
define('WP_CONTENT_URL', 'http://localhost:8080/wp-content');
define('DISABLE_WP_CRON', true);
define('WP_HTTP_BLOCK_EXTERNAL', true);
define('AUTOMATIC_UPDATER_DISABLED', true);
define('FS_METHOD', 'direct');
foreach (array('AUTH', 'SECURE_AUTH', 'LOGGED_IN', 'NONCE') as \$k) {
    define(\$k . '_KEY', 'dino-local-' . \$k);
    define(\$k . '_SALT', 'dino-local-salt-' . \$k);
}
PHP
    ln -sf config-localhost.php /etc/wordpress/config-127.0.0.1.php
}

start() {
    stop
    packages
    start_db
    configure
    php -d display_errors=0 "$here/seed.php" "$here/../src/main/assets/config.json" > "$data/seed.log" 2>&1 \
        || { cat "$data/seed.log"; exit 1; }
    WP_CONTENT_DIR=$data/wp-content PHP_CLI_SERVER_WORKERS=4 setsid php -d display_errors=0 \
        -S 127.0.0.1:8080 -t /usr/share/wordpress "$here/router.php" > "$data/web.log" 2>&1 < /dev/null &
    echo $! > "$run/web.pid"
    for _ in $(seq 100); do
        curl -sf -o /dev/null http://localhost:8080/index.php/wp-json/wp/v2/pages/6 && return 0
        sleep 0.2
    done
    echo "WordPress did not answer on http://localhost:8080/" >&2
    exit 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
