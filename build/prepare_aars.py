#!/usr/bin/env python3
"""Puts the classes of the AARs that Maven copied into target/aar on the class path and links the
app's resources with Debian's aapt (R classes, resources.ap_, Robolectric's test_config)."""
import glob, os, re, subprocess, sys, zipfile

root = sys.argv[1]
target = os.path.join(root, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, classes_dir):
    out = os.path.join(target, "aar", "unpacked", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
    return out


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar"))):
    out = unpack(aar, os.path.join(target, "classes"))
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
for aar in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar"))):
    unpack(aar, os.path.join(target, "test-classes"))

manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(root, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["--extra-packages", ":".join(packages + ["beldenia.apps.mylibrary"]), "-J", r_dir, "-F", apk]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n"
            "android_custom_package=beldenia.apps.shufflewallpapers\n" % (manifest, apk))
