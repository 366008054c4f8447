#!/bin/sh
# The start: builds the game and runs it in Robolectric, reading touch commands from standard input.
# Its optional argument, a folder, is served by the stand-in server too.
if [ $# -gt 0 ]; then folder=$(cd "$1" && pwd) || exit 1; set -- "$folder"; fi
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test-classpath.txt)" \
    ru.elvetec.gamelib.GameStart "$@"
