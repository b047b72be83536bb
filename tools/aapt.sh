#!/bin/sh
# Unpacks the aar dependencies that Maven copied to target/aar and puts their classes into target/classes;
# compiles src/main/res together with their res/ (and src/main/assets) into target/resources.ap_ and the app's R.java;
# and writes each aar's R class: the symbols listed in its R.txt, with the ids of the app's R.txt.
set -e
cd "$(dirname "$0")/.."
r=target/generated-sources/r res=""
rm -rf $r && mkdir -p $r target/classes
for f in target/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt (v1) rejects: <id name=> (use <item type="id">), a format on a reference
    # to a framework attr (<attr format="float" name="android:alpha"/>), and forward references to ids
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g
      s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
  fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $r --output-text-symbols target -F target/resources.ap_
for t in target/aar/*/R.txt; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${t%R.txt}AndroidManifest.xml" | head -1)
  mkdir -p "$r/$(echo "$p" | tr . /)"
  sort -s -k2,2 "$t" | awk -v p="$p" 'BEGIN { print "package " p "; public final class R {" }
    NR == FNR { k = $2 " " $3; $1 = $2 = $3 = ""; id[k] = substr($0, 4); next }
    !(($2 " " $3) in id) { next }
    $2 != c { if (c) print "}"; c = $2; print "public static final class " c " {" }
    { print "public static " $1 " " $3 " = " id[$2 " " $3] ";" }
    END { if (c) print "}"; print "}" }' target/R.txt - > "$r/$(echo "$p" | tr . /)/R.java"
done
