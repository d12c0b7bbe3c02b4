#!/usr/bin/env python3
"""Rewrites aapt2-era library resource XML so that Debian's aapt (aapt1) accepts it."""
import os, re, sys

for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(root, f)
        t = open(p, encoding="utf-8").read()
        o = t
        if "/values" in root.replace("\\", "/"):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)</dimen>', r'<item type="dimen" format="float" name="\1">\2</item>', t)
            t = re.sub(r'<attr\b[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0))
                       if 'name="android:' in m.group(0) else m.group(0), t)

            def dedupe(m):
                seen = set()

                def once(a):
                    name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
                    if name in seen:
                        return ""
                    seen.add(name)
                    return a.group(0)
                return re.sub(r"<attr\b[^>]*/>", once, m.group(0))
            t = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, t, flags=re.S)
        else:
            t = re.sub(r'"@id/', '"@+id/', t)
        if t != o:
            open(p, "w", encoding="utf-8").write(t)
