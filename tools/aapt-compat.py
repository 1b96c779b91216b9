#!/usr/bin/env python3
"""Make AAR resources (written for aapt2 / newer platforms) acceptable to Debian's aapt (Android 10).

usage: aapt-compat.py FRAMEWORK_RES_APK RES_DIR_OR_XML...   (edits the copies in place, logs what it drops)

 - <id name="x"/> (aapt2 shorthand)          -> <item type="id" name="x"/>
 - android:NAME attributes, <item name="android:NAME">, <attr name="android:NAME"/> whose
   attribute the API 29 framework-res lacks (android:lStar, android:clipToOutline ...) are dropped
 - the same for values that point at framework resources it lacks (@android:dimen/system_...)
"""
import os, re, subprocess, sys

fw, dirs = sys.argv[1], sys.argv[2:]
dump = subprocess.run(['aapt', 'dump', 'resources', fw], capture_output=True, text=True).stdout
public = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+): flags=0x4', dump))

def ref_ok(m):            # m: (kind '@'|'?', type or '', name)
    kind, typ, name = m
    return f"{typ or 'attr'}/{name}" in public

REF = re.compile(r'([@?])(?:\*)?android:(?:(\w+)/)?([\w.]+)')
def value_ok(v):
    return all(ref_ok(m) for m in REF.findall(v))

def fix(text, path, log):
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    def attr(m):
        name, val = m.group(1), m.group(2)
        if f'attr/{name}' in public and value_ok(val): return m.group(0)
        log.append(f'{path}: drop attribute android:{name}="{val}"'); return ''
    text = re.sub(r'\s+android:(\w+)="([^"]*)"', attr, text)
    def item(m):
        name, val = m.group(1), m.group(2)
        if f'attr/{name}' in public and value_ok(val): return m.group(0)
        log.append(f'{path}: drop <item name="android:{name}">{val.strip()}'); return ''
    text = re.sub(r'<item name="android:(\w+)"[^>]*>(.*?)</item>', item, text, flags=re.S)
    text = re.sub(r'<item name="android:(\w+)"\s*/>', lambda m: m.group(0) if f'attr/{m.group(1)}' in public else '', text)
    def sattr(m):
        if f'attr/{m.group(1)}' in public: return m.group(0)
        log.append(f'{path}: drop styleable <attr name="android:{m.group(1)}"/>'); return ''
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', sattr, text)
    def elem(m):      # <dimen name="x">@android:dimen/unknown</dimen>
        if value_ok(m.group(3)): return m.group(0)
        log.append(f'{path}: drop <{m.group(1)} name="{m.group(2)}"> -> {m.group(3).strip()}'); return ''
    text = re.sub(r'<(\w+) name="([^"]+)"[^>]*>(\s*[@?]\*?android:[^<]*)</\1>', elem, text)
    return text

log = []
for d in dirs:   # a folder of resources, or one file (the app's manifest)
    for root, _, files in (os.walk(d) if os.path.isdir(d) else [(os.path.dirname(d), [], [os.path.basename(d)])]):
        for f in files:
            if not f.endswith('.xml'): continue
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            t = fix(s, os.path.relpath(p, os.path.dirname(d)), log)
            if t != s: open(p, 'w', encoding='utf-8').write(t)
for l in log: print('aapt-compat:', l, file=sys.stderr)
