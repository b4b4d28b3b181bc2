#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (test/ holds all, main/ those the app ships), puts their
# classes on the class paths (the app's into target/classes, the tests' into AAR_DIR/test-classes)
# and builds R with Debian's aapt: aapt.sh AAR_DIR R_SOURCE_DIR TARGET_DIR
set -euo pipefail
aars=$1 rdir=$2 target=$3
res=() packages=()
for aar in "$aars"/test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$aars/unpacked/$name"
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    classes="$aars/test-classes"
    [ -e "$aars/main/$name.aar" ] && classes="$target/classes"
    mkdir -p "$classes"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
    [ -e "$aars/main/$name.aar" ] || continue
    if [ -d "$out/res" ]; then
        # aapt rejects the <id name=.../> shorthand of newer AARs, and a format given again for a
        # framework attribute
        { grep -rlZ '<id name=\|<attr format="[^"]*" name="android:' "$out/res" || true; } |
            xargs -0r sed -i 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g'
        res+=(-S "$out/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"
