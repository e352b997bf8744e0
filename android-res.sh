# Unpacks the AndroidX AARs into target/classes, then makes R and target/app.ap_ with Debian's aapt.
set -e
cd target
mkdir -p classes gen/r
res=""
packages=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir
    unzip -q $aar -d $dir
    if [ -f $dir/classes.jar ]; then unzip -q -o $dir/classes.jar -d classes; fi
    if [ -d $dir/res/values ]; then sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|' $dir/res/values/*.xml; fi
    if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --auto-add-overlay \
    --extra-packages ${packages#:} -I /usr/share/android-framework-res/framework-res.apk -J gen/r -F app.ap_
