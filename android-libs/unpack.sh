#!/usr/bin/env bash
# Unpacks each copied library: a jar straight into target/classes, an AAR into target/aar/NAME
# (res for aapt) with its classes.jar into target/classes, keeping META-INF/*.kotlin_module.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for f in libs/*; do
  name=$(basename "${f%.*}")
  case "$f" in
    *.jar) unzip -qo "$f" -d classes ;;
    *.aar)
      unzip -qo "$f" -d "aar/$name"
      [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d classes
      # aapt v1 rejects these two forms of AAR resources.
      if [ -d "aar/$name/res" ]; then
        { grep -rlE '<id name=|android:lStar' "aar/$name/res" || true; } | xargs -r sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'
      fi ;;
  esac
done
rm -f classes/module-info.class classes/META-INF/*.SF classes/META-INF/*.RSA classes/META-INF/*.DSA
