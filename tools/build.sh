#!/bin/bash
# Private build for one developer in the shared tree: stubs, the mod files that compile, tests, example.
# usage: tools/build.sh NAME [junit-selector...]   e.g. build.sh h4 --select-class uk.co.quaronix.aerowarptics.FoundationTest
# With no selector it runs every test. Outputs go to /tmp/b-NAME; the excluded files with their first error
# are listed in /tmp/b-NAME/excluded.txt. Example: /tmp/b-NAME/example.sh runs the example on stdin.
set -u
N=$1; shift
D=/tmp/b-$N; rm -rf $D; mkdir -p $D
JH=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)
DEPS=$(cat /tmp/modcp.txt | tr ':' '\n' | grep -v aerowarptics-stubs | paste -sd:)
cd "$(dirname "$0")/.."
for try in 1 2 3; do
  if tools/stubc.sh $D/stubs > $D/stubs.log 2>&1 && ! grep -q 'error:' $D/stubs.log; then break; fi
  [ $try = 3 ] && { echo "STUBS DO NOT COMPILE:"; grep -A3 error: $D/stubs.log | head -40; exit 1; }
  sleep 15
done
python3 tools/fixpoint.py $D/stubs $D/fixpoint.json $D/mod || exit 1
python3 -c "
import json;d=json.load(open('$D/fixpoint.json'))
open('$D/excluded.txt','w').write(''.join(f'{f}: {e}\n' for f,e in sorted(d['excluded'].items())))"
cp -r src/main/resources/. $D/mod/
CP="$D/mod:$D/stubs:$DEPS"
if [ -d src/test/java ]; then
  mkdir -p $D/test
  $JH/bin/javac -proc:none --release 21 -nowarn -d $D/test -cp "$CP" $(find src/test/java -name '*.java' | grep -v -f <(grep -oP '(?<=<testExclude>)[^<]*' mod/pom.xml | sed 's/\*\.java$//' | sed 's|^|src/test/java/|')) > $D/test.log 2>&1 || { echo "TESTS DO NOT COMPILE:"; head -40 $D/test.log; exit 1; }
  [ -d src/test/resources ] && cp -r src/test/resources/. $D/test/
  SEL="$@"; [ -z "$SEL" ] && SEL="--scan-classpath $D/test"
  $JH/bin/java -jar ~/.m2/repository/org/junit/platform/junit-platform-console-standalone/1.11.3/junit-platform-console-standalone-1.11.3.jar \
    execute -cp "$D/test:$CP" $SEL --disable-banner --details=summary --details-theme=ascii 2>&1 | tail -40
fi
mkdir -p $D/example
$JH/bin/javac -proc:none --release 21 -nowarn -d $D/example -cp "$CP" $(find example/src/main/java -name '*.java') > $D/example.log 2>&1 || { echo "EXAMPLE DOES NOT COMPILE:"; head -20 $D/example.log; }
echo "#!/bin/bash
exec $JH/bin/java -cp '$D/example:$CP' uk.co.quaronix.aerowarptics.example.Example" > $D/example.sh; chmod +x $D/example.sh
echo "built: $(wc -l < $D/excluded.txt) first-commit/new files excluded (see $D/excluded.txt); example: $D/example.sh"
