#!/usr/bin/env bash
# Run by the build (generate-sources): puts the AARs' classes on the class path (target/classes, or
# target/test-classes for the test-only ones), makes R and the resources apk with Debian's aapt, and
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res)
packages=()
i=0
for aar in $(tr ':' ' ' < $t/aars-all.txt); do
    i=$((i + 1))
    rm -rf $t/aar/$i
    unzip -qo "$aar" -d $t/aar/$i
    out=$t/test-classes
    if tr ':' '\n' < $t/aars-app.txt | grep -qxF "$aar"; then out=$t/classes; fi
    if [ -f $t/aar/$i/classes.jar ]; then unzip -qo $t/aar/$i/classes.jar -d $out; fi
    if [ -d $t/aar/$i/res ]; then
        res+=(-S $t/aar/$i/res)
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$i/AndroidManifest.xml))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.melnetor.mbe91b66fa
END
