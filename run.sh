#!/bin/bash
# Builds the plug-ins, assembles an Eclipse runtime under target/runtime and starts the IDL workbench.
#   ./run.sh        build and start the workbench in the IDL perspective
#   ./run.sh test   build, start with the test fragment, run every test, exit non-zero on a failure
# Without a display it runs under Xvfb.
set -e
cd "$(dirname "$0")"
MODE=${1:-start}
ROOT=$PWD
RT=$ROOT/target/runtime

mvn -q -B -Dstyle.color=never package

# Wrap the jars that are not bundles (see README).
WRAP=$ROOT/target/wrap
if [ ! -f "$WRAP/org.apache.batik.css-1.17.0.jar" ]; then
	cat > "$WRAP/org.apache.batik.css.bnd" <<EOF
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.17.0
-includeresource: @batik-css-1.17.jar, @batik-util-1.17.jar, @batik-constants-1.17.jar, @batik-i18n-1.17.jar, @batik-shared-resources-1.17.jar, @xmlgraphics-commons-2.9.jar, @xml-apis-ext-1.3.04.jar
-exportcontents: org.w3c.css.sac.*;version=1.3.0, org.apache.batik.*;version=1.17.0, org.w3c.dom.smil, org.w3c.dom.svg
Import-Package: *;resolution:=optional
-nouses: true
EOF
	cat > "$WRAP/org.apache.commons.jxpath.bnd" <<EOF
Bundle-SymbolicName: org.apache.commons.jxpath
Bundle-Version: 1.3.0
-includeresource: @commons-jxpath-1.3.jar
-exportcontents: org.apache.commons.jxpath.*;version=1.3.0
Import-Package: *;resolution:=optional
-nouses: true
EOF
	(cd "$WRAP" && java -jar bnd.jar bnd org.apache.batik.css.bnd org.apache.commons.jxpath.bnd)
fi

# The bundle list: every jar with a Bundle-SymbolicName, the originals of the wrapped ones left out.
rm -rf "$RT/configuration"
mkdir -p "$RT/configuration"
BUNDLES=""
OSGI=""
for JAR in "$ROOT"/target/jars/*.jar "$WRAP"/org.apache.*.jar "$ROOT"/target/bundles/*.jar; do
	NAME=$(basename "$JAR")
	case "$NAME" in
		org.eclipse.osgi-[0-9]*) OSGI=$JAR; continue ;;
		org.eclipse.equinox.launcher-[0-9]*) LAUNCHER=$JAR; continue ;;
		commons-jxpath-*) continue ;;
		com.cyroro.idldt.tests_*) [ "$MODE" = test ] || continue ;;
	esac
	unzip -p "$JAR" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName' || continue
	case "$NAME" in
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) START='@2\:start' ;;
		org.eclipse.core.runtime-*) START='@start' ;;
		*) START='' ;;
	esac
	BUNDLES="$BUNDLES,reference\:file\:$JAR$START"
done
cat > "$RT/configuration/config.ini" <<EOF
osgi.bundles=${BUNDLES#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.product=com.cyroro.idldt.core.ui.product
osgi.instance.area.default=$RT/workspace
EOF

DATA=$RT/workspace
[ "$MODE" = test ] && DATA=$RT/test-workspace && rm -rf "$DATA"
# The stand-in keeps its per-user files (preferences, macros) under a home of the test run's own.
[ "$MODE" = test ] && export IDLSTANDIN_HOME=$RT/test-home && rm -rf "$IDLSTANDIN_HOME"
export IDL_DIR=$ROOT/target/idl
# The launcher stops the framework (and with it the interpreter) and ends the process when the
# workbench closes; the framework's own main leaves them running.
CMD=(java ${TESTS:+-Dtests=$TESTS} -Dosgi.framework=file:$OSGI -cp "$LAUNCHER" org.eclipse.equinox.launcher.Main
	-configuration "$RT/configuration" -data "$DATA" -consoleLog -clearPersistedState)
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}"
fi
exec "${CMD[@]}"
