#!/usr/bin/env sh
# Builds every module and runs the tests with the Temurin JDK (Java 21 or newer). The start test
# runs the host stand-in, a Swing program: without a display it runs under xvfb-run when that is
# installed (and is skipped otherwise).
set -e
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/javac" --version 2>/dev/null | grep -qE 'javac (2[1-9]|[3-9][0-9])'; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -n 1)
  export JAVA_HOME
fi
if [ -z "${DISPLAY:-}" ] && command -v xvfb-run >/dev/null 2>&1; then
  exec xvfb-run -a -s "-screen 0 1280x900x24" mvn -B -q verify "$@"
fi
exec mvn -B -q verify "$@"
