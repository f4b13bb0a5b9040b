#!/bin/bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# the AARs' classes go onto the class path (target/classes, or target/test-classes for test-only
# ones), Debian's aapt compiles the manifest and every res/ into a resource apk and R sources,
# Robolectric is told where they are, gcc builds stubs/'s JNI libraries into target/native, and
# the backend stand-in gets a key for the app's fixed https names, which a hosts file and a trust
# store point at this machine for the tests (pom.xml's argLine).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() { # aar, classes folder
    local dir=$T/aars/$(basename "$1" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
}

mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
res=(-S src/main/res) packages=(com.dratalin.framework2 cn.tornenix.smartpopup)
for aar in $(tr ':' '\n' < $T/classpath-main.txt | grep '\.aar$'); do
    dir=$(extract "$aar" $T/classes)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $(tr ':' '\n' < $T/classpath-test.txt | grep '\.aar$'); do
    grep -qF "$aar" $T/classpath-main.txt || extract "$aar" $T/test-classes > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
# cn.zallerio.kangfubao.Manifest is committed: keep aapt's copy out
find $T/generated-sources/r -name Manifest.java -delete
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.zallerio.kangfubao
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
JNI="-shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
for c in stubs/jni/*.c; do
    [ -f "$c" ] && gcc $JNI -o $T/native/lib$(basename "$c" .c).so "$c"
done

printf '127.0.0.1 localhost logs.example api.example %s\n' "$(hostname)" > $T/hosts
if [ ! -f $T/trust.jks ] || [ tools/android-build.sh -nt $T/trust.jks ]; then
    rm -f $T/backend.jks $T/trust.jks
    "$JAVA_HOME/bin/keytool" -genkeypair -keystore $T/backend.jks -storepass backend -alias backend -keyalg RSA \
        -dname CN=logs.example -ext SAN=dns:logs.example,dns:api.example -validity 3650
    "$JAVA_HOME/bin/keytool" -exportcert -keystore $T/backend.jks -storepass backend -alias backend -rfc -file $T/backend.pem
    "$JAVA_HOME/bin/keytool" -importcert -noprompt -keystore $T/trust.jks -storepass backend -alias backend -file $T/backend.pem
fi
exit 0
