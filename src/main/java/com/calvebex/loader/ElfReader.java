package com.calvebex.loader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Minimal, read-only ELF reader: the end of the mapped image of a 32-bit ELF, the
 * {@code DT_NEEDED} names of a 64-bit ELF, and a count of defined {@code .dynsym} entries
 * matching a name in a 64-bit ELF. Every method reports failure with a neutral value
 * instead of throwing on unreadable or malformed files.
 */
public final class ElfReader {
    private ElfReader() {}

    private static final int PT_LOAD = 1;

    /** The highest {@code p_vaddr + p_memsz} across PT_LOAD segments -- the exclusive end of
     * the mapped image for a 32-bit little-endian ELF. Returns 0 on anything else, on an
     * implausible program header table, or on an unreadable file. */
    public static long readMaxVaddr(File elf) {
        try (RandomAccessFile f = new RandomAccessFile(elf, "r")) {
            byte[] h = new byte[16];
            f.readFully(h);
            if (h[0] != 0x7F || h[1] != 'E' || h[2] != 'L' || h[3] != 'F') return 0;
            if (h[4] != 1 || h[5] != 1) return 0;            // ELF32 little-endian only
            // The ELF32 header is 52 bytes. After the 16 identification bytes read above, 36
            // remain, so a buffer index here is the file offset minus 16.
            byte[] t = new byte[36];
            f.readFully(t);
            ByteBuffer eh = ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN);
            eh.position(12);                                 // e_phoff at file offset 28
            long phoff = Integer.toUnsignedLong(eh.getInt());
            eh.position(26);                                 // e_phentsize at file offset 42, e_phnum at 44
            int phentsz = Short.toUnsignedInt(eh.getShort());
            int phnum = Short.toUnsignedInt(eh.getShort());
            // 32 is the size of an ELF32 program header. Capping phnum at 256 bounds the read
            // below to at most 65535 * 256 = 16,776,960 bytes.
            if (phentsz < 32 || phnum <= 0 || phnum > 256) return 0;
            f.seek(phoff);
            byte[] ph = new byte[phentsz * phnum];
            f.readFully(ph);
            long maxEnd = 0;
            for (int i = 0; i < phnum; i++) {
                ByteBuffer p = ByteBuffer.wrap(ph, i * phentsz, phentsz).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getInt() != PT_LOAD) continue;
                p.position(p.position() + 4);                // skip p_offset
                long vaddr = Integer.toUnsignedLong(p.getInt());  // p_vaddr @8
                p.position(p.position() + 4);                // skip p_paddr
                p.position(p.position() + 4);                // skip p_filesz
                long memsz = Integer.toUnsignedLong(p.getInt());  // p_memsz @20
                // Both terms are unsigned 32-bit values held in a long, so the sum cannot wrap.
                // For example, p_vaddr 0x10000 plus p_memsz 0x2345 gives 0x12345.
                long end = vaddr + memsz;
                if (end > maxEnd) maxEnd = end;
            }
            // A file with no PT_LOAD segment returns 0, the same as a failure.
            return maxEnd;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static final int PT_DYNAMIC = 2;
    private static final long DT_NULL = 0;
    private static final long DT_NEEDED = 1;
    private static final long DT_STRTAB = 5;
    private static final long DT_STRSZ = 10;

