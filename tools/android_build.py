#!/usr/bin/env python3
"""Android resource step of the Maven build (there is no Android SDK here).

Usage: android_build.py <project dir> <framework-res.apk> <maven local repository>
Reads target/aars.txt (the AARs in dependency order), copies each AAR's classes into
target/classes, makes its resources readable by Debian's aapt v1, runs aapt for the app's R
(final ids) and the resource apk, writes each library's R from its R.txt with the app's ids,
writes the app's BuildConfig (the build time the settings screen shows) and Robolectric's
test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, time, zipfile

project, framework_res, repo = sys.argv[1:4]
target = os.path.join(project, "target")
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
ANDROID_ALL = os.path.join(repo, "org/robolectric/android-all/15-robolectric-14663667-2/"
                           "android-all-15-robolectric-14663667-2.jar")

shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(work)
os.makedirs(classes, exist_ok=True)


def aar_list(name):
    path = os.path.join(target, name)
    return [p for p in open(path).read().strip().split(os.pathsep) if p] if os.path.exists(path) else []


def copy_classes(folder, destination):
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for name in j.namelist():
                    if not name.endswith("/") and not name.startswith("META-INF/"):
                        j.extract(name, destination)


aars = aar_list("aars.txt")
test_classes = os.path.join(target, "test-classes")
for index, aar in enumerate(a for a in aar_list("aars-test.txt") if a not in aars):
    out = os.path.join(work, "test%03d" % index)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    copy_classes(out, test_classes)

libraries = []  # (package, res dir or None, R.txt text)
for index, aar in enumerate(aars):
    out = os.path.join(work, "aar%03d" % index)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    copy_classes(out, classes)
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    res = os.path.join(out, "res")
    rtxt = os.path.join(out, "R.txt")
    libraries.append((package, res if os.path.isdir(res) and os.listdir(res) else None,
                      open(rtxt).read() if os.path.exists(rtxt) else ""))


def xml_files(res_dirs):
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            yield path


# aapt v1 rewrites: macros inlined, <id> as <item type="id">, no format on android: attrs in
# styleables, percent dimens as fractions, every @+id declared up front.
lib_res = [res for _, res, _ in libraries if res]
macros = {}
for path in xml_files(lib_res):
    if os.path.basename(os.path.dirname(path)).startswith("values"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value.strip()
ids = set()
newer_android = set()
for path in xml_files(lib_res + [os.path.join(project, "src", "main", "res")]):
    text = open(path, encoding="utf-8").read()
    original = text
    if not path.startswith(os.path.join(project, "src")):
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)
    ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', text))
    newer_android.update(("attr", n) for n in re.findall(r'android:(lStar)\b', text))
    newer_android.update(re.findall(r'@android:(color)/(system_[a-z0-9_]+)', text))

extra_res = os.path.join(work, "extra-res", "values")
os.makedirs(extra_res)
with open(os.path.join(extra_res, "ids.xml"), "w") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")

includes = ["-I", framework_res]
if newer_android:
    # android: resources newer than framework-res.apk (API 29), with the ids of android-all's android.R.
    values = {}
    for kind in sorted({k for k, _ in newer_android}):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + kind],
                             capture_output=True, text=True, check=True).stdout
        for name, value in re.findall(r'int ([A-Za-z0-9_]+) = (-?\d+);', out):
            values[(kind, name)] = int(value)
    android_dir = os.path.join(work, "android-extra")
    os.makedirs(os.path.join(android_dir, "res", "values"))
    with open(os.path.join(android_dir, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    body = ""
    for kind, name in sorted(newer_android):
        if (kind, name) in values:
            body += '<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, values[(kind, name)])
            body += '<attr name="%s" format="float"/>\n' % name if kind == "attr" else '<color name="%s">#ff808080</color>\n' % name
    with open(os.path.join(android_dir, "res", "values", "public.xml"), "w") as f:
        f.write("<resources>\n" + body + "</resources>\n")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(android_dir, "AndroidManifest.xml"),
                    "-S", os.path.join(android_dir, "res"), "-I", framework_res,
                    "-F", os.path.join(android_dir, "android-extra.apk")], check=True)
    includes += ["-I", os.path.join(android_dir, "android-extra.apk")]

os.makedirs(gen)
symbols = os.path.join(work, "symbols")
os.makedirs(symbols)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(project, "src", "main", "res")]
for res in lib_res:
    command += ["-S", res]
command += ["-S", os.path.dirname(extra_res)]
assets = os.path.join(project, "src", "main", "assets")
if os.path.isdir(assets):
    command += ["-A", assets]
command += includes + ["-J", gen, "--output-text-symbols", symbols,
                       "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

# Library R classes: the library's own symbols that made it into the app, with the app's ids.
app_symbols = {}
for line in open(os.path.join(symbols, "R.txt")):
    parts = line.split(" ", 3)
    app_symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
written = set()
for package, _, rtxt in libraries:
    if package in written or package == "com.quadazo.ccranch" or not rtxt:
        continue
    written.add(package)
    kinds = {}
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in app_symbols:
            kinds.setdefault(parts[1], []).append(parts[2])
    source = "package %s;\n\npublic final class R {\n" % package
    for kind in sorted(kinds):
        source += "    public static final class %s {\n" % kind
        for name in sorted(set(kinds[kind])):
            java_type, value = app_symbols[(kind, name)]
            source += "        public static final %s %s = %s;\n" % (java_type, name, value)
        source += "    }\n"
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write(source + "}\n")

# BuildConfig as Android's build makes it, with the one field the app reads.
with open(os.path.join(gen, "com", "quadazo", "ccranch", "BuildConfig.java"), "w") as f:
    f.write("package com.quadazo.ccranch;\n\npublic final class BuildConfig {\n"
            "    public static final long BUILD_TIME = %dL;\n}\n" % int(time.time() * 1000))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quadazo.ccranch\n"
            % (manifest, os.path.join(target, "resources.ap_")))
