#!/usr/bin/env python3
"""Run by the pom in generate-sources, after Maven copied the AARs to target/aars/{main,test}:
unpacks their classes (Maven puts no AAR on a class path), makes R with Debian's aapt and
BuildConfig, and hands the compiled resources to Robolectric as Android's build does."""
import glob, io, os, re, subprocess, sys, zipfile

VERSION_NAME = sys.argv[1]
T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'space.dortatix.heliogram'


def unpack(aar, dest, res_root, extract):
    """The AAR's jars into dest; its res, if any, to a copy that aapt 10 reads. Returns its package."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist() if extract else []:
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for e in jar.namelist():
                        if e.endswith('/') or e.endswith('module-info.class') \
                                or e == 'META-INF/MANIFEST.MF' or e.startswith('META-INF/versions/'):
                            continue
                        jar.extract(e, dest)
        manifest = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in z.namelist() else ''
        package = re.search(r'package="([^"]+)"', manifest)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res or 'R.txt' not in z.namelist():
            return None, None
        folder = os.path.join(res_root, os.path.basename(aar))
        for n in res if extract else []:
            data = z.read(n)
            if n.endswith('.xml'):
                data = fix(data.decode()).encode()
            path = os.path.join(folder, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'wb').write(data)
        return package.group(1) if package else None, os.path.join(folder, 'res')


def fix(xml):
    """What aapt 10 with the API 29 framework can't read: <id/> tags and newer framework names."""
    xml = re.sub(r'<id name=', '<item type="id" name=', xml)
    xml = re.sub(r'\s+android:(lStar|clipToOutline)="[^"]*"', '', xml)
    xml = re.sub(r'<item name="android:(lStar|clipToOutline)">[^<]*</item>|<attr name="android:lStar"/>', '', xml)
    xml = xml.replace('@android:dimen/system_app_widget_background_radius', '16dp')
    return re.sub(r'@android:color/system_\w+', '#FF808080', xml)


def main():
    stamp = os.path.join(T, 'aars', 'unpacked')
    mains = sorted(glob.glob(os.path.join(T, 'aars', 'main', '*.aar')))
    tests = [a for a in sorted(glob.glob(os.path.join(T, 'aars', 'test', '*.aar')))
             if os.path.basename(a) not in {os.path.basename(m) for m in mains}]
    extract = not os.path.exists(stamp) or open(stamp).read() != '\n'.join(mains + tests)
    packages, res_dirs = set(), []
    for aar in mains:
        package, res = unpack(aar, os.path.join(T, 'classes'), os.path.join(T, 'aars', 'res'), extract)
        if package and package != PACKAGE:
            packages.add(package)
        if res:
            res_dirs.append(res)
    for aar in tests:
        unpack(aar, os.path.join(T, 'test-classes'), os.path.join(T, 'aars', 'test-res'), extract)

    gen = os.path.join(T, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    os.makedirs(os.path.join(T, 'assets'), exist_ok=True)
    apk = os.path.join(T, 'resources.apk')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res'] + [a for r in res_dirs for a in ('-S', r)] + \
          ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(sorted(packages)), '-F', apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(gen, *PACKAGE.split('.'), 'BuildConfig.java')
    open(config, 'w').write(f'package {PACKAGE};\n\npublic final class BuildConfig {{\n'
                            f'    public static final String VERSION_NAME = "{VERSION_NAME}";\n}}\n')
    sources = glob.glob(os.path.join(gen, '**', '*.java'), recursive=True)
    subprocess.run(['javac', '--release', '17', '-nowarn', '-d', os.path.join(T, 'classes')] + sources,
                   check=True)

    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    open(props, 'w').write(f'android_resource_apk={apk}\n'
                           f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                           f'android_merged_assets={os.path.join(T, "assets")}\n'
                           f'android_custom_package={PACKAGE}\n')
    open(stamp, 'w').write('\n'.join(mains + tests))


main()
