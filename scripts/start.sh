#!/usr/bin/env bash
# Starts the program on this machine: installs and starts MariaDB and Maxima if needed, builds the war,
# fetches Payara Micro through Maven, starts the CodeCheck evaluation stand-in and deploys the war at
# http://localhost:8080/letto/
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-deps.sh
mvn -B -q install -DskipTests
mvn -B -q dependency:copy -Dartifact=fish.payara.extras:payara-micro:5.2022.5 -DoutputDirectory=target
export use_http=${use_http:-1}
bash scripts/sourcecode-standin.sh &
exec java --add-exports java.naming/com.sun.jndi.ldap=ALL-UNNAMED -jar target/payara-micro-5.2022.5.jar --deploy 001_at/target/letto.war --port 8080 --nocluster
