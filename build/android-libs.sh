#!/usr/bin/env bash
# Does here what the Android Gradle plugin does in a phone build, which Maven can't: unpacks the
# libraries that pom.xml copied (AARs and jars) onto the class path, links their resources and the
# app's with Debian's aapt2, and writes the libraries' R classes. The first commit's R.java stays
# the app's R: its ids are handed to aapt2 as stable ids, so the linked resources keep them.
# Run by Maven in generate-sources; it does nothing while its output is newer than its inputs.
set -euo pipefail
cd "$(dirname "$0")/.."
LIBS=target/android-libs
OUT=target/android-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$OUT/done
if [ -f "$STAMP" ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer "$STAMP")" ]; then
  exit 0
fi
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT" && mkdir -p "$OUT/flat" "$OUT/gen" target/classes target/test-classes

# Classes of each jar, and of each AAR's classes.jar and libs/*.jar. META-INF stays: Kotlin finds
# top-level functions through the *.kotlin_module files in it.
unpack_jar() { unzip -qo "$1" -d "$2"; }
packages=()
for kind in main test; do
  classes=target/classes; [ $kind = test ] && classes=target/test-classes
  for lib in "$LIBS/$kind"/*; do
    name=$(basename "${lib%.*}")
    case "$lib" in
      *.jar) unpack_jar "$lib" "$classes" ;;
      *.aar)
        dir=$OUT/aar/$name
        mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar" "$classes"; done
        if [ $kind = main ] && [ -d "$dir/res" ]; then
          aapt2 compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi ;;
    esac
  done
done

# Debian's framework-res.apk is API 29's: core 1.13 needs android:attr/lStar too, at its real id.
mkdir -p "$OUT/lstar/res/values"
echo '<manifest package="android"/>' > "$OUT/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$OUT/lstar/res/values/lstar.xml"
aapt2 compile --dir "$OUT/lstar/res" -o "$OUT/lstar.zip"
aapt2 link -x -o "$OUT/lstar.apk" --manifest "$OUT/lstar/AndroidManifest.xml" "$OUT/lstar.zip"

# R.java's ids, as aapt2 reads stable ids (style names have '.' where R has '_').
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub(/_/, ".", name); sub(/;/, "", $6)
                           print "com.dorledor.app:" type "/" name " = " $6 }' \
  src/main/java/com/dorledor/app/R.java > "$OUT/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$OUT/app.zip"
# Every input is an overlay, as libraries define the same resource (OneSignal's keep rules), and
# the app's comes last. --custom-package names a library, so R is written for the libraries alone.
aapt2 link -o "$OUT/resources.apk" --manifest src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$OUT/lstar.apk" --auto-add-overlay --stable-ids "$OUT/stable-ids.txt" \
  --java "$OUT/gen" --custom-package androidx.appcompat \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  $(printf -- '-R %s ' "$OUT"/flat/*.zip "$OUT/app.zip")
javac -nowarn -d target/classes $(find "$OUT/gen" -name R.java)

# Robolectric finds the app's manifest and linked resources through this file.
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/resources.apk
android_custom_package=com.dorledor.app
EOF
touch "$STAMP"
