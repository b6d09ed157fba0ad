#!/usr/bin/env bash
# Builds the plug-in and its test fragment and runs the tests inside the Eclipse 4.26 host
# (host/setup.sh), on a new workspace and a new stand-in repository. Prints "N passed, N failed"
# last; exits non-zero when a test fails. Without a DISPLAY it starts Xvfb on :78.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package
bash host/setup.sh target/host-tests target/com.solrotor.eclipse.ui_1.0.0.jar target/com.solrotor.eclipse.ui_1.0.0-tests.jar
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :78 -screen 0 1280x900x24 >/dev/null 2>&1 &
  trap "kill $! 2>/dev/null" EXIT
  export DISPLAY=:78
  sleep 2
fi
run="$(mktemp -d)"
java ${TESTS:+-Dtests=$TESTS} -Dscm.repository="$run/repository" -jar "$(cat target/host-tests/launcher)" \
  -configuration target/host-tests/configuration -data "$run/workspace" \
  -application com.solrotor.eclipse.ui.testapplication -consoleLog -nosplash 2>&1 | tee target/tests.log
rm -rf "$run"
last="$(grep -E '^[0-9]+ passed, [0-9]+ failed$' target/tests.log | tail -1)"
[ -n "$last" ] || { echo "0 passed, 1 failed (the test run did not finish)"; exit 1; }
case "$last" in *" 0 failed") exit 0 ;; *) exit 1 ;; esac
