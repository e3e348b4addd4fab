#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpack the AAR dependencies onto the class paths,
# make R and the resource table with aapt, build the native stand-in library, and tell
# Robolectric where the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
unpack() { # aar-folder classes-destination
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    if [ "$1" = compile ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
}
unpack compile "$target/classes"
unpack test "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libndkVideoClient.so" "$base/stubs/native/ndkVideoClient.c"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.taldavo.android.member
PROPS
