# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, and
# Debian's aapt makes their R classes (for the tests) and target/res.apk, which Robolectric reads.
set -e
T=target; A=$T/aar; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $A $T/gen; mkdir -p $A $T/gen $T/classes $T/test-classes
RES=""; PKGS=""
for f in $T/aars/*.aar; do
  d=$A/$(basename $f .aar)
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/"android:lStar"/"android_lStar" format="float"/' $d/res/values/values.xml 2>/dev/null || true
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $RES \
  --extra-packages ${PKGS#:} -J $T/gen -F $T/res.apk
javac -nowarn -d $T/test-classes $(find $T/gen -name R.java)
