/*
 * Draws a layered orbital aura around a player out of raw quads, all queued into one dedicated
 * render type. draw starts a PoseStack from the supplied matrix and moves it to the player's
 * position relative to the camera. It then stacks an accretion disk, a spinning octahedron core,
 * three tilted orbits with tethered satellites and a dashed ring, plus an opening burst of rings
 * and spikes while progress exceeds 0.01. Each shape helper reads the current pose matrix and
 * emits vertices in groups of four, padding triangles to quads, so the QUADS stream stays aligned.
 * Vertices collect in the static BUFFERS and are only handed on when flush runs.
 */
package com.example.mymod.armor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds static state only and has a private constructor, so the two entry points are draw and
 * flush.
 */
final class StarlightAuraFirstEdition {
    /**
     * Built once when the class loads and shared by every draw call; it is also the key that
     * BUFFERS maps to its own builder.
     */
    private static final RenderType AURA = Types.aura();
    /**
     * AURA gets a dedicated 65536-byte BufferBuilder and anything else falls back to the 256-byte
     * one. Being static, these builders are shared by every player drawn in a frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(AURA, new BufferBuilder(65536)),
            new BufferBuilder(256)
    );
    /**
     * Length of the opening burst in the same units as flashTicks: flashTicks equal to FLASH gives
     * progress 0, and flashTicks 0 gives progress 1.
     */
    static final float FLASH = 15.0F;

    private StarlightAuraFirstEdition() {
    }

