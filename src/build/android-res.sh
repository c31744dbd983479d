#!/usr/bin/env bash
# Runs inside the Maven build (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin has copied the AAR files into target/aars (main) and
# target/test-aars (test-only).  It unzips each AAR, then
#   1. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes
#      (main) or target/test-aar-classes (test-only),
#   2. runs aapt (Debian package `aapt`) once over the app's res and every AAR's res,
#      producing R.java for the app and for every AAR package (--extra-packages)
#      plus the binary resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

extract_classes() { # aar-dir dest
  local d=$1 dest=$2 j
  mkdir -p "$dest"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
  done
  return 0
}

unpack_aars() { # dir-of-.aar-files -> dir/<name>/ per AAR
  local a
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    rm -rf "${a%.aar}"
    unzip -q -o "$a" -d "${a%.aar}"
  done
  return 0
}
unpack_aars "$OUT/aars"
[ -d "$OUT/test-aars" ] && unpack_aars "$OUT/test-aars"

res_args=()
pkgs=()
for d in "$OUT"/aars/*/; do
  d=${d%/}
  extract_classes "$d" "$OUT/classes"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 / framework-res of Android 10 (API 29) knows no android:lStar (API 31),
    # which androidx.core >= 1.7 references in a declare-styleable: drop it.
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
    # aapt 1 does not know aapt2's short <id name="x"/> form: rewrite to <item type="id">.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    res_args+=(-S "$d/res")
  fi
done
if [ -d "$OUT/test-aars" ]; then
  for d in "$OUT"/test-aars/*/; do extract_classes "${d%/}" "$OUT/test-aar-classes"; done
fi

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.ralnodor.twsgi' | paste -sd: -)
mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
