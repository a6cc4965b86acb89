#!/usr/bin/env bash
# The Android half of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that Maven copied to target/aar, packs the resources with Debian's aapt
# into target/resources.ap_ (what Robolectric reads), and checks R.java's ids against aapt's.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aapt $t/generated-sources/aapt

res=() pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    */main/*) out=$t/classes ;;
    *) [ -f $t/aar/main/$name.aar ] && continue; out=$t/test-classes ;;
  esac
  dir=$t/aar/x/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ -d "$dir/res" ] && [ $out = $t/classes ]; then
    # aapt 1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name 'values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# aapt 1 rejects values newer than its framework; Robolectric reads the full manifest.
sed -e 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_ --output-text-symbols $t/aapt
# The given R.java stands; androidx.core reads android_lStar on API 31 and up.
rm -f $t/generated-sources/aapt/io/github/alvimex/suisui/R.java
find $t/generated-sources/aapt -name R.java -exec sed -i \
  's/\( *\)public static final int ColorStateListItem_lStar = \(.*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# Every id in R.java must be the one aapt gave.
awk '/static final class/ {c = $5} /public static int/ {sub(";", "", $6); print c, $4, $6}' \
  src/main/java/io/github/alvimex/suisui/R.java | while read -r type name value; do
  grep -qx "int $type $name $(printf '0x%08x' "$value")" $t/aapt/R.txt ||
    { echo "R.java: $type.$name = $value is not aapt's id"; exit 1; }
done
