#!/usr/bin/env python3
"""Recomputes the pom's <excludes>: the Java files that don't compile yet.
   tools/excludes.py [--keep]   (--keep: start from the current list instead of an empty one)
Compiles with tools/check.sh, moves every file with an error into the list, and repeats until the rest
compiles; writes the list between the <excludes> tags of pom.xml."""
import os, re, subprocess, sys

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
POM = os.path.join(BASE, 'pom.xml')
ROOTS = [os.path.join(BASE, 'src/main/java') + '/', os.path.join(BASE, 'stubs/src/main/java') + '/']


def write(excl):
    pom = open(POM).read()
    body = ''.join(f'            <exclude>{e}</exclude>\n' for e in sorted(excl))
    pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom,
                 flags=re.S)
    open(POM, 'w').write(pom)


def main():
    excl = set(re.findall(r'<exclude>(.*?)</exclude>', open(POM).read())) if '--keep' in sys.argv else set()
    env = dict(os.environ, CHECK_DIR='/tmp/check-excludes')
    for rnd in range(40):
        write(excl)
        out = subprocess.run([os.path.join(BASE, 'tools/check.sh'), '-a'], capture_output=True, text=True, env=env).stdout
        bad = set()
        for line in out.splitlines():
            m = re.match(r'^(/\S+?\.java):\d+: error:', line)
            if m:
                p = m.group(1)
                for r in ROOTS:
                    if p.startswith(r):
                        bad.add(p[len(r):])
        print(f'round {rnd}: {len(bad)} files with errors, {len(excl)} excluded', flush=True)
        if not bad:
            break
        excl |= bad
    print(f'{len(excl)} excluded')


if __name__ == '__main__':
    main()