    /**
     * Nested subclass of RenderType whose only job here is to supply aura(). The constructor just
     * forwards its arguments.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Builds the aura type with QUADS mode and a 65536 buffer size, so every helper must emit
         * exactly four vertices per primitive.
         */
        static RenderType aura() {
            return RenderType.m_173215_(
                    "starlight_aura_first_edition",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderType.f_173104_)
                            .m_110685_(RenderStateShard.f_110139_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false)
            );
        }
    }

    /**
     * Animation runs off two inputs: world time plus partialTick for smooth spinning, and
     * flashTicks for the burst. For example, flashTicks 7.5 gives progress 0.5, easeOut 1 - 0.5 *
     * 0.5 = 0.75 and baseSize 1.3 + 0.75 * 2 = 2.8. At progress 0 baseSize is 1.3, and at progress
     * 1 it is 3.3.
     */
    static void draw(org.joml.Matrix4f matrix, Vec3 cameraPos, Player player, float partialTick, float flashTicks) {
        // Positions are made relative to the camera so the pose matrix only has to carry rotation
        // from the camera, not world coordinates.
        Vec3 relPos = player.m_20318_(partialTick).m_82546_(cameraPos);
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(matrix);
        stack.m_85837_(relPos.f_82479_, relPos.f_82480_, relPos.f_82481_);

        // 全局平滑时间
        double time = player.m_9236_().m_46467_() + partialTick;

        // --- 智能防突变装填逻辑 ---
        float progress = Mth.m_14036_(1.0F - (flashTicks / FLASH), 0, 1);

        // 顺滑装填：使用 easeOutQuad 缓动，让膨胀初期快，尾声慢，消除机械感
        float easeOut = 1 - (1 - progress) * (1 - progress);

        // 引力波宇宙结构的基础尺寸
        float baseSize = 1.3F + easeOut * 2.0F;

        // 能量颜色：白蓝色-高亮纯白色
        float r = Mth.m_14179_(easeOut, 0.4F, 1.0F);
        // g and b follow the same pattern as r, with their own start values, all driven by
        // easeOut.
        float g = Mth.m_14179_(easeOut, 0.8F, 1.0F);
        float b = Mth.m_14179_(easeOut, 0.5F, 1.0F);
        float a = 1.0F;

        // Every shape below writes into this single consumer, so all of the aura is drawn with
        // AURA's state.
        var consumer = BUFFERS.m_6299_(AURA);

        // 宇宙起源在玩家身体中部高度
        stack.m_85836_();
        // Lifts the common origin to 0.6 of m_20206_. This outer bracket stays open until the
        // final m_85849_ at the end of draw.
        stack.m_252880_(0, player.m_20206_() * 0.6F, 0);

        // 核心 1：超级大质量盘塌陷 (Accretion Disk)
        stack.m_85836_();
        // Tilts the disk 15 degrees before the time-driven spin, so the spin happens within the
        // tilted plane.
        stack.m_252781_(Axis.f_252529_.m_252977_(15.0F));
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (time * 0.5))); // 平滑旋转
        // Radius is baseSize * 2.2, which goes from 2.86 at easeOut 0 to 7.26 at easeOut 1.
        drawAccretionDisk(stack, consumer, baseSize * 2.2F, r, g, a, b * 0.15F);
        stack.m_85849_();

        // 核心 2：中心旋转的八面体 (Black Hole)
        stack.m_85836_();
        // The two rotations use time at different rates (-3 and 2), so the core tumbles instead of
        // spinning about one axis.
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (time * -3.0)));
        stack.m_252781_(Axis.f_252529_.m_252977_((float) (time * 2.0)));
        drawSolidOctahedron(stack, consumer, 0.25F, r * 0.5F, g * 0.5F, a, b * 0.9F);
        stack.m_85849_();

        // 轨道相位随 easeOut 额外偏移
        double orbitTime = time + (easeOut * 60.0);

        // === 6个卫星（实心小框套着透明外框）及其拉丝 ===
        // 第 1 轨道：赤道面 (2个卫星)
        stack.m_85836_();
        // Each orbit gets its own fixed tilt followed by a spin driven by orbitTime. The ring and
        // its satellites sit inside the same bracket, so they rotate together.
        stack.m_252781_(Axis.f_252403_.m_252977_(25.0F));
        // Because orbitTime adds easeOut * 60, the orbits jump ahead in phase as the burst
        // completes, on top of their normal speed.
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (orbitTime * 2.0)));
        drawGlowingRing(stack, consumer, baseSize, 0.015F, r, g, a, b);
        // Satellites on the same orbit are spread by equal rotationOffset steps: 0 and 180 here,
        // and 0/120/240 on the third orbit.
        drawOrbitingStarWithTether(stack, consumer, baseSize, 0f, r, g, a, b, time, 10.0F);
        drawOrbitingStarWithTether(stack, consumer, baseSize, 180f, r, g, a, b, time, 10.0F);
        stack.m_85849_();

        // 第 2 轨道：中倾角 (1个卫星)
        stack.m_85836_();
        stack.m_252781_(Axis.f_252529_.m_252977_(60.0F));
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (orbitTime * -1.5)));
        drawGlowingRing(stack, consumer, baseSize * 1.2F, 0.015F, r, g, a, b * 0.8F);
        // A negative spinSpeed turns this satellite the opposite way to the ones on the first
        // orbit.
        drawOrbitingStarWithTether(stack, consumer, baseSize * 1.2F, 90f, r, g, a, b, time, -8.0F);
        stack.m_85849_();

        // 第 3 轨道 (3个卫星)
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (orbitTime * 1.0)));
        drawGlowingRing(stack, consumer, baseSize * 0.85F, 0.015F, r, g, a, b * 0.9F);
        drawOrbitingStarWithTether(stack, consumer, baseSize * 0.85F, 0f, r, g, a, b * 0.7F, time, 5.0F);
        drawOrbitingStarWithTether(stack, consumer, baseSize * 0.85F, 120f, r, g, a, b * 0.7F, time, 5.0F);
        drawOrbitingStarWithTether(stack, consumer, baseSize * 0.85F, 240f, r, g, a, b * 0.7F, time, 5.0F);
        stack.m_85849_();

        // 外圈虚线环 (Event Horizon Dashed Ring)
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (time * 0.3)));
        // gapCount 36 yields 36 dashes, each spanning 5 degrees with a 5-degree gap after it.
        drawDashedRing(stack, consumer, baseSize * 1.6F, 0.01F, 0.6F, 0.8F, 1.0F, b * 0.4F, 36);
        stack.m_85849_();

        // === 华丽的开场白：十字引力波扩张 ===
        if (progress > 0.01F) {
            // 波浪扩张模拟：从中心高速膨胀
            float waveExpand = 1.0F + (1.0F - progress) * 3.0F;
            // The burst shrinks as it fades in. At progress 0.5, waveExpand is 2.5 and waveAlpha
            // is 0.4; at progress 1 they are 1.0 and 0.8. Ring thickness also grows with progress,
            // up to 0.05.
            float waveAlpha = progress * 0.8F;

            float rr = 0.1F, rg = 0.9F, rb = 1.0F;
            float ringThickness = 0.05F * progress;

            // 三个十字轴向的能量环
            stack.m_85836_();
            // Three rings share one radius: one untilted and two rotated 90 degrees about
            // different axes, so together they form a cross of mutually perpendicular circles.
            drawGlowingRing(stack, consumer, waveExpand, ringThickness, rr, rg, rb, waveAlpha);
            stack.m_85849_();
            stack.m_85836_();
            stack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            drawGlowingRing(stack, consumer, waveExpand, ringThickness, rr, rg, rb, waveAlpha);
            stack.m_85849_();
            stack.m_85836_();
            stack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            drawGlowingRing(stack, consumer, waveExpand, ringThickness, rr, rg, rb, waveAlpha);
            stack.m_85849_();

            // 随波扩散的引力波核心
            stack.m_85836_();
            stack.m_252781_(Axis.f_252436_.m_252977_((float) (time * -15.0)));
            // The core's size follows waveExpand * 0.6, so it shrinks with the rings.
            drawSolidOctahedron(stack, consumer, waveExpand * 0.6F, rr, rg, rb, waveAlpha * 0.6F);
            stack.m_85849_();

            // 引力波的刺状收缩交互 (Tethers)
            int tethers = 16;
            for (int i = 0; i < tethers; i++) {
                stack.m_85836_();
                // The 16 spikes are 22.5 degrees apart around the vertical axis, and the whole fan
                // turns at time * 10.
                stack.m_252781_(Axis.f_252436_.m_252977_((i * (360f / tethers)) + (float) time * 10.0F));
                // sin(i * 13) fixes a tilt between -60 and 60 degrees for each index. It does not
                // change over time, so each spike keeps its elevation from frame to frame.
                stack.m_252781_(Axis.f_252529_.m_252977_((float) Math.sin(i * 13.0) * 60f));

                // Spike length waveExpand * 1.8 runs from 1.8 at progress 1 up to about 7.2 near
                // progress 0.
                drawTether(stack, consumer, waveExpand * 1.8F, rr, rg, rb, waveAlpha * 0.8F);
                stack.m_85849_();
            }
        }

        // Closes the bracket opened before the lift, leaving the stack at its starting depth.
        stack.m_85849_();
    }

    /**
     * draw only writes vertices; they stay in BUFFERS until this call passes AURA to m_109912_. It
     * is therefore run after all the draw calls whose output should appear together.
     */
    static void flush() {
        BUFFERS.m_109912_(AURA);
    }

    /**
     * The tether is drawn before the translate, so it runs from the orbit centre out to the
     * satellite along the rotated x axis.
     */
    private static void drawOrbitingStarWithTether(PoseStack stack, VertexConsumer consumer, float orbitRadius, float rotationOffset, float r, float g, float b, float a, double time, float spinSpeed) {
        stack.m_85836_();
        // 旋转到卫星在轨道上的相位
        stack.m_252781_(Axis.f_252436_.m_252977_(rotationOffset));

        // 从中心拉出一条渐变发光的拉丝
        drawTether(stack, consumer, orbitRadius, r, g, b, a * 0.3F);

        // Moves out along x by the orbit radius, so the spin rotations below turn the satellite
        // about its own centre instead of about the orbit.
        stack.m_252880_(orbitRadius, 0, 0);

        // 每个卫星的内部永远自己转
        stack.m_252781_(Axis.f_252436_.m_252977_((float) (time * spinSpeed)));
        // The second spin axis runs at 0.7 of spinSpeed, so the two rotations drift out of step
        // and the motion never simply repeats as one spin.
        stack.m_252781_(Axis.f_252529_.m_252977_((float) (time * spinSpeed * 0.7F)));

        // 极小的卫星（呼吸追加，保持流动感即可）
        float pulse = 0.08F * (1.0F + (float) Math.sin(time * 0.2 + rotationOffset) * 0.2F);
        // 表面实心明亮内核
        drawSolidOctahedron(stack, consumer, pulse, r, g, b, a);
        // 套着透明外框，视觉层叠
        drawSolidOctahedron(stack, consumer, pulse * 2.5F, r, g, b, a * 0.15F);

        // The pulse, 0.08 * (1 ± 0.2), gives an inner size of 0.064 to 0.096 and an outer shell
        // 2.5 times larger. rotationOffset shifts the pulse phase for each satellite.
        stack.m_85849_();
    }

    /**
     * Two crossed quads of half-width 0.008, one in the XY plane and one in the XZ plane, so the
     * spike stays visible from any angle. Alpha runs from 0 at the origin to a at the far end,
     * fading toward the centre.
     */
    private static void drawTether(PoseStack stack, VertexConsumer consumer, float length, float r, float g, float b, float a) {
        org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
        float size = 0.008F;

        // X轴方向 (Cross)
        consumer.m_252986_(matrix, 0, -size, 0).m_85950_(r, g, b, 0).m_5752_();
        consumer.m_252986_(matrix, length, -size, 0).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, length, size, 0).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, 0, size, 0).m_85950_(r, g, b, 0).m_5752_();

        // Z轴方向 (Cross)
        consumer.m_252986_(matrix, 0, 0, -size).m_85950_(r, g, b, 0).m_5752_();
        consumer.m_252986_(matrix, length, 0, -size).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, length, 0, size).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, 0, 0, size).m_85950_(r, g, b, 0).m_5752_();
    }

    /**
     * Each of the 36 wedges is a quad whose first and last vertices are both the centre, which
     * gives a triangle fan. The centre carries a and the rim carries 0.
     */
    private static void drawAccretionDisk(PoseStack stack, VertexConsumer consumer, float radius, float r, float g, float b, float a) {
        org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
        int segments = 36;
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;

            // 中心发亮，外缘透明
            consumer.m_252986_(matrix, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
            consumer.m_252986_(matrix, x1, 0, z1).m_85950_(r, g, b, 0).m_5752_();
            consumer.m_252986_(matrix, x2, 0, z2).m_85950_(r, g, b, 0).m_5752_();
            consumer.m_252986_(matrix, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Each of the 48 arcs is drawn twice: a core at the given thickness and a halo three times as
     * thick at 0.15 of the alpha. That adds 4 quads per arc, 192 per ring.
     */
    private static void drawGlowingRing(PoseStack stack, VertexConsumer consumer, float radius, float thickness, float r, float g, float b, float a) {
        org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;

            // 内芯硬线
            drawSegment(consumer, matrix, x1, z1, x2, z2, thickness, r, g, b, a);
            // 外围辉光衰减
            drawSegment(consumer, matrix, x1, z1, x2, z2, thickness * 3, r, g, b, a * 0.15F);
        }
    }

    private static void drawDashedRing(PoseStack stack, VertexConsumer consumer, float radius, float thickness, float r, float g, float b, float a, int gapCount) {
        org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
        // Only even slots are drawn because i steps by 2, so odd slots become the gaps.
        int segments = gapCount * 2; // 1块线，1块空行
        for (int i = 0; i < segments; i += 2) {
            float angle1 = (float) (i * Math.PI * 2.0 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float x1 = Mth.m_14089_(angle1) * radius;
            float z1 = Mth.m_14031_(angle1) * radius;
            float x2 = Mth.m_14089_(angle2) * radius;
            float z2 = Mth.m_14031_(angle2) * radius;
            drawSegment(consumer, matrix, x1, z1, x2, z2, thickness, r, g, b, a);
        }
    }

    /**
     * Emits a vertical quad spanning ±thickness in y and a flat quad offset ±thickness in x only.
     * The pair gives the line some width from above and from the side.
     */
    private static void drawSegment(VertexConsumer consumer, org.joml.Matrix4f matrix, float x1, float z1, float x2, float z2, float thickness, float r, float g, float b, float a) {
        consumer.m_252986_(matrix, x1, -thickness, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2, -thickness, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2, thickness, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x1, thickness, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x1 - thickness, 0, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2 - thickness, 0, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2 + thickness, 0, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x1 + thickness, 0, z1).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Eight faces, each joining the up or down tip to two adjacent points on the equator. Every
     * face becomes one padded quad, 32 vertices in total.
     */
    private static void drawSolidOctahedron(PoseStack stack, VertexConsumer consumer, float size, float r, float g, float b, float a) {
        org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
        float up = size;
        float down = -size;
        float px = size;
        float nx = -size;
        float pz = size;
        float nz = -size;
        addTriangleAsQuad(consumer, matrix, 0, up, 0, px, 0, 0, 0, 0, pz, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, up, 0, 0, 0, pz, nx, 0, 0, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, up, 0, nx, 0, 0, 0, 0, nz, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, up, 0, 0, 0, nz, px, 0, 0, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, down, 0, 0, 0, pz, px, 0, 0, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, down, 0, nx, 0, 0, 0, 0, pz, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, down, 0, 0, 0, nz, nx, 0, 0, r, g, b, a);
        addTriangleAsQuad(consumer, matrix, 0, down, 0, px, 0, 0, 0, 0, nz, r, g, b, a);
    }

    /**
     * The third vertex is repeated so that a triangle fills one QUADS slot. Dropping the repeat
     * would shift every later primitive out of alignment in the buffer.
     */
    private static void addTriangleAsQuad(VertexConsumer consumer, org.joml.Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float r, float g, float b, float a) {
        consumer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }
}
