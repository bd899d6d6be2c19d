# Run by Maven before compiling: unpacks the AARs, puts their classes into target/classes,
# and has aapt make R and the resources apk that Robolectric loads.
set -e
cd target
mkdir -p classes generated-sources/r
res=""
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
