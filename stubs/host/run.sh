#!/bin/bash
# Starts the app as a phone would, under Robolectric, against the CMS stand-in (stubs/cms), and
# lets you walk it by typed commands:  stubs/host/run.sh [DEEP-LINK-URI]
# e.g. stubs/host/run.sh 'zalsatia.vr://channel_id=11'
set -e
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt \
  -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" standin.host.AppHost "$@"
