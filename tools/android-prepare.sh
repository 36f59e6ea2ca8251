#!/usr/bin/env bash
# The Android part of the build that Maven cannot do by itself. The pom runs it in generate-sources,
# after maven-dependency-plugin has copied every AAR file into target/aar/{main,test}/:
#   1. unpacks each AAR into target/aar/{main,test}/<file name>/ and puts its classes.jar
#      (and libs/*.jar) on the class path, by unzipping it into
#      target/classes (compile-scope AARs) or target/test-classes (test-scope AARs);
#   2. runs Debian's aapt (v1, API 29 framework-res) over src/main/res + every AAR's res/, writing the
#      app's R.java, R.txt and the linked resource package target/aapt/resources.ap_, then writes an
#      R.java for every library package from that library's R.txt (values taken from the app's R.txt);
#   3. writes com/android/tools/test_config.properties so Robolectric loads those resources;
#   4. links src/main/java into target/src-in, less the first commit's files that are still out of the
#      build (the list in pom.xml, property out.of.build): kotlinc and javac compile that tree.
# Usage: bash tools/android-prepare.sh <basedir> <build directory> <app package> [<files out of the build>]
set -euo pipefail

BASE=${1:?basedir}
TARGET=${2:?build directory}
PKG=${3:?app package}
OUT_OF_BUILD=${4:-}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
log() { echo "[android-prepare] $*"; }

# --- 0. tools: Debian's aapt and the API 29 framework resources it links against -----------------
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=""
  [ "$(id -u)" = 0 ] || SUDO="sudo -n"
  log "installing Debian packages: ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  if ! $SUDO apt-get install -y -q "${need[@]}" >/dev/null 2>&1; then
    $SUDO apt-get update -q >/dev/null
    $SUDO apt-get install -y -q "${need[@]}" >/dev/null
  fi
fi

AAR_MAIN=$TARGET/aar/main
AAR_TEST=$TARGET/aar/test
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$OUT"

# --- 1. AAR classes onto the class path ------------------------------------------------------------
aapt1_compat() { # <unpacked AAR>: rewrite the bits of aapt2-era values XML that aapt 1 rejects
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # aapt 1 wants an id declared (@+id) before a layout refers to it (@id); aapt 2 does not
  find "$1/res" -name '*.xml' -not -path '*/values*' -type f -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
unpack_aars() { # <dir of .aar files>: each x.aar -> x/ (again only when the .aar is newer)
  local dir=$1 aar d
  [ -d "$dir" ] || return 0
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qqo "$aar" -d "$d"
      aapt1_compat "$d"
      touch "$d"
    fi
  done
}
unpack_classes() { # <dir of unpacked AARs> <destination>
  local dir=$1 dest=$2 n=0 jar rc
  [ -d "$dir" ] || return 0
  unpack_aars "$dir"
  for jar in "$dir"/*/classes.jar "$dir"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    rc=0
    unzip -qqo "$jar" -d "$dest" || rc=$?
    # 11 = nothing to extract (an empty classes.jar), 1 = warnings only
    [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ] || { echo "unzip $jar failed ($rc)" >&2; exit 1; }
    n=$((n + 1))
  done
  log "unzipped $n AAR jars into $dest"
}
unpack_classes "$AAR_MAIN" "$TARGET/classes"
unpack_classes "$AAR_TEST" "$TARGET/test-classes"

# --- 2. resources: one aapt run over the app's res and every AAR's res ----------------------------
# The app's res comes first: aapt takes the first -S that has a resource, so the app overrides libraries.
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
for aar in "$AAR_MAIN"/*/; do
  [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ] && res_args+=(-S "${aar}res")
done
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
log "aapt over $(( ${#res_args[@]} / 2 )) res folders"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --custom-package "$PKG" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" 2> >(grep -v 'libpng warning' >&2)

# --- 2b. an R class for each library package, holding the symbols of that AAR's R.txt ---------------
# (aapt --extra-packages would write every symbol into every package: 100+ MB of Java for 50 AARs)
r_from_txt() { # <package> <R.txt of the app> <R.txt of the library>...
  awk -v pkg="$1" '
    FNR == NR { full[$2 " " $3] = $0; next }
    NF >= 3 {
      k = $2 " " $3
      if (k in seen) next
      seen[k] = 1
      if (!(k in full)) { missing++; next }
      line = full[k]
      if ($1 == "int[]") { v = line; sub(/^[^{]*/, "", v); d = "public static final int[] " $3 " = " v ";" }
      else { split(line, f, " "); d = "public static final int " $3 " = " f[4] ";" }
      body[$2] = body[$2] "    " d "\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
      if (missing) printf "[android-prepare] note: %s: %d names in its R.txt are not among the merged resources (older versions of its dependencies had them); left out\n", pkg, missing > "/dev/stderr"
    }' "${@:2}"
}
declare -A lib_txt=()
for aar in "$AAR_MAIN"/*/; do
  p=$(grep -o 'package="[^"]*"' "${aar}AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && [ "$p" != "$PKG" ] || continue
  if [ -f "${aar}R.txt" ]; then
    [ -s "${aar}R.txt" ] && lib_txt[$p]="${lib_txt[$p]:-} ${aar}R.txt"
  elif [ -d "${aar}res" ]; then
    lib_txt[$p]="${lib_txt[$p]:-} $OUT/R.txt"      # no R.txt: give it every symbol
  fi
done
for p in "${!lib_txt[@]}"; do
  d="$GEN/${p//.//}"
  mkdir -p "$d"
  # shellcheck disable=SC2086
  r_from_txt "$p" "$OUT/R.txt" ${lib_txt[$p]} > "$d/R.java"
done
log "R classes: $PKG + ${#lib_txt[@]} library packages"

# --- 3. tell Robolectric where the linked resources are -------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
EOF
# --- 4. the sources that are in the build -----------------------------------------------------------
SRC_IN=$TARGET/src-in
rm -rf "$SRC_IN" && mkdir -p "$SRC_IN"
cp -rs "$BASE/src/main/java/." "$SRC_IN/"
n=0
for f in $OUT_OF_BUILD; do
  [ -e "$SRC_IN/$f" ] || [ -L "$SRC_IN/$f" ] || { echo "out.of.build names a file that is not there: $f" >&2; exit 1; }
  rm -f "$SRC_IN/$f"; n=$((n + 1))
done
log "sources: $(find "$SRC_IN" -name '*.java' -o -name '*.kt' | wc -l) in the build, $n out"
log "done"
