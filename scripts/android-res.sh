#!/usr/bin/env bash
# Android "build system" step for Maven (run by exec-maven-plugin in the initialize phase).
#   1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#   2. puts each AAR's classes.jar (and libs/*.jar) on the class paths: extracted to target/android/aar-classes
#      (Kotlin/kapt, see pom) and hard-linked into target/classes (javac, surefire); test-only AARs
#      (androidx.test:monitor, espresso-idling-resource) are extracted into target/test-classes
#   3. runs aapt (v1, Debian package "aapt", API 29 framework) over src/main/res + every AAR's res/
#      -> target/generated-sources/r/**/R.java (app R + one R per library package, final ids)
#      -> target/android/resources.ap_   (binary resource APK for Robolectric)
#   4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#   5. links the sources to compile (src/main/java and stubs/android, less those that
#      scripts/build-excludes.txt names) into target/generated-sources/app
set -euo pipefail

BASEDIR=$(cd "${1:?usage: android-res.sh <project basedir>}" && pwd)
T="$BASEDIR/target"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
FRAMEWORK_APK=/usr/share/android-framework-res/framework-res.apk
OUT_AAR="$T/aar"            # exploded AARs
GEN="$T/generated-sources/r"
APK="$T/android/resources.ap_"

log() { echo "[android-res] $*"; }

# --- 0. tools -----------------------------------------------------------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_APK" ] || ! command -v unzip >/dev/null 2>&1; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    log "installing Debian packages aapt android-framework-res unzip"
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res unzip >/dev/null 2>&1 || {
      apt-get update -q >/dev/null 2>&1; apt-get install -y -q aapt android-framework-res unzip >/dev/null; }
  else
    echo "missing tools: run 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1
  fi
fi
unz() { unzip -qq -o "$1" -d "$2"; }

# --- 1+2. unpack AARs, classes onto the class path ----------------------------------------------
rm -rf "$OUT_AAR" "$GEN"; mkdir -p "$OUT_AAR" "$GEN" "$T/classes" "$T/test-classes" "$T/tmp" "$(dirname "$APK")"
RES_ARGS=() ; PKGS=() ; ASSET_DIRS=()
AAR_CLASSES="$T/android/aar-classes"; rm -rf "$AAR_CLASSES"; mkdir -p "$AAR_CLASSES"
for scope in main test; do
  dest="$AAR_CLASSES"; [ $scope = test ] && dest="$T/test-classes"
  shopt -s nullglob
  for aar in "$T/aar-files/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # a test-scope listing also contains the main AARs: handle each AAR once, as main if it is main
    if [ $scope = test ] && [ -e "$T/aar-files/main/$name.aar" ]; then continue; fi
    dir="$OUT_AAR/$name"; unz "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && unz "$dir/classes.jar" "$dest"
    for j in "$dir"/libs/*.jar; do unz "$j" "$dest"; done
    if [ $scope = main ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res"); PKGS+=("$pkg")
      elif [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" '*.class' 2>/dev/null || true; } | grep -a -q "${pkg//.//}/R\\$"; then
        PKGS+=("$pkg")   # no res/ of its own, but its code reads <pkg>.R (ids of its dependencies)
      fi
      [ -d "$dir/assets" ] && ASSET_DIRS+=("$dir/assets")
    fi
  done
done
rm -f "$AAR_CLASSES/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# javac and surefire get the AAR classes from target/classes (hard links, no extra disk).
# kotlinc/kapt must NOT: Kotlin cannot resolve nested library classes (TaskStackBuilder.SupportParentable, ...)
# found in its own output dir, so the pom gives Kotlin target/android/aar-classes via -classpath instead.
cp -al --remove-destination "$AAR_CLASSES"/. "$T/classes"/ 2>/dev/null || cp -a --remove-destination "$AAR_CLASSES"/. "$T/classes"/
log "unpacked $(ls "$OUT_AAR" | wc -l) AARs; ${#PKGS[@]} R packages"

# aapt2-isms in AAR values that aapt v1 rejects:
#  - format= on a framework attribute inside <declare-styleable> ('Attribute "android:alpha" has already been
#    defined', constraintlayout 2.x): aapt2 ignores it -> drop it
#  - the <id name="x"/> shorthand ('Found tag id where item is expected', lifecycle 2.3+, savedstate 1.1+)
#    -> <item type="id" name="x"/>
#  - a forward reference "@id/x" to an id that is declared (@+id/x) further down the same layout
#    ('No resource found ... @id/material_clock_period_am_button', material 1.3+) -> "@+id/x"
# The app's own res/ was written for aapt2 too, so it gets the same treatment (on a copy in target/).
RES_COPY="$T/android/res"; rm -rf "$RES_COPY"; cp -r "$APP_RES" "$RES_COPY"; APP_RES="$RES_COPY"
find "$OUT_AAR"/*/res "$APP_RES" -name '*.xml' ! -path '*/values*' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#="@id/#="@+id/#g'
find "$OUT_AAR" "$APP_RES" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
  -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# --- 3. aapt --------------------------------------------------------------------------------------
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v -x "$APP_PKG" | sort -u | paste -sd: -)
# assets: app's own last so they win
MERGED_ASSETS="$T/android/assets"; rm -rf "$MERGED_ASSETS"; mkdir -p "$MERGED_ASSETS"
for a in "${ASSET_DIRS[@]}" ; do cp -r "$a"/. "$MERGED_ASSETS"/; done
[ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS"/. "$MERGED_ASSETS"/
rm -f "$APK"
# -S order = priority (first wins): the app's res, then the libraries
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_APK" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  -A "$MERGED_ASSETS" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK"
# aapt's R.java files are ~80% javadoc (styleable docs); strip comments so kapt/kotlinc/javac parse 5x less
find "$GEN" -name R.java -print0 | xargs -0 -r perl -0777 -pi -e 's{/\*.*?\*/}{}gs'
log "aapt: R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages; $(du -h "$APK" | cut -f1) $APK"

# --- 4. Robolectric build-system API ------------------------------------------------------------
CFG="$T/test-classes/com/android/tools"; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
log "wrote $CFG/test_config.properties"

# --- 5. sources to compile ----------------------------------------------------------------------
SRC="$T/generated-sources/app"; rm -rf "$SRC"; mkdir -p "$SRC"
EXCLUDES="$BASEDIR/scripts/build-excludes.txt"
for root in "$BASEDIR/src/main/java" "$BASEDIR/stubs/android"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##') | while read -r f; do
    if [ -f "$EXCLUDES" ] && grep -qxF "$f" "$EXCLUDES"; then continue; fi
    mkdir -p "$SRC/$(dirname "$f")"; ln -f "$root/$f" "$SRC/$f" 2>/dev/null || cp "$root/$f" "$SRC/$f"
  done
done
log "sources: $(find "$SRC" -type f | wc -l) files to compile, $(grep -c . "$EXCLUDES" 2>/dev/null || echo 0) excluded"
