#!/usr/bin/env bash
# Build step run by Maven (pom.xml) in generate-sources: unpacks the AARs that the dependency
# plugin listed, puts their classes on the class path (main ones into target/classes, test ones
# into target/test-classes), and makes the R classes and resources.ap_ with Debian's aapt.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(dirname "$target")
framework=/usr/share/android-framework-res/framework-res.apk
main_aars=":$(cat "$target/aars-main.txt"):"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=()
IFS=: read -ra aars < "$target/aars-all.txt" || true
for aar in "${aars[@]}"; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    dest="$target/test-classes"
    [[ "$main_aars" == *":$aar:"* ]] && dest="$target/classes"
    [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$dir/classes.jar")
    if [[ "$dest" == "$target/classes" && -d "$dir/res" ]]; then
        # aapt v1 reads neither <id name=.../>, nor a format on android: attributes, nor a forward @id
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
            -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" -S "$base/src/main/res" "${res_dirs[@]}" \
    --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evtenor.smartzt_x1
EOF
