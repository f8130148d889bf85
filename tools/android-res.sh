#!/usr/bin/env bash
# Android build steps Maven has no plugin for (called by exec-maven-plugin from pom.xml).
#   main: unpack the AndroidX AARs (classes into target/classes), link the app's res/ with theirs
#         through Debian's aapt, check the ids against the committed R.java, and tell Robolectric
#         where the resources are.
#   test: unpack the classes of Robolectric's test-scope AARs into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    local d="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$2"
  done
  return 0
}

if [[ ${1:-main} == test ]]; then
  unpack "$T/aars/test" "$T/test-classes"
  exit 0
fi

unpack "$T/aars/main" "$T/classes"
res=(-S src/main/res)
pkgs=()
# material, constraintlayout and appcompat first: their res overrides that of their dependencies
for d in $(ls -d "$T"/aar/material-* "$T"/aar/constraintlayout-* "$T"/aar/appcompat-* 2>/dev/null; ls -d "$T"/aar/*); do
  [[ " ${res[*]} " == *" $d/res "* ]] && continue
  [[ -d $d/res ]] && res+=(-S "$d/res")
  if [[ -s $d/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen=$T/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res[@]}" -F "$T/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The committed R.java stays the app's R: every id it names must come out of aapt unchanged.
python3 - src/main/java/ru/valtavel/app/R.java "$gen/ru/valtavel/app/R.java" <<'EOF'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m: cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
want, got = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: committed {v:#x}, aapt {got.get((c, n), 0):#x}"
       for (c, n), v in sorted(want.items()) if got.get((c, n)) != v]
if bad:
    sys.exit("aapt ids differ from R.java (pin them in res/values/public.xml):\n" + "\n".join(bad))
EOF
rm "$gen/ru/valtavel/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.valtavel.app
EOF
