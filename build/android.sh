#!/usr/bin/env bash
# Does here what the Android Gradle plugin does on a developer's machine: puts the classes of the AARs that
# maven-dependency-plugin copied on the class paths, makes R (the app's and every AAR package's) and the resource
# APK with Debian's aapt and writes BuildConfig.
# Arguments: flavour (staging or production), framework-res.apk. Run by Maven from the project's root.
set -euo pipefail
flavor=$1 framework=$2 t=target
gen=$t/generated-sources/android/jp/co/norvemex/smartfleetvehicleusage
mkdir -p $t/classes $t/test-classes $t/aar-x $gen
res=() pkgs=()
unpack() { # aar, folder its classes go to
  local d=$t/aar-x/$(basename "$1" .aar)
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in $t/aar/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" $t/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/android -F $t/resources.ap_
version() { sed -n "s/.*android:version$1=\"\([^\"]*\)\".*/\1/p" src/main/AndroidManifest.xml; } # Code or Name
cat > $gen/BuildConfig.java <<JAVA
package jp.co.norvemex.smartfleetvehicleusage;

public final class BuildConfig {
    public static final String FLAVOR = "$flavor";
    public static final int VERSION_CODE = $(version Code);
    public static final String VERSION_NAME = "$(version Name)";
}
JAVA
