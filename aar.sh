#!/usr/bin/env bash
# Android AAR glue for a plain Maven build (no Android SDK, no Gradle).
#   bash aar.sh prep      run before mvn: Gradle-made POMs name AAR-only artifacts as jars, which Maven
#                         can't download; fetch those AARs and store each one beside itself as <a>-<v>.jar.
#   bash aar.sh assemble  run by mvn (generate-sources): AAR classes into target/classes or
#                         target/test-classes, aapt resource apk + R classes, Robolectric test_config.
set -euo pipefail
cd "$(dirname "$0")"
REPO=${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}
T=target

prep() {
  mkdir -p $T/aar-prep
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$T/aar-prep/tree.txt
  grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+:(compile|runtime|test|provided)' $T/aar-prep/tree.txt \
    | sort -u | while IFS=: read -r g a _ v _; do
      d=$REPO/${g//.//}/$a/$v
      [ -f "$d/$a-$v.jar" ] || ! grep -qs '<packaging>aar</packaging>' "$d/$a-$v.pom" || echo "$g $a $v"
    done > $T/aar-prep/missing.txt
  [ -s $T/aar-prep/missing.txt ] || return 0
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar-prep</groupId><artifactId>fetch</artifactId><version>0</version><dependencies>'
    while read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < $T/aar-prep/missing.txt
    echo '</dependencies></project>'; } > $T/aar-prep/pom.xml
  mvn -B -q -f $T/aar-prep/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve > /dev/null
  while read -r g a v; do d=$REPO/${g//.//}/$a/$v; cp "$d/$a-$v.aar" "$d/$a-$v.jar"; done < $T/aar-prep/missing.txt
  echo "aar.sh prep: $(wc -l < $T/aar-prep/missing.txt) AAR(s) made resolvable as jars"
}

assemble() {
  local out=$T/aar fw=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
  local manifest=src/main/AndroidManifest.xml pkgs=() res=() ga v main aar d dest stamp
  stamp=$(cat $out/resolved.txt $0 $(find src/main/res src/main/assets $manifest -type f 2>/dev/null) $(find src/main/java -name R.java) | md5sum)
  if [ "$stamp" = "$(cat $out/stamp 2>/dev/null)" ] && [ -d $T/classes/androidx ]; then echo "aar.sh assemble: up to date"; return; fi
  rm -rf $out/x $out/r $out/stamp && mkdir -p $out/x $out/r $T/classes $T/test-classes/com/android/tools
  # resolved.txt (dependency:resolve): "g:a:type[:classifier]:version:scope:/file[ -- module ...]".
  # Keep the AARs (a jar alias stands for the .aar beside it); one per g:a, the highest version;
  # "main" when any path to it is not test-scoped.
  awk -F: '/:\//{sub(/ -- .*/,""); f=$NF; sub(/\.[a-z]+$/,".aar",f); print $1":"$2, $(NF-2), ($(NF-1)=="test"?0:1), f}' $out/resolved.txt \
    | while read -r ga v main aar; do if [ -f "$aar" ]; then echo "$ga $v $main $aar"; fi; done \
    | sort -k1,1 -k2,2V | awk '{m[$1]+=$3; l[$1]=$0} END{for(k in l){split(l[k],x," "); print k, x[2], (m[k]>0), x[4]}}' \
    | sort > $out/aars.txt
  while read -r ga v main aar; do
    d=$out/x/${ga/:/\/}; mkdir -p "$d"
    unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]
    dest=$T/test-classes; [ "$main" = 1 ] && dest=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d "$dest"; done
    [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ ! -d "$d/res" ] || res+=(-S "$d/res")
  done < $out/aars.txt
  # aapt v1 predates the <id name="x"/> shorthand that aapt2-built libraries use, and Debian's
  # framework-res (API 29) lacks newer android: attributes (e.g. lStar, API 31): rewrite / drop those.
  find $out/x -path '*/res/values*/*.xml' -print0 | xargs -0r sed -i -E 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g'
  [ -s $out/fw-attrs.txt ] || aapt dump resources $fw | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $out/fw-attrs.txt
  local a; for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"| android:[A-Za-z0-9_]+=' $out/x --include='*.xml' \
      | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - $out/fw-attrs.txt); do
    echo "aar.sh: dropping android:$a (not in $fw)"
    grep -rlE "android:$a\b" $out/x --include='*.xml' | xargs -r sed -i -E "s#<attr name=\"android:$a\"[^>]*/>##g; s# android:$a=\"[^\"]*\"##g"
  done
  if [ ! -f $manifest ]; then echo "aar.sh assemble: $(wc -l < $out/aars.txt) AARs; no $manifest, so no resources"; echo "$stamp" > $out/stamp; return; fi
  local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $manifest | head -1)
  # one resource table for app + libraries; ids of the app's own resources are fixed by res/values/public.xml
  aapt package -f --auto-add-overlay -M $manifest $([ ! -d src/main/res ] || echo -S src/main/res) $([ ! -d src/main/assets ] || echo -A src/main/assets) "${res[@]}" -I $fw -F $out/resources.ap_ -m -J $out/r \
    ${pkgs:+--extra-packages $(IFS=:; echo "${pkgs[*]}")}
  # library R classes -> classes; the app's own R.java is the hand-written one in src (checked below)
  local appR=$out/r/${pkg//.//}/R.java
  find $out/r -name R.java ! -path "$appR" -print0 | xargs -0r javac -nowarn -d $T/classes
  rids() { awk '/class [a-z_]+ *\{/{t=$0; sub(/.*class /,"",t); sub(/ *\{.*/,"",t)} /static.* int [A-Za-z0-9_]+ *= *0x/{n=$0; sub(/.* int /,"",n); sub(/ *=.*/,"",n); x=$0; sub(/.*= */,"",x); sub(/;.*/,"",x); print t"."n, tolower(x)}' "$1" | sort; }
  join <(rids src/main/java/${pkg//.//}/R.java) <(rids $appR) | awk '$2!=$3{print "aar.sh: R."$1" is "$2" in src but aapt gave "$3; bad=1} END{exit bad}'
  # a resource of the app's own res/ that src R.java lacks has no pinned id: fail
  rm -rf $out/own && mkdir -p $out/own && aapt package -f -M $manifest -S src/main/res -I $fw -m -J $out/own
  join -v2 <(rids src/main/java/${pkg//.//}/R.java) <(rids $out/own/${pkg//.//}/R.java) | awk '{print "aar.sh: R."$1" is missing in src R.java"; bad=1} END{exit bad}'
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\nandroid_merged_assets=%s\n' \
    "$PWD/$manifest" "$PWD/$out/resources.ap_" "$pkg" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
  echo "$stamp" > $out/stamp
  echo "aar.sh assemble: $(wc -l < $out/aars.txt) AARs, ${#pkgs[@]} R packages, $(du -k $out/resources.ap_ | cut -f1) KiB resource apk"
}

"$@"
