#!/usr/bin/env python3
"""Does the Android build's part that Maven can't: unpacks the classes of every AAR into one
class folder (main and test-only apart), builds the resource APK and the libraries' R classes
with Debian's aapt, and writes Robolectric's test_config.properties.

Usage (run by the pom at generate-sources): python3 build/android_prep.py <target dir>
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def aar_list(name):
    text = open(os.path.join(TARGET, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def folder_name(aar):
    # .../group/path/artifact/version/artifact-version.aar -> group__artifact-version
    parts = aar.split(os.sep)
    repo = parts.index("repository")
    group = ".".join(parts[repo + 1:-3])
    return f"{group}__{parts[-3]}-{parts[-2]}"


def unpack_classes(aars, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = z.open(entry)
                    with zipfile.ZipFile(jar) as inner:
                        for member in inner.namelist():
                            if member.endswith("/") or member.startswith("META-INF/MANIFEST"):
                                continue
                            inner.extract(member, out)


def unpack_res(aars, out):
    """Copies each AAR's res/ where aapt v1 can read it; returns (res dirs, packages)."""
    shutil.rmtree(out, ignore_errors=True)
    dirs, packages = [], []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            dest = os.path.join(out, folder_name(aar))
            for n in res:
                data = z.read(n)
                if n.endswith(".xml") and n.startswith("res/values"):
                    text = data.decode("utf-8")
                    # aapt2's <id name="x"/> shorthand, which aapt v1 rejects.
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    # android:lStar is API 31; framework-res.apk here is API 29.
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                    data = text.encode("utf-8")
                path = os.path.join(dest, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            dirs.append(os.path.join(dest, "res"))
            if package not in packages:
                packages.append(package)
    return dirs, packages


def main():
    # The pom copies the compiling sources here right after this script; start it empty.
    shutil.rmtree(os.path.join(TARGET, "app-src"), ignore_errors=True)
    main_aars = aar_list("aars-main.txt")
    test_aars = [a for a in aar_list("aars-test.txt") if a not in main_aars]
    unpack_classes(main_aars, os.path.join(TARGET, "aar-classes"))
    unpack_classes(test_aars, os.path.join(TARGET, "aar-test-classes"))

    res_dirs, packages = unpack_res(main_aars, os.path.join(TARGET, "aar-res"))
    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-I", FRAMEWORK, "-F", apk, "-J", gen, "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    # The app's own R is src/main/java/ru/sellavik/app/R.java; public.xml keeps its ids.
    os.remove(os.path.join(gen, "ru", "sellavik", "app", "R.java"))

    config = os.path.join(TARGET, "robolectric-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write("android_custom_package=ru.sellavik.app\n")


if __name__ == "__main__":
    main()
