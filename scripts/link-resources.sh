#!/usr/bin/env bash
# Links the app's resources with Capacitor's and those of every AAR dependency with Debian's aapt:
# the resource APK Robolectric loads and the library R classes. The app's own R.java is
# hand-written, so aapt's copy of it is dropped. The AARs' classes are unpacked into
# target/classes, where javac and surefire see them.
set -euo pipefail
target="$1"
capacitor="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
generated="$target/generated-sources/aapt"

rm -rf "$target/aar" "$generated"
mkdir -p "$target/aar" "$target/classes" "$generated"
resource_dirs=(-S "$root/src/main/res" -S "$capacitor/res")
packages="com.getcapacitor.android"
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qqo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qqo "$jar" -d "$target/classes"
        fi
    done
    if [ -d "$dir/res" ]; then
        # aapt rejects the <id name="..."/> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        resource_dirs+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    "${resource_dirs[@]}" \
    -A "$capacitor/assets" \
    -I "$target/android-link.jar" \
    --extra-packages "$packages" \
    -J "$generated" \
    -F "$target/resources.ap_"
rm "$generated/com/selsatra/megatecsms/R.java"
