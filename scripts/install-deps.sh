#!/usr/bin/env bash
# Installs and starts what the tests and the program need on a Debian machine: Maxima and MariaDB
# (schema and user letto/letto on this machine, and the tests' schema letto_test).
set -euo pipefail
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
missing=""
command -v maxima >/dev/null || missing="$missing maxima"
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || missing="$missing mariadb-server"
# LaTeX for the PDF printouts (Tex.generatePDF runs pdflatex): the packages that hold the styles the printouts use
# (babel austrian, geometry, eurosym, picinpar, twoopt, marvosym, tikz, ulem, pdfpages, listings, ...)
tex="texlive-latex-base texlive-latex-recommended texlive-latex-extra texlive-lang-german texlive-pictures
 texlive-fonts-recommended texlive-plain-generic"
dpkg -s $tex >/dev/null 2>&1 || texmissing=1
if [ -n "$missing" ] || [ -n "${texmissing:-}" ]; then
    $SUDO apt-get update -qq
fi
if [ -n "$missing" ]; then
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq $missing >/dev/null
fi
if [ -n "${texmissing:-}" ]; then
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq --no-install-recommends $tex >/dev/null
fi
# the CodeCheck plug-in's source code evaluation server (http://plugin-sourcecode.example:8204) is its stand-in on
# this machine (stubs/codecheck, scripts/sourcecode-standin.sh)
grep -q "plugin-sourcecode.example" /etc/hosts || echo "127.0.0.1 plugin-sourcecode.example" | $SUDO tee -a /etc/hosts >/dev/null
mysqladmin ping >/dev/null 2>&1 || $SUDO service mariadb start >/dev/null
$SUDO mysql -e "CREATE DATABASE IF NOT EXISTS letto CHARACTER SET utf8mb4;
 CREATE DATABASE IF NOT EXISTS letto_test CHARACTER SET utf8mb4;
 CREATE USER IF NOT EXISTS 'letto'@'localhost' IDENTIFIED BY 'letto';
 CREATE USER IF NOT EXISTS 'letto'@'127.0.0.1' IDENTIFIED BY 'letto';
 GRANT ALL ON letto.* TO 'letto'@'localhost'; GRANT ALL ON letto.* TO 'letto'@'127.0.0.1';
 GRANT ALL ON letto_test.* TO 'letto'@'localhost';"
