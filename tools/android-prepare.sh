#!/usr/bin/env bash
# Gradle-less Android build step, run by Maven (exec-maven-plugin) in phase generate-sources,
# after maven-dependency-plugin:build-classpath has listed the AAR dependencies in class path order.
#
#  1. unpacks every AAR into target/android/aar/NN-name/;
#  2. extracts classes.jar (and libs/*.jar) into target/classes, or into target/test-classes for
#     AARs that only the tests use (androidx.test:monitor, ...), so javac and surefire see them;
#  3. runs aapt (v1) once over the app's res/ and every AAR's res/ (app first = highest priority,
#     the libraries as overlays in class path order) and writes
#       - R.java for the app package and, via --extra-packages, for the package of every AAR
#         with a non-empty R.txt (android.support.v7.appcompat.R, ...), all with the same ids;
#       - target/android/resources.ap_, the compiled resource apk that Robolectric loads
#         (src/test/resources-filtered/com/android/tools/test_config.properties points at it).
#
# usage: android-prepare.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK
# needs: bash, unzip, aapt (Debian: aapt), framework-res.apk (Debian: android-framework-res)
set -euo pipefail

basedir=$1
build=$2
framework=$3
aapt=${AAPT:-aapt}

work=$build/android
manifest=$basedir/src/main/AndroidManifest.xml
app_res=$basedir/src/main/res
app_assets=$basedir/src/main/assets
gen=$build/generated-sources/aapt
classes=$build/classes
test_classes=$build/test-classes

command -v "$aapt" >/dev/null || { echo "android-prepare: '$aapt' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-prepare: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prepare: unzip not found (apt-get install unzip)" >&2; exit 1; }

rm -rf "$work/aar" "$gen"
mkdir -p "$work/aar" "$gen" "$classes" "$test_classes"

# build-classpath writes one line, entries separated by ':'
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t main_aars < <(read_list "$work/aars-main.txt")
mapfile -t all_aars < <(read_list "$work/aars-test.txt")

manifest_package() {  # package attribute of a text AndroidManifest.xml
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1
}

app_pkg=$(manifest_package "$manifest")
res_args=(-S "$app_res")
extra_pkgs=()
dirs=() outs=()

# 1. unpack, in class path order; test-only AARs go to test-classes and get no resources
n=0
for aar in "${all_aars[@]}"; do
  n=$((n + 1))
  dir=$(printf '%s/aar/%02d-%s' "$work" "$n" "$(basename "$aar" .aar)")
  unzip -qq -o "$aar" -d "$dir"
  dirs+=("$dir")
  if [[ " ${main_aars[*]-} " == *" $aar "* ]]; then
    outs+=("$classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(manifest_package "$dir/AndroidManifest.xml")
      if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [[ " ${extra_pkgs[*]-} " != *" $pkg "* ]]; then
        extra_pkgs+=("$pkg")
      fi
    fi
  else
    outs+=("$test_classes")
  fi
done

# 2. classes
for i in "${!dirs[@]}"; do
  for jar in "${dirs[$i]}/classes.jar" "${dirs[$i]}"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # skip META-INF; exit status 11 = nothing left (umbrella AARs such as support-v4 hold only META-INF)
    if unzip -Z1 "$jar" | grep -q '^META-INF/'; then
      unzip -qq -o "$jar" -x 'META-INF/*' -d "${outs[$i]}" || [ $? -eq 11 ]
    else
      unzip -qq -o "$jar" -d "${outs[$i]}"
    fi
  done
done

# 3. resources
aapt_args=(package -f -m --auto-add-overlay --no-version-vectors
  -M "$manifest" -I "$framework" "${res_args[@]}"
  -J "$gen" -F "$work/resources.ap_")
[ -d "$app_assets" ] && aapt_args+=(-A "$app_assets")
if [ ${#extra_pkgs[@]} -gt 0 ]; then
  aapt_args+=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")")
fi
"$aapt" "${aapt_args[@]}"

echo "android-prepare: ${#main_aars[@]} AARs -> $classes, $(( ${#all_aars[@]} - ${#main_aars[@]} )) test-only AARs -> $test_classes"
echo "android-prepare: R.java for $app_pkg and ${extra_pkgs[*]-}"
