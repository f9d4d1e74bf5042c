#!/usr/bin/env bash
# Packages the app's resources with every AAR's (Debian's aapt v1, linked against Debian's framework-res),
# compiles no app R (the app keeps its own R.java, pinned by res/values/public.xml), keeps the library R
# classes, and points Robolectric at the result through test_config.properties.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$app"); t="$app/target"
gen="$t/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen" "$t/assets" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for d in "$root"/android-libs/target/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$t/resources.ap_"
rm -f "$gen/com/elvevia/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.elvevia.app
PROPS
