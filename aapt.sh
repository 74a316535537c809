#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes into target/classes and has Debian's aapt write the R classes and
# target/resources.ap_ (the app's manifest and resources, which Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # aapt1 knows neither <id name=".."/> nor android:lStar (not in framework-res of API 29).
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
done
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
# The committed R.java is the app's R; its ids are pinned in res/values/public.xml.
rm generated-sources/r/net/calraro/app/R.java
# androidx.core reads ColorStateListItem_android_lStar on SDK 31 and later.
grep -rlZ 'ColorStateListItem_lStar =' generated-sources/r | xargs -0 sed -i \
  's/^\(.*\)ColorStateListItem_lStar = \(.*\);/&\n\1ColorStateListItem_android_lStar = \2;/'
