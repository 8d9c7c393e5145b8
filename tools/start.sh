#!/usr/bin/env bash
# Starts the app in its host: Robolectric plays Android, with the stand-ins of stubs/ for the
# device, the radio and (live) the gateway server. PNGs of the screens go to target/host-run/.
#   bash tools/start.sh mock 40         Mock mode, 40 s
#   bash tools/start.sh live 60 [code]  the stand-in server with stubs/jobs.json; optional result
#                                       code for the radio's sent callbacks (default -1, RESULT_OK)
# MVN_ARGS=-o for an offline Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=${1:-mock}
seconds=${2:-30}
mvn -q ${MVN_ARGS:-} test-compile
mvn -q ${MVN_ARGS:-} dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/host-classpath.txt >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" \
  com.renlania.gateway.stubs.HostHarness "$mode" "$seconds" ${3:+"$3"}
