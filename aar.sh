#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR's classes into the output folders (test-only
# AARs into test-classes) and links the resources with Debian's aapt into target/resources.ap_
# and R (the app's and each library's) in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar/res aar/jars generated-sources/r && mkdir -p aar/res aar/jars generated-sources/r classes test-classes
packages=()
res=()
for aar in aar/main/*.aar aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=classes
  if [[ $aar == aar/test/* ]]; then
    [ -e "aar/main/$name.aar" ] && continue
    out=test-classes
  fi
  rm -rf "aar/jars/$name" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "aar/jars/$name" 2>/dev/null || true
  for jar in "aar/jars/$name"/classes.jar "aar/jars/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "aar/res/$name"
    res+=(-S "aar/res/$name/res")
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  fi
done
# aapt 10 with the API-29 framework reads neither form below.
find aar/res -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
