#!/usr/bin/env python3
"""Developer aid: finds the largest set of Java and Kotlin files of src/main/java (the first
commit's and those written since) that compile together with stubs/ and R, each file seeing only
the files of the set (Kotlin compiled first, reading the Java sources, as the pom does), and writes
it to tools/brought-in.txt (first-commit files) and tools/held-back.txt (files written since that
stay out until what they use compiles). Run `mvn compile` once first (for R, the AAR classes and target/cp.txt). Usage:
    tools/bring_in.py [build-dir]"""
import glob, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
SRC = os.path.join(ROOT, "src", "main", "java")
FIRST = "62eae553df3b4c78c72095a200424d1dcea9d10f"
LIST = os.path.join(ROOT, "tools", "brought-in.txt")

first = {os.path.relpath(os.path.join(ROOT, p), SRC) for p in subprocess.run(
    ["git", "-C", ROOT, "ls-tree", "-r", "--name-only", FIRST, "src/main/java"],
    capture_output=True, text=True, check=True).stdout.split("\n") if p}
candidates = {f for f in first if f.endswith((".java", ".kt")) and os.path.exists(os.path.join(SRC, f))}
new = [os.path.relpath(os.path.join(d, n), SRC) for d, _, ns in os.walk(SRC) for n in ns
       if os.path.relpath(os.path.join(d, n), SRC) not in first]
candidates |= {n for n in new if n.endswith((".java", ".kt"))}
new = [n for n in new if not n.endswith((".java", ".kt"))]

subprocess.run(["mvn", "-B", "-ntp", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + BUILD + "/cp.txt",
                "-Dmdep.includeScope=compile"], cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
libclasses = os.path.join(BUILD, "bring-in-libclasses")
shutil.rmtree(libclasses, ignore_errors=True)
shutil.copytree(os.path.join(BUILD, "classes"), libclasses, copy_function=os.link,
                ignore=lambda d, names: ["welvirex"] if d == os.path.join(BUILD, "classes") else [])
cp = ":".join([libclasses] + [p for p in open(BUILD + "/cp.txt").read().strip().split(":")
                                                 if not p.endswith(".aar")])
# stubs/ compiled afresh, so that a red build's stale classes don't count against the files
stubs = [os.path.join(d, n) for d, _, ns in os.walk(os.path.join(ROOT, "stubs")) for n in ns if n.endswith(".java")]
open(BUILD + "/bring-in-stubs.txt", "w").write("\n".join(stubs))
subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-proc:none", "-d", libclasses, "-cp", cp,
                "-sourcepath", os.path.join(BUILD, "generated-sources", "r"), "@" + BUILD + "/bring-in-stubs.txt"],
               check=True, capture_output=True)
# The Kotlin compiler that the pom's kotlin-maven-plugin uses, from the local Maven repository.
version = re.search(r"<kotlin.version>([^<]+)<", open(os.path.join(ROOT, "pom.xml")).read()).group(1)
M2 = os.path.expanduser("~/.m2/repository/org/jetbrains/")
def jar(pattern):
    found = sorted(glob.glob(M2 + pattern))
    return found[-1] if found else ""
kotlinc = ":".join(j for j in [
    jar("kotlin/kotlin-compiler-embeddable/%s/*.jar" % version), jar("kotlin/kotlin-stdlib/%s/*[0-9].jar" % version),
    jar("kotlin/kotlin-daemon-embeddable/%s/*.jar" % version), jar("kotlin/kotlin-script-runtime/%s/*.jar" % version),
    jar("kotlin/kotlin-reflect/*/*[0-9].jar"), jar("kotlinx/kotlinx-coroutines-core-jvm/*/*[0-9].jar"),
    jar("intellij/deps/trove4j/*/*.jar"), jar("annotations/*/*[0-9].jar")] if j)
stage, out = os.path.join(BUILD, "bring-in", "src"), os.path.join(BUILD, "bring-in", "out")
kout = os.path.join(BUILD, "bring-in", "kotlin-out")
ERR = re.compile(r"^(/\S+?\.java):\d+: error:", re.M)
KERR = re.compile(r"^(\S+?\.kt):\d+:\d+: error:", re.M)

current = set(candidates)
open(BUILD + "/bring-in-javac.txt", "w").close()
while True:
    shutil.rmtree(os.path.join(BUILD, "bring-in"), ignore_errors=True)
    os.makedirs(out)
    for f in current | set(new):
        d = os.path.join(stage, f)
        os.makedirs(os.path.dirname(d), exist_ok=True)
        shutil.copy(os.path.join(SRC, f), d)
    if any(f.endswith(".kt") for f in current):  # Kotlin first (it reads the Java sources), as the pom does
        r = subprocess.run(["java", "-cp", kotlinc, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib",
                            "-no-reflect", "-jvm-target", "17", "-nowarn",
                            "-Xnullability-annotations=@android.annotation:warn", "-d", kout, "-cp", cp, stage,
                            os.path.join(BUILD, "generated-sources", "r")], cwd=ROOT, capture_output=True, text=True)
        open(BUILD + "/bring-in-javac.txt", "a").write(r.stdout + r.stderr)
        bad = {os.path.relpath(os.path.join(ROOT, m), stage) for m in KERR.findall(r.stdout + r.stderr)}
        if bad or r.returncode:
            if not bad:
                sys.exit("the Kotlin compiler failed:\n" + (r.stdout + r.stderr)[-3000:])
            print(len(current), "files,", len(bad), "Kotlin files with errors")
            current -= bad
            continue
    files = [os.path.join(stage, f) for f in current if f.endswith(".java")]
    open(BUILD + "/bring-in/files.txt", "w").write("\n".join(files))
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW",
                        "-XDshould-stop.at=FLOW", "-encoding", "UTF-8", "-proc:none", "-implicit:none",
                        "-d", out, "-cp", kout + ":" + cp,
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
    f.write("\n".join(sorted(current & first)) + "\n")
with open(os.path.join(ROOT, "tools", "held-back.txt"), "w") as f:
    f.write("".join(n + "\n" for n in sorted(candidates - current - first)))
print("brought in:", len(current & first), "first-commit files; held back:", len(candidates - current - first))
