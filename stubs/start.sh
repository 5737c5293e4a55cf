#!/bin/bash
# Starts the app in Robolectric (the host: stubs/start) against the game server stand-in; typed lines stand in for
# the touch screen and keys: tap X Y, click NAME, back, wait MS, quit. Arguments are the stand-in's settings.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Xss4m --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/aar/classes.jar" \
    com.zendedex.standin.start.Start "$@"
