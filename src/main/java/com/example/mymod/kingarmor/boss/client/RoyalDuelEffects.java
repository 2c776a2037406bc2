/*
 * Draws the boss's duel light effects as glowing quads written to a single consumer. render gets
 * one consumer for the glow render type, draws the most recent impact and motion records held in
 * tags on the boss, and then draws the current move's effect from its age in ticks. impact and
 * motion each anchor themselves at a world point stored in their tag through world, which pushes a
 * pose entry that the caller must pop. Every straight shape ends in beam, which builds two crossed
 * quads. Arcs go through the ribbon and rim helpers, and every timing curve passes through ease.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Only holds static helpers. RoyalMoonFx calls currents from the same package, so changing its
 * signature affects the moon charge as well.
 */
final class RoyalDuelEffects {
    private RoyalDuelEffects() {
    }

    static void render(
            NewKingBossEntity boss,
            PoseStack pose,
            MultiBufferSource buffers,
            float partialTick
    ) {
        // Because && binds tighter than ||, this exits when the first check fails, or when all
        // three hold at once: the phase is not LONE_KING, there is no move, and there are no duel
        // effects.
        if (!boss.m_6084_() || boss.getEncounterPhase() != NewKingEncounterPhase.LONE_KING
                && boss.duelMove() == RoyalDuelMove.NONE && !boss.hasDuelEffects()) {
            return;
        }
        // One consumer serves every shape below, so they all share the glow render type's state
        // and its single quad buffer.
        VertexConsumer consumer = buffers.m_6299_(RoyalLight.GLOW);
        // impact and motion run before the rotation below, so they are positioned only by their
        // recorded world points and are not turned with the boss.
        impact(boss, pose, consumer, partialTick);
        motion(boss, pose, consumer, partialTick);
        RoyalDuelMove move = boss.duelMove();
        // METEOR has no branch below, so it returns here together with NONE and draws only the
        // impact and motion records.
        if (move == RoyalDuelMove.NONE || move == RoyalDuelMove.METEOR) {
            return;
        }
        // A negative age means the move has no usable start yet, so nothing move-based is drawn.
        float age = boss.duelAge(partialTick);
        if (age < 0.0F) {
            return;
        }
        // Every return in this method comes before this push, so the pop at the end always has a
        // partner.
        pose.m_85836_();
        // The rotation is the negated angle interpolated between the two angle values. Every move
        // effect below is laid out in this turned frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -Mth.m_14189_(partialTick, boss.f_19859_, boss.m_146908_())));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // During the first 20 ticks of the spear move, warm streaks (red 1.0, green 0.6, blue
        // 0.15) spiral inward at radius 1.2.
        if (move == RoyalDuelMove.SPEAR_DRIVE && age < 20.0F) {
            currents(matrix, consumer, age, 1.2F, 1.8F, 1.0F, 0.6F, 0.15F, 0.38F);
        } else if (move == RoyalDuelMove.AXE_BREAKER && age >= 28.0F && age < 50.0F) {
            // The ramp takes 18 ticks and reaches full alpha at age 46. The branch ends at age 50,
            // so the six arcs then disappear at full strength instead of fading out.
            float t = ease((age - 28.0F) / 18.0F);
            for (int i = 0; i < 6; i++) {
                // Six arcs at 60° spacing (about 1.047 rad), each 0.4 rad wide, leave a gap of
                // about 0.647 rad between neighbours.
                float angle = i * 6.2831855F / 6.0F + 0.15F;
                NewKingDuelVfx.ribbon(matrix, consumer, 4.8F, angle, angle + 0.4F,
                        0.025F, t * 0.28F, 1.0F, 0.42F, 0.12F, false);
            }
        } else if (move == RoyalDuelMove.MOON && age < 31.0F) {
            float t = ease(age / 30.0F);
            for (int i = 0; i < 3; i++) {
                // Each of the three crescents starts 10 ticks after the previous one and grows
                // over 5 ticks. Crescent 2 starts at age 20 and is full by age 25.
                float part = ease((age - i * 10) / 5.0F);
                pose.m_85836_();
                // The crescents stack at heights 0.45, 0.9 and 1.35, and each is tilted by 25, 0
                // and -25 degrees in turn. Only the middle one passes true as the last ribbon
                // argument.
                pose.m_85837_(0.0, 0.45 + i * 0.45, 0.3);
                pose.m_252781_(Axis.f_252403_.m_252977_(25 - i * 25));
                NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                        1.2F + t * 0.7F, -0.95F, 1.15F, 0.035F, part * 0.45F,
                        0.7F, 0.85F, 1.0F, i == 1);
                pose.m_85849_();
            }
            currents(matrix, consumer, age, 1.9F, 2.2F, 0.6F, 0.78F, 1.0F, 0.5F);
        } else if (move == RoyalDuelMove.FOX && age >= 10.0F && age < 58.0F) {
            float t = ease((age - 10.0F) / 34.0F);
            // The fade-out starts at age 50 and reaches zero at 58, which is where this branch
            // stops. The fade-in runs from age 10 to 44.
            float fade = 1.0F - ease((age - 50.0F) / 8.0F);
            Vec3 fangs = new Vec3(0.12, 1.65, 0.65);
            beam(matrix, consumer, new Vec3(-0.35, 1.1, 0.95), fangs,
                    0.015F, t * fade, 0.35F, 0.85F, 1.0F);
            beam(matrix, consumer, fangs, new Vec3(-0.35, 2.2, 0.95),
                    0.015F, t * fade, 0.35F, 0.85F, 1.0F);
            // Once fully lit at age 44, the forward beam from the fangs point roughly doubles in
            // width (0.015 to 0.032). The two side beams keep their width.
            beam(matrix, consumer, fangs, new Vec3(0.12, 1.65, 2.0),
                    age >= 44.0F ? 0.032F : 0.015F, t * fade, 0.75F, 0.95F, 1.0F);
        } else if (move == RoyalDuelMove.HEAVY_LEAP || move == RoyalDuelMove.LEAP) {
            boolean heavy = move == RoyalDuelMove.HEAVY_LEAP;
            // The heavy leap charges for 20 ticks and then shows its flame wake until tick 38. The
            // light leap switches at 8 and ends at 22.
            float flameStart = heavy ? 20.0F : 8.0F;
            float flameEnd = heavy ? 38.0F : 22.0F;
            if (age < flameStart) {
                currents(matrix, consumer, age, heavy ? 2.4F : 1.1F,
                        heavy ? 2.7F : 1.2F, 1.0F, 0.65F, 0.18F,
                        heavy ? 0.7F : 0.22F);
            } else if (age < flameEnd) {
                flameWake(matrix, consumer, age, heavy ? 1.0F : 0.38F);
            }
        }
        pose.m_85849_();
    }

    /**
     * Draws eight streaks rising along spirals that narrow toward the centre, with each streak's
     * alpha peaking halfway up its path.
     */
    static void currents(
            Matrix4f matrix,
            VertexConsumer consumer,
            float age,
            float radius,
            float height,
            float red,
            float green,
            float blue,
            float intensity
    ) {
        for (int i = 0; i < 8; ++i) {
            // path advances 0.035 per tick, so each streak loops in about 28.6 ticks. The 0.618034
            // offset staggers the phases: at age 10, streak 0 sits at 0.35 and streak 1 at about
            // 0.968.
            float path = (age * 0.035F + i * 0.618034F) % 1.0F;
            // 2.399963 rad (about 137.5°) spreads the eight streaks around the circle without
            // lining them up.
            float angle = i * 2.399963F;
            float bend = radius * (1.0F - ease(path));
            Vec3 base = new Vec3(Mth.m_14089_(angle) * bend,
                    0.1 + path * height, Mth.m_14031_(angle) * bend);
            // The tip sits 0.22 higher and pulled 15% toward the axis, so each short beam leans
            // inward.
            Vec3 tip = base.m_82520_(-base.f_82479_ * 0.15, 0.22,
                    -base.f_82481_ * 0.15);
            // sin(path·π) makes a streak invisible at both ends of its loop, so the wrap back to 0
            // does not show. At path 0.5 the alpha equals intensity.
            beam(matrix, consumer, base, tip, 0.02F,
                    intensity * (float) Math.sin(path * Math.PI),
                    red, green, blue);
        }
    }

    private static void flameWake(
            Matrix4f matrix,
            VertexConsumer consumer,
            float age,
            float intensity
    ) {
        for (int i = 0; i < 6; ++i) {
            // The six jets sit side by side at x offsets from -0.45 to 0.45 in 0.18 steps. Their
            // base heights repeat 0.2, 0.42 and 0.64.
            double side = (i - 2.5) * 0.18;
            // flicker swings between 0.7 and 1.0 at a different phase for each jet.
            float flicker = 0.85F + 0.15F * Mth.m_14031_(age * 0.5F + i * 2.399963F);
            Vec3 base = new Vec3(side, 0.2 + (i % 3) * 0.22, -0.2);
            // Jets extend toward negative z with length (1.4 + 0.17·i)·intensity·flicker. At full
            // intensity and flicker, jet 5 is 2.25 long.
            Vec3 tip = base.m_82520_(side * 0.8, 0.25,
                    -(1.4 + i * 0.17) * intensity * flicker);
            beam(matrix, consumer, base, tip, 0.055F * intensity, 0.45F,
                    1.0F, 0.42F + i * 0.035F, 0.08F);
        }
    }

    private static void impact(
            NewKingBossEntity boss,
            PoseStack pose,
            VertexConsumer consumer,
            float partialTick
    ) {
        CompoundTag tag = boss.duelImpact();
        // The age is measured from the world tick stored under "Tick" plus partialTick, and the
        // effect is visible only from age 0 to 14.
        float age = boss.m_9236_().m_46467_() - tag.m_128454_("Tick")
                + partialTick;
        // An empty tag also yields a computed age, so the emptiness check is needed to skip a boss
        // with no impact record.
        if (tag.m_128456_() || age < 0.0F || age > 14.0F) {
            return;
        }
        float t = age / 14.0F;
        float ease = ease(t);
        float fade = 1.0F - ease;
        float radius = (float) tag.m_128459_("Radius");
        RoyalDuelMove move = RoyalDuelMove.decode(tag.m_128451_("Move"));
        if (move == RoyalDuelMove.WAR_STOMP
                || move == RoyalDuelMove.SKYFALL
                || move == RoyalDuelMove.BEACON_SLASH) {
            return;
        }
        // For LEAP the base alpha drops to 0.35 and the burst has 6 cracks without crystals. Every
        // other move gets 0.65, 14 cracks, and crystals.
        boolean heavy = move == RoyalDuelMove.LEAP;
        // world pushes a pose entry here, and that entry is popped at the end of this method. The
        // early returns above all happen before the push.
        world(pose, boss, tag, partialTick);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float base = heavy ? 0.35F : 0.65F;
        for (int i = 0; i < 12; ++i) {
            // Twelve arcs 30° apart, each 0.32 rad long, form a broken ring at the full recorded
            // radius.
            float angle = i * 6.2831855F / 12.0F + 0.08F;
            NewKingDuelVfx.ribbon(matrix, consumer, radius, angle,
                    angle + 0.32F, 0.025F, fade * base, 1.0F,
                    0.68F, 0.25F, false);
            // The inner rim grows from half to full radius as ease rises. Its height follows 0.1 +
            // 0.22·sin(tπ), which peaks at 0.32 when t is 0.5 (age 7).
            NewKingDuelVfx.rim(matrix, consumer, radius * (0.5F + 0.5F * ease),
                    angle, angle + 0.32F, 0.1F + Mth.m_14031_(t * 3.1415927F) * 0.22F,
                    fade * base, 1.0F, 0.44F, 0.12F, false);
        }
        int count = heavy ? 6 : 14;
        for (int i = 0; i < count; ++i) {
            // "Yaw" is stored in degrees, and 0.017453292 converts it to radians. This turns the
            // whole crack pattern with the recorded facing.
            float angle = i * 2.399963F + tag.m_128457_("Yaw") * 0.017453292F;
            // Cracks reach 0.38, 0.53, 0.68 or 0.83 of the radius, cycling with i.
            float distance = radius * (0.38F + (i % 4) * 0.15F);
            Vec3 from = new Vec3(Mth.m_14031_(angle) * 0.5, 0.02,
                    Mth.m_14089_(angle) * 0.5);
            Vec3 middle = new Vec3(Mth.m_14031_(angle + 0.09F) * distance * 0.65,
                    0.025, Mth.m_14089_(angle + 0.09F) * distance * 0.65);
            Vec3 to = new Vec3(Mth.m_14031_(angle) * distance, 0.02,
                    Mth.m_14089_(angle) * distance);
            beam(matrix, consumer, from, middle, 0.025F, fade * base,
                    1.0F, 0.55F, 0.18F);
            beam(matrix, consumer, middle, to, 0.012F, fade * base,
                    1.0F, 0.7F, 0.3F);
            if (!heavy) {
                // Crystals slide outward from 0.4 to 0.85 of the radius over the 14 ticks while
                // rising and falling along sin(tπ).
                float climb = radius * (0.4F + 0.45F * t);
                float height = 0.06F + Mth.m_14031_(t * 3.1415927F)
                        * (0.25F + (i % 3) * 0.18F);
                Vec3 crystal = new Vec3(Mth.m_14031_(angle) * climb, height,
                        Mth.m_14089_(angle) * climb);
                beam(matrix, consumer, crystal,
                        crystal.m_82520_(0.07, 0.1, -0.03), 0.045F,
                        fade * 0.55F, 0.65F, 0.39F, 0.17F);
            }
        }
        pose.m_85849_();
    }

    private static void motion(
            NewKingBossEntity boss,
            PoseStack pose,
            VertexConsumer consumer,
            float partialTick
    ) {
        CompoundTag tag = boss.duelMotion();
        float age = boss.m_9236_().m_46467_() - tag.m_128454_("Tick")
                + partialTick;
        if (tag.m_128456_() || age < 0.0F) {
            return;
        }
        // Volley, heavy leap and straight dash are three separate layouts chosen from the tag. A
        // volley record is never treated as heavy.
        boolean volley = tag.m_128471_("Volley");
        boolean heavy = !volley && tag.m_128451_("Move")
                == RoyalDuelMove.HEAVY_LEAP.ordinal();
        // Non-volley records stay visible for 6 ticks past their stored duration. For example,
        // Duration 20 gives 26 ticks of visibility, with fade = 1 − ease(age/26).
        int duration = volley ? 6 : tag.m_128451_("Duration") + 6;
        if (age > duration) {
            return;
        }
        world(pose, boss, tag, partialTick);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Vec3 origin = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"),
                tag.m_128459_("Z"));
        float fade = 1.0F - ease(age / duration);
        if (heavy) {
            Vec3 end = new Vec3(tag.m_128459_("EndX"), tag.m_128459_("EndY"),
                    tag.m_128459_("EndZ")).m_82546_(origin);
            // Math.max(1, …) keeps a zero stored duration from dividing by zero. progress is
            // capped at 1 so the trail stops at the landing point.
            float progress = Math.min(1.0F, age / Math.max(1, tag.m_128451_("Duration")));
            if (age < tag.m_128451_("Duration")) {
                pose.m_85836_();
                pose.m_85837_(end.f_82479_, end.f_82480_, end.f_82481_);
                // The landing ring of ten arcs (radius 7) is drawn at the end point only while the
                // leap is still in flight.
                for (int i = 0; i < 10; ++i) {
                    float angle = i * 6.2831855F / 10.0F;
                    NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), consumer,
                            7.0F, angle, angle + 0.35F, 0.035F, 0.4F,
                            1.0F, 0.64F, 0.18F, false);
                }
                pose.m_85849_();
            }
            for (int i = 0; i < 9; ++i) {
                // Nine trail segments each lag 0.028 of the path behind the previous one and are
                // clamped at the start. The arc height is sin(π·s)·5.8 + 0.45, which peaks at 6.25
                // halfway.
                double start = Math.max(0.0, progress - i * 0.028);
                double stop = Math.max(0.0, start - 0.028);
                Vec3 from = end.m_82490_(start).m_82520_(0.0,
                        Math.sin(Math.PI * start) * 5.8 + 0.45, 0.0);
                Vec3 to = end.m_82490_(stop).m_82520_(0.0,
                        Math.sin(Math.PI * stop) * 5.8 + 0.45, 0.0);
                beam(matrix, consumer, from, to,
                        0.1F * (1.0F - i / 10.0F), fade * (1.0F - i / 10.0F),
                        1.0F, 0.55F, 0.12F);
            }
        } else if (volley) {
            // List type 10 selects compound entries, and at most the first five rays are drawn.
            ListTag rays = tag.m_128437_("Rays", 10);
            for (int i = 0; i < Math.min(5, rays.size()); ++i) {
                CompoundTag ray = rays.m_128728_(i);
                Vec3 local = new Vec3(ray.m_128459_("X"), ray.m_128459_("Y"),
                        ray.m_128459_("Z")).m_82546_(origin);
                // Each ray is drawn twice from the recorded origin: as a thin bright core and as a
                // wide faint halo three times as thick.
                beam(matrix, consumer, Vec3.f_82478_, local,
                        0.023F, fade * 0.9F, 0.7F, 0.94F, 1.0F);
                beam(matrix, consumer, Vec3.f_82478_, local,
                        0.075F, fade * 0.22F, 0.25F, 0.65F, 1.0F);
            }
        } else {
            Vec3 end = new Vec3(tag.m_128459_("EndX"), tag.m_128459_("EndY"),
                    tag.m_128459_("EndZ")).m_82546_(origin);
            // The five streaks' heads move along the dash while their tails trail 0.32 of its
            // length behind. The streaks spread slightly in x and rise from 0.65 to 1.45.
            float extension = ease(age / Math.max(1, tag.m_128451_("Duration")));
            for (int i = 0; i < 5; ++i) {
                beam(matrix, consumer,
                        end.m_82490_(Math.max(0.0, extension - 0.32))
                                .m_82520_((i - 2) * 0.07, 0.65 + i * 0.2, 0.0),
                        end.m_82490_(extension)
                                .m_82520_((i - 2) * 0.045, 0.75 + i * 0.18, 0.0),
                        0.02F, fade * 0.55F, 0.35F, 0.82F, 1.0F);
            }
        }
        pose.m_85849_();
    }

    /**
     * This must be called with the pose origin at the boss's interpolated position. It pushes an
     * entry and moves the origin to the tag's recorded X/Y/Z, raised by 0.035, and the caller owns
     * the matching pop.
     */
    private static void world(
            PoseStack pose,
            NewKingBossEntity boss,
            CompoundTag tag,
            float partialTick
    ) {
        pose.m_85836_();
        pose.m_85837_(
                tag.m_128459_("X") - Mth.m_14139_(partialTick, boss.f_19790_, boss.m_20185_()),
                tag.m_128459_("Y") - Mth.m_14139_(partialTick, boss.f_19791_, boss.m_20186_()) + 0.035,
                tag.m_128459_("Z") - Mth.m_14139_(partialTick, boss.f_19792_, boss.m_20189_()));
    }

    /**
     * Draws a line as two quads crossed at right angles so it stays visible from most directions.
     * A non-positive alpha draws nothing.
     */
    static void beam(
            Matrix4f matrix,
            VertexConsumer consumer,
            Vec3 from,
            Vec3 to,
            float width,
            float alpha,
            float red,
            float green,
            float blue
    ) {
        if (alpha <= 0.0F) {
            return;
        }
        Vec3 forward = to.m_82546_(from).m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // For a vertical beam, crossing with straight up gives a near-zero vector, so the x axis
        // is used instead. From (0,0,0) to (0,1,0), side becomes (width,0,0) and upper becomes
        // (0,0,−width).
        if (side.m_82556_() < 0.01) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.m_82541_().m_82490_(width);
        Vec3 upper = forward.m_82537_(side).m_82541_().m_82490_(width);
        face(matrix, consumer, from.m_82546_(side), from.m_82549_(side),
                to.m_82549_(side), to.m_82546_(side), red, green, blue, alpha);
        face(matrix, consumer, from.m_82546_(upper), from.m_82549_(upper),
                to.m_82549_(upper), to.m_82546_(upper), red, green, blue, alpha);
    }

    private static void face(
            Matrix4f matrix,
            VertexConsumer consumer,
            Vec3 first,
            Vec3 second,
            Vec3 third,
            Vec3 fourth,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        NewKingDuelVfx.quad(matrix, consumer,
                (float) first.f_82479_, (float) first.f_82480_, (float) first.f_82481_,
                (float) second.f_82479_, (float) second.f_82480_, (float) second.f_82481_,
                (float) third.f_82479_, (float) third.f_82480_, (float) third.f_82481_,
                (float) fourth.f_82479_, (float) fourth.f_82480_, (float) fourth.f_82481_,
                red, green, blue, alpha);
    }

    /**
     * Every timing curve in this file is routed through RoyalDuelMove.smooth, so changing that
     * curve reshapes all these effects together.
     */
    private static float ease(float value) {
        return (float) RoyalDuelMove.smooth(value);
    }
}
