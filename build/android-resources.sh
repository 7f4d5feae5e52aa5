#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (run by maven-antrun-plugin at
# generate-sources, from the project root): unpacks the libraries' AARs onto the class path, links
# src/main/res with the libraries' res by Debian's aapt into target/resources.ap_ and R.java, writes
# an R class for each library package, BuildConfig, the WebView assets and Robolectric's
# test_config.properties.
# Arguments: VERSION_NAME VERSION_CODE
set -euo pipefail
version_name=$1
version_code=$2
t=target
gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$gen" "$t/assets"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"

# classes.jar and libs/*.jar of each AAR: main ones into target/classes, test ones into test-classes
unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aar-files" "$t/classes"
unpack "$t/aar-test-files" "$t/test-classes"

# aapt 1 does not read a few newer resource forms of the libraries, nor android:lStar (API 31),
# which the framework it links against lacks
res_dirs=()
for d in "$t"/aar/*/res; do
  [ -d "$d" ] || continue
  find "$d" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e '/<attr name="android:lStar"/d' {} +
  find "$d" -path '*/layout*/*.xml' -exec sed -i -e 's/="@id\//="@+id\//g' {} +
  res_dirs+=(-S "$d")
done

# assets: the app's own and jQuery from the webjar
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
cp "$t"/webjars/META-INF/resources/webjars/jquery/*/jquery.min.js "$t/assets/jquery-latest.min.js"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_dirs[@]}" -A "$t/assets" \
  -J "$gen" -F "$t/resources.ap_"

# The app's R nested classes are made open, so that each library's R can extend them.
app_r=$gen/org/fenvotra/dailystudy/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(grep -oE 'public static class [a-z_]+' "$app_r" | awk '{print $4}')
declare -A seen=()
for m in "$t"/aar/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ] && [ "$pkg" != org.fenvotra.dailystudy ] || continue
  seen[$pkg]=1
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for ty in $types; do
      body=
      # android:lStar is not linked (above): core's colour inflater reads the plain lStar in its place
      [ "$pkg.$ty" = androidx.core.styleable ] &&
        body=" public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar; "
      echo "  public static final class $ty extends org.fenvotra.dailystudy.R.$ty {$body}"
    done
    echo "}"
  } > "$out"
done

cat > "$gen/org/fenvotra/dailystudy/BuildConfig.java" <<EOF
package org.fenvotra.dailystudy;

public final class BuildConfig {
  public static final String VERSION_NAME = "$version_name";
  public static final int VERSION_CODE = $version_code;
}
EOF

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=org.fenvotra.dailystudy
EOF
