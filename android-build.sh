#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, phase generate-sources).
# Usage: android-build.sh <project basedir> <target dir> <framework-res.apk>
# Inputs : <target>/aar/main/*.aar, <target>/aar/test/*.aar (copied there by maven-dependency-plugin),
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional)
# Outputs: AAR classes in target/classes (test-only AARs: target/test-classes),
#          R.java for the app and every AAR package in target/generated-sources/r,
#          target/resources.ap_ (compiled resources), and
#          target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs: bash, unzip, sed, find, aapt (Debian packages: aapt android-framework-res unzip).
set -euo pipefail

base=$1 target=$2 framework=$3
manifest=$base/src/main/AndroidManifest.xml
work=$target/aar/unpacked
gen=$target/generated-sources/r
apk=$target/resources.ap_
config=$target/test-classes/com/android/tools/test_config.properties
stamp=$target/aar/.android-build.stamp

# Nothing changed since the last run: keep its outputs.
if [ -f "$stamp" ] && [ -f "$config" ] && [ -z "$(find "$base/pom.xml" "$0" "$manifest" "$base/src/main/res" \
      $( [ -d "$base/src/main/assets" ] && echo "$base/src/main/assets" ) "$target/aar/main" "$target/aar/test" \
      -newer "$stamp" -print -quit)" ]; then
  exit 0
fi

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-build.sh: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-build.sh: $framework not found (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$(dirname "$config")"

# Extract a jar's classes (not its META-INF/) into a class folder.
unzip_classes() {
  local entries
  entries=$(unzip -Z1 "$1")
  if ! grep -qv '^META-INF/' <<<"$entries"; then return 0; fi        # only META-INF/
  if grep -q '^META-INF/' <<<"$entries"; then unzip -q -o "$1" -x 'META-INF/*' -d "$2"
  else unzip -q -o "$1" -d "$2"; fi
}

res_args=() packages=()
unpack() {  # <aar> <classes dir> <with resources: yes|no>
  local aar=$1 classes=$2 dir pkg jar
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip_classes "$dir/classes.jar" "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip_classes "$jar" "$classes"; done
  [ "$3" = yes ] || return 0
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt v1 (Debian's, API 29) cannot take some AAR resources as shipped:
    #  - folders for API 30+ use android: attributes unknown to the API 29 framework-res.apk;
    find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v([3-9][0-9]|[1-9][0-9][0-9]+)' -exec rm -rf {} +
    #  - values: <id name="x"/> is not understood; <attr name="android:x" format="..."/> redefines a framework attr;
    #    android:lStar (API 31) is unknown to the API 29 framework-res.apk: its declaration is dropped;
    find "$dir/res" -path '*/values*/*.xml' -exec sed -E -i \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    #  - layouts refer to ids with @id/ before (or without) any @+id/.
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
}

shopt -s nullglob
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes" yes; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes" no; done

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

# The app's res comes first: with several -S, the first match wins.
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$apk"

# Every AAR package needs its own R class (library code reads androidx.appcompat.R$attr etc. with
# getstatic). Instead of aapt's --extra-packages (one full copy of R.java per package: ~2 MB each),
# make the app's R.<type> classes non-final and give each library an R whose R.<type> extends them:
# the JVM resolves a static field through the superclass, so the ids are the app's.
app_r=$gen/${app_pkg//.//}/R.java
sed -i 's/^    public static final class \([A-Za-z_]*\) {/    public static class \1 {/' "$app_r"
types=$(sed -n 's/^    public static class \([A-Za-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app_pkg" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "/** Generated by android-build.sh: resource ids are inherited from $app_pkg.R. */"
    echo "public final class R {"
    echo "    private R() {}"
    for t in $types; do echo "    public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done

cat > "$config" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
EOF
touch "$stamp"
