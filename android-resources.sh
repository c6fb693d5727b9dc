#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the aars that the pom copies into
# target/aars (their classes into target/classes; target/test-aars into target/test-classes),
# mends two things in their resources that Debian's aapt rejects, compiles the app's resources
# with theirs into target/resources.ap_ (read by Robolectric) and compiles the R classes.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar r
mkdir -p aar r classes test-classes
res=() packages=()
for aar in aars/*.aar test-aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in test-aars/*) classes=test-classes ;; *) classes=classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
# constraintlayout gives a format to android: attributes; material's layouts use ids before they
# are declared.
sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/constraintlayout-*/res/values/values.xml
sed -i 's|"@id/|"@+id/|g' aar/material-*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
