#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) with the project basedir.
# 1. npm ci (only when node_modules lacks Capacitor)  2. unzip AARs copied by maven-dependency-plugin
# 3. normalise aapt2-only syntax in AAR res  4. unzip classes.jar into target/classes (test AARs -> target/test-classes)
# 5. merge assets  6. aapt v1 -> target/generated-sources/r/**/R.java + target/resources.ap_
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
CAP=$B/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if [ ! -f "$CAP/java/com/getcapacitor/Bridge.java" ]; then
  # package-lock.json pins the versions; npm fetches them by name from the configured registry
  (cd "$B" && npm ci --prefer-offline --no-audit --no-fund --loglevel=error)
fi

# unzip exits 11 when an -x pattern matches nothing
uz() { unzip -q -o "$@" 2> >(grep -v "excluded filename not matched" >&2) || [ $? -eq 11 ]; }

unpack() { # $1 = dir of .aar files, $2 = unpack root, $3 = classes output dir
  mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$2/$n
    if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
      rm -rf "$d"; uz "$f" -d "$d" -x 'jni/*'
      if [ -d "$d/res" ]; then
        # aapt v1 rejects two aapt2-only forms: <id name=".."/> and format="" on android: attrs
        find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
        # aapt v1 does not accept forward references @id/x to an id declared later as @+id/x
        find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
      fi
      touch "$d/.stamp"
    fi
    if [ -f "$d/classes.jar" ]; then uz "$d/classes.jar" -d "$3" -x 'META-INF/MANIFEST.MF'; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then uz "$j" -d "$3" -x 'META-INF/MANIFEST.MF'; fi; done
  done
}
unpack "$T/aar-files/main" "$T/aars" "$T/classes"
unpack "$T/aar-files/test" "$T/test-aars" "$T/test-classes"

# assets: Capacitor's native-bridge.js + the app's own (app wins)
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
cp -r --preserve=timestamps "$CAP/assets/." "$T/merged-assets/"
if [ -d "$B/src/main/assets" ]; then cp -r --preserve=timestamps "$B/src/main/assets/." "$T/merged-assets/"; fi

# up to date? (no input newer than the last resources.ap_) -> keep R.java so javac can skip
if [ -f "$T/resources.ap_" ] && [ -f "$T/generated-sources/r/education/layers/app/R.java" ] && \
   [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" "$B/src/main/assets" "$CAP/res" "$CAP/assets" \
              "$T"/aars/*/.stamp "$0" -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  exit 0
fi

# resource dirs: app first (left-most wins), then every AAR, then Capacitor
RES=(-S "$B/src/main/res")
for d in "$T"/aars/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && RES+=(-S "$d"); done
RES+=(-S "$CAP/res")
# R classes for every library whose classes.jar references its own <package>/R$..., plus Capacitor and Portal
PKGS=$(for d in "$T"/aars/*/; do
         [ -s "$d/R.txt" ] && [ -f "$d/classes.jar" ] || continue
         pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
         if { unzip -p "$d/classes.jar" '*.class' || true; } | grep -a -q "${pkg//.//}/R\\$"; then echo "$pkg"; fi
       done | sort -u | tr '\n' ':')
PKGS=${PKGS}com.getcapacitor.android:digital.layers.Portal

rm -rf "$T/generated-sources/r" "$T/resources.ap_"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>values-v31' \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES[@]}" \
  -A "$T/merged-assets" \
  -J "$T/generated-sources/r" \
  --custom-package education.layers.app \
  --extra-packages "$PKGS" \
  -F "$T/resources.ap_" 2>&1 | grep -v "skipping dir 'values-v31'" || true
test -f "$T/resources.ap_" && test -f "$T/generated-sources/r/education/layers/app/R.java"
