#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the app's and the libraries' resources with
# Debian's aapt; Maven runs it (pom.xml) after copying the AARs into target/aars and target/test-aars.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "Debian's aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2
  exit 1
}

# Unpacks each AAR beside itself; its classes.jar and libs/*.jar go into the given classes folder.
unpack() {
  local aars=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$aars"/*/*.aar; do
    [ -e "$aar" ] || continue
    local dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# Library resources: AARs whose R.txt is not empty. aapt v1 wants <item type="id"> for <id>.
sources=() packages=()
for dir in "$target"/aars/*/*/; do
  [ -s "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  sources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# The API-35 framework symbols that Debian's API-29 framework-res lacks (stubs/android-res).
aapt package -f -x -M "$base/stubs/android-res/AndroidManifest.xml" -S "$base/stubs/android-res/res" \
  -I "$framework" -F "$target/android-35-symbols.apk"

out=$target/generated-sources/aapt
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${sources[@]}" \
  -I "$framework" -I "$target/android-35-symbols.apk" -F "$target/resources.ap_" -J "$out" \
  --custom-package "${packages[0]}" --extra-packages "$extra"

# Robolectric reads its resources and manifest from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obnolio.niptoapp
PROPERTIES
