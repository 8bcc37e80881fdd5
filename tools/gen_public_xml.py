#!/usr/bin/env python3
"""Generate res/values/public.xml (+ ids.xml) from the hand-written R.java so that aapt (v1)
assigns exactly the numeric ids R.java holds.

usage: gen_public_xml.py R.java OUT_VALUES_DIR RES_DIR [RES_DIR...] [--lib-res LIB_RES_DIR...]

* Every entry of R.java whose resource is defined in one of RES_DIRs gets
  <public type=".." name=".." id="0x7f......"/>  (aapt1 errors on a public symbol that is not defined).
* Every R.id entry is also declared (<item type="id" name=".."/> in ids.xml), so all ids exist.
* R field names have '.' replaced by '_' (style Theme.CrossCursor -> Theme_CrossCursor): the real
  resource name is taken from the res dirs.
* Every @+id/ found in LIB_RES_DIRs is declared too: aapt1 rejects the forward references
  (@id/x before the @+id/x that follows in the same file) that material 1.4.0's layouts make.
* A type of R.java none of whose entries is defined in RES_DIRs gets a placeholder resource
  zz_r_type_pin at (highest R.java index of that type)+1, made public: aapt1 gives a type its R.java
  type id only when some entry of it is public; else it numbers the type itself (and e.g. R.color ids
  would point at dimens).
* A type that R.java puts at type id 0x01 (anim: aapt2 numbers types so) is built at the first type
  id no R.java type uses, and "01 XX" is written to RES_ROOT/../type_swap.txt for swap_res_types.py
  (aapt1 wants attr at 0x01).
* An entry of R.java with no resource in RES_DIRs but one in LIB_RES_DIRs: that one is made public.
* An entry of R.java with no resource at all gets an empty placeholder of its name (zero-size View
  layout, transparent drawable/color, empty string/style, ...) made public at its id, so that aapt
  can't give that index to a library resource; counted on stderr. GEN_PUBLIC_PLACEHOLDERS=0: off.
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

FILE_TYPES = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
              "mipmap", "navigation", "raw", "transition", "xml"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "style": "style", "attr": "attr", "drawable": "drawable",
              "string-array": "array", "integer-array": "array", "array": "array",
              "plurals": "plurals", "fraction": "fraction"}
ANDROID_NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
PIN_FILES = {  # placeholder files for types whose entries are files
    "anim": f'<alpha {ANDROID_NS} android:fromAlpha="1" android:toAlpha="1"/>',
    "animator": f'<objectAnimator {ANDROID_NS} android:propertyName="alpha"/>',
    "interpolator": f'<linearInterpolator {ANDROID_NS}/>',
    "layout": f'<View {ANDROID_NS} android:layout_width="0dp" android:layout_height="0dp"/>',
    "menu": f'<menu {ANDROID_NS}/>',
    "xml": '<paths/>',
    "transition": f'<fade {ANDROID_NS}/>',
}
PIN_VALUES = {  # placeholder values for the other types
    "color": '<color name="{name}">#00000000</color>',
    "drawable": '<drawable name="{name}">#00000000</drawable>',
    "mipmap": '<item type="mipmap" name="{name}">#00000000</item>',
    "string": '<string name="{name}"></string>',
    "style": '<style name="{name}"/>',
    "dimen": '<dimen name="{name}">0dp</dimen>',
    "bool": '<bool name="{name}">false</bool>',
    "integer": '<integer name="{name}">0</integer>',
    "array": '<array name="{name}"/>',
    "attr": '<attr name="{name}" format="string"/>',
    "plurals": '<plurals name="{name}"><item quantity="other"></item></plurals>',
}
# GEN_PUBLIC_PLACEHOLDERS=0 turns the placeholders for R.java entries with no resource off
PLACEHOLDERS = os.environ.get("GEN_PUBLIC_PLACEHOLDERS", "1") != "0"
ID_RE = re.compile(r"@\+id/([A-Za-z0-9_.]+)")


def parse_r_java(path):
    types, cur = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            cur = m.group(1)
            types.setdefault(cur, {})
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(-?(?:0x)?[0-9a-fA-F]+)\s*;", line)
        if m and cur:
            types[cur][m.group(1)] = int(m.group(2), 0) & 0xFFFFFFFF
    return types


def scan_res(res_dirs):
    """-> {type: {sanitized_name: real_name}}"""
    found = {}

    def add(t, name):
        found.setdefault(t, {})[name.replace(".", "_").replace(":", "_")] = name

    for res in res_dirs:
        if not os.path.isdir(res):
            continue
        for d in sorted(os.listdir(res)):
            full = os.path.join(res, d)
            if not os.path.isdir(full):
                continue
            base = d.split("-")[0]
            for f in sorted(os.listdir(full)):
                p = os.path.join(full, f)
                if base == "values":
                    if not f.endswith(".xml") or f in ("public.xml",):
                        continue
                    try:
                        root = ET.parse(p).getroot()
                    except ET.ParseError as e:
                        print(f"gen_public_xml: cannot parse {p}: {e}", file=sys.stderr)
                        continue
                    for el in root:
                        name = el.get("name")
                        if not name:
                            continue
                        if el.tag == "item":
                            t = el.get("type")
                            if t:
                                add(t, name)
                        elif el.tag == "declare-styleable":
                            for a in el.iter("attr"):
                                n = a.get("name")
                                if n and not n.startswith("android:"):
                                    add("attr", n)
                        elif el.tag in VALUE_TAGS:
                            add(VALUE_TAGS[el.tag], name)
                elif base in FILE_TYPES:
                    name = f.split(".")[0]
                    add(base, name)
                    if f.endswith(".xml"):
                        for m in ID_RE.finditer(open(p, encoding="utf-8", errors="replace").read()):
                            add("id", m.group(1))
    return found


def main():
    if len(sys.argv) < 4:
        sys.exit(__doc__)
    r_java, out_dir, rest = sys.argv[1], sys.argv[2], sys.argv[3:]
    lib_dirs = rest[rest.index("--lib-res") + 1:] if "--lib-res" in rest else []
    res_dirs = rest[:rest.index("--lib-res")] if "--lib-res" in rest else rest
    rtypes = parse_r_java(r_java)
    defined = scan_res(res_dirs)
    lib_defined = scan_res(lib_dirs)
    res_root = os.path.dirname(os.path.abspath(out_dir))
    placeholder_values = []
    os.makedirs(out_dir, exist_ok=True)
    pub, ids, missing = [], [], {}
    # aapt1 aborts ("First type is not attr!") unless attr is type 0x01: a non-attr type that R.java
    # puts at 0x01 (anim, from aapt2) is built at a free type id and swapped back by swap_res_types.py
    used = {(v >> 16) & 0xFF for t in rtypes for v in rtypes[t].values()}
    swap = None
    for t in sorted(rtypes):
        if t != "attr" and any(((v >> 16) & 0xFF) == 1 for v in rtypes[t].values()):
            free = min(i for i in range(2, 0xFF) if i not in used)
            swap = (1, free)
            rtypes[t] = {k: (v & 0xFF00FFFF) | (free << 16) if ((v >> 16) & 0xFF) == 1 else v
                         for k, v in rtypes[t].items()}
    swap_file = os.path.join(os.path.dirname(os.path.abspath(out_dir)), "..", "type_swap.txt")
    if swap:
        with open(swap_file, "w") as f:
            f.write("%02x %02x\n" % swap)
    elif os.path.exists(swap_file):
        os.remove(swap_file)
    for t in sorted(rtypes):
        if t == "styleable":
            continue
        for field, val in sorted(rtypes[t].items(), key=lambda kv: kv[1]):
            real = defined.get(t, {}).get(field)
            if t == "id":
                # aapt1 checks <public> before it collects the @+id/ of layouts: declare every id
                real = real or field
                ids.append(real)
            if real is None and field in lib_defined.get(t, {}):
                real = lib_defined[t][field]  # an AAR defines it: make that one public at the R.java id
            if real is None:
                missing.setdefault(t, []).append(field)
                if not PLACEHOLDERS:
                    continue
                # reserve the id with an empty placeholder, else aapt hands the index to a library
                # resource (seen: R.drawable 0x7f080078 became material's mtrl_ic_error)
                real = field
                if t in PIN_FILES:
                    os.makedirs(os.path.join(res_root, t), exist_ok=True)
                    with open(os.path.join(res_root, t, field + ".xml"), "w", encoding="utf-8") as f:
                        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- placeholder: R.java entry with no resource -->\n' + PIN_FILES[t] + "\n")
                elif t in PIN_VALUES:
                    placeholder_values.append("  " + PIN_VALUES[t].format(name=field))
                else:
                    continue
            pub.append(f'  <public type="{t}" name="{real}" id="0x{val:08x}"/>')
    # pin the type ids of types with no defined entry (see doc above)
    pin_values = []
    for t in sorted(rtypes):
        if t in ("styleable", "id") or not rtypes[t] or any(p.startswith(f'  <public type="{t}"') for p in pub):
            continue
        pin_id = max(rtypes[t].values()) + 1
        name = "zz_r_type_pin"
        body = PIN_FILES.get(t)
        if body is not None:
            os.makedirs(os.path.join(res_root, t), exist_ok=True)
            with open(os.path.join(res_root, t, name + ".xml"), "w", encoding="utf-8") as f:
                f.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + "\n")
        elif t in PIN_VALUES:
            pin_values.append("  " + PIN_VALUES[t].format(name=name))
        else:
            print(f"gen_public_xml: cannot pin type {t}", file=sys.stderr)
            continue
        pub.append(f'  <public type="{t}" name="{name}" id="0x{pin_id:08x}"/>')
    with open(os.path.join(out_dir, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- generated from R.java -->\n<resources>\n')
        f.write("\n".join(pub) + "\n" + "\n".join(pin_values + placeholder_values) + "\n</resources>\n")
    seen = set(ids)
    for n in sorted(lib_defined.get("id", {}).values()):
        if n not in seen:
            seen.add(n)
            ids.append(n)
    with open(os.path.join(out_dir, "ids_from_r.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- generated from R.java -->\n<resources>\n')
        f.write("".join(f'  <item type="id" name="{n}"/>\n' for n in ids) + "</resources>\n")
    n_missing = sum(len(v) for v in missing.values())
    print(f"gen_public_xml: {len(pub)} public ids (pins included), {len(ids)} ids declared, "
          f"{n_missing} R.java entries without a resource"
          + (" (placeholders made) " if PLACEHOLDERS else " (ids NOT reserved) ")
          + ", ".join(f"{t}:{len(v)}" for t, v in sorted(missing.items())), file=sys.stderr)


if __name__ == "__main__":
    main()
