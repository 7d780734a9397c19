#!/bin/bash
# Starts the plug-in in Debian's Eclipse 4.26 workbench, with the GDB stand-in session on
# stubs/target.c. Lines typed here go to GDB. Settings (environment): LIVEWATCH_NO_LIVE_DATA=true
# starts the session without the live data service; LIVEWATCH_PROGRAM=none starts no session.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
RT=$PWD/target/runtime
rm -rf "$RT" && mkdir -p "$RT/plugins" "$RT/configuration" "$RT/maven"
gcc -g -O0 -o target/target stubs/target.c

for a in org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
		org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
		org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72; do
	mvn -q dependency:copy -Dartifact=$a -DoutputDirectory="$RT/maven"
done

header() { # header JAR NAME: a main attribute of the jar's manifest
	unzip -p "$1" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g' \
		| sed -n "s/^$2: *\([^;]*\).*/\1/p"
}
bundles=""
for jar in $(ls /usr/lib/eclipse/plugins/*.jar | grep -v -e launcher -e org.eclipse.osgi.services) \
		/usr/share/java/{org.apache.felix.scr,icu4j,jna,jna-platform,atinject-jsr330-api,geronimo-annotation-1.3-spec,servlet-api,commons-jxpath,sac,batik-css,batik-util,batik-i18n,batik-gui-util,xz}.jar \
		"$RT"/maven/*.jar target/com.st.stm32cube.ide.mcu.livewatch-1.0.0.jar; do
	name=$(header "$jar" Bundle-SymbolicName)
	ln -s "$(readlink -f "$jar")" "$RT/plugins/${name}_$(header "$jar" Bundle-Version).jar"
	case $name in
	org.eclipse.osgi|org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event|org.eclipse.core.runtime) ;;
	*) bundles="$bundles,$name" ;;
	esac
done
# Debian's SWT says 3.114.100 while jface.text needs 3.117 or later: a copy that says 3.121.0
swt=/usr/share/java/org.eclipse.swt-4.x.jar
cp "$swt" "$RT/swt.jar" && mkdir -p "$RT/swt/META-INF"
unzip -p "$swt" META-INF/MANIFEST.MF | sed 's/^Bundle-Version: .*/Bundle-Version: 3.121.0/' > "$RT/swt/META-INF/MANIFEST.MF"
(cd "$RT/swt" && jar --update --file "$RT/swt.jar" --manifest META-INF/MANIFEST.MF 2>/dev/null)
ln -s "$RT/swt.jar" "$RT/plugins/org.eclipse.swt_3.121.0.jar"
bundles="$bundles,org.eclipse.swt"

cat > "$RT/configuration/config.ini" <<CONFIG
osgi.syspath=$RT/plugins
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles.defaultStartLevel=4
osgi.bundles=org.eclipse.equinox.common@2:start,org.apache.felix.scr@2:start,org.eclipse.equinox.event@2:start,org.eclipse.core.runtime@start$bundles
CONFIG

program=${LIVEWATCH_PROGRAM:-$PWD/target/target}
[ "$program" = none ] && settings="" || settings="-Dlivewatch.program=$program"
exec java $settings -Dlivewatch.noLiveData=${LIVEWATCH_NO_LIVE_DATA:-false} \
	-jar /usr/share/java/equinox-launcher.jar \
	-install "$RT" -configuration "$RT/configuration" -data "$(mktemp -d)" -consoleLog
