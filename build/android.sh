#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# unpacks the AARs' classes onto the class paths, merges the manifests, links the resources with
# Debian's aapt (making the R classes), and writes Robolectric's test_config.properties.
# Also makes the host names and TLS key that point the app's fixed server names at the
# account-server stand-in on this machine.
# Argument 1: the class path of the manifest merger.
set -euo pipefail
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"

res_args=()
packages=()
manifests=()
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; fi
    done
    manifests+=("$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    dir="$target/aar/test-$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-classes" || [ $? -eq 11 ]; fi
done

java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(IFS=:; echo "${manifests[*]}")" --property PACKAGE=com.lanvetor \
    --out "$target/AndroidManifest.xml" >/dev/null

aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --custom-package login.facebook.com.nativelogin_poker \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=login.facebook.com.nativelogin_poker
EOF

# The app's server names resolve to this machine, where the stand-in listens.
hosts="utils.brand.example static.brand.example online.brand.example utils.registration-service.example"
echo "127.0.0.1 $hosts" > "$target/hosts"
if [ ! -f "$target/stand-in.p12" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext "san=${san%,}" -keystore "$target/stand-in.p12" -storetype PKCS12 \
        -storepass stand-in -keypass stand-in >/dev/null 2>&1
fi
