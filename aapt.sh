#!/usr/bin/env bash
# Lo llama pom.xml: desempaqueta los aar de AndroidX y genera R para la app y sus librerías
# con el aapt de Debian. Argumento: el framework-res.apk de android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=() pkgs=""

unpack() { # $1: carpeta de aar, $2: carpeta donde van sus clases
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        d=${aar%.aar}
        rm -rf "$d" && mkdir "$d"
        (cd "$d" && jar xf "$aar")
        (cd "$2" && jar xf "$d/classes.jar")
    done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

for d in "$t"/aars/*/; do
    if [ -d "$d/res" ]; then
        # aapt (v1) no acepta <id name="..."/>
        sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/values.xml
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -I "$1" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
