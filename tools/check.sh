#!/usr/bin/env bash
# Quick compile check without Maven, for work in progress:
#   tools/check.sh [-a] [FILE-OR-DIR ...]
# compiles src/main/java and stubs/src/main/java (less the pom's <excludes>, plus every FILE-OR-DIR named,
# excluded or not) with javac into a private folder, against the AAR classes and R of the last Maven
# build (`mvn compile` must have run once). R is made anew when res/ or the manifest changed.
# Prints the errors in the files named (with -a: all errors). Exit 1 when those have errors.
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
OUT=${CHECK_DIR:-/tmp/check-$(echo "$*" | md5sum | cut -c1-8)}   # set CHECK_DIR=/tmp/check-YOURNAME to keep your own
ALL=0
if [ "${1:-}" = "-a" ]; then ALL=1; shift; fi
T=$BASE/target
[ -f "$T/cp.txt" ] || { echo "run mvn compile once first (target/cp.txt missing)" >&2; exit 2; }
mkdir -p "$OUT/classes" "$OUT/r"

# R: aapt over app res + exploded AAR res, when res/ changed since the last R of this check folder
if [ -z "$(ls -A "$OUT/r" 2>/dev/null)" ] || [ -n "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" -newer "$OUT/r.stamp" -print -quit 2>/dev/null)" ]; then
  LIB=(); RT=()
  for d in "$T"/android/exploded/*; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && LIB+=(-S "$d/res")
    [ -s "$d/R.txt" ] && RT+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
  done
  rm -rf "$OUT/r" "$OUT/aapt"; mkdir -p "$OUT/r" "$OUT/aapt"
  if ! aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${LIB[@]}" \
      -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/aapt" --output-text-symbols "$OUT/aapt" \
      -F "$OUT/aapt/res.ap_" 2>&1 | grep -v 'nothing matches overlay\|^$' | grep . ; then :; fi
  [ -f "$OUT/aapt/R.txt" ] || { echo "aapt failed" >&2; exit 1; }
  java "$BASE/tools/RGen.java" "$OUT/aapt/R.txt" "$OUT/r" belnolor.belnolor "${RT[@]}" >/dev/null
  touch "$OUT/r.stamp"
fi

# sources: all, less the pom's excludes, plus what was named
EXCL=$(sed -n 's|.*<exclude>\(.*\)</exclude>.*|\1|p' "$BASE/pom.xml")
{
  for root in "$BASE/src/main/java" "$BASE/stubs/src/main/java"; do
    [ -d "$root" ] && (cd "$root" && find . -name '*.java' | sed 's|^\./||' | grep -vxF -f <(echo "$EXCL"; echo '///') | sed "s|^|$root/|")
  done
  find "$OUT/r" -name '*.java'
  for f in "$@"; do
    [ -d "$f" ] && find "$(cd "$f" && pwd)" -name '*.java' || echo "$(cd "$(dirname "$f")" && pwd)/$(basename "$f")"
  done
} | sort -u > "$OUT/sources.txt"

CP=$(tr ':' '\n' < "$T/cp.txt" | grep -v 'junit\|hamcrest\|/robolectric/[a-z]*/4\|jspecify\|auto-value' | paste -sd:)
for j in "$T"/android/exploded/*/classes.jar "$T"/android/exploded/*/libs/*.jar; do [ -f "$j" ] && CP=$CP:$j; done
CP=$CP:$T/classes
LOMBOK=$(tr ':' '\n' < "$T/cp.txt" | grep lombok | head -1)
rm -rf "$OUT/classes"; mkdir -p "$OUT/classes"
javac -J-Xmx3g -encoding UTF-8 -nowarn -Xmaxerrs 100000 -proc:full -processorpath "$LOMBOK" -d "$OUT/classes" \
  -cp "$CP" @"$OUT/sources.txt" > "$OUT/errors.txt" 2>&1
echo "javac: $(grep -c ': error:' "$OUT/errors.txt") errors in $(grep ': error:' "$OUT/errors.txt" | cut -d: -f1 | sort -u | wc -l) files (all: $OUT/errors.txt)"
if [ $ALL = 1 ] || [ $# = 0 ]; then
  cat "$OUT/errors.txt"
  grep -q ': error:' "$OUT/errors.txt" && exit 1 || exit 0
fi
PAT=$(for f in "$@"; do [ -d "$f" ] && echo "$(cd "$f" && pwd)/" || echo "$(cd "$(dirname "$f")" && pwd)/$(basename "$f")"; done)
awk -v pats="$PAT" 'BEGIN{n=split(pats,p,"\n")} /: error:/{show=0; for(i=1;i<=n;i++) if (index($0,p[i])==1) show=1} /^[^ ].*: (error|warning):/{ if ($0 !~ /: error:/) show=0 } show' "$OUT/errors.txt" | tee "$OUT/mine.txt"
[ -s "$OUT/mine.txt" ] && exit 1 || exit 0
