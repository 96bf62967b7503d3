#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), run from the project folder.

1. Unpacks the AARs that maven-dependency-plugin copied: classes.jar and libs/*.jar into target/classes
   (test-only AARs into target/test-aar-classes), the old support/android.arch ones first so androidx wins.
2. Copies each library's res/ and mends what Debian's aapt (v1) refuses.
3. Runs aapt: R for the app, com.veltanix.llxx and every library package, and target/resources.ap_.
With --res-only only steps 2 and 3 run.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def aars(folder):
    # old support library first: what androidx ships too is then overwritten by androidx
    files = glob.glob(os.path.join(T, folder, '*.aar'))
    return sorted(files, key=lambda f: (not os.path.basename(f).startswith(('com.android.support.', 'android.arch.')), f))


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                path = os.path.join(T, 'jar.tmp')
                with open(path, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(path) as j:
                    j.extractall(dest)
                os.remove(path)
    for junk in ('module-info.class', 'META-INF/versions', 'META-INF/MANIFEST.MF'):
        p = os.path.join(dest, junk)
        if os.path.isdir(p):
            shutil.rmtree(p)
        elif os.path.exists(p):
            os.remove(p)


def copy_res():
    """Returns (res folders, packages) of the libraries that hold resources."""
    out = os.path.join(T, 'aar-res')
    shutil.rmtree(out, ignore_errors=True)
    folders, packages, defined = [], [], set()
    for aar in aars('aar'):
        with zipfile.ZipFile(aar) as z:
            names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            if not names:
                continue
            dest = os.path.join(out, os.path.basename(aar)[:-4])
            for n in names:
                z.extract(n, dest)
        folders.append(os.path.join(dest, 'res'))
        packages.append(package)
        mine = set()
        for xml in glob.glob(os.path.join(dest, 'res', 'values*', '*.xml')):
            with open(xml, encoding='utf-8') as f:
                text = f.read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = mend_attrs(text, defined, mine)
            with open(xml, 'w', encoding='utf-8') as f:
                f.write(text)
        defined |= mine
    return folders, packages


ATTR = re.compile(r'<attr\b([^>]*?)\bname="([^"]+)"([^>]*?)(/>|>(.*?)</attr>)', re.S)


def mend_attrs(text, defined, mine):
    """An attr that an earlier library defined already: drop a top-level definition, keep a reference inside a
    declare-styleable (aapt v1: 'already defined with incompatible format')."""
    styleable = [(m.start(), m.end()) for m in re.finditer(r'<declare-styleable.*?</declare-styleable>', text, re.S)]

    def fix(m):
        name, attrs, body = m.group(2), m.group(1) + m.group(3), m.group(5)
        if name.startswith('android:') or ('format=' not in attrs and not body):
            return m.group(0)
        if name in defined:
            inside = any(a <= m.start() < b for a, b in styleable)
            return '<attr name="%s"/>' % name if inside else ''
        mine.add(name)
        return m.group(0)
    return ATTR.sub(fix, text)


def aapt(folders, packages):
    r = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(r, ignore_errors=True)
    os.makedirs(r)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src/main/res')]
    for f in folders:
        cmd += ['-S', f]
    cmd += ['-A', os.path.join(ROOT, 'src/main/assets'), '-J', r,
            '--extra-packages', ':'.join(['com.veltanix.llxx'] + sorted(set(packages))),
            '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)


def main():
    os.makedirs(T, exist_ok=True)
    done = os.path.join(T, 'aar-unpacked.done')
    if '--res-only' not in sys.argv and not os.path.exists(done):
        for folder, dest in (('aar', 'classes'), ('aar-test', 'test-aar-classes')):
            for aar in aars(folder):
                unpack_classes(aar, os.path.join(T, dest))
        open(done, 'w').close()
    aapt(*copy_res())


if __name__ == '__main__':
    main()
