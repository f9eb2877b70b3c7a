#!/usr/bin/env bash
# Runs the host of the handlers, the Eclipse 3.3 Update Manager's command-line application
# (org.eclipse.update.core.standaloneUpdate), with the arguments given, e.g.
#   host/run.sh -command install -featureId ID -version 1.0.0 -from file:/path/to/site/
#   host/run.sh -command listFeatures
# On first use it fetches the host's jars with Maven (host/pom.xml) and lays out an Eclipse install at
# $HOST_DIR/product/eclipse, with the stand-in product plug-in from stubs/. HOST_DIR (default
# target/host) is the install path that ADInstallHandler derives; logs/ad_install_log.txt lies there.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "${HOST_DIR:=$root/target/host}"
host=$(cd "$HOST_DIR" && pwd)
eclipse=$host/product/eclipse
osgi=$eclipse/plugins/org.eclipse.osgi_3.3.0.v20070530.jar

if [ ! -f "$osgi" ]; then
	jars=$root/target/host-jars
	[ -d "$jars" ] || mvn -q -B -f "$root/host/pom.xml" dependency:copy-dependencies \
		-Dmdep.prependGroupId=true -DoutputDirectory="$jars"
	mkdir -p "$eclipse/plugins" "$eclipse/configuration"
	for jar in "$jars"/*.jar; do
		name=$(basename "$jar" .jar)   # org.eclipse.osgi-3.3.0-v20070530 -> org.eclipse.osgi_3.3.0.v20070530
		version=${name#*-}
		cp "$jar" "$eclipse/plugins/${name%%-*}_${version//-/.}.jar"
	done
	stub=$root/stubs/com.ibm.wasexpress
	cp -r "$stub" "$eclipse/plugins/com.ibm.wasexpress_$(sed -n 's/^Bundle-Version: *//p' "$stub/META-INF/MANIFEST.MF" | tr -d '\r')"
	unzip -p "$osgi" JavaSE-1.6.profile > "$eclipse/configuration/JavaSE-1.6.profile"
	cat > "$eclipse/configuration/config.ini" <<-END
	osgi.bundles=org.eclipse.equinox.common@2:start, org.eclipse.update.configurator@3:start, org.eclipse.core.runtime@start
	osgi.bundles.defaultStartLevel=4
	osgi.java.profile=file:$eclipse/configuration/JavaSE-1.6.profile
	eclipse.stateSaveDelayInterval=1000
	END
fi

exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dosgi.install.area="file:$eclipse/" -jar "$osgi" \
	-configuration "file:$eclipse/configuration/" -data "$host/workspace" -consoleLog \
	-application org.eclipse.update.core.standaloneUpdate "$@"
