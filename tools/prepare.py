#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (pom.xml, execution "prepare").

1. Stages the sources the build compiles into <build>/staged: the first commit's files
   named in tools/brought-in.txt, and every file of src/main/java that the first commit
   does not hold (the ones written since), except those that tools/held-back.txt names
   (written since, but not compiling yet with what is in).
2. Unzips each AAR's classes.jar (and libs/*.jar) onto the class paths.
3. Makes R with aapt from src/main/res and the AARs' resources.
4. Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FIRST = "62eae553df3b4c78c72095a200424d1dcea9d10f"
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
SRC = os.path.join(ROOT, "src", "main", "java")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
PACKAGE = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def first_commit_files():
    out = subprocess.run(["git", "-C", ROOT, "ls-tree", "-r", "--name-only", FIRST, "src/main/java"],
                         capture_output=True, text=True, check=True).stdout
    return {os.path.relpath(os.path.join(ROOT, p), SRC) for p in out.split("\n") if p}


def listed(name):
    path = os.path.join(ROOT, "tools", name)
    if not os.path.exists(path):
        return set()
    with open(path) as f:
        return {l.strip() for l in f if l.strip() and not l.startswith("#")}


def sync(files, src_root, dest):
    """Copies files (relative paths) from src_root into dest; removes what is no longer listed."""
    for dirpath, _, names in os.walk(dest):
        for n in names:
            rel = os.path.relpath(os.path.join(dirpath, n), dest)
            if rel not in files:
                os.remove(os.path.join(dirpath, n))
    for rel in files:
        s, d = os.path.join(src_root, rel), os.path.join(dest, rel)
        if not os.path.exists(d) or os.path.getmtime(d) != os.path.getmtime(s):
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copy2(s, d)


def stage():
    first = first_commit_files()
    brought, held = listed("brought-in.txt"), listed("held-back.txt")
    files = set()
    for dirpath, _, names in os.walk(SRC):
        for n in names:
            rel = os.path.relpath(os.path.join(dirpath, n), SRC)
            if (rel not in first and rel not in held) or rel in brought:
                files.add(rel)
    missing = brought - files
    if missing:
        sys.exit("brought-in.txt names missing files: %s" % sorted(missing))
    sync(files, SRC, os.path.join(BUILD, "staged"))


def unzip_classes(aar, dest, stamp_dir):
    stamp = os.path.join(stamp_dir, os.path.basename(aar) + ".done")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class"):
                            jar.extract(entry, dest)
    open(stamp, "w").close()


def extract_aar(aar, dest):
    """Unzips an AAR's res/, R.txt and manifest into dest; returns (res dir, package, has R)."""
    if not os.path.isdir(dest) or os.path.getmtime(dest) < os.path.getmtime(aar):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                    z.extract(name, dest)
    with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    r_txt = os.path.join(dest, "R.txt")
    has_r = os.path.exists(r_txt) and os.path.getsize(r_txt) > 0
    res = os.path.join(dest, "res")
    return (res if os.path.isdir(res) else None), package, has_r


def aars():
    main_dir, test_dir = os.path.join(BUILD, "aars", "main"), os.path.join(BUILD, "aars", "test")
    stamps = os.path.join(BUILD, "aars", "stamps")
    os.makedirs(stamps, exist_ok=True)
    main = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    test = sorted(set(os.listdir(test_dir)) - set(main)) if os.path.isdir(test_dir) else []
    for a in main:
        unzip_classes(os.path.join(main_dir, a), os.path.join(BUILD, "classes"), stamps)
    for a in test:
        unzip_classes(os.path.join(test_dir, a), os.path.join(BUILD, "test-classes"), stamps)
    return [os.path.join(main_dir, a) for a in main]


def make_r(main_aars):
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
            "-S", os.path.join(ROOT, "src", "main", "res"), "-A", os.path.join(ROOT, "src", "main", "assets")]
    extra = []
    for a in main_aars:
        res, package, has_r = extract_aar(a, os.path.join(BUILD, "aars", "res", os.path.basename(a)[:-4]))
        if res:
            args += ["-S", res]
        if has_r and package not in extra:
            extra.append(package)
    gen = os.path.join(BUILD, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    if extra:
        args += ["--extra-packages", ":".join(extra)]
    args += ["-J", gen, "-F", os.path.join(BUILD, "resources.ap_")]
    subprocess.run(args, check=True)


def test_config():
    d = os.path.join(BUILD, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(BUILD, "resources.ap_"), PACKAGE))


stage()
make_r(aars())
test_config()
