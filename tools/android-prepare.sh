#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources):
#   android-prepare.sh <project basedir> <build directory>
# 1. explodes every AAR that maven-dependency-plugin copied to target/android/aars/{main,test}
# 2. puts their classes (classes.jar + libs/*.jar) into target/classes (main) or target/test-classes (test)
# 3. runs aapt over the app's res/ and every AAR's res/: a resources apk that Robolectric loads
#    (binary mode) and the final symbol table R.txt (--output-text-symbols)
# 4. tools/RGen.java writes R.java for the app package (every symbol) and for each library package
#    (only the symbols of that AAR's R.txt), with the final ids: what AGP does. aapt's own
#    --extra-packages would write the full table into every package (~2.7 MB x 55 packages)
# 5. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE=${1:?basedir}
TARGET=${2:?build dir}
ANDROID=$TARGET/android
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Debian framework-res (aapt cannot read android-all 15)
GEN=$TARGET/generated-sources/r
CFG_DIR=$TARGET/generated-test-resources/android/com/android/tools

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt" >&2; exit 1; }

FRESH_RES=()   # res dirs of AARs exploded in this run: they get AarResFix'ed
explode() { # $1 = aar, $2 = classes destination; sets DIR
  local aar=$1 dest=$2 name j
  name=$(basename "$aar" .aar)
  DIR=$ANDROID/exploded/$name
  if [ ! -f "$DIR/.stamp" ] || [ "$aar" -nt "$DIR/.stamp" ]; then
    rm -rf "$DIR"; mkdir -p "$DIR" "$dest"
    unzip -qo "$aar" -d "$DIR"
    for j in "$DIR/classes.jar" "$DIR"/libs/*.jar; do
      if [ -f "$j" ]; then
        unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>&1 | { grep -v 'excluded filename not matched' >&2 || true; }
        { unzip -Z1 "$j" | grep '\.class$' | sed "s|\$| $name|" || true; } >> "$ANDROID/classes.lst"
      fi
    done
    if [ -d "$DIR/res" ]; then
      # Debian's framework-res is API 29: resources qualified for API 30+ can't link against it
      find "$DIR/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9]\(-.*\)?' -exec rm -rf {} +
      FRESH_RES+=("$DIR/res")
    fi
    touch "$DIR/.stamp"
  fi
}

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }

LIB_RES=()
LIB_RTXT=()   # package=R.txt of every library with resource symbols
mkdir -p "$ANDROID"
for aar in "$ANDROID"/aars/main/*.aar; do
  explode "$aar" "$TARGET/classes"
  if [ -d "$DIR/res" ] && [ -n "$(ls -A "$DIR/res")" ]; then LIB_RES+=(-S "$DIR/res"); fi
  # an R class is needed for every library that has resource symbols
  if [ -s "$DIR/R.txt" ]; then LIB_RTXT+=("$(pkg_of "$DIR/AndroidManifest.xml")=$DIR/R.txt"); fi
done
for aar in "$ANDROID"/aars/test/*.aar; do
  [ -f "$aar" ] && explode "$aar" "$TARGET/test-classes"
done
# two AARs with the same class: the later one (by file name) silently wins, as no Gradle build would allow
if [ -f "$ANDROID/classes.lst" ]; then
  DUPS=$(sort -u "$ANDROID/classes.lst" | awk '{print $1}' | uniq -d | wc -l)
  if [ "$DUPS" -gt 0 ]; then echo "android-prepare: WARNING $DUPS classes in more than one AAR (see $ANDROID/classes.lst)" >&2; fi
fi
if [ ${#FRESH_RES[@]} -gt 0 ]; then
  java "$BASE/tools/AarResFix.java" "${FRESH_RES[@]}"
fi

APP_PKG=$(pkg_of "$MANIFEST")

STAMP=$ANDROID/aapt.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$MANIFEST" "$APP_RES" "$ANDROID/aars" "$BASE/tools" -newer "$STAMP" -print -quit 2>/dev/null)" ] \
   && [ -z "$( [ -d "$APP_ASSETS" ] && find "$APP_ASSETS" -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: resources up to date"
else
  rm -rf "$GEN"; mkdir -p "$GEN" "$ANDROID"
  ASSETS=()
  [ -d "$APP_ASSETS" ] && ASSETS=(-A "$APP_ASSETS")
  echo "android-prepare: aapt over app + $((${#LIB_RES[@]} / 2)) library res dirs"
  # -J is needed for --output-text-symbols to write R.txt; that R.java (app package only) is not used
  rm -rf "$ANDROID/aapt-r"; mkdir -p "$ANDROID/aapt-r"
  aapt package -f -m --auto-add-overlay \
      -M "$MANIFEST" -S "$APP_RES" "${LIB_RES[@]}" "${ASSETS[@]}" \
      -I "$FRAMEWORK" \
      -J "$ANDROID/aapt-r" \
      --output-text-symbols "$ANDROID" \
      -0 arsc \
      -F "$ANDROID/resources.ap_"
  java "$BASE/tools/RGen.java" "$ANDROID/R.txt" "$GEN" "$APP_PKG" "${LIB_RTXT[@]}"
  touch "$STAMP"
fi

mkdir -p "$CFG_DIR"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$ANDROID/resources.ap_"
  [ -d "$APP_ASSETS" ] && echo "android_merged_assets=$APP_ASSETS"
  echo "android_custom_package=$APP_PKG"
} > "$CFG_DIR/test_config.properties"
