#!/usr/bin/env bash
# Desempaca los AAR que copio maven-dependency-plugin, deja sus clases en target/classes (que esta en
# el class path de compilacion y de pruebas), genera R (ids constantes) con el aapt de Debian para la app y cada paquete de biblioteca, y deja
# el .ap_ y test_config.properties que Robolectric lee.
set -euo pipefail
T=$(cd "$1" && pwd)
RAIZ=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PAQUETES=()
for aar in "$T"/aars/*/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 no acepta <id name=.../> en values
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
        RES+=(-S "$d/res")
    fi
    PAQUETES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PAQUETES[*]}")
aapt package -f -m --auto-add-overlay -M "$RAIZ/src/main/AndroidManifest.xml" -S "$RAIZ/src/main/res" "${RES[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$RAIZ/src/main/AndroidManifest.xml
android_custom_package=com.lormeno.pos31
PROPS
