#!/usr/bin/env bash
# Maven build step (generate-sources): puts each AAR's classes.jar on the class path and makes R
# and the resource APK with Debian's aapt.
#   $1: Maven's target folder. The AARs were copied to $1/aar by maven-dependency-plugin.
set -euo pipefail
target=$1
aar=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"

# Maven leaves AARs off the class path: their classes go into target/classes, which javac and
# the tests both read.
res=() packages=()
for file in "$aar"/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$file" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    packages+=("$package")
    # androidx repeats the support library's attributes in other formats; only its R is needed.
    case $package in androidx.*) ;; *) res+=(-S "$dir/res") ;; esac
  fi
done

# One R for the app and, under their own packages, for each library whose code reads its R.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

# Robolectric reads the manifest and the binary resources from here.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valtador.sheepong
PROPS
