#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin at generate-sources):
#  1. target/build-src: links to every source under src/main/java less the files the pom keeps out;
#  2. the classes of every unpacked AAR into target/classes (Maven puts no AAR on a class path);
#  3. R.java for the app and every library package, and the compiled resources (.ap_), by Debian's aapt;
#  4. com/android/tools/test_config.properties, with which Robolectric finds those resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
keep_out=" $(echo ${1:-}) "

rm -rf "$t/build-src"
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while IFS= read -r f; do
  name=${f#./fr/jaldeza/app/}
  case "$keep_out" in *" $name "*) continue ;; esac
  mkdir -p "$t/build-src/$(dirname "$f")"
  ln -s "$base/src/main/java/$f" "$t/build-src/$f"
done

mkdir -p "$t/classes" "$t/test-aar-classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-config/com/android/tools"
unpack() { # aar-files dir, aar dir, classes dir
  for aar in "$t/$1"/*.aar; do
    d="$t/$2/$(basename "$aar" .aar)"
    [ "$d/classes.jar" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$3" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
  done
}
unpack aar-files aar "$t/classes"
unpack test-aar-files test-aar "$t/test-aar-classes"


# aapt here is v1: rewrite what it does not read in the AAR resources.
packages=(); res_args=()
for dir in "$t"/aar/*/; do
  lib=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  rm -rf "$t/aar-res/$lib"; cp -r "$dir/res" "$t/aar-res/$lib"
  find "$t/aar-res/$lib" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g'
  res_args+=(-S "$t/aar-res/$lib")
done
[ -d "$base/src/main/res" ] && res_args=(-S "$base/src/main/res" "${res_args[@]}")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'fr.jaldeza.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/jaldeza.ap_"

cat > "$t/test-config/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$t/jaldeza.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=fr.jaldeza.app
EOT
