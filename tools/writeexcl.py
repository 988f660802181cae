#!/usr/bin/env python3
"""Write /tmp/fixpoint.json's excluded set into mod/pom.xml (whole packages where all files are out)
and the README's left-out list (between markers)."""
import json, os, re, glob, collections
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__))); SRC = ROOT + "/src/main/java"; PKG = "uk/co/quaronix/aerowarptics/"
d = json.load(open("/tmp/fixpoint.json"))
reasons = {}
ex = d["excluded"]
import subprocess
first = set(subprocess.run(["git", "-C", ROOT, "ls-tree", "-r", "--name-only", "e727183"], capture_output=True, text=True).stdout.split())
first = {f[len("src/main/java/"):] for f in first if f.startswith("src/main/java/")}
for f in ex:
    if f not in first: print("WARNING: new file does not compile:", f, ex[f])
all_files = sorted(os.path.relpath(p, SRC) for p in glob.glob(SRC + "/**/*.java", recursive=True))
bydir = collections.defaultdict(list)
for f in all_files: bydir[os.path.dirname(f)].append(f)
pats = []
for dr, fs in sorted(bydir.items()):
    out = [f for f in fs if f in ex]
    if out and len(out) == len(fs):
        pats.append(dr + "/*.java")
    else:
        pats += out
xml = "\n".join(f"            <exclude>{p}</exclude>" for p in pats)
pom = open(ROOT + "/mod/pom.xml").read()
pom = re.sub(r"<excludes>.*?</excludes>", "<excludes>\n" + xml + "\n          </excludes>", pom, flags=re.S)
open(ROOT + "/mod/pom.xml", "w").write(pom)
def why(f, e):
    for k, v in reasons.items():
        if k in e: return v
    m = re.search(r"package ([\w.]+) does not exist", e)
    if m:
        p = m.group(1)
        if "." not in p: return f"waits for `{p}`"
        return f"waits for the missing package `{p}`" if p.startswith("uk.co.quaronix") else f"waits for the stand-in of `{p}`"
    m = re.search(r"cannot find symbol: (class|variable|method) (\S+)", e)
    if m: return f"waits for `{m.group(2)}`"
    return "does not compile yet: " + e.replace("|", "/")
lines = []
for dr, fs in sorted(bydir.items()):
    fs = [f for f in fs if f in first]
    out = [f for f in fs if f in ex]
    if not out: continue
    lines.append(f"- `{dr.replace(PKG,'')}/`: " + ("all " if len(out)==len(fs) else "") + f"{len(out)} of {len(fs)}")
    for f in out:
        lines.append(f"  - `{os.path.basename(f)}`: {why(f, ex[f])}")
rd = open(ROOT + "/README.md").read()
if not lines: lines.append("None: every first-commit file is in the build.")
rd = re.sub(r"(<!-- left-out -->).*?(<!-- /left-out -->)", lambda m: m.group(1) + "\n" + "\n".join(lines) + "\n" + m.group(2), rd, flags=re.S)
open(ROOT + "/README.md", "w").write(rd)
print(len(pats), "patterns;", len(ex), "files out")
