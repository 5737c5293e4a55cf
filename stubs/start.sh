#!/bin/bash
# Starts the app in Robolectric (the host: stubs/start) against the game server stand-in; typed lines stand in for
# the touch screen, keys and the device's own parts (see the README's list). Arguments are the stand-in's settings.
# `bash stubs/start.sh server [settings]` starts the game server stand-in alone.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
# Builds when a source is newer than the last build, one copy at a time; a second copy (a second player, the
# server) reuses that build rather than rebuilding under a copy that runs.
(
    flock 9
    if [ ! -f target/test-classpath.txt ] || [ -n "$(find pom.xml src stubs -newer target/test-classpath.txt -print -quit)" ]; then
        mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
    fi
) 9>target/.build-lock
main=com.zendedex.standin.start.Start
if [ "$1" = server ]; then
    main=com.zendedex.standin.server.GameServerStandIn
    shift
fi
exec java -Xss4m --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):target/aar/classes.jar" \
    $main "$@"
