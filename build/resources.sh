#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files into target/aar, unzips their classes
# into target/classes and links their resources with the app's through aapt2 (run by Maven in
# generate-sources). Out: target/resources.apk, the libraries' R classes in target/generated-sources/r, and the
# Robolectric config in target/test-classes/com/android/tools/test_config.properties.
# The app's own R.java stays in src/main/java: its id values are kept through --stable-ids.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/res-flat" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/res-flat" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

for file in "$out"/aar-files/*.aar; do
    dir="$out/aar/$(basename "$file" .aar)"
    unzip -q -o "$file" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
done

# Every id of R.java as "ltd.gats.gplay:type/name = 0x...", style names with dots.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;/, "", id)
       if (type == "style") gsub(/_/, ".", name)
       printf "ltd.gats.gplay:%s/%s = 0x%08x\n", type, name, id }' \
    src/main/java/ltd/gats/gplay/R.java > "$out/stable-ids.txt"

flats=() packages=()
for aar in "$out"/aar/*/; do
    name=$(basename "$aar")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o "$out/res-flat/$name.zip"
        flats+=(-R "$out/res-flat/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$out/res-flat/app.zip"

aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --auto-add-overlay --stable-ids "$out/stable-ids.txt" --min-sdk-version 21 \
    --java "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -o "$out/resources.apk" "${flats[@]}" -R "$out/res-flat/app.zip"
rm "$out/generated-sources/r/ltd/gats/gplay/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$out/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=ltd.gats.gplay
PROPS
