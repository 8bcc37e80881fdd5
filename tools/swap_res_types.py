#!/usr/bin/env python3
"""Swap two resource type ids (e.g. 0x01 <-> 0x02) of package 0x7f in an aapt-built resource APK
and in aapt-generated R.java files.

Why: aapt (v1) aborts with "First type is not attr!" unless attr is type 0x01, but the given R.java
(built by aapt2) has anim = 0x7f01xxxx. So gen_public_xml.py pins anim at a free type id F
(0x7f0Fxxxx, same entry indexes) and this tool then swaps 0x01 <-> F everywhere:
  resources.arsc: type-spec/type chunk ids, the type-name string pool, every reference value,
                  bag keys and bag parents;
  every binary XML in the APK (res/**.xml, AndroidManifest.xml): resource map and typed values;
  R.java files under --rjava-dir: hex literals 0x7f01xxxx <-> 0x7fFFxxxx.
The Android runtime (and Robolectric's binary resources) does not need attr to be type 1.

usage: swap_res_types.py APK A B [--rjava-dir DIR]      (A, B hex type ids, e.g. 01 02)
"""
import os
import re
import struct
import sys
import zipfile

RES_STRING_POOL = 0x0001
RES_TABLE = 0x0002
RES_XML = 0x0003
RES_XML_START_ELEMENT = 0x0102
RES_XML_CDATA = 0x0104
RES_XML_RESOURCE_MAP = 0x0180
RES_TABLE_PACKAGE = 0x0200
RES_TABLE_TYPE = 0x0201
RES_TABLE_TYPE_SPEC = 0x0202
REF_TYPES = {0x01, 0x02, 0x07, 0x08}  # reference, attribute, dynamic reference, dynamic attribute


