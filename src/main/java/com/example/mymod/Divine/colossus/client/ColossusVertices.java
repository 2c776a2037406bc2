/*
 * Defines the colossus vertex formats and writes vertices into them in one of two ways: through a
 * consumer's regular element writes, or by packing fixed-size records straight into an off-heap
 * staging buffer. The staging way is used only when the consumer is a Target begun with a
 * supported quad format. Each static helper chooses per call: a Target whose stride matches the
 * helper's record size is staged, any other Target is first switched to the generic path with
 * useGeneric, and every other consumer is written element by element. A Target commits staged
 * quads in bulk when its chunk fills, and replays any remainder before sorting, building or
 * falling back, so vertices reach the builder in the order they were written.
 */
package com.example.mymod.Divine.colossus.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * The colossus vertex formats and the helpers and consumer that write them.
 */
final class ColossusVertices {
    /**
     * Vertices per staging chunk; a multiple of four, so a full chunk is always whole quads and
     * flushQuads then empties it completely.
     */
    static final int CHUNK_VERTICES = 4096;

    /**
     * Elements keep their put order, since ImmutableMap preserves insertion order, and the 64-byte
     * staged record in surface() follows that same order: position, colour, UV0, normal, controls.
     * Target only stages for this exact instance, because it compares formats with ==.
     */
    static final VertexFormat SURFACE = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.COLOR, 4))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3))
            .put("Controls", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .build());

    /**
     * Like POOL_STATIC and SKIN_STATIC below, this is not one of the staged formats, so a Target
     * begun with it has stride 0 and every write takes the generic path.
     */
    static final VertexFormat RIGID_STATIC = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("BakedColour", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.COLOR, 4))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("BakedNormal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3))
            .put("BakedControls", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .build());
    static final VertexFormat POOL_STATIC = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("LiftDir", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3))
            .put("Scale", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1))
            .build());

    static final VertexFormat SKIN_STATIC = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("RestNormal", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3))
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Bones", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Weights", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Load", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2))
            .build());

    private ColossusVertices() {}

    /**
     * On a Target staging 16-byte records, the position is transformed here and packed with byte
     * colour, and complete() flushes when the chunk is full. Any other Target first replays its
     * staged vertices and stops staging, so the chain call that follows lands after them in order.
     */
    static void put(VertexConsumer consumer, Matrix4f matrix4f, float x, float y, float z, float r, float g, float b, float a) {
        if (consumer instanceof Target target && target.stride == 16) {
            target.positionColour(matrix4f, x, y, z, r, g, b, a);
            target.complete();
        } else {
            if (consumer instanceof Target target) {
                target.useGeneric();
            }
            consumer.m_252986_(matrix4f, x, y, z).m_85950_(r, g, b, a).m_5752_();
        }
    }

    // A staging Target in surface mode takes the whole 64-byte record directly; any other
    // consumer must accept raw element writes.
    static void surface(VertexConsumer consumer, float x, float y, float z,
                        float r, float g, float b, float a, float u, float v,
                        float nx, float ny, float nz, float c0, float c1, float c2, float c3) {
        // Coordinates are stored as given, with no matrix applied, and the floats go in native
        // byte order, which matches the staging buffer's order that finish() reads back.
        if (consumer instanceof Target target && target.stride == 64) {
            long q = target.base + target.used;
            MemoryUtil.memPutFloat(q, x);              MemoryUtil.memPutFloat(q + 4,  y);       MemoryUtil.memPutFloat(q + 8, z);
            MemoryUtil.memPutFloat(q + 12, r);         MemoryUtil.memPutFloat(q + 16, g);       MemoryUtil.memPutFloat(q + 20, b); MemoryUtil.memPutFloat(q + 24, a);
            MemoryUtil.memPutFloat(q + 28, u);         MemoryUtil.memPutFloat(q + 32, v);
            MemoryUtil.memPutFloat(q + 36, nx);        MemoryUtil.memPutFloat(q + 40, ny);      MemoryUtil.memPutFloat(q + 44, nz);
            MemoryUtil.memPutFloat(q + 48, c0);        MemoryUtil.memPutFloat(q + 52, c1);      MemoryUtil.memPutFloat(q + 56, c2); MemoryUtil.memPutFloat(q + 60, c3);
            target.used += 64;
            target.complete();
        } else {
            if (consumer instanceof Target target) {
                target.useGeneric();
            }
            // The generic path needs offset-based element writes, so a consumer without them fails
            // here with IllegalArgumentException; a Target has already been switched to generic
            // mode and passes this check.
            if (!(consumer instanceof BufferVertexConsumer raw)) {
                throw new IllegalArgumentException("Colossus surface needs a raw buffer consumer");
            }
            // Each element is written as floats at byte offsets within the current element, then
            // m_5751_ is called once per element, so the call order must follow the element order
            // of SURFACE.
            raw3(raw, x, y, z);
            raw4(raw, r, g, b, a);
            raw.m_5832_(0, u);
            raw.m_5832_(4, v);
            raw.m_5751_();
            raw3(raw, nx, ny, nz);
            raw4(raw, c0, c1, c2, c3);
            consumer.m_5752_();
        }
    }

    /**
     * Writes three floats at offsets 0, 4 and 8 of the current element, then calls m_5751_; raw4
     * does the same with a fourth float at 12.
     */
    private static void raw3(BufferVertexConsumer v, float x, float y, float z) {
        v.m_5832_(0, x);
        v.m_5832_(4, y);
        v.m_5832_(8, z);
        v.m_5751_();
    }

    private static void raw4(BufferVertexConsumer v, float x, float y, float z, float w) {
        v.m_5832_(0, x);
        v.m_5832_(4, y);
        v.m_5832_(8, z);
        v.m_5832_(12, w);
        v.m_5751_();
    }

    /**
     * The staged path reuses positionColour for the first 16 bytes and appends u and v as floats,
     * making a 24-byte record.
     */
    static void put(VertexConsumer consumer, Matrix4f matrix4f, float x, float y, float z, float r, float g, float b, float a, float u, float v) {
        if (consumer instanceof Target target && target.stride == 24) {
            target.positionColour(matrix4f, x, y, z, r, g, b, a);
            MemoryUtil.memPutFloat(target.base + target.used, u);
            MemoryUtil.memPutFloat(target.base + target.used + 4, v);
            target.used += 8;
            target.complete();
        } else {
            if (consumer instanceof Target target) {
                target.useGeneric();
            }
            consumer.m_252986_(matrix4f, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_5752_();
        }
    }

    // A BufferBuilder that, for quads in the position-colour, position-colour-texture and
    // surface formats, stages vertices as fixed-size records and commits whole quads with
    // putBulkData. Leftover staged vertices are replayed through the regular element writes
    // before sorting, building or when another path is used; other formats go the generic way.
    static final class Target extends BufferBuilder {
        /**
         * Direct native-order buffer holding the staged records; it is reused across begins as
         * long as it can hold a full chunk at the current stride.
         */
        private ByteBuffer staged;
        /**
         * Native address of staged, the origin for all MemoryUtil writes.
         */
        private long base;
        /**
         * Bytes staged so far; between vertex writes this is a whole number of records.
         */
        private int used;
        /**
         * Bytes in one chunk at the current stride, or 0 when staging is off.
         */
        private int capacity;
        /**
         * Scratch vector reused by positionColour for the transformed position.
         */
        private final Vector4f position = new Vector4f();
        /**
         * Bytes per staged vertex: 16, 24 or 64 for the three staged quad formats, and 0 when
         * staging is off.
         */
        private int stride;

        Target(int size) {
            super(size);
        }

        @Override
        public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
            // Stride is picked by format identity and only for quads; for example, SURFACE in quad
            // mode gives 64, while SURFACE in any other mode gives 0. Bytes staged before this
            // call are discarded, not replayed.
            super.m_166779_(mode, format);
            stride = mode != VertexFormat.Mode.QUADS ? 0
                    : format == DefaultVertexFormat.f_85815_ ? 16
                    : format == DefaultVertexFormat.f_85818_ ? 24
                    : format == SURFACE ? 64 : 0;
            // A new buffer is allocated only when none exists or the old one is too small; for
            // example, moving from stride 16 (65,536 bytes) to stride 64 needs 262,144 bytes.
            if (stride != 0 && (staged == null || staged.capacity() < CHUNK_VERTICES * stride)) {
                staged = ByteBuffer.allocateDirect(CHUNK_VERTICES * stride).order(ByteOrder.nativeOrder());
                base = MemoryUtil.memAddress(staged);
            }
            used = 0;
            capacity = CHUNK_VERTICES * stride;
        }

        private void positionColour(Matrix4f matrix4f, float x, float y, float z,
                                    float r, float g, float b, float a) {
            // The vertex is transformed with w = 1 into the reused scratch vector.
            matrix4f.transform(position.set(x, y, z, 1.0F));
            long q = base + used;
            MemoryUtil.memPutFloat(q, position.x());
            MemoryUtil.memPutFloat(q + 4, position.y());
            MemoryUtil.memPutFloat(q + 8, position.z());
            // Each channel is scaled by 255 and truncated, so 0.5 gives 127; only the low eight
            // bits are kept, so 1.2 gives 306 and stores 50.
            int cr = (int) (r * 255.0F);
            int cg = (int) (g * 255.0F);
            int cb = (int) (b * 255.0F);
            int ca = (int) (a * 255.0F);
            // The int is packed so its bytes lie in memory as r, g, b, a under either native byte
            // order, which is the order finish() reads them back with get().
            MemoryUtil.memPutInt(q + 12, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                    ? (cr & 0xFF) | (cg & 0xFF) << 8 | (cb & 0xFF) << 16 | (ca & 0xFF) << 24
                    : (cr & 0xFF) << 24 | (cg & 0xFF) << 16 | (cb & 0xFF) << 8 | (ca & 0xFF));
            used += 16;
        }

        /**
         * Called after each staged vertex; because capacity is a whole number of quads, a full
         * chunk flushes entirely.
         */
        private void complete() {
            if (used >= capacity) {
                flushQuads();
            }
        }

        /**
         * Replays everything staged, then turns staging off until the next m_166779_, so later
         * calls on this Target go the generic way and vertex order is kept.
         */
        private void useGeneric() {
            finish();
            stride = 0;
        }

        // Quads never straddle a flush: the staged run is trimmed to whole 4-vertex groups
        // and the partial tail compacts to the front of the same buffer.
        private void flushQuads() {
            if (stride == 0 || used == 0) {
                return;
            }
            // Rounds down to whole quads: with stride 16 a quad is 64 bytes, so 200 staged bytes
            // commit 192 and keep 8.
            int aligned = used / (stride * 4) * (stride * 4);
            // With fewer than four vertices staged there is nothing to commit.
            if (aligned == 0) {
                return;
            }
            staged.position(0).limit(aligned);
            super.putBulkData(staged);
            // compact() moves the tail bytes between aligned and used to the front and leaves
            // position at their count, which becomes the new used.
            staged.limit(used).position(aligned);
            staged.compact();
            used = staged.position();
        }

        private void finish() {
            // Whole quads go out in bulk first; only the partial tail is replayed vertex by
            // vertex.
            flushQuads();
            if (stride == 0 || used == 0) {
                return;
            }
            staged.position(0).limit(used);
            while (staged.hasRemaining()) {
                // Reads must follow each record's write layout exactly. Surface records are
                // position, colour, UV, normal and controls floats, replayed through raw element
                // writes. The 16- and 24-byte records are three position floats and four colour
                // bytes, plus two UV floats for stride 24.
                if (stride == 64) {
                    raw3(this, staged.getFloat(), staged.getFloat(), staged.getFloat());
                    raw4(this, staged.getFloat(), staged.getFloat(), staged.getFloat(), staged.getFloat());
                    m_5832_(0, staged.getFloat());
                    m_5832_(4, staged.getFloat());
                    m_5751_();
                    raw3(this, staged.getFloat(), staged.getFloat(), staged.getFloat());
                    raw4(this, staged.getFloat(), staged.getFloat(), staged.getFloat(), staged.getFloat());
                    m_5752_();
                } else {
                    m_5483_(staged.getFloat(), staged.getFloat(), staged.getFloat());
                    m_6122_(staged.get() & 0xFF, staged.get() & 0xFF, staged.get() & 0xFF, staged.get() & 0xFF);
                    if (stride == 24) {
                        m_7421_(staged.getFloat(), staged.getFloat());
                    }
                    m_5752_();
                }
            }
            // Stride is left unchanged, so staging continues for further vertices in the same
            // batch.
            used = 0;
        }

        @Override
        public void m_277127_(VertexSorting sorting) {
            // Staged vertices must be in the builder before it is sorted or built, or they would
            // be missing from the result; the two overrides below do the same.
            finish();
            super.m_277127_(sorting);
        }

        @Override
        public BufferBuilder.RenderedBuffer m_231175_() {
            finish();
            return super.m_231175_();
        }

        @Override
        public BufferBuilder.RenderedBuffer m_231168_() {
            finish();
            return super.m_231168_();
        }

        @Override
        public boolean m_231164_() {
            // Staged bytes count as content: the result is true only when super reports true and
            // nothing is staged.
            return super.m_231164_() && (stride == 0 || used == 0);
        }

        @Override
        public void m_85730_() {
            super.m_85730_();
            // Staged bytes are dropped without being replayed.
            used = 0;
        }
    }
}
