#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the Android parts that Maven itself can't do.

1. Debian's aapt makes the app's R.java and its resource package <target>/app.ap_ from the manifest, res/ and assets/.
2. Each AndroidX AAR that Maven copied to <target>/aars gives its classes.jar to <target>/classes and, from its R.txt,
   an R class of its own package (each 0x0 id gets an id of its own: View.setTag keys must be application ids).
3. com/android/tools/test_config.properties tells Robolectric where the app's resources are.
"""
import os, re, subprocess, sys, zipfile

base = sys.argv[1] if len(sys.argv) > 1 else '.'
os.chdir(base)
target = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else 'target')
gen, aars, classes = target + '/generated-sources/r', target + '/aars', target + '/classes'
framework = '/usr/share/android-framework-res/framework-res.apk'
os.makedirs(gen, exist_ok=True)
os.makedirs(classes, exist_ok=True)

cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
       '-I', framework, '-F', target + '/app.ap_']
if os.path.isdir('src/main/assets'):
    cmd[8:8] = ['-A', 'src/main/assets']
subprocess.run(cmd, check=True)

next_id = 0x7e000001
for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        names = aar.namelist()
        if 'classes.jar' in names:
            with zipfile.ZipFile(aar.open('classes.jar')) as jar:
                for entry in jar.namelist():
                    if not entry.endswith('/'):
                        jar.extract(entry, classes)
        if 'R.txt' not in names:
            continue
        package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
        groups = {}
        for line in aar.read('R.txt').decode().splitlines():
            parts = line.split(' ', 3)
            if len(parts) < 4:
                continue
            kind, group, field, value = parts
            if kind == 'int' and value == '0x0' and group != 'styleable':
                value = hex(next_id)
                next_id += 1
            groups.setdefault(group, []).append(
                f'    public static final {kind} {field} = {value};' if kind == 'int'
                else f'    public static final int[] {field} = {value};')
    out = os.path.join(gen, *package.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as r:
        r.write(f'package {package};\n\npublic final class R {{\n')
        for group, fields in groups.items():
            r.write(f'  public static final class {group} {{\n' + '\n'.join(fields) + '\n  }\n')
        r.write('}\n')

tools = target + '/test-classes/com/android/tools'
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, 'test_config.properties'), 'w') as config:
    config.write(f'android_resource_apk={target}/app.ap_\n'
                 f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                 f'android_merged_assets={os.path.abspath("src/main/assets")}\n'
                 'android_custom_package=com.garrenix\n')
