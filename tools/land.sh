#!/bin/bash
# Regenerate the excludes and the README list, run CI, and commit if it passes. usage: land.sh "message"
set -u
cd "$(dirname "$0")/.."
tools/stubc.sh stubs/target/classes > /tmp/land-stubs.log 2>&1
if grep -q error: /tmp/land-stubs.log; then echo "stubs do not compile"; grep -A2 error: /tmp/land-stubs.log | head; exit 1; fi
python3 tools/fixpoint.py stubs/target/classes /tmp/fixpoint.json /tmp/fp_land || exit 1
python3 tools/writeexcl.py || exit 1
bash .ci/run > /tmp/land-ci.log 2>&1; rc=$?
grep -E 'Tests run:|BUILD|FAIL' /tmp/land-ci.log | tail -8
[ $rc = 0 ] || { echo "CI failed"; exit 1; }
git add -A && git commit -qm "$1" && git log --oneline | head -1
