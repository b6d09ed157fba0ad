#!/usr/bin/env bash
# Builds the plug-in and starts an Eclipse 4.26 workbench with it (host: host/setup.sh).
#   SOLROTOR_WORKSPACE  the workspace (default ~/solrotor-workspace)
#   SCM_REPOSITORY      the local stand-in repository (default ~/.scm-repository; made from the
#                       seed in stubs/ on first use)
# Without a DISPLAY it starts Xvfb on :77 (screenshots: DISPLAY=:77 import -window root x.png).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package
bash host/setup.sh target/host target/com.solrotor.eclipse.ui_1.0.0.jar
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :77 -screen 0 1280x900x24 >/dev/null 2>&1 &
  trap "kill $! 2>/dev/null" EXIT
  export DISPLAY=:77
  sleep 2
fi
java -Dscm.repository="${SCM_REPOSITORY:-$HOME/.scm-repository}" -jar "$(cat target/host/launcher)" \
  -configuration target/host/configuration -data "${SOLROTOR_WORKSPACE:-$HOME/solrotor-workspace}" \
  -application org.eclipse.ui.ide.workbench -consoleLog -nosplash "$@"
