#!/usr/bin/env bash
# Stands in for the Android build's resource step (called by pom.xml at generate-sources):
# unpacks the AARs that dependency:copy-dependencies copied, puts their classes on the class path
# (target/classes, or target/test-classes for the test-only androidx.test ones), makes R.java with
# Debian's aapt from src/main/res and every library's res/, and packs resources and assets into an .ap_.
set -euo pipefail
aars=$1 gen=$2 target=$3 framework=$4
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
  case $(basename "$dir") in
    androidx.test.*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -J "$gen" -F "$target/app.ap_" -0 wav -0 ogg -0 mp3
