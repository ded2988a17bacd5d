#!/usr/bin/env python3
"""Make AARs usable by a plain Maven (Kotlin/Java) build and by Robolectric.

1. Every AAR that maven-dependency-plugin:copy-dependencies put in target/aar-files-{main,test}
   is opened; its classes.jar (and libs/*.jar) are extracted into target/classes (main scope)
   or target/test-classes (test-only scope), so the compilers and surefire see them.
   Its AndroidManifest.xml, R.txt and res/ are kept under target/aar/<name>/.
2. aapt (aapt1, Debian) merges the app's res/ with every AAR's res/ and writes
   R.java for the app package and for every AAR package (--extra-packages), plus a resource apk.
3. target/test-classes/com/android/tools/test_config.properties points Robolectric at the apk.

4. src/main/java less the files named in build/left-out.txt, and stubs/ (the stand-ins for outside
   code), are copied to target/included-src, which both compilers read.

usage: android-prep.py BASEDIR TARGETDIR APP_PACKAGE
"""
import os, re, shutil, subprocess, sys, zipfile

base, target, app_pkg = sys.argv[1:4]
java = os.path.join(base, 'src', 'main', 'java')
left_out = {l.strip() for l in open(os.path.join(base, 'build', 'left-out.txt'), encoding='utf-8')
            if l.strip() and not l.startswith('#')}
included = os.path.join(target, 'included-src')
shutil.rmtree(included, ignore_errors=True)
for src in (java, os.path.join(base, 'stubs')):
    for root, _, files in os.walk(src):
        for fn in files:
            rel = os.path.relpath(os.path.join(root, fn), base)
            if rel not in left_out and fn.endswith(('.kt', '.java')):
                dst = os.path.join(included, os.path.relpath(root, src), fn)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(root, fn), dst)
fw = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
aar_dir = os.path.join(target, 'aar')
shutil.rmtree(aar_dir, ignore_errors=True)

res_dirs, packages = [], set()
for scope, out in (('main', os.path.join(target, 'classes')), ('test', os.path.join(target, 'test-classes'))):
    src = os.path.join(target, 'aar-files-' + scope)
    os.makedirs(out, exist_ok=True)
    for f in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not f.endswith('.aar'):
            continue
        name = f[:-4]
        d = os.path.join(aar_dir, name)
        os.makedirs(d)
        with zipfile.ZipFile(os.path.join(src, f)) as z:
            for e in z.namelist():
                if e.endswith('/'):
                    continue
                if e in ('AndroidManifest.xml', 'R.txt') or e.startswith(('res/', 'assets/')):
                    z.extract(e, d)
                elif e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar')):
                    with z.open(e) as inner, zipfile.ZipFile(inner) as j:
                        for c in j.namelist():
                            if c.endswith('/') or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', c):
                                continue
                            j.extract(c, out)
        man = os.path.join(d, 'AndroidManifest.xml')
        pkg = None
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
            pkg = m and m.group(1)
        rtxt = os.path.join(d, 'R.txt')
        # skip a package whose R class the sources already define (else: duplicate class)
        own_r = os.path.join(base, 'src', 'main', 'java', *(pkg or 'x').split('.'), 'R.java')
        if pkg and pkg != app_pkg and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 \
                and not os.path.exists(own_r):
            packages.add(pkg)
        if os.path.isdir(os.path.join(d, 'res')):
            res_dirs.append(os.path.join(d, 'res'))

# aapt1 knows the framework attributes of API 29 only (Debian's framework-res.apk);
# drop references to newer ones (android:lStar, API 31) from the copied library resources,
# and rewrite aapt2-only syntax.
NEWER_ATTRS = ('lStar',)
pat = re.compile(r'\s*<(attr|item) name="android:(%s)"[^>]*?(/>|>[^<]*</\1>)' % '|'.join(NEWER_ATTRS))
for r in res_dirs:
    for root, _, files in os.walk(r):
        for fn in files:
            if fn.endswith('.xml'):
                p = os.path.join(root, fn)
                s = open(p, encoding='utf-8').read()
                s2 = pat.sub('', s)
                # aapt2 shorthand that aapt1 rejects ("Found tag id where item is expected")
                s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s2)
                if s2 != s:
                    open(p, 'w', encoding='utf-8').write(s2)

gen = os.path.join(target, 'generated-sources', 'aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
assets = os.path.join(base, 'src', 'main', 'assets')
if not os.path.isdir(assets):
    assets = os.path.join(target, 'empty-assets')
    os.makedirs(assets, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-I', fw,
       '-S', os.path.join(base, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['-A', assets, '-J', gen, '-F', apk]
if packages:
    cmd += ['--extra-packages', ':'.join(sorted(packages))]
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit('aapt failed')

# Library code still reads R.styleable.<S>_android_lStar (e.g. androidx.core's
# ColorStateListInflaterCompat): give those fields the index of the same-named app attribute
# (<S>_lStar), so such code finds a field instead of failing with NoSuchFieldError.
for root, _, files in os.walk(gen):
    if 'R.java' in files:
        p = os.path.join(root, 'R.java')
        s = open(p, encoding='utf-8').read()
        for a in NEWER_ATTRS:
            for m, val in set(re.findall(r'public static (?:final )?int (\w+)_%s\s*=\s*(\w+);' % a, s)):
                if '%s_android_%s' % (m, a) not in s:
                    s = s.replace('public static final class styleable {',
                                  'public static final class styleable {\n        public static final int %s_android_%s = %s;' % (m, a, val), 1)
        open(p, 'w', encoding='utf-8').write(s)

cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n'
            'android_custom_package=%s\n' % (os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
                                             apk, assets, app_pkg))
print('android-prep: %d AAR res dirs, %d extra R packages' % (len(res_dirs), len(packages)))
