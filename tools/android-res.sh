#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# puts each AAR's classes on the class path, links the app's and the AARs' resources with
# Debian's aapt against the framework, writes R and tells Robolectric where the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
# library R classes the app's sources hold themselves (src/main/java/androidx), with their ids pinned in res/values/public.xml
own_r="androidx.cardview androidx.recyclerview androidx.credentials.play.services.auth"

mkdir -p "$target/classes" "$target/aar-exploded" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-exploded/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" 
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 against the API 29 framework: patch a copy of each library's res
            rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v4[0-9]*
            find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
                s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
                s/\s+android:lStar="[^"]*"//g;
                s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g;
                s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;'
            find "$dir/res" -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
            perl "$base/tools/inline-macros.pl" "$dir/res"
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
        case " $own_r " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# javadoc makes R 10 times larger and javac twice as slow
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*\*.*?\*/\s*}{}gs'

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ibc.mobile.itrip
PROPS
