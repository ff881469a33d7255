#!/usr/bin/env python3
"""Developer aid: finds the largest set of Java files of src/main/java (the first commit's and
those written since) that compile together with stubs/ and R, each file seeing only the files of
the set, and writes it to tools/brought-in.txt (first-commit files) and tools/held-back.txt (files
written since that stay out until what they use compiles). Kotlin files of the first commit keep their lines as they
are. Run `mvn compile` once first (for R, the AAR classes and target/cp.txt). Usage:
    tools/bring_in.py [build-dir]"""
import os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
SRC = os.path.join(ROOT, "src", "main", "java")
FIRST = "62eae553df3b4c78c72095a200424d1dcea9d10f"
LIST = os.path.join(ROOT, "tools", "brought-in.txt")

first = {os.path.relpath(os.path.join(ROOT, p), SRC) for p in subprocess.run(
    ["git", "-C", ROOT, "ls-tree", "-r", "--name-only", FIRST, "src/main/java"],
    capture_output=True, text=True, check=True).stdout.split("\n") if p}
listed = [l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")]
kotlin = sorted({f for f in listed if f.endswith(".kt")})
candidates = {f for f in first if f.endswith(".java") and os.path.exists(os.path.join(SRC, f))}
new = [os.path.relpath(os.path.join(d, n), SRC) for d, _, ns in os.walk(SRC) for n in ns
       if os.path.relpath(os.path.join(d, n), SRC) not in first]
candidates |= {n for n in new if n.endswith(".java")}
new = [n for n in new if not n.endswith(".java")]

subprocess.run(["mvn", "-B", "-ntp", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + BUILD + "/cp.txt",
                "-Dmdep.includeScope=compile"], cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
libclasses = os.path.join(BUILD, "bring-in-libclasses")
shutil.rmtree(libclasses, ignore_errors=True)
shutil.copytree(os.path.join(BUILD, "classes"), libclasses, copy_function=os.link,
                ignore=lambda d, names: ["welvirex"] if d == os.path.join(BUILD, "classes") else [])
for k in set(kotlin):  # Kotlin classes of the listed .kt files stay visible
    d, base = os.path.split(os.path.join(BUILD, "classes", k[:-3]))
    for n in os.listdir(d) if os.path.isdir(d) else []:
        if n.startswith(base) and n.endswith(".class") and not os.path.exists(os.path.join(libclasses, os.path.relpath(d, os.path.join(BUILD, "classes")), n)):
            os.makedirs(os.path.join(libclasses, os.path.relpath(d, os.path.join(BUILD, "classes"))), exist_ok=True)
            os.link(os.path.join(d, n), os.path.join(libclasses, os.path.relpath(d, os.path.join(BUILD, "classes")), n))
cp = ":".join([libclasses] + [p for p in open(BUILD + "/cp.txt").read().strip().split(":")
                                                 if not p.endswith(".aar")])
stage, out = os.path.join(BUILD, "bring-in", "src"), os.path.join(BUILD, "bring-in", "out")
ERR = re.compile(r"^(/\S+?\.java):\d+: error:", re.M)

current = set(candidates)
open(BUILD + "/bring-in-javac.txt", "w").close()
while True:
    shutil.rmtree(os.path.join(BUILD, "bring-in"), ignore_errors=True)
    os.makedirs(out)
    for f in current | set(new) | set(kotlin):
        d = os.path.join(stage, f)
        os.makedirs(os.path.dirname(d), exist_ok=True)
        shutil.copy(os.path.join(SRC, f), d)
    files = [os.path.join(stage, f) for f in current | {n for n in new if n.endswith(".java")}]
    open(BUILD + "/bring-in/files.txt", "w").write("\n".join(files))
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW",
                        "-XDshould-stop.at=FLOW", "-encoding", "UTF-8", "-proc:none", "-implicit:none",
                        "-d", out, "-cp", cp,
                        "-sourcepath", ":".join([os.path.join(ROOT, "stubs"), stage,
                                                 os.path.join(BUILD, "generated-sources", "r")]),
                        "@" + BUILD + "/bring-in/files.txt"], capture_output=True, text=True)
    open(BUILD + "/bring-in-javac.txt", "a").write(r.stdout + r.stderr)
    bad = {os.path.relpath(m, stage) for m in ERR.findall(r.stdout + r.stderr)}
    print(len(current), "files,", len(bad), "with errors")
    if not bad:
        break
    current -= bad
with open(LIST, "w") as f:
    f.write("\n".join(sorted(current & first) + sorted(kotlin)) + "\n")
with open(os.path.join(ROOT, "tools", "held-back.txt"), "w") as f:
    f.write("".join(n + "\n" for n in sorted(candidates - current - first)))
print("brought in:", len(current & first) + len(kotlin), "first-commit files; held back:", len(candidates - current - first))
