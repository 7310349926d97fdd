#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

Maven copies the AARs to target/aars; this unpacks their classes into target/classes, compiles
the app's and the libraries' resources with Debian's aapt into target/resources.ap_, writes the
R classes (the app's three packages from aapt, its own in at.orf.android, each library's from its
R.txt with the app's values, as Gradle does) and Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
GEN = os.path.join(TARGET, "generated-sources/r")
R_PACKAGE = "at.orf.android"
EXTRA_PACKAGES = "at.orf.android.orfoberoesterreich:at.orf.orfads"
# aapt takes the first match left to right: dependents before their dependencies.
FIRST, LAST = ("material",), ("core-1", "annotation-experimental")


def rank(aar):
    name = os.path.basename(aar)
    if name.startswith(FIRST):
        return 0, name
    return (2 if name.startswith(LAST) else 1), name


def unpack(aar, classes):
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    return out


def rewrite(path, fixes):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = text
    for pattern, replacement in fixes:
        new = re.sub(pattern, replacement, new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def fix_for_aapt1(res):
    """Rewrites three spellings that aapt2 takes and aapt 1 rejects, into what aapt2 makes of them."""
    for path in glob.glob(os.path.join(res, "values*/*.xml")):
        rewrite(path, [(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>'),
                       (r'<attr[^>]*name="android:[^>]*>',
                        lambda tag: re.sub(r'\s+format="[^"]*"', "", tag.group(0)))])
    for path in glob.glob(os.path.join(res, "layout*/*.xml")):
        rewrite(path, [(r'"@id/', '"@+id/')])


def symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            table[(rtype, name)] = (kind, value)
    return table


def library_r(package, names, app):
    """One library's R class: its own names with the app's values, not final, as Gradle writes it."""
    types = {}
    for rtype, name in sorted(names):
        if (rtype, name) in app:
            types.setdefault(rtype, []).append((name,) + app[(rtype, name)])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, fields in types.items():
        lines.append("  public static final class %s {" % rtype)
        for name, kind, value in fields:
            lines.append("    public static %s %s = %s;" % (kind, name, value.replace("{", "new int[] {")
                                                             if kind == "int[]" else value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(GEN, package.replace(".", "/"))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars/*.aar")), key=rank):
        out = unpack(aar, classes)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_for_aapt1(res)
        libraries.append(out)

    apk = os.path.abspath(os.path.join(TARGET, "resources.ap_"))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", "src/main/res"]
    for out in libraries:
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            command += ["-S", os.path.join(out, "res")]
    command += ["--custom-package", R_PACKAGE, "--extra-packages", EXTRA_PACKAGES, "-J", GEN, "-F", apk,
                "--output-text-symbols", TARGET]
    subprocess.run(command, check=True)

    app = symbols(os.path.join(TARGET, "R.txt"))
    packages = {}
    for out in libraries:
        r_txt = os.path.join(out, "R.txt")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        with open(os.path.join(out, "AndroidManifest.xml")) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        packages.setdefault(package, set()).update(symbols(r_txt))
    for package, names in packages.items():
        library_r(package, names, app)

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath(MANIFEST))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % R_PACKAGE)


if __name__ == "__main__":
    main()