class Swapper:
    def __init__(self, a, b):
        self.a, self.b = a, b
        self.count = 0

    def ident(self, v):
        if (v >> 24) == 0x7F:
            t = (v >> 16) & 0xFF
            if t == self.a:
                self.count += 1
                return (v & 0xFF00FFFF) | (self.b << 16)
            if t == self.b:
                self.count += 1
                return (v & 0xFF00FFFF) | (self.a << 16)
        return v

    def patch_u32(self, buf, off):
        v = struct.unpack_from("<I", buf, off)[0]
        nv = self.ident(v)
        if nv != v:
            struct.pack_into("<I", buf, off, nv)

    def patch_res_value(self, buf, off):
        # Res_value: uint16 size, uint8 res0, uint8 dataType, uint32 data
        if buf[off + 3] in REF_TYPES:
            self.patch_u32(buf, off + 4)

    # ---- resources.arsc ----
    def table(self, buf):
        ctype, hsize, size = struct.unpack_from("<HHI", buf, 0)
        assert ctype == RES_TABLE, "not a resource table"
        off = hsize
        while off < size:
            ct, hs, sz = struct.unpack_from("<HHI", buf, off)
            if ct == RES_TABLE_PACKAGE:
                self.package(buf, off)
            off += sz

    def package(self, buf, base):
        ct, hs, sz, pkg_id = struct.unpack_from("<HHII", buf, base)
        type_strings = struct.unpack_from("<I", buf, base + 8 + 4 + 256)[0]
        if pkg_id != 0x7F:
            return
        # swap the names of types a and b in the type string pool (index = id - 1)
        sp = base + type_strings
        n = struct.unpack_from("<I", buf, sp + 8)[0]
        sp_hs = struct.unpack_from("<H", buf, sp + 2)[0]
        ia, ib = self.a - 1, self.b - 1
        if ia < n and ib < n:
            oa = struct.unpack_from("<I", buf, sp + sp_hs + 4 * ia)[0]
            ob = struct.unpack_from("<I", buf, sp + sp_hs + 4 * ib)[0]
            struct.pack_into("<I", buf, sp + sp_hs + 4 * ia, ob)
            struct.pack_into("<I", buf, sp + sp_hs + 4 * ib, oa)
        else:
            sys.exit(f"swap_res_types: type pool has {n} names, can't swap {self.a:#x}/{self.b:#x}")
        off = base + hs
        end = base + sz
        while off < end:
            ct, chs, csz = struct.unpack_from("<HHI", buf, off)
            if ct in (RES_TABLE_TYPE_SPEC, RES_TABLE_TYPE):
                t = buf[off + 8]
                if t == self.a:
                    buf[off + 8] = self.b
                elif t == self.b:
                    buf[off + 8] = self.a
            if ct == RES_TABLE_TYPE:
                self.type_chunk(buf, off, chs)
            off += csz

    def type_chunk(self, buf, off, chs):
        flags = buf[off + 9]
        entry_count, entries_start = struct.unpack_from("<II", buf, off + 12)
        if flags & 0x01:  # FLAG_SPARSE: (uint16 idx, uint16 offset/4) pairs
            offs = [struct.unpack_from("<HH", buf, off + chs + 4 * i)[1] * 4 for i in range(entry_count)]
        else:
            offs = [o for o in struct.unpack_from(f"<{entry_count}I", buf, off + chs) if o != 0xFFFFFFFF]
        for eo in offs:
            e = off + entries_start + eo
            esize, eflags = struct.unpack_from("<HH", buf, e)
            if eflags & 0x0001:  # FLAG_COMPLEX: ResTable_map_entry
                self.patch_u32(buf, e + 8)  # parent
                count = struct.unpack_from("<I", buf, e + 12)[0]
                m = e + esize
                for _ in range(count):
                    self.patch_u32(buf, m)  # name (attr id)
                    self.patch_res_value(buf, m + 4)
                    m += 12
            else:
                self.patch_res_value(buf, e + esize)

    # ---- binary XML ----
    def xml(self, buf):
        ctype, hsize, size = struct.unpack_from("<HHI", buf, 0)
        off = hsize
        while off < size:
            ct, hs, sz = struct.unpack_from("<HHI", buf, off)
            if ct == RES_XML_RESOURCE_MAP:
                for p in range(off + hs, off + sz, 4):
                    self.patch_u32(buf, p)
            elif ct == RES_XML_START_ELEMENT:
                ext = off + hs
                astart, asize, acount = struct.unpack_from("<HHH", buf, ext + 8)
                for i in range(acount):
                    self.patch_res_value(buf, ext + astart + i * asize + 12)
            elif ct == RES_XML_CDATA:
                self.patch_res_value(buf, off + hs + 4)
            off += sz


def main():
    args = sys.argv[1:]
    rdir = None
    if "--rjava-dir" in args:
        i = args.index("--rjava-dir")
        rdir = args[i + 1]
        del args[i:i + 2]
    if len(args) != 3:
        sys.exit(__doc__)
    apk, a, b = args[0], int(args[1], 16), int(args[2], 16)
    sw = Swapper(a, b)
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == "resources.arsc":
                sw.table(data)
            elif info.filename.endswith(".xml") and len(data) >= 8 and struct.unpack_from("<H", data)[0] == RES_XML:
                sw.xml(data)
            zout.writestr(info, bytes(data))
    os.replace(tmp, apk)
    nr = 0
    if rdir:
        pat = re.compile(r"0x7f(%02x|%02x)([0-9a-f]{4})" % (a, b))

        def repl(m):
            t = int(m.group(1), 16)
            return "0x7f%02x%s" % (b if t == a else a, m.group(2))
        for root, _, files in os.walk(rdir):
            for f in files:
                if f == "R.java":
                    p = os.path.join(root, f)
                    s = open(p, encoding="utf-8").read()
                    s2, k = pat.subn(repl, s)
                    nr += k
                    if k:
                        open(p, "w", encoding="utf-8").write(s2)
    print(f"swap_res_types: type 0x{a:02x} <-> 0x{b:02x}: {sw.count} ids in the APK, {nr} in R.java files")


if __name__ == "__main__":
    main()
