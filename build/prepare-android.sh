#!/bin/bash
# Run by Maven (generate-sources): puts the AAR dependencies' classes on the class path, links
# res/ with theirs through Debian's aapt into R classes and a resource package, and tells
# Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
extra=jp.dalrezo.sdk
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -o -q "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  case "$name" in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.core's R is a source file of the project's own
    [ -n "$pkg" ] && [ "$pkg" != androidx.core ] && extra="$extra:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
# The stand-in for the native panonwclient library (stubs/native), for the machine's own
# architecture; surefire puts target/native on java.library.path.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/panonwclient.c \
  -o $T/native/libpanonwclient.so
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.zalsatia.vr
PROPS
