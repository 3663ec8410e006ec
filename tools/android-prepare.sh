#!/bin/bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars and makes R with aapt.
# - each AAR's classes.jar (and libs/*.jar) goes into target/classes, test-only AARs into target/test-classes;
# - R classes of the app and of every AAR with resources go to target/generated-sources/r;
# - the linked resource package target/resources.ap_ is what Robolectric loads.
set -euo pipefail
FRAMEWORK="$1"
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar-file destination-classes-dir
  local d="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qqo "$j" -d "$2" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# resource dirs of the main AARs, larger R.txt first; their packages get R classes too
RES=() PKGS=()
for d in $(for a in "$T"/aars/main/*.aar; do
             d="$T/aar/$(basename "$a" .aar)"; echo "$(wc -l < "$d/R.txt" 2>/dev/null || echo 0) $d"
           done | sort -rn | awk '$1 > 0 {print $2}'); do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
