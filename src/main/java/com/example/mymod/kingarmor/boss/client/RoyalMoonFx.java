/*
 * Draws the moon move's charge and slash effects, scaled for callers outside RoyalDuelEffects.
 * charge repeats the three crescents and the spiral currents of the MOON branch there, scaled by
 * scale. slash sweeps a tilted layered arc that fades out over 13 ticks. Both methods push and pop
 * their own pose entries and draw into the caller's consumer.
 */
package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

public final class RoyalMoonFx {
    private RoyalMoonFx() {
    }

    public static void charge(
            PoseStack pose,
            VertexConsumer consumer,
            float age,
            float scale
    ) {
        // With scale 1 this matches the MOON branch of RoyalDuelEffects.render, with crescents
        // starting at ages 0, 10 and 20.
        float t = ease(age / 30.0F);
        for (int i = 0; i < 3; ++i) {
            float part = ease((age - i * 10) / 5.0F);
            pose.m_85836_();
            pose.m_85837_(0.0, (0.45 + i * 0.45) * scale, 0.3 * scale);
            pose.m_252781_(Axis.f_252403_.m_252977_(25 - i * 25));
            NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                    (1.2F + t * 0.7F) * scale, -0.95F, 1.15F,
                    0.035F * scale, part * 0.45F, 0.7F, 0.85F, 1.0F, i == 1);
            pose.m_85849_();
        }
        RoyalDuelEffects.currents(pose.m_85850_().m_252922_(), consumer,
                age, 1.9F * scale, 2.2F * scale, 0.6F, 0.78F, 1.0F, 0.5F);
    }

    public static void slash(
            PoseStack pose,
            VertexConsumer consumer,
            int side,
            float age,
            float radius,
            float height
    ) {
        // The sweep starts 4 ticks before age 0 and is complete at age 0. At age −2 the input is
        // 0.5, so t is 0.5.
        float t = ease((age + 4.0F) / 4.0F);
        // Negative ages are clamped to 0, so the slash stays at full strength while it sweeps in.
        float fade = 1.0F - ease(Math.max(0.0F, age) / 13.0F);
        pose.m_85836_();
        pose.m_252880_(0.0F, height, 0.0F);
        // side 0 tilts −18° and side 1 tilts +18°. Side 1 is also tinted to red 0.77 and green
        // 0.85 and passes true as the last ribbon argument.
        pose.m_252781_(Axis.f_252403_.m_252977_(side == 0 ? -18.0F : 18.0F));
        float red = 1.0F - side * 0.23F;
        float green = 0.94F - side * 0.09F;
        float blue = 1.0F;
        float from = -1.75F;
        // The arc runs from −1.75 to −1.75 + 3.5·t rad, so it covers 3.5 rad when t reaches 1.
        float to = from + t * (-2.0F * from);
        NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                radius, from, to, 0.38F * radius / 9.0F, fade * 0.55F,
                red, green, blue, side == 1);
        NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                radius - 0.1F, from, to, 0.055F, fade, 1.0F, 0.98F, 0.9F,
                side == 1);
        NewKingDuelVfx.rim(pose.m_85850_().m_252922_(), consumer,
                radius - 0.06F, from, to, 0.18F * radius / 9.0F, fade * 0.75F,
                red, green, blue, side == 1);
        for (int i = 0; i < 3; ++i) {
            // Three thin trails sit slightly inside the arc, spanning −0.8 to −0.47, −0.2 to 0.13,
            // and 0.4 to 0.73 rad.
            float trailRadius = radius - (0.3F + i * 0.13F) * radius / 9.0F;
            NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                    trailRadius, -0.8F + i * 0.6F, -0.47F + i * 0.6F,
                    0.016F, fade * 0.3F, red, green, blue, side == 1);
        }
        pose.m_85849_();
    }

    private static float ease(float value) {
        // Clamped smoothstep: 0.25 maps to 0.15625, 0.5 to 0.5, and anything at or below 0 maps to
        // 0.
        float bounded = Mth.m_14036_(value, 0.0F, 1.0F);
        return bounded * bounded * (3.0F - 2.0F * bounded);
    }
}
