#!/bin/bash
# Builds, starts the stand-in API server on 127.0.0.1 unless it is running, and starts the app under
# Robolectric from its manifest (stubs/host/java/stubs/start/Start.java), printing each screen.
# Usage: ./start.sh [--tv] [--seconds N]     (ports: HTTPS_PORT, default 8443; DOT_PORT, default 8853)
set -e
cd "$(dirname "$0")"
HTTPS_PORT=${HTTPS_PORT:-8443}
DOT_PORT=${DOT_PORT:-8853}
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/start.classpath -DincludeScope=test -DexcludeTypes=aar
CP="target/test-classes:target/classes:$(cat target/start.classpath)"
if ! (exec 3<>/dev/tcp/127.0.0.1/"$HTTPS_PORT") 2>/dev/null; then
    java -cp "$CP" -Dstandin.keystore=target/stub-tls/keystore.p12 stubs.server.ApiStandInServer \
        serve "$HTTPS_PORT" "$DOT_PORT" > target/standin.log 2>&1 &
    server=$!
    until grep -q https target/standin.log; do kill -0 $server || { cat target/standin.log; exit 1; }; sleep 0.2; done
    cat target/standin.log
fi
exec java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED --add-exports=java.base/jdk.internal.access=ALL-UNNAMED \
    -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 -Dstandin.keystore=target/stub-tls/keystore.p12 \
    -cp "$CP" stubs.start.Start --dot-port "$DOT_PORT" "$@"
