package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A small crowd of client-only legion puppets standing off each side of the
 * arena while the coaches are shown. Each side gets one to four figures,
 * seeded from the current series round so the same fight always shows the
 * same crowd; they face the arena middle and cheer or despair along with
 * their side's coach. The puppets are never spawned into the level — they
 * are positioned and drawn directly after the entity pass, with their name
 * tags suppressed.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaRetinue {

    private ArenaRetinue() { }

    /**
     * Indexed by Side ordinal; the lists are reused and cleared on each muster.
     */
    private static final List<List<Member>> SIDES = List.of(new ArrayList<>(), new ArrayList<>());

    // Offsets from the arena middle: x mirrored per side, z taken as is.
    private static final double[][] SLOTS = {
        { 57.6, -10.8 }, { 58.3, -6.3 }, { 58.3, -9.5 }, { 56.7, -11.3 }
    };

    /**
     * Long.MIN_VALUE never equals a real key, so the first render musters both sides.
     */
    private static final long[] KEY = { Long.MIN_VALUE, Long.MIN_VALUE };

    // The level the crowds were mustered for; a new level forces a re-muster.
    private static net.minecraft.client.multiplayer.ClientLevel madeFor;

    /** Seed for the crowd, from the current series round; 0 outside a series. */
    private static long key() {
        EmberTournamentPacket b = ArenaSeries.state();
        // Outside a series the key is 0, so every non-series fight shows the same crowd.
        return b == null ? 0L : Objects.hash(b.format(), b.round(), b.left(), b.right()) * 0x9E3779B97F4A7C15L;
    }

    private record Member(
        net.minecraft.world.entity.LivingEntity body,
        net.minecraft.world.phys.Vec3 at,
        float lag
    ) {}

    private static void muster(net.minecraft.client.multiplayer.ClientLevel level, EmberArenaKinds.Side side, long seed) {
        List<Member> out = SIDES.get(side.ordinal());
        out.clear();
        // One to four figures, weighted toward two and three.
        RandomSource r = RandomSource.m_216335_(seed ^ (side == EmberArenaKinds.Side.LEFT ? 0x51DEL : 0xE1F7L));
        float which = r.m_188501_();
        // Odds are 12%, 33%, 37% and 18% for one to four.
        int count = which < 0.12f ? 1 : which < 0.45f ? 2 : which < 0.82f ? 3 : 4;
        // Indexed by kind ordinal; it limits champions to one per kind on a side.
        boolean[] seen = new boolean[3];
        int sign = side == EmberArenaKinds.Side.LEFT ? -1 : 1;
        net.minecraft.world.phys.Vec3 mid = ArenaVenue.middle();
        for (int i = 0; i < count; i++) {
            OldKingdomLegionKind k = OldKingdomLegionKind.values()[r.m_188503_(3)];
            OldKingdomLegionEntity puppet;
            // Sometimes a champion, at most one per kind and side; otherwise a soldier.
            if (r.m_188501_() < 0.30f && !seen[k.ordinal()]) {
                seen[k.ordinal()] = true;
                puppet = NewKingUnitFactory.championPuppet(level, k);
                if (puppet != null && side == EmberArenaKinds.Side.RIGHT) {
                    puppet.setLegionLook(true);
                }
            } else {
                puppet = NewKingUnitFactory.soldierPuppet(level, k, side == EmberArenaKinds.Side.RIGHT);
            }
            // A missing puppet leaves its slot empty, so a side may show fewer than count.
            if (puppet == null) continue;
            // Never spawned, so never in the entity table — a fixed negative id
            // per side and slot keeps each puppet distinct.
            puppet.m_20234_(-19_008 - side.ordinal() * 8 - i);
            // count never exceeds 4, which matches the four SLOTS.
            double[] slot = SLOTS[i];
            // Jitter of up to ±0.15 on x and z.
            net.minecraft.world.phys.Vec3 at = mid.m_82520_(
                sign * slot[0] + (r.m_188500_() - 0.5) * 0.3,
                0.5,
                slot[1] + (r.m_188500_() - 0.5) * 0.3
            );
            // A lag of 60 to 280 ms staggers when each figure reacts.
            out.add(new Member(puppet, at, 60f + r.m_188501_() * 220f));
        }
    }

    /** Eased 0..1 for how far the side's coach is into (or out of) the wanted state. */
    private static float mood(EmberArenaKinds.Side side, ArenaPoses.Coach want, long now, float lag) {
        // Ramps over 300 ms, starting lag ms after the coach changed.
        float active = ArenaCoaches.now(side) == want
            ? Mth.m_14036_((now - ArenaCoaches.changed(side) - lag) / 300f, 0f, 1f) : 0f;
        float leaving = ArenaCoaches.before(side) == want && ArenaCoaches.now(side) != want
            ? 1f - Mth.m_14036_((now - ArenaCoaches.changed(side) - lag) / 300f, 0f, 1f) : 0f;
        float x = Math.max(active, leaving);
        // Smoothstep. For example, x = 0.25 gives about 0.16, and x = 0.5 stays 0.5.
        return x * x * (3f - 2f * x);
    }

    @SubscribeEvent
    public static void onNameTag(net.minecraftforge.client.event.RenderNameTagEvent e) {
        for (List<Member> side : SIDES) for (Member m : side) {
            // Matched by identity, so only these puppets lose their tags.
            if (e.getEntity() == m.body) e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (!ArenaCoaches.shown()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Puppets belong to the level they were made in; clearing both keys re-musters them in the
        // new one.
        if (madeFor != mc.f_91073_) {
            madeFor = mc.f_91073_;
            KEY[0] = KEY[1] = Long.MIN_VALUE;
        }
        long id = key();

        net.minecraft.world.phys.Vec3 cam = e.getCamera().m_90583_();
        com.mojang.blaze3d.vertex.PoseStack pose = e.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource bufs = mc.m_91269_().m_110104_();
        net.minecraft.client.renderer.entity.EntityRenderDispatcher disp = mc.m_91290_();
        long now = Util.m_137550_();
        float partial = e.getPartialTick();
        float clock = mc.f_91073_.m_46467_() + partial;

        // Everyone faces the arena middle.
        net.minecraft.world.phys.Vec3 mid = ArenaVenue.middle();

        disp.m_114468_(false); // puppets cast no shadow
        try {
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                int s = side.ordinal();
                // Each side re-musters only when the key changes.
                if (KEY[s] != id) { KEY[s] = id; muster(mc.f_91073_, side, id); }
                for (Member m : SIDES.get(s)) {
                    float cheer = mood(side, ArenaPoses.Coach.CHEER, now, m.lag);
                    float fall = mood(side, ArenaPoses.Coach.DESPAIR, now, m.lag);

                    net.minecraft.world.entity.LivingEntity pl = m.body;
                    // Cheering figures hop, each on its own phase.
                    double lift = Math.max(0.0, Mth.m_14031_(clock * 0.55f + m.lag)) * 0.3 * cheer;
                    net.minecraft.world.phys.Vec3 stand = m.at.m_82520_(0, lift, 0);

                    float yaw = (float) Math.toDegrees(Math.atan2(mid.f_82481_ - stand.f_82481_,
                        mid.f_82479_ - stand.f_82479_)) - 90f;
                    net.minecraft.world.phys.Vec3 eye = stand.m_82520_(0, 1.7, 0);
                    net.minecraft.world.phys.Vec3 aim = mid.m_82546_(eye);
                    float pitch = (float) -(Mth.m_14136_(aim.f_82480_,
                        Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)) * 57.2957763671875);

                    pl.m_6034_(stand.f_82479_, stand.f_82480_, stand.f_82481_);
                    // Previous equals current, so partial-tick interpolation has nothing to blend.
                    pl.f_19854_ = pl.f_19790_ = stand.f_82479_; pl.f_19855_ = pl.f_19791_ = stand.f_82480_; pl.f_19856_ = pl.f_19792_ = stand.f_82481_;
                    pl.m_146922_(yaw); pl.f_19859_ = yaw;
                    pl.f_20883_ = yaw; pl.f_20884_ = yaw;
                    pl.f_20885_ = yaw; pl.f_20886_ = yaw;
                    pl.m_146926_(pitch); pl.f_19860_ = pitch;
                    pl.f_19797_ = (int) clock;

                    ArenaPoses.stageRetinue(pl, s, cheer, fall, clock);
                    try {
                        disp.m_114384_(pl, stand.f_82479_ - cam.f_82479_, stand.f_82480_ - cam.f_82480_,
                            stand.f_82481_ - cam.f_82481_, yaw, partial, pose, bufs, 0xF000F0);
                    } catch (RuntimeException ex) {
                        // A puppet that fails to draw is simply skipped.
                    } finally {
                        // Restores the pose even when the draw throws.
                        ArenaPoses.unstage(pl);
                    }
                }
            }
        } finally {
            // Shadows come back on even if a side fails partway.
            disp.m_114468_(true);
        }

        // Flushes everything the puppets queued, once per frame after the loop.
        bufs.m_109911_();
    }
}