    /**
     * The names of an ELF's {@code DT_NEEDED} dependencies, read from the first
     * {@code PT_DYNAMIC} segment, or an empty list when the file is not a 64-bit
     * little-endian ELF, carries no dynamic section, or lacks a usable string table.
     */
    public static List<String> readDtNeeded(File elf) {
        try (RandomAccessFile f = new RandomAccessFile(elf, "r")) {
            byte[] h = new byte[16];
            f.readFully(h);
            if (h[0] != 0x7F || h[1] != 'E' || h[2] != 'L' || h[3] != 'F') return Collections.emptyList();
            if (h[4] != 2 || h[5] != 1) return Collections.emptyList();
            // The ELF64 header is 64 bytes, so this tail spans file offsets 16 to 63. Position 16
            // is e_phoff at 32, and position 38 is e_phentsize at 54, followed by e_phnum at 56.
            byte[] t = new byte[48];
            f.readFully(t);
            ByteBuffer eh = ByteBuffer.wrap(t).order(ByteOrder.LITTLE_ENDIAN);
            eh.position(16); // e_phoff
            long phoff = eh.getLong();
            eh.position(38); // e_phentsize, e_phnum
            int phentsz = Short.toUnsignedInt(eh.getShort());
            int phnum = Short.toUnsignedInt(eh.getShort());
            long fileLen = f.length();
            // The product is taken in long so it cannot wrap before the comparison. An e_phoff
            // with its top bit set reads as negative and is refused.
            if (phoff < 0 || (long) phentsz * phnum > fileLen) return Collections.emptyList();
            f.seek(phoff);
            byte[] ph = new byte[phentsz * phnum];
            f.readFully(ph);
            long dynOff = -1;
            long dynSz = -1;
            for (int i = 0; i < phnum; i++) {
                // An entry shorter than the fields read throws BufferUnderflowException, which the
                // catch turns into an empty list.
                ByteBuffer p = ByteBuffer.wrap(ph, i * phentsz, phentsz).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getInt() != PT_DYNAMIC) continue;
                // In ELF64, p_flags follows p_type and comes before p_offset.
                p.position(p.position() + 4);
                dynOff = p.getLong(); // p_offset
                p.position(p.position() + 8); // p_vaddr
                p.position(p.position() + 8); // p_paddr
                dynSz = p.getLong(); // p_filesz
                break;
            }
            if (dynOff < 0) return Collections.emptyList();
            if (dynSz < 0 || dynSz > fileLen || dynSz > Integer.MAX_VALUE) return Collections.emptyList();
            f.seek(dynOff);
            byte[] dyn = new byte[(int) dynSz];
            f.readFully(dyn);
            ByteBuffer d = ByteBuffer.wrap(dyn).order(ByteOrder.LITTLE_ENDIAN);
            long strtab = -1;
            long strsz = -1;
            List<Long> neededOffs = new ArrayList<>();
            // Each Elf64_Dyn entry is 16 bytes, a d_tag then a d_val. A trailing partial entry is
            // ignored, and DT_NULL ends the scan early.
            for (int i = 0; i + 16 <= dyn.length; i += 16) {
                d.position(i);
                long tag = d.getLong();
                long val = d.getLong();
                if (tag == DT_NULL) break;
                // A repeated DT_STRTAB or DT_STRSZ overrides the earlier one. DT_NEEDED offsets
                // keep file order, duplicates included.
                if (tag == DT_STRTAB) strtab = val;
                else if (tag == DT_STRSZ) strsz = val;
                else if (tag == DT_NEEDED) neededOffs.add(val);
            }
            if (strtab < 0 || strsz <= 0 || neededOffs.isEmpty()) return Collections.emptyList();
            if (strsz > fileLen || strsz > Integer.MAX_VALUE) return Collections.emptyList();
            // DT_STRTAB is a virtual address; it is mapped to a file offset through the PT_LOAD
            // segment whose file image contains it.
            long strOff = -1;
            for (int i = 0; i < phnum; i++) {
                ByteBuffer p = ByteBuffer.wrap(ph, i * phentsz, phentsz).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getInt() != PT_LOAD) continue;
                p.position(p.position() + 4); // p_flags
                long segOff = p.getLong(); // p_offset
                long segVaddr = p.getLong(); // p_vaddr
                p.position(p.position() + 8); // p_paddr
                long segFilesz = p.getLong(); // p_filesz
                if (strtab >= segVaddr && strtab - segVaddr < segFilesz) {
                    strOff = segOff + (strtab - segVaddr);
                    break;
                }
            }
            if (strOff < 0) return Collections.emptyList();
            f.seek(strOff);
            byte[] str = new byte[(int) strsz];
            f.readFully(str);
            List<String> names = new ArrayList<>(neededOffs.size());
            for (long off : neededOffs) {
                // Offsets outside the string table are dropped, so the result can be shorter than
                // the number of DT_NEEDED entries.
                if (off < 0 || off >= str.length) continue;
                int end = (int) off;
                while (end < str.length && str[end] != 0) end++;
                names.add(new String(str, (int) off, end - (int) off, java.nio.charset.StandardCharsets.UTF_8));
            }
            return names;
        } catch (IOException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static final int SHT_DYNSYM = 11;

    /**
     * Counts the entries of the first {@code .dynsym} section that are defined (non-zero
     * {@code st_shndx}) and whose name in the linked string table starts with {@code name}.
     * Returns -1 when the file is not a 64-bit little-endian ELF, has no {@code .dynsym},
     * or its section headers or sizes are implausible.
     */
    public static int countDefinedDynsyms(File elf, String name) {
        try (RandomAccessFile f = new RandomAccessFile(elf, "r")) {
            byte[] eh = new byte[64];
            f.readFully(eh);
            if (eh[0] != 0x7F || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F'
                    || eh[4] != 2 || eh[5] != 1) return -1;
            ByteBuffer eb = ByteBuffer.wrap(eh).order(ByteOrder.LITTLE_ENDIAN);
            // These are absolute reads at the ELF64 offsets of e_shoff (40), e_shentsize (58) and
            // e_shnum (60).
            long shoff = eb.getLong(40);
            int shentsz = Short.toUnsignedInt(eb.getShort(58));
            int shnum = Short.toUnsignedInt(eb.getShort(60));
            // 64 is the size of an ELF64 section header.
            if (shoff <= 0 || shnum == 0 || shentsz < 64) return -1;
            // This caps the section header table at 16 MiB, and the long product keeps the check
            // from wrapping.
            if ((long) shentsz * shnum > 1L << 24) return -1;
            byte[] sh = new byte[shentsz * shnum];
            f.seek(shoff);
            f.readFully(sh);
            ByteBuffer sb = ByteBuffer.wrap(sh).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < shnum; i++) {
                int o = i * shentsz;
                // Within a section header, sh_type is at 4, sh_offset at 24, sh_size at 32 and
                // sh_link at 40.
                if (sb.getInt(o + 4) != SHT_DYNSYM) continue;
                long symOff = sb.getLong(o + 24);
                long symSz = sb.getLong(o + 32);
                int strIdx = sb.getInt(o + 40);
                // For .dynsym, sh_link is the index of its string table, and index 0 is the
                // reserved null section.
                if (strIdx <= 0 || strIdx >= shnum) return -1;
                long strOff = sb.getLong(strIdx * shentsz + 24);
                long strSz = sb.getLong(strIdx * shentsz + 32);
                // Each table is capped at 64 MiB, which also keeps the int casts below in range.
                if (symSz <= 0 || symSz > (1L << 26) || strSz <= 0 || strSz > (1L << 26)) return -1;
                byte[] syms = new byte[(int) symSz];
                f.seek(symOff);
                f.readFully(syms);
                byte[] strs = new byte[(int) strSz];
                f.seek(strOff);
                f.readFully(strs);
                byte[] want = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                int count = 0;
                ByteBuffer e = ByteBuffer.wrap(syms).order(ByteOrder.LITTLE_ENDIAN);
                // Each Elf64_Sym is 24 bytes, with st_name at 0 and st_shndx at 6.
                for (int s = 0; s + 24 <= syms.length; s += 24) {
                    int shndx = Short.toUnsignedInt(e.getShort(s + 6));
                    if (shndx == 0) continue; // SHN_UNDEF -- undefined symbol
                    int nameOff = e.getInt(s);
                    if (nameOff < 0 || nameOff + want.length > strs.length) continue;
                    // This is a prefix match: "foo" also counts "foobar". An empty name counts
                    // every defined symbol whose name offset is in range.
                    boolean eq = true;
                    for (int k = 0; k < want.length; k++) if (strs[nameOff + k] != want[k]) { eq = false; break; }
                    if (eq) count++;
                }
                // Only the first SHT_DYNSYM section is counted.
                return count;
            }
            return -1; // no .dynsym section
        } catch (java.io.IOException | RuntimeException ex) {
            return -1; // truncated/garbage input
        }
    }
}
