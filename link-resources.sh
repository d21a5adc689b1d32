#!/usr/bin/env bash
# Does Android's resource step for Maven: compiles src/main/res and the res/ of each AndroidX
# library (target/aars, copied there by the build) with aapt2, links them into
# target/resources.apk, and writes the R classes that the libraries load into
# target/generated-sources/r. The libraries' classes go into target/classes, as an APK carries them.
# The first commit's com.zendenia.player.R and androidx.fragment.R are not written again:
# their numbers are handed to aapt2 as stable ids, so every resource lands at its number.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/flat" target/classes target/generated-sources/r
overlays=() packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$out/$name"
    if [ -f "$out/$name/classes.jar" ]; then
        unzip -qo "$out/$name/classes.jar" -d target/classes
    fi
    if [ -d "$out/$name/res" ]; then
        aapt2 compile --dir "$out/$name/res" -o "$out/flat/$name.zip"
        overlays+=(-R "$out/flat/$name.zip")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml")
    case "$package" in androidx.appcompat|androidx.fragment) ;; *) packages+=("$package") ;; esac
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
awk '/static final class/ { type = $5 }
     type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
         name = $4; if (type == "style") gsub(/_/, ".", name)
         printf "com.zendenia.player:%s/%s = 0x%08x\n", type, name, $6
     }' src/main/java/com/zendenia/player/R.java src/main/java/androidx/fragment/R.java > "$out/stable-ids.txt"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids "$out/stable-ids.txt" \
    "${overlays[@]}" -R "$out/flat/app.zip" -o target/resources.apk \
    --java target/generated-sources/r --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
