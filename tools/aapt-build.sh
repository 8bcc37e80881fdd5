#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after dependency:copy-dependencies in initialize).
# usage: aapt-build.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
#  1. classes.jar (+ libs/*.jar) of compile-scope AARs -> target/classes, of test-only AARs -> target/test-classes
#  2. public.xml from the given R.java (tools/gen_public_xml.py)
#  3. aapt package: app res + all AAR res -> target/aapt/resources.ap_ ; library R.java -> target/generated-sources/aapt
#     (the app's own generated R.java is deleted: the given src/main/java/.../R.java is compiled instead)
#     then tools/swap_res_types.py puts R.java's anim type id (0x01) back, which aapt1 reserves for attr
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
base=$(cd "$1" && pwd); target=$2; fw=$3
app_pkg=com.selvenex.crosscursor
manifest=$base/src/main/AndroidManifest.xml
r_java=$base/src/main/java/${app_pkg//.//}/R.java
gen=$target/generated-sources/aapt
out=$target/aapt
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$gen" "$out"
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$out/res"

# 1. unzip each AAR into a folder of its own name; its classes -> $2
extract() {  # $1 = folder of copied .aar files, $2 = destination of the classes
  local a d j
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}/
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      # -x META-INF/*: kotlin_module files etc. don't belong in target/classes ("caution: excluded
      # filename not matched" when a jar has none: silenced)
      unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
    done
  done
  return 0
}
extract "$target/aar/main" "$target/classes"
# aapt1 rejects a format on a framework attr inside <declare-styleable> ("Attribute android:alpha has
# already been defined", constraintlayout 2.x): drop format= from <attr name="android:..."> in AAR values;
# nor does it know aapt2's <id name=".."/> tag (lifecycle 2.3, savedstate 1.1): written as <item type="id">
for f in "$target"/aar/main/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
            -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
            -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$f"
done
extract "$target/aar/test" "$target/test-classes"

# 2. app resources (copied, so public.xml can sit in the base resource dir) + public.xml
cp -r "$base/src/main/res/." "$out/res/"
python3 "$base/tools/gen_public_xml.py" "$r_java" "$out/res/values" "$base/src/main/res" \
  --lib-res "$target"/aar/main/*/res

# 3. aapt: first -S wins; the app's res first, then material, then the other AARs
sargs=(-S "$out/res")
pkgs=()
for d in "$target"/aar/main/com.google.android.material.material-*/ "$target"/aar/main/*/; do
  [ -d "$d" ] || continue
  case " ${seen:-} " in *" $d "*) continue;; esac; seen="${seen:-} $d"
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && sargs+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "${d}res" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f --auto-add-overlay --non-constant-id -m \
  -M "$manifest" -I "$fw" "${sargs[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_"

# the app's assets go into the APK too: Robolectric's binary mode reads them only from there.
# Python's zipfile adds them, not aapt -A: aapt 1 refuses file names that are not ASCII (the
# app's demo/ and knowledge/ assets have Chinese names, as aapt2 allows). Media files are stored
# uncompressed, as aapt leaves them, so that AssetManager.openFd can open them (VoiceHelper).
# Each folder gets an entry of its own: Robolectric's AssetManager.list names a subfolder only
# from such an entry (LocalConsultKnowledgeTools lists knowledge/consult's category folders).
if [ -d "$base/src/main/assets" ]; then
  python3 - "$base/src/main" "$out/resources.ap_" <<'PY'
import os, sys, zipfile
root, apk = sys.argv[1], sys.argv[2]
stored = (".jpg", ".jpeg", ".png", ".gif", ".wav", ".mp2", ".mp3", ".ogg", ".aac", ".mpg", ".mpeg",
          ".mid", ".midi", ".mp4", ".m4a", ".3gp", ".amr", ".awb", ".wma", ".wmv", ".webm", ".mkv")
with zipfile.ZipFile(apk, "a", zipfile.ZIP_DEFLATED) as z:
    for d, _, files in os.walk(os.path.join(root, "assets")):
        if d != os.path.join(root, "assets"):
            z.writestr(os.path.relpath(d, root) + "/", b"")
        for f in sorted(files):
            path = os.path.join(d, f)
            z.write(path, os.path.relpath(path, root),
                    zipfile.ZIP_STORED if f.lower().endswith(stored) else zipfile.ZIP_DEFLATED)
PY
fi

# aapt1 forces attr to type 0x01; R.java has anim there: swap the two type ids back (APK + library R)
if [ -f "$out/type_swap.txt" ]; then
  python3 "$base/tools/swap_res_types.py" "$out/resources.ap_" $(cat "$out/type_swap.txt") --rjava-dir "$gen"
fi

# the app's R: keep the given one
rm -f "$gen/${app_pkg//.//}/R.java"

# 4. Robolectric test config (read from the test class path)
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
EOF
echo "aapt-build: $(( ${#sargs[@]} / 2 )) resource dirs, R for: $extra"
