#!/usr/bin/env bash
# Desempaqueta los AAR (clases a target/classes) y genera con aapt sus R y target/resources.ap_.
set -e
cd target
mkdir -p classes generated-sources/r
res=() paquetes=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # el aapt de Debian no acepta <id name="x"/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"/<item type="id" name="\1"/g' {} +
    res+=(-S "target/$d/res")
    paquetes+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cd ..
aapt package -f -m -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -M src/main/AndroidManifest.xml \
  -S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay --non-constant-id -F target/resources.ap_
