#!/usr/bin/env bash
# What the Android build would do, for Maven: unpacks the aar files that Maven copied to target/aar,
# puts their classes in target/classes, packs the app's and the libraries' resources and assets
# with aapt into target/resources.ap_ (which Robolectric reads) and compiles the R classes.
set -eu
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-unpacked" "$out/generated-r"
mkdir -p "$out/aar-unpacked" "$out/generated-r" "$out/classes"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # aapt v1 rejects three forms that the newer tools accept: <id name=…> tags, a format on an
    # android: attribute inside a declare-styleable, and a layout's @id/x before its @+id/x.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-r" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/generated-r" -name '*.java')
