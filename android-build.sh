#!/bin/sh
# Called by Maven (generate-sources). Turns unpacked AARs into class-path entries and
# one aapt (v1) resource package + library R classes + Robolectric test_config.properties.
set -eu
BASE=$(cd "$(dirname "$0")" && pwd)
T="$BASE/target"
APP_PKG="$1"                       # e.g. com.melderix
ANDROID_JAR="${2:-/usr/share/android-framework-res/framework-res.apk}"   # aapt -I
JAVAC="${JAVA_HOME:+$JAVA_HOME/bin/}javac"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/r-classes"

# 0) explode the .aar files copied by maven-dependency-plugin (its unpack goal has no 'aar' archiver)
for s in main test; do
  for a in "$T/aar/$s"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"; [ -d "$d" ] && continue
    unzip -qo "$a" -d "$d"
    [ -d "$d/res" ] || continue
    # AAR res is written for aapt2; rewrite the aapt2-only bits so aapt v1 accepts it:
    #  android:lStar (API 31) -> local attr android_lStar (same R field name ColorStateListItem_android_lStar);
    #  <id name=x/> -> <item type="id"/>; no format= on android: attrs; <dimen>N%</dimen> -> <item type="dimen">; <macro> inlined
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name=\("[^"]*"\)>\([-0-9.]*%\)</dimen>#<item name=\1 type="dimen">\2</item>#g' {} +
    # resources for API > 29 would need a newer framework-res to link against: drop them
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    # aapt2 accepts forward @id/ references; aapt v1 wants @+id/
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    if grep -qs '<macro ' "$d/res/values/values.xml"; then
      sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#p' \
        "$d/res/values/values.xml" > "$d/macros.sed"
      sed -i '/<macro /d' "$d/res/values/values.xml"
      find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +
      find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +
    fi
  done
done

# 1) classes.jar (+ libs/*.jar) of every AAR -> target/classes (main) / target/test-classes (test-only)
unzip_aar_classes() {  # $1 = dir of unpacked aars, $2 = destination
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done; return 0
}
unzip_aar_classes "$T/aar/main" "$T/classes"
unzip_aar_classes "$T/aar/test" "$T/test-classes"

# 2) library res dirs + packages (only AARs with a non-empty R.txt get an R class)
RES=""; PKGS=""
for d in "$T"/aar/main/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
  fi
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS="$PKGS:$pkg"; fi
done
PKGS=${PKGS#:}

# 3) one aapt v1 run
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES \
  -I "$ANDROID_JAR" -F "$T/app.ap_" -J "$T/generated-sources/r" --extra-packages "$PKGS"

# 4) the app's own R is hand-written in src/main/java (its numbers pinned by res/values/public.xml):
#    every field that aapt's R shares with it must have the same number; then drop aapt's copy and
#    compile the library R classes
APP_DIR=$(echo "$APP_PKG" | tr . /)
r_fields() {  # "class.field decimal" for each int field of an R.java, sorted
  sed -n -e 's/.*static final class \([A-Za-z_]*\).*/#\1/p' \
    -e 's/.*public static \(final \)\{0,1\}int \([A-Za-z0-9_]*\) *= *\([0-9a-fx]*\);.*/\2 \3/p' "$1" |
    awk '/^#/ { c = substr($0, 2); next } { print c "." $1, $2 }' |
    while read -r k v; do echo "$k $((v))"; done | LC_ALL=C sort
}
r_fields "$T/generated-sources/r/$APP_DIR/R.java" > "$T/r-aapt.txt"
r_fields "$BASE/src/main/java/$APP_DIR/R.java" > "$T/r-app.txt"
LC_ALL=C join "$T/r-app.txt" "$T/r-aapt.txt" > "$T/r-both.txt"
if awk '$2 != $3 { print "R.java and aapt disagree: " $1 " " $2 " (R.java) " $3 " (aapt)"; bad = 1 } END { exit bad }' "$T/r-both.txt"; then
  echo "R check: $(wc -l < "$T/r-both.txt") resource ids of R.java agree with aapt's R"
else
  exit 1
fi
rm -f "$T/generated-sources/r/$APP_DIR/R.java"
find "$T/generated-sources/r" -name '*.java' > "$T/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$T/r-sources.txt" 2>&1 | grep -v 'bootstrap\|release 8\|^warning\|^[0-9] warning' || true

# 5) Robolectric binary-resources config
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
P
