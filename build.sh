#!/usr/bin/env sh
# Builds every module and runs the tests with the Temurin JDK (Java 21 or newer).
set -e
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/javac" --version 2>/dev/null | grep -qE 'javac (2[1-9]|[3-9][0-9])'; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -n 1)
  export JAVA_HOME
fi
exec mvn -B -q verify "$@"
