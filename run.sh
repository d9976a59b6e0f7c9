#!/usr/bin/env sh
# Starts the Cubism host stand-in with the Calnolix agent under the current display, the way the
# editor's launcher starts the editor.
#
#   ./run.sh [--no-build] [home folder]
#
# Builds every module (tests skipped; --no-build uses what is built), lays out the home folder
# (default target/calnolix-home) with the bundled plugin jars in <home>/plugins (a new home gets
# all of them, later starts refresh those still there), and runs
#   java -javaagent:framework/target/calnolix-agent.jar=home=<home>,records=stubs/cubism-host/records
#        -jar stubs/cubism-host/target/cubism-host.jar
# The home path must not contain a comma (the agent's options are comma-separated).
set -e
cd "$(dirname "$0")"
build=yes
if [ "${1:-}" = "--no-build" ]; then
  build=no
  shift
fi
home=${1:-target/calnolix-home}
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -n 1)
  export JAVA_HOME
fi
if [ "$build" = yes ]; then
  ./build.sh -DskipTests
fi
new_home=no
[ -d "$home/plugins" ] || new_home=yes
mkdir -p "$home/plugins"
home=$(cd "$home" && pwd)
# A new home gets every bundled plugin; later starts refresh only the bundled jars still in the
# folder, so a plugin the user disabled or uninstalled stays so. Other jars in the folder stay.
for jar in plugins/*/target/calnolix-plugin-*.jar; do
  if [ -f "$jar" ] && { [ "$new_home" = yes ] || [ -f "$home/plugins/${jar##*/}" ]; }; then
    cp "$jar" "$home/plugins/"
  fi
done
# The stand-in coding agent for Agent Chat is found on PATH, as the real agents are.
PATH="$(pwd)/stubs/acp-agent/bin:$PATH"
export PATH
exec "$JAVA_HOME/bin/java" \
  "-javaagent:framework/target/calnolix-agent.jar=home=$home,records=$(pwd)/stubs/cubism-host/records" \
  -jar stubs/cubism-host/target/cubism-host.jar
