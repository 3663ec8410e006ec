#!/bin/bash
# The start: starts the stand-in servers of stubs/ and runs the app under Robolectric, its host here
# (src/test/java/com/bratetix/taobaobei/host/StartApp.java), from its launcher intent; each screen it reaches
# is printed and saved as a PNG in target/screens.
# Usage: bash tools/start.sh [ActivityClass [key=value,key=value [mobile[:password]]]]
#   e.g. bash tools/start.sh module.personal.Personal2Activity "" 13800000001
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/run.sh start
trap 'bash stubs/run.sh stop' EXIT
rm -rf target/screens
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="${1:-}" -Dstart.extras="${2:-}" -Dstart.user="${3:-}" \
  -Djavax.net.ssl.trustStore=/tmp/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  | grep -oE '(screen|signed in|intent outside).*' || true
