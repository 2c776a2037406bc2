package com.example.mymod.glaive.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.glaive.GlaivePackets;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Client-side rendering of thrown glaive blades.
 *
 * <p>Op 0 hangs in the air above where it was thrown, turning and bobbing.
 * Op 1 flies back to its wielder. Any other op falls from {@code fromY} to
 * just above its anchor and stays there for a while. Op 3 removes the blade.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveBlade {

    private GlaiveBlade() {}

    /**
     * One record per wielder: op, anchor position, base yaw, start and end ticks, fall start
     * height and packed look.
     */
    private record State(int op, Vec3 at, float yaw, long start, long ends, double fromY, int look) {}

    /**
     * Keyed by wielder entity id, so each wielder has at most one blade and a new packet replaces
     * the old one.
     */
    private static final Map<Integer, State> BLADES = new HashMap<>();
    /** Tick each falling blade landed, so the landing sound plays once. */
    private static final Map<Integer, Long> LANDED = new HashMap<>();
    private static final RenderType SOLID = RenderType.m_110458_(GlaiveRig.TEXTURE);
    /**
     * Own buffer source for the solid type so blades are flushed together at the end of the stage.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(SOLID, new BufferBuilder(1 << 14)), new BufferBuilder(256));
    /** Ticks a landed blade stays visible after its fall ends. */
    private static final int STANDS = 18;

    static void accept(GlaivePackets.Blade blade) {
        GlaiveClient.checkWorld();
        // Op 3 only removes; it never stores a state.
        if (blade.op() == 3) {
            remove(blade.wielderId());
            return;
        }
        State prev = BLADES.get(blade.wielderId());
        Vec3 at = new Vec3(blade.x(), blade.y(), blade.z());
        // A blade flying back starts from where this client last showed it hanging.
        if (blade.op() == 1 && prev != null) at = place(prev, blade.start());
        BLADES.put(blade.wielderId(), new State(blade.op(), at, blade.yaw(),
                blade.start(), blade.ends(), blade.fromY(), blade.look()));
        // A new state resets landing and strike, so a later fall can play its sound again and an
        // old strike doesn't carry over.
        LANDED.remove(blade.wielderId());
        STRIKES.remove(blade.wielderId());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && blade.op() == 1)
            mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12516_,
                    SoundSource.PLAYERS, 0.8f, 1.1f, false);
    }

    static void clear() { BLADES.clear(); LANDED.clear(); STRIKES.clear(); }

    /** Forgets a blade and its landing and strike state. */
    static void remove(int wielderId) {
        BLADES.remove(wielderId);
        LANDED.remove(wielderId);
        STRIKES.remove(wielderId);
    }

    /** The packed look of this wielder's blade, or 0 if there is none. */
    public static int look(int wielderId) {
        GlaiveClient.checkWorld();
        State state = BLADES.get(wielderId);
        return state == null ? 0 : state.look();
    }

    /** Target of a hanging blade's strike and the time it began. */
    private record Strike(int target, double at) {}
    private static final Map<Integer, Strike> STRIKES = new HashMap<>();

    /** Length of the strike animation, in ticks. */
    private static final double STRIKE = 6.0;

    /**
     * Starts a strike from a hanging blade at the given target and spawns its
     * effect. Ignored unless the wielder's blade is hanging.
     */
    public static void selfStrike(int wielderId, int targetId, double spawnedAt) {
        State state = BLADES.get(wielderId);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Only hanging blades strike; a second strike replaces the first.
        if (state == null || state.op != 0 || level == null) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        STRIKES.put(wielderId, new Strike(targetId, now));
        // The effect is timed 1.8 ticks ahead (6 × 0.3), when the lunge peaks.
        GlaiveFx.bladeStrike(place(state, now), level.m_6815_(targetId), now + STRIKE * 0.3, state.look());
    }

    /** Game time plus the partial tick. */
    private static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Falls back to 0 when no level is loaded.
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    /** Visits every hanging blade at its current position, with its look. */
    static void forEachHanging(double now, BiConsumer<Vec3, Integer> hanging) {
        // Same two-tick grace as the expiry in onEntities, so only blades still drawn are visited.
        for (State state : BLADES.values())
            if (state.op == 0 && now <= state.ends + 2)
                hanging.accept(place(state, now), state.look);
    }

    /**
     * Offset is 0 at the start tick; at time 6 it is 0.15 × 0.632 + sin(1.08) × 0.06 ≈ 0.148. The
     * rise tends to 0.15 and the bob has a period of about 35 ticks.
     */
    private static Vec3 place(State b, double now) {
        double time = now - b.start;
        // Rises a little, then keeps bobbing.
        return b.at.m_82520_(0, 0.15 * (1 - Math.exp(-time / 6.0)) + Math.sin(time * 0.18) * 0.06, 0);
    }

    @SubscribeEvent
    public static void onEntities(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        GlaiveClient.checkWorld();
        if (BLADES.isEmpty()) return;
        double now = now(event.getPartialTick());
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = new PoseStack();
        // Start from the stage's view matrix, with a matching normal matrix.
        pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(event.getPoseStack()));
        pose.m_85850_().m_252943_().set(new Matrix3f(pose.m_85850_().m_252922_()).normal());
        boolean drew = false;
        // Explicit iterator so expired blades can be removed while drawing.
        Iterator<Map.Entry<Integer, State>> entries = BLADES.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, State> entry = entries.next();
            State b = entry.getValue();
            Vec3 at; float yaw; float pitch;
            if (b.op == 0) {
                // A hanging blade is dropped two ticks after its end, along with its strike.
                if (now > b.ends + 2) { entries.remove(); STRIKES.remove(entry.getKey()); continue; }
                // Such blades are kept in the map but not drawn.
                if (GlaiveLook.unpack(b.look(), 3) == 3) continue;
                at = place(b, now);
                // 3.2 degrees per tick is a full turn about every 112 ticks.
                yaw = b.yaw + (float) (now - b.start) * 3.2f; // turn in the air while idle
                pitch = 10f + (float) Math.sin((now - b.start) * 0.13) * 4f;
                // While striking, the blade lunges toward the target and then returns.
                Strike strike = STRIKES.get(entry.getKey());
                Entity stricken = strike == null ? null : level.m_6815_(strike.target);
                double since = strike == null ? -1 : now - strike.at;
                // The strike runs for ticks [0, 6) and only while the target entity can be found.
                if (stricken != null && since >= 0 && since < STRIKE) {
                    double k = since / STRIKE;
                    // Lunge goes 0 to 1 over the first 30% (1.8 ticks), then back to 0 over the
                    // remaining 4.2 ticks.
                    double lunge = k < 0.3 ? GlaiveChoreo.smooth(k / 0.3) : 1 - GlaiveChoreo.smooth((k - 0.3) / 0.7);
                    // Vector from the blade to 55% of the target's height.
                    Vec3 dive = stricken.m_20318_(event.getPartialTick()).m_82520_(0, stricken.m_20206_() * 0.55, 0).m_82546_(at);
                    // At its peak the blade covers 70% of that distance.
                    at = at.m_82549_(dive.m_82490_(0.7 * lunge));
                    yaw = Mth.m_14189_((float) lunge, yaw, (float) Math.toDegrees(Math.atan2(-dive.f_82479_, dive.f_82481_)));
                    // Extra pitch peaks at 110 degrees at k = 0.35, then falls linearly to 0 at k
                    // = 1.
                    pitch = (float) (pitch + 110.0 * GlaiveChoreo.smooth(Math.min(1.0, k / 0.35)) * (k < 0.35 ? 1.0 : 1 - (k - 0.35) / 0.65));
                } else if (strike != null && since >= STRIKE) {
                    STRIKES.remove(entry.getKey());
                }
            } else if (b.op == 1) {
                Entity target = level.m_6815_(entry.getKey());
                // Math.max(1, …) keeps the divisor positive when ends ≤ start. E.g. start 100,
                // ends 120, now 110 gives 0.5.
                double progress = Mth.m_14008_((now - b.start) / Math.max(1, b.ends - b.start), 0, 1);
                // Removed on arrival or when the wielder isn't loaded.
                if (target == null || progress >= 1) { entries.remove(); continue; }
                Vec3 aim = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * 0.6, 0);
                // Squared progress makes the return speed up. The sine arc lifts it up to 0.5
                // blocks at mid-flight, aimed at 60% of the wielder's height.
                at = b.at.m_165921_(aim, progress * progress)
                        .m_82520_(0, Math.sin(progress * Math.PI) * 0.5, 0);
                yaw = b.yaw;
                // One and a half turns over the flight.
                pitch = (float) (progress * 540);
            } else {
                double progress = Mth.m_14008_((now - b.start) / Math.max(1, b.ends - b.start), 0, 1);
                // Stays STANDS (18) ticks after landing, then is removed with its landing record.
                if (now > b.ends + STANDS) { entries.remove(); LANDED.remove(entry.getKey()); continue; }
                // Falls from fromY to just above the anchor, accelerating (t²).
                double y = Mth.m_14139_(progress * progress, b.fromY, b.at.f_82480_ + 0.9);
                at = new Vec3(b.at.f_82479_, y, b.at.f_82481_);
                yaw = b.yaw;
                pitch = 180;
                // Plays the landing sound once when the fall ends.
                if (progress >= 1 && !LANDED.containsKey(entry.getKey())) {
                    LANDED.put(entry.getKey(), (long) now);
                    level.m_7785_(b.at.f_82479_, b.at.f_82480_, b.at.f_82481_, SoundEvents.f_11668_,
                            SoundSource.PLAYERS, 0.4f, 0.7f, false);
                }
            }
            // Blades over 80 blocks away are skipped, compared squared (6400), but still expire
            // above.
            if (at.m_82557_(cam) > 80 * 80) continue;
            pose.m_85836_();
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            float reach = 18.199999f;
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274446_(at));
            Vector3f grip = new Vector3f(0, -reach, 0);
            GlaiveRig.place(pose, grip, new Vector3f(0, 1, 0), new Vector3f(0, 0, 1), 0.7f);
            GlaiveRig.draw(pose, BUFFERS, light, (float) Math.sin(now * 0.2) * 12f,
                    GlaiveLook.unpack(b.look(), 0), 0f, now);
            pose.m_85849_();
            drew = true;
        }
        // The batch is ended only if something was drawn.
        if (drew) BUFFERS.m_109911_();
    }
}
