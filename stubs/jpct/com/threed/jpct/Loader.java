// Stand-in for jPCT-AE's Loader (no registry serves jPCT-AE): text files, and the objects of a 3DS file.
package com.threed.jpct;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Loader {
    public static String loadTextFile(InputStream in) {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /**
     * The named triangle meshes of a 3DS file (chunks: 0x4D4D main, 0x3D3D editor, 0x4000 named object,
     * 0x4100 mesh, 0x4110 vertices, 0x4120 faces, 0x4140 texture coordinates; others are skipped), their
     * vertices times scale.
     */
    public static Object3D[] load3DS(InputStream in, float scale) {
        ByteBuffer b = ByteBuffer.wrap(readAll(in)).order(ByteOrder.LITTLE_ENDIAN);
        List<Object3D> out = new ArrayList<>();
        String name = null;
        float[] v = null, uv = null;
        int[] f = null;
        while (b.remaining() >= 6) {
            int start = b.position(), id = b.getShort() & 0xFFFF, end = start + b.getInt();
            if (id == 0x4D4D || id == 0x3D3D || id == 0x4100) {
                continue; // a container: read on into its sub-chunks
            }
            if (id == 0x4000) {
                add(out, name, v, uv, f);
                StringBuilder s = new StringBuilder();
                for (byte c; (c = b.get()) != 0; ) {
                    s.append((char) c);
                }
                name = s.toString();
                v = uv = null;
                f = null;
                continue; // the object's sub-chunks follow its name
            }
            if (id == 0x4110) {
                v = floats(b, 3, scale);
            } else if (id == 0x4120) {
                f = new int[(b.getShort() & 0xFFFF) * 3];
                for (int i = 0; i < f.length; i += 3) {
                    f[i] = b.getShort() & 0xFFFF;
                    f[i + 1] = b.getShort() & 0xFFFF;
                    f[i + 2] = b.getShort() & 0xFFFF;
                    b.getShort(); // face flags
                }
            } else if (id == 0x4140) {
                uv = floats(b, 2, 1);
            }
            b.position(end);
        }
        add(out, name, v, uv, f);
        return out.toArray(new Object3D[0]);
    }

    private static void add(List<Object3D> out, String name, float[] v, float[] uv, int[] f) {
        if (v != null && f != null) {
            // Materials are never read, so every loaded object starts without a texture, whereas
            // jPCT-AE assigns the textures its 3DS materials name.
            Object3D o = new Object3D(v, uv, f, -1);
            o.name = name;
            out.add(o);
        }
    }

    private static float[] floats(ByteBuffer b, int perItem, float scale) {
        float[] a = new float[(b.getShort() & 0xFFFF) * perItem];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getFloat() * scale;
        }
        return a;
    }

    private static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
