#!/usr/bin/env bash
# Starts the plug-in in the stand-in host: bash stubs/host.sh DOWNLOADS_FILE [PLUGIN_DIR]
# Builds the jars first when they are missing. Without a display, run it under xvfb-run -a.
set -eu
cd "$(dirname "$0")/.."
[ -f target/dasu-1.0.jar ] && [ -f target/classpath.txt ] || mvn -q -DskipTests package
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "target/dasu-1.0-host.jar:$(cat target/classpath.txt)" \
	org.gudy.azureus2.host.Launcher target/dasu-1.0.jar "${2:-$HOME/.dasu-plugin}" "$1"
