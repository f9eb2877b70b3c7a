#!/usr/bin/env bash
# Builds the example update site (default: target/site) from features.txt, the sources under features/
# and the handler jars of the build (run `mvn package` first).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
site=${1:-$root/target/site}
rm -rf "$site"
mkdir -p "$site/features"
site=$(cd "$site" && pwd)

echo '<?xml version="1.0" encoding="UTF-8"?>' > "$site/site.xml"
echo '<site>' >> "$site/site.xml"
grep -v '^#' "$here/features.txt" | while read -r id part handler src; do
	tmp=$(mktemp -d)
	cp "$root/${part}_installhandler/target/installhandler.jar" "$tmp/"
	echo "Example feature $id" > "$tmp/feature.txt"
	archives=$site/features/${id}_1.0.0
	mkdir -p "$archives"
	data=""
	if [ "$src" != - ]; then
		find "$here/features/$src" -maxdepth 1 -type f -exec cp {} "$tmp/" \;
		for dir in "$here/features/$src"/data/*/; do
			[ -d "$dir" ] || continue
			name=$(basename "$dir")
			(cd "$dir" && zip -qr "$archives/$name.zip" .)
			data="$data<data id=\"$name.zip\"/>"
		done
		if [ "$src" = ad.outside ]; then   # its one entry, ../outside.txt, resolves outside the target
			mkdir "$tmp/in"
			(cd "$tmp/in" && zip -q "$archives/outside.zip" ../outside.txt)
			rm -r "$tmp/in"
			data="<data id=\"outside.zip\"/>"
		fi
	fi
	cat > "$tmp/feature.xml" <<-END
	<?xml version="1.0" encoding="UTF-8"?>
	<feature id="$id" label="Example $id" version="1.0.0" image="feature.txt">
		<install-handler library="installhandler.jar" handler="com.ibm.mby.installhandler.$handler"/>
		<license>Example feature, no licence terms.</license>
		$data
	</feature>
	END
	(cd "$tmp" && jar cfM "$site/features/${id}_1.0.0.jar" .)
	rm -r "$tmp"
	echo "	<feature url=\"features/${id}_1.0.0.jar\" id=\"$id\" version=\"1.0.0\"/>" >> "$site/site.xml"
done
echo '</site>' >> "$site/site.xml"
echo "site: $site"
