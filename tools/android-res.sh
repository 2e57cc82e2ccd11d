#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) as:
#   tools/android-res.sh <project.basedir> <project.build.directory>
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files (main) and
#    target/test-aar-files (test) into target/aar/<name>/,
# 2. puts their classes.jar contents into target/classes (main) / target/test-classes (test),
# 3. runs aapt v1 once over app res + every library res -> target/resources.ap_ (for Robolectric)
#    and R.java for the app package and every library package (same ids) -> target/generated-sources/r.
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
need() { echo "android-res.sh: $1 missing; run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
command -v "$AAPT" >/dev/null || need aapt
command -v unzip >/dev/null || need unzip
[ -f "$FRAMEWORK_RES" ] || need "$FRAMEWORK_RES"

unpack() { # $1: dir with *.aar   $2: class output dir
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    d="$OUT/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit 11 = "nothing matched the -x pattern" (jar without META-INF): fine
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
rm -rf "$OUT/aar"
unpack "$OUT/aar-files" "$OUT/classes"
unpack "$OUT/test-aar-files" "$OUT/test-classes"

# Library res dirs (only main AARs; test AARs have none) and library packages for R classes.
res_args=() ; pkgs=()
for f in "$OUT"/aar-files/*.aar; do
  d="$OUT/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

app_res=() ; assets=()
[ -d "$BASE/src/main/res" ] && app_res=(-S "$BASE/src/main/res")      # first -S wins over later ones
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

rm -rf "$OUT/generated-sources/r" && mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
echo "android-res.sh: $(ls "$OUT"/aar-files/*.aar | wc -l) AARs, R for app + $(echo "$extra" | tr ':' '\n' | wc -l) library packages, $(stat -c %s "$OUT/resources.ap_") byte resources.ap_"
