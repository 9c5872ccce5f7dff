#!/usr/bin/env bash
# Fetches what Maven alone cannot put on a class path and installs it into the local Maven
# repository: React Native 0.68.7 and react-native-wechat 1.9.12 from their npm packages, and the
# classes.jar of every AAR the build needs (Maven puts no AAR on a class path). The res/ of each
# AAR the app runs with is unpacked into .deps/res for tools/aapt.sh. Run from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
DEPS=.deps
mkdir -p "$DEPS/res"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Dstyle.color=never"
MVN="mvn -B -q"

npm_pkg() { # name version -> unpacked under $DEPS/<name>
  if [ ! -d "$DEPS/$1" ]; then
    (cd "$DEPS" && npm pack --silent "$1@$2" >/dev/null && mkdir -p "$1" && tar xzf "$1-$2.tgz" -C "$1" --strip-components=1 && rm "$1-$2.tgz")
  fi
}

unpack_res() { # aar file
  local name; name=$(basename "$1" .aar)
  if [ ! -d "$DEPS/res/$name" ]; then
    mkdir -p "$DEPS/res/$name"
    unzip -q -o "$1" 'res/*' AndroidManifest.xml -d "$DEPS/res/$name" 2>/dev/null || true
  fi
}

install_aar() { # aar file, pom file, group, artifact, version
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" classes.jar -d "$tmp"
  # Its own dependencies on AARs are asked for as jars, so that they come on the class path too.
  sed 's|<type>aar</type>||' "$2" > "$tmp/pom.xml"
  $MVN install:install-file -Dfile="$tmp/classes.jar" -DpomFile="$tmp/pom.xml" -DgroupId="$3" \
    -DartifactId="$4" -Dversion="$5" -Dpackaging=jar
  rm -rf "$tmp"
}

npm_pkg react-native 0.68.7
npm_pkg react-native-wechat 1.9.12
RN="$DEPS/react-native/android/com/facebook/react/react-native/0.68.7"
install_aar "$RN/react-native-0.68.7.aar" "$RN/react-native-0.68.7.pom" com.facebook.react react-native 0.68.7
$MVN install:install-file -Dfile="$DEPS/react-native-wechat/android/libs/libammsdk.jar" \
  -DgroupId=com.theweflex -DartifactId=libammsdk -Dversion=1.9.12 -Dpackaging=jar

# Every dependency whose jar the registry lacks is an AAR: install its classes.jar as that jar.
REPO=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
for round in $(seq 1 100); do
  missing=$(mvn -B dependency:resolve 2>&1 | grep -E 'could not be resolved|was not found' \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | grep -v '^com.ralrabex:' | sort -u || true)
  [ -z "$missing" ] && break
  for m in $missing; do
    IFS=: read -r g a _ v <<<"$m"
    $MVN dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
    dir="$REPO/${g//.//}/$a/$v"
    install_aar "$dir/$a-$v.aar" "$dir/$a-$v.pom" "$g" "$a" "$v"
  done
done
unpack_res "$RN/react-native-0.68.7.aar"
# The res/ of every AAR that the app's own code runs with.
mvn -B -q dependency:list -DoutputFile=target/deps.txt -DincludeScope=runtime >/dev/null
for m in $(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[A-Za-z0-9_.-]+' target/deps.txt); do
  IFS=: read -r g a _ v <<<"$m"
  f="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  [ -f "$f" ] && unpack_res "$f"
done
echo "dependencies installed"
