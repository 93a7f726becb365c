#!/usr/bin/env bash
# Runs the stand-in of the CodeCheck plug-in's source code evaluation server (stubs/codecheck, built by mvn install)
# on port 8204; install-deps.sh points its host name plugin-sourcecode.example to this machine.
cd "$(dirname "$0")/.."
exec java -cp "stubs/codecheck/target/*:stubs/codecheck/target/lib/*" at.letto.sourcecode.SourcecodeBewertungServer 8204
