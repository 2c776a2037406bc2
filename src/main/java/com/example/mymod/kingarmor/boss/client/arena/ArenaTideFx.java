/*
 * Draws the tide wave that sweeps the arena, in two phases chosen by the sign of time. While time
 * is negative, a thin foam line is drawn across the arena centre on the caller's overlay consumer,
 * fading in during the wind-up. From time zero, each of 64 strips across a 104-wide front gets 16
 * coloured bands shaped by ArenaTideMotion into a separate water buffer, plus foam ridges and a
 * trailing seam on the overlay. The water buffer is flushed at the end of each draw. The whole
 * wave fades in over 7 time units and fades out over the 10 before slow.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.kingarmor.boss.ArenaTideMotion;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ArenaTideFx
{
    private static final RenderType WATER = Water.create();
    /**
     * RGB triples in the 0 to 1 range. DEEP colours the lower half of the bands, SEA the upper
     * half, and FOAM every line and ridge.
     */
    private static final float[] DEEP = {0.035F, 0.240F, 0.360F};
    private static final float[] SEA = {0.080F, 0.520F, 0.640F};
    private static final float[] FOAM = {0.760F, 0.940F, 1.000F};

    /**
     * STRIPS divides the 104-wide front into strips 1.625 wide, and SECTION splits each strip's
     * profile fraction from 0 to 1 into equal bands.
     */
    private static final int STRIPS = 64;
    private static final int SECTION = 16;

    private ArenaTideFx()
    {
    }

    /**
     * Subclassing gives create access to the protected RenderType factory and state constants it
     * combines.
     */
    private static final class Water extends RenderType
    {
        private Water()
        {
            super("arena_breaker", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true, () -> {}, () -> {});
        }

        static RenderType create()
        {
            return RenderType.m_173215_("arena_breaker", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110663_(f_110113_)
                    .m_110691_(false));
        }
    }

    static void draw(VertexConsumer overlay, final Matrix4f matrix, final Vec3 centre, final Vec3 forward, final double time, final int windUp, final int slow)
    {
        // Side is forward turned a quarter turn in the horizontal plane, so forward (1,0,0) gives
        // side (0,0,1); the wave spans from -52 to 52 along it.
        final Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        final double half = 52.0D;

        if(time < 0.0D)
        {
            // Ramps from 0 when time equals -windUp to full 12 units later, so 6 units in gives
            // 0.5 and a line opacity of 0.21.
            final float alpha = (float)Math.min(1.0D, (time + windUp) / 12.0D);
            for(int i = 0; i < STRIPS; i++)
            {
                // Strip edges across the front: i = 0 spans -52 to -50.375, and i = 63 ends at 52.
                final double a = half * (2.0D * i / STRIPS - 1.0D);
                final double b = half * (2.0D * (i + 1) / STRIPS - 1.0D);
                final Vec3 left = centre.m_82549_(side.m_82490_(a));
                final Vec3 right = centre.m_82549_(side.m_82490_(b));
                quad(overlay, matrix,
                        left.m_82520_(0.0D, 0.10D, 0.0D), right.m_82520_(0.0D, 0.10D, 0.0D),
                        right.m_82549_(forward.m_82490_(0.18D)).m_82520_(0.0D, 0.10D, 0.0D),
                        left.m_82549_(forward.m_82490_(0.18D)).m_82520_(0.0D, 0.10D, 0.0D),
                        FOAM, 0.42F * alpha);
            }
            return;
        }

        // Product of a fade-in over 7 units and a fade-out that reaches zero at slow, so time 3.5,
        // or 5 before slow, each give 0.5.
        final float alpha = (float)(Math.min(1.0D, time / 7.0D) * Math.max(0.0D, Math.min(1.0D, (slow - time) / 10.0D)));
        // Leaves before fetching the buffer or building any geometry once the wave is practically
        // invisible.
        if(alpha <= 0.002F)
        {
            return;
        }

        final double front = ArenaTideMotion.front(time, 96.0D);
        final MultiBufferSource.BufferSource source = FxBuffers.get();
        final VertexConsumer water = source.m_6299_(WATER);

        for(int i = 0; i < STRIPS; i++)
        {
            final double a = half * (2.0D * i / STRIPS - 1.0D);
            final double b = half * (2.0D * (i + 1) / STRIPS - 1.0D);

            for(int band = 0; band < SECTION; band++)
            {
                // s0 and s1 bound this band's profile fraction. Bands 0 to 3 are DEEP at 0.055 of
                // alpha, bands 4 to 7 are DEEP at 0.16, and bands 8 to 15 are SEA at 0.16.
                final double s0 = (double)band / SECTION;
                final double s1 = (double)(band + 1) / SECTION;
                quad(water, matrix,
                        point(centre, forward, side, front, a, s0, time),
                        point(centre, forward, side, front, b, s0, time),
                        point(centre, forward, side, front, b, s1, time),
                        point(centre, forward, side, front, a, s1, time),
                        band < SECTION / 2 ? DEEP : SEA, alpha * (band < SECTION / 4 ? 0.055F : 0.160F));
            }

            for(int ridge = 0; ridge < 3; ridge++)
            {
                // The three ridges sit near profile fractions 0.70, 0.805 and 0.91, wobbling by up
                // to 0.013, and each is 0.018 thick. Their opacity varies from 0.10 to 0.54 of
                // alpha across the width.
                final double section = 0.70D + ridge * 0.105D + 0.013D * Math.sin(a * 0.70D - time * 0.15D + ridge);
                final float flash = alpha * (0.32F + 0.22F * (float)Math.sin(a * 0.43D + ridge * 2.1D));
                quad(overlay, matrix,
                        point(centre, forward, side, front, a, section, time),
                        point(centre, forward, side, front, b, section, time),
                        point(centre, forward, side, front, b, section + 0.018D, time),
                        point(centre, forward, side, front, a, section + 0.018D, time),
                        FOAM, flash);
            }

            // The seam is skipped for strips 0, 3, 6 and so on, so it shows as broken dashes 4.0
            // to 5.6 behind the front. Each dash reaches 0.3 further forward at its b edge.
            if(i % 3 != 0)
            {
                final double seam = -4.8D + 0.8D * Math.sin(a * 0.35D - time * 0.12D);
                final Vec3 p0 = centre.m_82549_(forward.m_82490_(front + seam)).m_82549_(side.m_82490_(a)).m_82520_(0.0D, 0.08D, 0.0D);
                final Vec3 p1 = centre.m_82549_(forward.m_82490_(front + seam + 0.3D)).m_82549_(side.m_82490_(b)).m_82520_(0.0D, 0.08D, 0.0D);
                quad(overlay, matrix,
                        p0, p1,
                        p1.m_82549_(forward.m_82490_(0.09D)),
                        p0.m_82549_(forward.m_82490_(0.09D)),
                        FOAM, 0.22F * alpha);
            }
        }

        // Submits the water quads once every strip has been written, so they are drawn in this
        // call rather than left pending.
        source.m_109912_(WATER);
    }

    private static Vec3 point(final Vec3 centre, final Vec3 forward, final Vec3 side,
                              final double front, final double a, final double section, final double time)
    {
        final double[] shape = ArenaTideMotion.section(section);
        // The sixth power keeps the wave full height until near the ends: a = 26 gives 1/64,
        // keeping about 98% of the height, while a = ±52 gives 1, leaving only the 0.07 base.
        final double edge = Math.pow(Math.abs(a) / 52.0D, 6.0D);
        // Breathing scales the height between 0.88 and 1.0, and sway shifts the point up to 0.35
        // along forward; both drift slowly with time and position across the front.
        final double breathing = 0.94D + 0.06D * Math.sin(a * 0.22D - time * 0.12D);
        final double sway = 0.35D * Math.sin(a * 0.16D - time * 0.08D);
        return centre.m_82549_(forward.m_82490_(front + shape[0] + sway))
                .m_82549_(side.m_82490_(a))
                .m_82520_(0.0D, 0.07D + shape[1] * Math.max(0.0D, 1.0D - edge) * breathing, 0.0D);
    }

    private static void quad(final VertexConsumer consumer, final Matrix4f matrix,
                             final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3,
                             final float[] colour, final float alpha)
    {
        vertex(consumer, matrix, p0, colour, alpha);
        vertex(consumer, matrix, p1, colour, alpha);
        vertex(consumer, matrix, p2, colour, alpha);
        vertex(consumer, matrix, p3, colour, alpha);
    }

    private static void vertex(final VertexConsumer consumer, final Matrix4f matrix, final Vec3 point, final float[] colour, final float alpha)
    {
        consumer.m_252986_(matrix, (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_)
                .m_85950_(colour[0], colour[1], colour[2], alpha)
                .m_5752_();
    }
}
