#!/usr/bin/env python3
"""Compile the mod against the stubs; drop files with errors until the rest compiles.
usage: fixpoint.py [STUBS_DIR [OUT_JSON [CLASSES_DIR]]]"""
import os, re, subprocess, sys, glob, json
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = ROOT + "/src/main/java"
stubs = sys.argv[1] if len(sys.argv) > 1 else ROOT + "/stubs/target/classes"
outjson = sys.argv[2] if len(sys.argv) > 2 else "/tmp/fixpoint.json"
out = sys.argv[3] if len(sys.argv) > 3 else "/tmp/fp_out"
JAVAC = sorted(glob.glob("/usr/lib/jvm/temurin-*"))[-1] + "/bin/javac"
cp = open("/tmp/modcp.txt").read().strip().split(":")
cp = [c for c in cp if "aerowarptics-stubs" not in c and "junit" not in c] + [stubs]
files = sorted(os.path.relpath(p, SRC) for p in glob.glob(SRC + "/**/*.java", recursive=True))
excluded = {}
keep = list(files)
import shutil
for it in range(80):
    shutil.rmtree(out, ignore_errors=True); os.makedirs(out)
    r = subprocess.run([JAVAC, "-proc:none", "--release", "21", "-nowarn", "-Xmaxerrs", "100000", "-d", out,
                        "-cp", ":".join(cp), "-sourcepath", "", *[SRC + "/" + f for f in keep]],
                       capture_output=True, text=True)
    if r.returncode == 0:
        break
    bad = {}
    for block in re.split(r"\n(?=/work/)", r.stderr):
        m = re.match(r"(/\S+\.java):(\d+): error: (.*)", block)
        if not m: continue
        f = os.path.relpath(m.group(1), SRC)
        sym = re.search(r"symbol:\s+(.*)", block)
        if f in keep and f not in bad:
            bad[f] = m.group(3) + (": " + sym.group(1) if sym else "")
    if not bad:
        print(r.stderr[-3000:]); sys.exit(1)
    for f, e in bad.items():
        excluded[f] = e
    keep = [f for f in keep if f not in bad]
print(f"compiled {len(keep)} of {len(files)}; excluded {len(excluded)}", file=sys.stderr)
json.dump({"keep": keep, "excluded": excluded}, open(outjson, "w"), indent=1)
