#!/usr/bin/env bash
# Makes R with Debian's aapt (v1): the app's resources and those of the libraries, one .ap_ for
# Robolectric, R.java for the app and for each library package whose code reads its own R, and
# the test_config.properties that points Robolectric at them.
# Usage: make-r.sh <root> <app target dir> <library resource folders...>
set -euo pipefail
root=$1 target=$2
shift 2
work=$target/aapt
rm -rf "$work" && mkdir -p "$work/manifest" "$target/generated-sources/r"
# The merged manifest: the app's, plus the libraries' activities that tests open; less the
# foreground service type specialUse (API 34), which the Android 10 aapt does not know.
sed -e 's#android:foregroundServiceType="specialUse"##' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$work/manifest/AndroidManifest.xml"
args=() packages=()
for dir in "$@"; do
  for lib in "$dir"/*/; do
    [ -d "$lib/res" ] || continue
    args+=(-S "$lib/res")
    if [ -s "$lib/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$work/manifest/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${args[@]}" \
  -J "$target/generated-sources/r" -F "$work/resources.ap_" --extra-packages "$extra"
# aapt v1 drops android:lStar (API 31); androidx.core's ColorStateList reader still asks for it.
core_r=$target/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ]; then
  lstar=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core_r")
  sed -i "s#\(public static final int ColorStateListItem_lStar=$lstar;\)#\1\n        public static final int ColorStateListItem_android_lStar=$lstar;#" "$core_r"
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/manifest/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.velvinor.hotspot
PROPS
