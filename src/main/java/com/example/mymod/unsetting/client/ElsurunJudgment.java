/*
 * Runs a client-side scripted death scene driven by ColossusLifePacket. accept records the life
 * fraction, calls begin on the first packet to fix the impact layout, the spear release tick and
 * the turned walk, and calls land once when state 2 arrives (fallen can also trigger land). Two
 * clocks live in static fields: age counts ticks from startedAt and sinceLanding from landedAt,
 * and sceneTime joins them so a landing jumps the scene to the JUDGMENT beat. The client tick
 * plays timed sounds, aims the head and fires strike and the kneel once each; camera, lens and the
 * Screen overlay pick a shot by scene time, while filming suppresses name tags, most HUD overlays,
 * movement and interaction keys. draw and drawShade render world effects from the same clocks, and
 * clear resets the scene state.
 */
package com.example.mymod.unsetting.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.client.Comfort;
import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.networking.ColossusLifePacket;
import com.example.mymod.prototype.usurper.client.UsurperFx;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.unsetting.ElsurunShow;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client side of the death scene: the spear thrown down onto her terrace,
 * the threads to every bound player, the kneel, the pyre and the ash, with
 * its own scripted camera, sounds and effects.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ElsurunJudgment {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ElsurunJudgment() {
    }

    // === Death script (ticks from the start of the scene) ================
    static final int TURN = 90;
    /**
     * Script tick at which the moon stream appears; moonGone's fade and stream() both count from
     * here.
     */
    static final int STREAM = 24;
    /**
     * Script tick at which the threads start; each bound player's thread starts 3 ticks later per
     * slot, and the rising chimes begin.
     */
    static final int LINK = 124;
    /**
     * End of the rising chime window that starts at LINK.
     */
    static final int LINKED = 152;
    /**
     * Script tick of the spear strike if no landing came first; the release tick in begin is
     * counted back from here.
     */
    static final int IMPACT = 196;
    /**
     * Script tick of the kneel and of the pyre; shot shake and the drain chimes also count from
     * it.
     */
    static final int ARRIVE = 232;
    /**
     * A length, not a tick: how long the stream and the drain chimes last after ARRIVE.
     */
    static final int DRAIN = 44;
    /**
     * Scene time a landing maps to; sceneTime returns JUDGMENT plus the ticks since landing once
     * landedAt is set.
     */
    static final int JUDGMENT = 314;

    /** Launch offset of the spear from the impact point. */
    private static final Vec3 FROM = new Vec3(190.0, 240.0, -30.0);

    /**
     * Geometry fixed once in begin and read by the tick, the shots and every effect; it does not
     * change while the scene runs.
     */
    private record Layout(
            Vec3 impact,    // on her terrace
            Vec3 origin,    // launch point of the spear
            Vec3 dir,       // flight heading (unit)
            Vec3 shown,     // direction the spear is shown along
            Vec3 her,       // where she stands
            double travel   // origin to impact
    ) {
    }

    /**
     * Null outside a scene; camera, filming, bound and draw all treat null as nothing to show.
     */
    private static Layout layout;
    /**
     * Taken from the packet; the first shot frames it and every shot's forward axis runs from it
     * toward the terrace.
     */
    private static Vec3 king = Vec3.f_82478_;
    private static Vec3 terrace = Vec3.f_82478_;
    /**
     * Long.MIN_VALUE means no scene is running; running() tests exactly this sentinel.
     */
    private static long startedAt = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE until land runs; that sentinel keeps land from running twice and keeps
     * sinceLanding at -1.
     */
    private static long landedAt = Long.MIN_VALUE;
    /**
     * Key of the thrown spear visual in GrandJudgmentClientState; stays null for clients that
     * joined late and is set back to null once the visual is removed.
     */
    private static UUID cast;
    /**
     * Health fraction clamped to 0..1, reset to 1 by clear.
     */
    private static float life = 1F;
    /** Script tick until which the thrown spear is held before release. */
    private static int release;
    /**
     * Set by strike so the tick's IMPACT fallback and land never strike twice.
     */
    private static boolean struck;
    /**
     * Set when the kneel is staged so it fires once per scene.
     */
    private static boolean knelt;
    /** Whether the local player was found standing where the camera can frame them. */
    private static boolean inPicture;
    /** Last known position of her antlers. */
    private static Vec3 lastAntlers;

    private static final int AFTER = 124;   // scene length after the judgment before handing back
    private static final int RETURN = 26;   // camera hand-back to the player
    /**
     * Ticks after landing at which the pediment shot ends, the final moon shot begins and the
     * motes start.
     */
    private static final int GONE = 50;
    /**
     * Ticks after landing when moonGone reaches 1, rain begins 14 ticks later, and broken() counts
     * from zero.
     */
    private static final int BREAK = 56;    // her world is gone
    // Shot boundaries
    private static final int SKY = 40;
    /**
     * Scene ticks split the shots: before SKY the king, then the sky over the watcher until HER,
     * the pediment until THREAD, the thread until SPEAR, the falling spear until IMPACT, the
     * aftermath until AWAY, the pyre until PYRE, the pediment again until JUDGMENT + GONE, then
     * the moon.
     */
    private static final int HER = 86;
    private static final int THREAD = 136;
    private static final int SPEAR = 166;
    private static final int AWAY = 224;
    private static final int PYRE = 248;

    /** Thread colour. */
    private static final float JR = 0.30F;
    /**
     * Together with JR and JB, the thread green used by threads, wards, shards and motes.
     */
    private static final float JG = 1F;
    private static final float JB = 0.72F;

    public static boolean takes() {
        return ElsurunClient.active()
                && !ElsurunClient.fallen()
                && ColossusClient.staged(-7311);
    }

    /**
     * The scene runs from begin until clear; startedAt carries the state, not a separate flag.
     */
    public static boolean running() {
        return startedAt != Long.MIN_VALUE;
    }

    /**
     * Entry point for each life packet: updates the life fraction, starts the scene on the first
     * packet and lands it on the first packet with state 2.
     */
    public static void accept(ColossusLifePacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded the whole packet is ignored, life included.
        if (mc.f_91073_ == null) {
            return;
        }
        // A zero or negative maximum gives 0 instead of dividing; for example life 30 of maximum
        // 120 gives 0.25, and 150 of 120 clamps to 1.
        life = p.maximum() <= 0F ? 0F : Mth.m_14036_(p.life() / p.maximum(), 0F, 1F);
        // Only the first packet of a scene builds the layout; later ones just refresh life and may
        // land.
        if (!running()) {
            begin(p);
        }
        // The landedAt check makes repeated state-2 packets land only once.
        if (p.state() == 2 && landedAt == Long.MIN_VALUE) {
            land(mc.f_91073_.m_46467_());
        }
    }

    /**
     * Builds the fixed layout from the packet, computes when the spear is released, starts the
     * spear visual for clients present from the start and turns her walk toward the terrace.
     */
    private static void begin(ColossusLifePacket p) {
        Minecraft mc = Minecraft.m_91087_();
        startedAt = p.startedAt();
        king = p.king();
        terrace = p.impact();
        knelt = false;
        struck = false;

        // Clamped at zero, so a start tick ahead of local time counts as the very start of the
        // script.
        long intoScript = Math.max(0L, mc.f_91073_.m_46467_() - startedAt);
        Vec3 impact = terrace;
        // Origin is impact plus FROM, dir the unit heading back down to the impact, and travel the
        // length of FROM: sqrt(190² + 240² + 30²), about 307.6 blocks.
        Vec3 origin = impact.m_82549_(FROM);
        Vec3 dir = impact.m_82546_(origin).m_82541_();
        Vec3 shown = JudgmentfallSky.shownDirection(
                dir, impact.m_82554_(origin) - JudgmentfallSky.approach(dir));
        double travel = impact.m_82554_(origin);
        ColossusGait.Pose host = ColossusClient.pose(-7311, 0F);
        double[] rise = ElsurunShow.risePlace();
        // Her place is the staged pose centre if there is one, otherwise ElsurunShow's rise place
        // at height 40; it is fixed here and not updated later.
        Vec3 her = host != null ? host.centre : ElsurunClient.at(rise[0], 40, rise[1]);
        layout = new Layout(impact, origin, dir, shown, her, travel);
        // With travel 307.6, ceil(307.6 / 18) = 18, so release = max(80, 196 - 18) = 178; the
        // floor of 80 keeps the release after the hold begins at tick 79.
        release = Math.max(80, IMPACT - (int) Math.ceil(travel / 18.0));

        // Only show the throw to clients that joined at the start of the scene.
        if (intoScript < 10) {
            // A new id per scene; when this branch is skipped, cast stays null and strike, removal
            // and the spear shot all skip the visual.
            cast = UUID.randomUUID();
            GrandJudgmentClientState.start(cast, origin, dir, impact, travel);
        }
        // Passes the scene's start tick, not the current tick, so a late joiner's walk is keyed
        // from the same point as everyone else's.
        turn(startedAt);

        // The opening sound is placed 30 blocks above the impact.
        ElsurunClient.play(impact.m_82520_(0, 30, 0),
                SoundEvents.f_12090_, 2F, 0.5F);
    }

    /**
     * Turns her staged walk toward the terrace: keys along a smoothed turn
     * of up to 110 degrees, then a clock that continues the walk into it.
     */
    private static void turn(long startTick) {
        // Without a staged walk there is nothing to re-key.
        if (!ColossusClient.staged(-7311)) {
            return;
        }
        // tw is the walk time at the scene start; tau is the gait position there and b holds the
        // walk's x, z and heading at tau.
        double tw = ElsurunClient.walkOfWorld(startTick);
        double tau = ElsurunShow.gait(Math.max(0, tw));
        double[] b = ElsurunShow.walking(tau);
        Vec3 start = ElsurunClient.at(b[0], 0, b[1]);
        // Heading from her start point to the terrace in the atan2(-dx, dz) yaw form used
        // throughout, less her current heading.
        double want = Math.toDegrees(Math.atan2(
                -(terrace.f_82479_ - start.f_82479_), terrace.f_82481_ - start.f_82481_)) - b[2];
        // The turn is wrapped to -180..180 and limited to ±110 degrees; a wanted 170 gives 110, a
        // wanted 250 wraps to -110.
        double sign = Mth.m_14008_(Mth.m_14175_(want), -110D, 110D);

        // The turn is laid out over 70 ticks of 0.3 blocks each, 21 blocks of walk in all.
        int gateTicks = 70;
        double x = start.f_82479_, z = start.f_82481_;
        // The first key pins her current place at tau with a true flag; the keys in the loop pass
        // false.
        ColossusClient.stageKey(-7311,
                tau, x, z, b[2], true);
        // Each step eases the heading from b[2] toward b[2] + sign and advances 0.3 blocks along
        // it, so the path curves with the turn.
        for (int i = 1; i <= gateTicks; i++) {
            double s = ElsurunFx.smooth((double) i / gateTicks);
            double yaw = b[2] + sign * s;
            x += -Math.sin(Math.toRadians(yaw)) * 0.3;
            z += Math.cos(Math.toRadians(yaw)) * 0.3;
            // A key every fifth tick.
            if (i % 5 == 0) {
                ColossusClient.stageKey(-7311,
                        tau + i, x, z, yaw, false);
            }
        }
        // Copied into a local so the clock lambda captures the start walk time.
        double theta = tw;
        ElsurunClient.heldFrom = startTick;
        // The clock follows the normal gait until offset reaches theta, then spreads the 70 keyed
        // ticks over 90 clock ticks; at offset theta + 45 it returns tau + 70 × ease(0.5).
        ColossusClient.stageClock(-7311, t -> {
            double offset = t - 140;
            if (offset <= theta) {
                return ElsurunShow.gait(Math.max(0, offset));
            }
            return tau + gateTicks * ElsurunFx.ease((offset - theta) / 90.0);
        });
    }

    /**
     * Lets other client code land the scene; ignored when no scene runs or it has already landed.
     */
    static void fallen(long gameTime) {
        if (!running() || landedAt != Long.MIN_VALUE) {
            return;
        }
        land(gameTime);
    }

    /**
     * Ends the spear visual at the impact pointing straight down, sets the shiver to full and
     * plays the three impact sounds.
     */
    private static void strike() {
        struck = true;
        if (cast != null) {
            GrandJudgmentClientState.end(cast, layout.impact, new Vec3(0, -1, 0), true);
        }
        GrandJudgmentClientState.shiver = 1F;
        ElsurunClient.play(layout.impact, SoundEvents.f_11913_, 4F, 0.4F);
        ElsurunClient.play(layout.impact, SoundEvents.f_12521_, 4F, 0.6F);
        ElsurunClient.play(layout.impact, SoundEvents.f_215771_, 3F, 0.6F);
    }

    private static void land(long gameTime) {
        // A late landing still owes the strike.
        if (!struck) {
            strike();
        }
        landedAt = gameTime;
        // Only a staged walk is ended; the head target is cleared with NaN either way.
        if (ColossusClient.staged(-7311)) {
            ColossusClient.end(-7311, gameTime);
        }
        ColossusClient.stageHead(-7311, Double.NaN);
        // Sounds come from the last known antlers, or 30 blocks above her when none was ever seen.
        Vec3 at = lastAntlers != null ? lastAntlers : layout.her.m_82520_(0, 30, 0);
        ElsurunClient.play(at, SoundEvents.f_144050_, 4F, 0.5F);
        ElsurunClient.play(at, SoundEvents.f_11983_, 3F, 0.5F);
        ElsurunClient.play(at, SoundEvents.f_215779_, 2F, 0.5F);
    }

    /**
     * Drops the spear visual and resets the running state; king, terrace, release and inPicture
     * keep their values until the next begin overwrites them.
     */
    static void clear() {
        if (cast != null) {
            GrandJudgmentClientState.remove(cast);
        }
        GrandJudgmentClientState.shiver = 1F;
        layout = null;
        cast = null;
        // Both sentinels are restored together, so running() and sinceLanding agree that nothing
        // is under way.
        startedAt = landedAt = Long.MIN_VALUE;
        life = 1F;
        knelt = false;
        struck = false;
        lastAntlers = null;
    }

    /** Ticks since the script began, fractional; -1 when not running. */
    private static double age(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        return !running() || mc.f_91073_ == null
                ? -1 : (mc.f_91073_.m_46467_() - startedAt) + (double) pt;
    }

    /** Ticks since her world broke; -1 before that. */
    private static double sinceLanding(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        return landedAt == Long.MIN_VALUE || mc.f_91073_ == null
                ? -1 : (mc.f_91073_.m_46467_() - landedAt) + (double) pt;
    }

    /**
     * Before any scene it is 1 if she has fallen, else 0; during the script it rises as 0.8 ×
     * smooth((age - 24) / 130), whose argument reaches 1 at tick 154; after landing it holds 0.8
     * until BREAK ticks, then 1.
     */
    static float moonGone() {
        double lit = sinceLanding(0);
        if (lit >= BREAK) {
            return 1F;
        }
        if (lit >= 0) {
            return 0.8F;
        }
        double a = age(0);
        if (a < 0) {
            return ElsurunClient.fallen() ? 1F : 0F;
        }
        return 0.8F * ElsurunFx.smooth((a - STREAM) / 130.0);
    }

    /**
     * Stays 0 until the landing unless she has fallen with no scene running; after landing the
     * argument goes from 0 at 60 ticks to 1 at 260 ticks.
     */
    static float armyGone() {
        double lit = sinceLanding(0);
        if (lit < 0) {
            return ElsurunClient.fallen() && !running() ? 1F : 0F;
        }
        return ElsurunFx.smooth((lit - 60) / 200.0);
    }

    // === Bind: every living, non-spectating player near the impact =======

    private static List<Player> bound() {
        Minecraft mc = Minecraft.m_91087_();
        List<Player> out = new ArrayList<>();
        if (mc.f_91073_ == null || layout == null) {
            return out;
        }
        for (Player p : mc.f_91073_.m_6907_()) {
            if (!p.m_5833_() && p.m_6084_()
                    && p.m_20182_().m_82557_(layout.impact) < 70 * 70) {
                out.add(p);
            }
        }
        // Stable order, so each player keeps the same slot every frame.
        out.sort(Comparator.comparingInt(Entity::m_19879_));
        return out;
    }

    // === Client tick: sounds, head tracking, strike and kneel ============

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.phase != TickEvent.Phase.END || !running() || mc.f_91073_ == null
                || mc.m_91104_()) {
            return;
        }
        // Whole script ticks; the equality checks below fire on one exact tick value, so a skipped
        // tick skips that sound.
        int t = (int) (mc.f_91073_.m_46467_() - startedAt);
        Vec3 tip = ColossusClient.antlers(-7311, 0F);
        // lastAntlers keeps the last seen antler position for sounds and effects once the pose
        // stops reporting one.
        if (tip != null) {
            lastAntlers = tip;
        }

        if (landedAt == Long.MIN_VALUE) {
            if (!struck) {
                // Holds the spear from tick 79 until release (178 in the begin example), after
                // which it is let go; the hold is no longer updated once struck.
                GrandJudgmentClientState.hold(cast, t >= 79 && t < release);
            }

            // Turn her head toward the terrace.
            ColossusGait.Pose host =
                    ColossusClient.pose(-7311, 0F);
            if (host != null) {
                // The head angle is the terrace heading less the body heading, wrapped to
                // -180..180 degrees, turned to radians and limited to ±0.7.
                Vec3 toward = terrace.m_82546_(host.centre);
                double want = Math.atan2(-toward.f_82479_, toward.f_82481_)
                        - Math.atan2(-host.forward.f_82479_, host.forward.f_82481_);
                ColossusClient.stageHead(-7311,
                        Mth.m_14008_(Mth.m_14175_(Math.toDegrees(want)) * Math.PI / 180,
                                -0.7, 0.7));
            }

            if (t == STREAM) {
                ElsurunClient.play(layout.her.m_82520_(0, 40, 0),
                        SoundEvents.f_11739_, 2F, 0.5F);
            }
            if (t == LINK) {
                ElsurunClient.play(layout.impact,
                        SoundEvents.f_11736_, 3F, 0.6F);
                ElsurunClient.play(layout.impact,
                        SoundEvents.f_276532_, 2F, 0.8F);
            }
            // Chimes on ticks 128, 132 … 148, six in all, with pitch 0.9 + 0.04 × (t - 124) rising
            // from 1.06 to 1.86.
            if (t > LINK && t < LINKED && (t - LINK) % 4 == 0) {
                ElsurunClient.play(layout.impact,
                        SoundEvents.f_144243_, 1.6F,
                        0.9F + 0.04F * (t - LINK));
            }
            if (t == SPEAR) {
                ElsurunClient.play(layout.impact.m_82520_(0, 40, 0),
                        SoundEvents.f_11739_, 3F, 0.4F);
            }
            // Strikes at IMPACT when no landing has struck first.
            if (!struck && t >= IMPACT) {
                strike();
            }
            // The spear visual is removed once at AWAY; setting cast to null keeps this from
            // repeating.
            if (struck && t >= AWAY && cast != null) {
                GrandJudgmentClientState.remove(cast);
                cast = null;
            }
            // Drain chimes on ticks 236, 240 … 272, ten in all, pitch rising from 0.68 to 1.4;
            // skipped when no antler position is known.
            if (struck && t > ARRIVE && t < ARRIVE + DRAIN
                    && (t - ARRIVE) % 4 == 0
                    && lastAntlers != null) {
                ElsurunClient.play(lastAntlers,
                        SoundEvents.f_144050_, 2.5F,
                        0.6F + 0.02F * (t - ARRIVE));
            }

            if (!knelt && t >= ARRIVE) {
                knelt = true;
                // Passes the absolute kneel tick startedAt + ARRIVE rather than the current tick,
                // so a late start still keys the kneel to its scripted moment.
                ColossusClient.stageKneel(-7311, startedAt + ARRIVE);
                Vec3 at = lastAntlers != null
                        ? lastAntlers : layout.her.m_82520_(0, 30, 0);
                // Only sound the kneel when it is seen near its moment.
                if (t < ARRIVE + 10) {
                    ElsurunClient.play(at, SoundEvents.f_11913_, 4F, 0.5F);
                    ElsurunClient.play(at, SoundEvents.f_12090_, 4F, 0.6F);
                    ElsurunClient.play(at, SoundEvents.f_215769_, 2F, 0.5F);
                }
            }
            // A single sound at script tick 298, from the antlers or from her place.
            if (t == 298) {
                ElsurunClient.play(lastAntlers != null
                                ? lastAntlers : layout.her,
                        SoundEvents.f_215773_, 4F, 0.5F);
            }
        } else {
            // After landing only ambient chimes remain: every 6 ticks from 18 to 144, 8 blocks
            // above the camera; since these ticks are multiples of 6, alone % 4 alternates 2 and
            // 0, giving pitches 1.8 and 1.4.
            long alone = mc.f_91073_.m_46467_() - landedAt;
            if (alone > 12 && alone < 150 && alone % 6 == 0) {
                ElsurunClient.play(mc.f_91063_.m_109153_()
                                .m_90583_().m_82520_(0, 8, 0),
                        SoundEvents.f_144243_, 0.5F, 1.4F + 0.2F * (alone % 4));
            }
            // Past 220 ticks after landing any remaining spear visual is dropped.
            if (alone > 220) {
                if (cast != null) {
                    GrandJudgmentClientState.remove(cast);
                }
                cast = null;
            }
        }
    }

    // === Camera ==========================================================

    /** Scene clock: script age until the landing, then the judgment beat onward. */
    private static double sceneTime(float pt) {
        double lit = sinceLanding(pt);
        // A landing 10 ticks ago gives 324 however far the script had run, so the shots after
        // JUDGMENT are reached only by landing.
        return lit >= 0 ? JUDGMENT + lit : age(pt);
    }

    public static boolean filming() {
        double scene = sceneTime(0F);
        // Filming lasts from scene time 0 until JUDGMENT + AFTER + RETURN = 464.
        return layout != null && scene >= 0 && scene < JUDGMENT + AFTER + RETURN;
    }

    /**
     * Builds the camera frame for the current scene time, or null when there is no scene, no
     * player, or the time is outside 0..464.
     */
    public static ArenaDirector.Frame camera(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (layout == null || mc.f_91074_ == null) {
            return null;
        }
        double scene = sceneTime(pt);
        int handBack = JUDGMENT + AFTER;
        if (scene < 0 || scene >= handBack + RETURN) {
            return null;
        }
        // The shot is sampled no later than 437.99, so during hand-back the camera blends from the
        // last frame of the final shot.
        Vec3[] framed = shot(Math.min(scene, handBack - 0.01), pt);
        if (framed == null) {
            return null;
        }
        Vec3 eye = framed[0];
        Vec3 target = framed[1];
        // Blend back into the player's own view.
        if (scene > handBack) {
            // The blend weight goes from 0 at scene 438 to 1 at 464; the target blends toward a
            // point 10 blocks along the player's look.
            float back = ElsurunFx.smooth((scene - handBack) / 26.0);
            Vec3 own = mc.f_91074_.m_20299_(pt);
            eye = eye.m_165921_(own, back);
            target = target.m_165921_(own.m_82549_(mc.f_91074_.m_20252_(pt).m_82490_(10.0)), back);
        }
        Vec3 look = target.m_82546_(eye);
        // Yaw and pitch are read off the look vector in the same atan2(-x, z) form used for
        // headings elsewhere.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        return new ArenaDirector.Frame(eye, yaw, pitch);
    }

    /** Pulls {@code to} back toward {@code from} so it stays clear of blocks. */
    private static Vec3 clear(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return to;
        }
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return to;
        }
        Vec3 span = to.m_82546_(from);
        double length = span.m_82553_();
        // A near-zero span would divide by zero when rescaled.
        if (length < 0.001) {
            return to;
        }
        return from.m_82549_(span.m_82490_(Math.max(0.6, hit.m_82450_().m_82554_(from) - 0.7) / length));
    }

    private static Vec3 pediment() {
        // A fixed point in her world that both pediment shots film from.
        return ElsurunClient.at(0, 59, 576);
    }

    /** Shots filmed from beside the watching player. */
    private static boolean grounded(double scene) {
        // True for scene times 40..86, 136..248 and from 364 on.
        return scene >= SKY && scene < HER || scene >= THREAD && scene < PYRE || scene >= JUDGMENT + GONE;
    }

    /**
     * Reports whether the camera is framing the local player; only in grounded shots before the
     * hand-back, and it refreshes inPicture through watcher first.
     */
    public static boolean self(float pt) {
        double scene = sceneTime(pt);
        if (grounded(scene) && scene < JUDGMENT + AFTER) {
            watcher();
            return inPicture;
        }
        return false;
    }

    /** The player to film from, if standing near the impact under open sky; else the impact point. */
    private static Vec3 watcher() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        inPicture = false;
        if (layout == null) {
            return Vec3.f_82478_;
        }
        if (player != null && !player.m_5833_()) {
            Vec3 at = player.m_20182_();
            // Within 70 blocks horizontally, 24 vertically, and under open sky per
            // DirectorShot.openSky; otherwise the shots film from the impact point.
            if (at.m_82546_(layout.impact).m_165924_() < 70 && Math.abs(at.f_82480_ - layout.impact.f_82480_) < 24
                    && DirectorShot.openSky(player.m_9236_(), at)) {
                inPicture = true;
                return at;
            }
        }
        return layout.impact;
    }

    /** Over-the-shoulder shot from behind the watcher toward {@code subject}, pitch limited to {@code maxPitch}. */
    private static Vec3[] behind(Vec3 subject, double back, double side, double maxPitch) {
        Vec3 stand = watcher();
        Vec3 head = stand.m_82520_(0, 1.5, 0);
        Vec3 flat = subject.m_82546_(stand).m_82542_(1, 0, 1);
        // When the subject is straight above or below, the shot looks along negative z.
        Vec3 forward = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, -1) : flat.m_82541_();
        // Horizontal perpendicular to forward, so a positive side offset moves the eye sideways.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 eye = clear(head, stand.m_82549_(forward.m_82490_(-back)).m_82549_(right.m_82490_(side))
                .m_82520_(0, 0.3, 0));
        // Pitch toward the subject is kept between min(10, maxPitch) and maxPitch degrees; with
        // maxPitch 44 a subject at 70 degrees is framed at 44, and the minimum never exceeds the
        // maximum.
        double pitch = Mth.m_14008_(Math.asin(Mth.m_14008_(subject.m_82546_(eye).m_82541_().f_82480_, -1, 1)),
                Math.toRadians(Math.min(10.0, maxPitch)), Math.toRadians(maxPitch));
        return new Vec3[]{eye,
                eye.m_82549_(forward.m_82490_(Math.cos(pitch) * 60)).m_82520_(0, Math.sin(pitch) * 60, 0)};
    }

    /**
     * Field of view in degrees per scene time; NaN means lens() leaves the configured value alone.
     */
    static double fov(double scene) {
        if (scene >= SKY && scene < HER) {
            return 84.0;
        }
        if (scene >= HER && scene < THREAD) {
            // Zooms from 58 at scene 86 toward 15 by scene 120.
            return Mth.m_14139_(ElsurunFx.ease((scene - HER) / 34.0), 58.0, 15.0);
        }
        if (scene >= PYRE && scene < JUDGMENT + GONE) {
            return 17.0;
        }
        if (grounded(scene)) {
            return 80.0;
        }
        return Double.NaN;
    }

    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        if (filming()) {
            // Name tags are hidden for the whole filming window.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void lens(ViewportEvent.ComputeFov event) {
        // Leaves alone any FOV that is not the configured one.
        if (!filming() || !event.usedConfiguredFov()) {
            return;
        }
        double scene = sceneTime((float) event.getPartialTick());
        int handBack = JUDGMENT + AFTER;
        double lens = fov(Math.min(scene, handBack - 0.01));
        if (Double.isNaN(lens)) {
            return;
        }
        if (scene > handBack) {
            // During hand-back the scene lens blends into the FOV the event already holds over the
            // same 26 ticks as the camera.
            lens = Mth.m_14139_(ElsurunFx.smooth((scene - handBack) / 26.0), lens, event.getFOV());
        }
        event.setFOV(lens);
    }

    public static double farSight() {
        // 1100 while filming and 0 otherwise.
        return filming() ? 1100.0 : 0.0;
    }

    /** Camera eye and target for the given scene time. */
    private static Vec3[] shot(double scene, float pt) {
        // Every shot is built on a forward axis from the king toward the terrace, flattened to the
        // ground, and a side axis perpendicular to it.
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 flat = terrace.m_82546_(king).m_82542_(1, 0, 1);
        Vec3 forward = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, -1) : flat.m_82541_();
        Vec3 side = forward.m_82537_(up).m_82541_();
        ColossusGait.Pose host = ColossusClient.pose(-7311, pt);
        Vec3 antlers = ColossusClient.antlers(-7311, pt);
        // Without a pose the body is taken as 30 blocks above her place, and the antlers fall back
        // to the last seen value or 20 blocks above the body.
        Vec3 body = host != null ? host.centre : layout.her.m_82520_(0, 30, 0);
        if (antlers == null) {
            antlers = lastAntlers != null ? lastAntlers : body.m_82520_(0, 20, 0);
        }
        if (scene < SKY) {
            double k = scene / 40.0;
            // The eye moves from 10 to 8.5 blocks in front of the king while the target rises from
            // 4 to 6.5 blocks above him.
            return new Vec3[]{king.m_82549_(forward.m_82490_(10.0 - 1.5 * k)).m_82520_(0, 1, 0)
                    .m_82549_(side.m_82490_(1.5)), king.m_82520_(0, 4.0 + 2.5 * k, 0)};
        }
        if (scene < HER) {
            double ease = ElsurunFx.ease((scene - 40.0) / 46.0);
            // Looks past the watcher toward a point 120 blocks from the impact along the launch
            // direction, so the spear's source is in frame.
            return behind(layout.impact.m_82549_(layout.origin.m_82546_(layout.impact).m_82541_().m_82490_(120.0)),
                    3.0 - 0.3 * ease, 1.0, 44.0 + 8.0 * ease);
        }
        if (scene < THREAD) {
            double k = (scene - 86.0) / 50.0;
            Vec3 eye = pediment().m_82520_(0, 0.6 * k, 0);
            // Aims 55% of the way from body to antlers; the height offset starts at 6 - 14 = -8
            // and returns to 0 as both eases finish.
            Vec3 target = body.m_165921_(antlers, 0.55)
                    .m_82520_(0, 6.0 * (1.0 - ElsurunFx.ease(k * 1.4)) - 14.0 * (1.0 - ElsurunFx.ease(k * 1.2)), 0);
            return new Vec3[]{eye, target};
        }
        if (scene < SPEAR) {
            double ease = ElsurunFx.ease((scene - 136.0) / 30.0);
            // Looks toward a point 80% along the thread curve from the antlers to 1.1 blocks above
            // the watcher.
            return behind(along(antlers, watcher().m_82520_(0, 1.1, 0), 0.8), 2.8, -1.0, 52.0 - 8.0 * ease);
        }
        if (scene < IMPACT) {
            double k = (scene - 166.0) / 30.0;
            // Without a visual the spear is taken 70 blocks up the flight line; with one, its
            // shown position is pulled 20% toward 6 blocks above the impact.
            Vec3 spear = layout.impact.m_82549_(layout.origin.m_82546_(layout.impact).m_82541_().m_82490_(70.0));
            GrandJudgmentClientState.VisualCast visual = cast == null ? null
                    : GrandJudgmentClientState.cast(cast);
            if (visual != null) {
                spear = JudgmentfallSky.shownSpear(visual, pt)[0].m_165921_(layout.impact.m_82520_(0, 6, 0), 0.2);
            }
            // Shake grows with k², from Comfort.shake(0.05) at the start to Comfort.shake(0.35) at
            // IMPACT; the target moves 8 times the jitter, the eye 0.3 times.
            double shake = Comfort.shake(0.05 + 0.3 * k * k);
            Vec3 jitter = new Vec3(Math.sin(scene * 2.3) * shake, Math.sin(scene * 3.1) * shake,
                    Math.cos(scene * 2.7) * shake);
            Vec3[] framed = behind(spear, 2.8, 1.0, 58.0);
            return new Vec3[]{framed[0].m_82549_(jitter.m_82490_(0.3)), framed[1].m_82549_(jitter.m_82490_(8.0))};
        }
        if (scene < AWAY) {
            double since = scene - 196.0;
            Vec3 stand = watcher();
            Vec3 ground = layout.impact.m_82520_(0, 2.5, 0);
            // When the player cannot be framed, a fixed low shot looks at the impact from 13
            // blocks west and 4 south of it.
            if (!inPicture) {
                Vec3 offset = new Vec3(-13.0, 0, 4.0);
                Vec3 eye = clear(ground, layout.impact.m_82549_(offset).m_82520_(0, 1.2, 0));
                return new Vec3[]{eye, ground};
            }
            // Shake fades over 16 ticks after the strike; then over 12 ticks the target lifts 60%
            // of the way toward 14 blocks above the watcher and the pitch limit opens from 16 to
            // 46 degrees.
            double shake = Comfort.shake(0.6 * Math.max(0.0, 1.0 - since / 16.0));
            double lift = ElsurunFx.ease((since - 16.0) / 12.0);
            Vec3[] framed = behind(ground.m_165921_(stand.m_82520_(0, 14, 0), 0.6 * lift),
                    3.3, 0.9, 16.0 + 30.0 * lift);
            return new Vec3[]{
                    framed[0].m_82520_(Math.sin(scene * 2.9) * shake * 0.25, Math.sin(scene * 3.7) * shake * 0.25, 0),
                    framed[1].m_82520_(Math.sin(scene * 3.3) * shake * 5.0, Math.cos(scene * 2.6) * shake * 5.0, 0)};
        }
        if (scene < PYRE) {
            Vec3 stand = watcher();
            Vec3 toward = body.m_82546_(stand).m_82542_(1, 0, 1).m_82541_();
            double shake = scene < ARRIVE ? 0.0 : Comfort.shake(0.25 * Math.max(0.0, 1.0 - (scene - 232.0) / 12.0));
            // Looks 100 blocks toward her and 62 blocks up from the watcher; shake starts at the
            // kneel and fades over 12 ticks.
            Vec3[] framed = behind(stand.m_82549_(toward.m_82490_(100.0)).m_82520_(0, 62, 0), 3.0, 1.2, 40.0);
            return new Vec3[]{framed[0],
                    framed[1].m_82520_(Math.sin(scene * 3.1) * shake, Math.cos(scene * 2.7) * shake, 0)};
        }
        if (scene < JUDGMENT + GONE) {
            // The pediment shot aims midway between antlers and body, and after JUDGMENT the aim
            // sinks toward 12 blocks below the body over 50 ticks.
            double drop = scene < JUDGMENT ? 0.0 : ElsurunFx.ease((scene - 314.0) / 50.0);
            Vec3 target = antlers.m_165921_(body, 0.5).m_165921_(body.m_82520_(0, -12, 0), drop);
            return new Vec3[]{pediment().m_82520_(0, 0.4, 0), target};
        }
        double ease = ElsurunFx.ease((scene - 314.0 - 50.0) / 74.0);
        // The final shot looks past the watcher toward the moon direction, 100 blocks out.
        return behind(watcher().m_82549_(ElsurunFx.MOON.m_82490_(100.0)), 3.2 - 0.4 * ease, -1.1, 46.0);
    }

    // === Screen: letterbox, flash and tint ===============================

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Screen {
        private Screen() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Drawn above every other overlay: letterbox bars, the strike flash and a tint while
            // zoomed.
            event.registerAboveAll("elsurun_cinema", (gui, graphics, partialTick, width, height) -> {
                if (!ElsurunJudgment.filming()) {
                    return;
                }
                double scene = ElsurunJudgment.sceneTime(partialTick);
                int handBack = JUDGMENT + AFTER;
                // Bars grow over the first 12 scene ticks and shrink over the 26-tick hand-back.
                float bars = ElsurunFx.smooth(scene / 12.0) * (1.0F - ElsurunFx.smooth((scene - handBack) / 26.0));
                double flash = scene - 196.0;
                // A short flash for 6 scene ticks after the strike, its alpha starting from
                // Comfort.flash(0.6) and falling.
                if (flash >= 0.0 && flash < 6.0) {
                    graphics.m_280509_(0, 0, width, height,
                            (int) (Comfort.flash((float) (1.0 - flash / 6.0) * 0.6F) * 255.0F) << 24 | 0xfff3d6);
                }
                double lens = ElsurunJudgment.fov(Math.min(scene, handBack - 0.01));
                float herNight = ElsurunFx.herNight(ElsurunClient.age(partialTick), partialTick);
                // The tint only shows for lenses under 30 degrees and while herNight exceeds 0.01.
                if (!Double.isNaN(lens) && lens < 30.0 && herNight > 0.01F) {
                    graphics.m_280509_(0, 0, width, height, (int) (herNight * 0.3F * 255.0F) << 24 | 0x81230);
                }
                // Each bar is up to 10% of the screen height.
                int bar = Math.round(height * 0.1F * bars);
                graphics.m_280509_(0, 0, width, bar, -16777216);
                graphics.m_280509_(0, height - bar, width, height, -16777216);
            });
        }
    }

    /**
     * Runs first and cancels every overlay but the cinema bars, the life bar and the words while
     * filming.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        if (!filming()) {
            return;
        }
        String path = event.getOverlay().id().m_135815_();
        if (!path.equals("elsurun_cinema") && !path.equals("colossus_life") && !path.equals("unsetting_words")) {
            event.setCanceled(true);
        }
    }

    /**
     * Zeroes both movement impulses and clears all six input flags on each update while filming.
     */
    @SubscribeEvent
    public static void still(MovementInputUpdateEvent event) {
        if (!filming()) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0F;
        input.f_108566_ = 0F;
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
    }

    /**
     * Blocks use, attack and pick keys while filming and suppresses the hand swing.
     */
    @SubscribeEvent
    public static void hands(InputEvent.InteractionKeyMappingTriggered event) {
        if (!filming()) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    // === World effects ===================================================

    static void draw(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, float pt) {
        double age = age(pt);
        if (age < 0 || layout == null) {
            return;
        }
        double lit = sinceLanding(pt);
        Vec3 antlers = ColossusClient.antlers(-7311, pt);
        if (antlers == null) {
            antlers = lastAntlers;
        }
        // The stream runs until the landing or ARRIVE + DRAIN = 276, whichever comes first.
        if (antlers != null && lit < 0 && age < ARRIVE + DRAIN) {
            stream(consumer, matrix, cam, antlers, age);
        }
        // Threads run from LINK until 14 ticks after landing; slot i follows bound()'s sorted
        // order.
        if (antlers != null && age >= LINK && (lit < 0 || lit < 14)) {
            List<Player> players = bound();
            for (int i = 0; i < players.size(); i++) {
                Vec3 chest = players.get(i).m_20318_(pt).m_82520_(0, 1.1, 0);
                thread(consumer, matrix, cam, antlers, chest, age, lit, i);
                ward(consumer, matrix, cam, chest, age, lit);
            }
        }
        if (age >= IMPACT) {
            impact(consumer, matrix, cam, age - IMPACT);
            blast(consumer, matrix, cam, age - IMPACT, false);
        }
        if (age >= ARRIVE && antlers != null) {
            pyre(consumer, matrix, cam, antlers, age - ARRIVE, lit);
        }
        if (lit >= 0 && antlers != null) {
            shards(consumer, matrix, cam, antlers, lit);
        }
        if (lit >= GONE) {
            motes(consumer, matrix, cam, lit - GONE);
        }
    }

    /**
     * Second pass for darker layers: the blast's shade streaks, the kneel dust until 60 ticks
     * after landing, and the rain after BREAK.
     */
    static void drawShade(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, float pt) {
        if (layout == null) {
            return;
        }
        double lit = sinceLanding(pt);
        double age = age(pt);
        if (age >= IMPACT) {
            blast(consumer, matrix, cam, age - IMPACT, true);
        }
        if (age >= ARRIVE && lit < 60) {
            dust(consumer, matrix, cam, age - ARRIVE);
        }
        if (lit >= BREAK) {
            rain(consumer, matrix, cam, lit - BREAK);
        }
    }

    /** The beam from the moon into her antlers. */
    private static void stream(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 antlers, double age) {
        if (age < STREAM) {
            return;
        }
        // Fades in over 20 ticks from tick 24 and out over 44 ticks from tick 232.
        float fade = ElsurunFx.smooth((age - 24.0) / 20.0) * (1.0F - ElsurunFx.smooth((age - 232.0) / 44.0));
        Vec3 moon = antlers.m_82549_(ElsurunFx.MOON.m_82490_(220.0));
        UsurperFx.streak(consumer, matrix, cam, moon, antlers, 9.0, 0.8F, 0.88F, 1F, 0.05F * fade, 0.25F * fade);
        UsurperFx.streak(consumer, matrix, cam, moon, antlers, 2.5, 0.95F, 0.97F, 1F, 0.15F * fade, 0.6F * fade);
        Vec3 span = antlers.m_82546_(moon);
        for (int i = 0; i < 18; i++) {
            // Each of the 18 glows loops every 50 ticks; placing it at k² bunches them near the
            // moon and speeds them up toward the antlers.
            double k = (age * 0.02 + i / 18.0) % 1.0;
            UsurperFx.glow(consumer, matrix, cam, moon.m_82549_(span.m_82490_(k * k)), 1.6 + 2.0 * k, 0.8F, 0.88F,
                    1F, (float) k * 0.8F * fade);
        }
        UsurperFx.glow(consumer, matrix, cam, antlers, 4.0F + 6.0F * fade, 0.8F, 0.88F, 1F, 0.5F * fade);
    }

    /** Point {@code k} along the arched cubic curve from {@code from} to {@code to}. */
    private static Vec3 along(Vec3 from, Vec3 to, double k) {
        // A cubic Bézier: the first control sits 22% out and 9% of the reach up, the second 6%
        // short of the end and 70 + 5% of the reach up; for a reach of 100 those are 22 out, 9 up
        // and 6 short, 75 up.
        Vec3 flat = to.m_82546_(from).m_82542_(1, 0, 1);
        // The reach is floored at 1 so dividing by it never divides by zero.
        double reach = Math.max(1.0, flat.m_82553_());
        Vec3 dir = flat.m_82490_(1.0 / reach);
        Vec3 first = from.m_82549_(dir.m_82490_(0.22 * reach)).m_82520_(0, 0.09 * reach, 0);
        Vec3 second = to.m_82546_(dir.m_82490_(0.06 * reach)).m_82520_(0, 70.0 + 0.05 * reach, 0);
        double u = 1.0 - k;
        return from.m_82490_(u * u * u).m_82549_(first.m_82490_(3.0 * u * u * k))
                .m_82549_(second.m_82490_(3.0 * u * k * k)).m_82549_(to.m_82490_(k * k * k));
    }

    /** Width that grows with distance so far lines stay visible. */
    private static double seen(double min, Vec3 cam, Vec3 at, double perBlock) {
        // For example min 3.2 and 0.008 per block give 3.2 at 200 blocks and 8 at 1000.
        return Math.max(min, at.m_82554_(cam) * perBlock);
    }

    /** The thread from her antlers to one bound player. */
    private static void thread(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 antlers, Vec3 chest,
            double age, double lit, int slot) {
        // Each slot starts 3 ticks after the previous one and grows along the curve over 24 ticks.
        double start = LINK + slot * 3;
        if (age < start) {
            return;
        }
        double grow = ElsurunFx.ease(Math.min(1.0, (age - start) / 24.0));
        float alpha = lit >= 0 ? (float) Math.max(0.0, 1.0 - lit / 14.0) : 1F;
        // Uses the same 437.99 cap as the camera so the zoom test matches the lens on screen.
        double lens = fov(Math.min(sceneTime(0F), 437.99));
        boolean zoomed = !Double.isNaN(lens) && lens < 30.0;
        // Heat is 1 at the strike and falls to its floor of 0.35 by tick 235; zero before the
        // strike.
        float heat = age >= IMPACT ? (float) Math.max(0.35, 1.0 - (age - 196.0) / 60.0) : 0F;
        // Where the thread snaps once her world breaks.
        double breakAt = lit >= 0 ? 0.5 : 2.0;
        int segments = 48;
        Vec3 prev = antlers;
        for (int s = 1; s <= segments; s++) {
            Vec3 next = along(antlers, chest, grow * s / segments);
            if (lit >= 0) {
                double gap = Math.min(0.5, lit * 0.05);
                // The gap widens 0.05 per tick up to 0.5; after 10 ticks every segment midpoint,
                // from 0.0104 to 0.9896, lies within 0.5 of 0.5, so the whole grown thread is
                // gone.
                if (Math.abs((s - 0.5) / segments * grow - breakAt) < gap) {
                    prev = next;
                    continue;
                }
            }
            float r = JR + (1F - JR) * heat;
            float g = JG;
            float b = JB + (1F - JB) * heat * 0.6F;
            // Fade the near end while zoomed in.
            float shown = zoomed
                    ? alpha * (float) Mth.m_14008_((next.m_82554_(cam) - 150.0) / 250.0, 0.0, 1.0)
                    : alpha;
            UsurperFx.streak(consumer, matrix, cam, prev, next, seen(3.2, cam, next, 0.008), r, g, b, 0.16F * shown,
                    0.16F * shown);
            UsurperFx.streak(consumer, matrix, cam, prev, next, seen(1.2, cam, next, 0.003), r, g, b, 0.45F * shown,
                    0.45F * shown);
            UsurperFx.streak(consumer, matrix, cam, prev, next, seen(0.7 + 0.4 * heat, cam, next, 0.0015), 0.9F, 1F,
                    0.96F, 0.95F * shown, 0.95F * shown);
            prev = next;
        }
        // While growing, a bright head marks the tip and no beads are drawn.
        if (grow < 1.0) {
            Vec3 head = along(antlers, chest, grow);
            UsurperFx.glow(consumer, matrix, cam, head, seen(4.0, cam, head, 0.01), 0.88F, 1F, 0.95F, 1F);
            return;
        }
        if (lit >= 0) {
            return;
        }
        if (age < IMPACT) {
            for (int i = 0; i < 9; i++) {
                // Nine beads loop every 1 / 0.012, about 83 ticks, with alpha sin(πk) so they
                // vanish at both ends.
                double k = (age * 0.012 + i / 9.0 + slot * 0.13) % 1.0;
                Vec3 at = along(antlers, chest, k);
                UsurperFx.glow(consumer, matrix, cam, at, seen(2.2, cam, at, 0.006), JR, JG, JB,
                        0.85F * (float) Math.sin(Math.PI * k));
            }
        } else {
            double since = age - 196.0;
            float fade = (float) Math.max(0.0, 1.0 - since / 110.0);
            // After the strike a run travels from the chest end to the antlers over 35 ticks with
            // 13 trailing glows 0.035 apart, and nine beads drift antler-ward; all fade over 110
            // ticks.
            double run = Math.min(1.0, since / 35.0);
            for (int i = 0; i < 14; i++) {
                Vec3 at = along(antlers, chest, 1.0 - Math.max(0.0, run - i * 0.035));
                UsurperFx.glow(consumer, matrix, cam, at, seen(3.2, cam, at, 0.01), 1F, 0.95F, 0.75F,
                        (i == 0 ? 1F : 0.7F) * fade);
            }
            for (int i = 0; i < 9; i++) {
                Vec3 at = along(antlers, chest, 1.0 - (since * 0.06 + i / 9.0 + slot * 0.11) % 1.0);
                UsurperFx.glow(consumer, matrix, cam, at, seen(2.2, cam, at, 0.006), 1F, 0.95F, 0.75F,
                        0.6F * fade);
            }
        }
    }

    /** The ward around a bound player. */
    private static void ward(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 chest, double age, double lit) {
        // Fades in over 12 ticks from tick 146 and out over 10 ticks after landing.
        float shown = ElsurunFx.smooth((age - 124.0 - 22.0) / 12.0)
                * (lit >= 0 ? (float) Math.max(0.0, 1.0 - lit / 10.0) : 1F);
        if (shown <= 0.01F) {
            return;
        }
        float pulse = 0.8F + 0.2F * (float) Math.sin(age * 0.3);
        // Brace is 1 from the strike until tick 220 and falls to 0 at 234, swelling the glow and
        // rings and adding four spinning rings.
        double brace = age >= IMPACT ? Mth.m_14008_((234.0 - age) / 14.0, 0.0, 1.0) : 0.0;
        UsurperFx.glow(consumer, matrix, cam, chest, 1.6 + 1.0 * brace, JR, JG, JB,
                (0.32F * pulse + 0.1F * (float) brace) * shown);
        double spin = age * 0.05;
        Vec3 across = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        Vec3 other = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        UsurperFx.ring(consumer, matrix, chest.m_82520_(0, -0.6, 0), across, other, 1.1 + 0.6 * brace, 0.12, 0.85F,
                1F, 0.92F, 0.6F * shown);
        UsurperFx.ring(consumer, matrix, chest, across, new Vec3(0, 1, 0), 1.0 + 0.5 * brace, 0.1, 0.85F, 1F, 0.92F,
                0.45F * shown);
        if (brace > 0) {
            for (int i = 0; i < 4; i++) {
                double turn = Math.PI * i / 4.0 + spin;
                UsurperFx.ring(consumer, matrix, chest, new Vec3(Math.cos(turn), 0, Math.sin(turn)),
                        new Vec3(0, 1, 0), 2.3, 0.1, 0.35F, 1F, 0.75F, 0.5F * (float) brace * shown);
            }
            UsurperFx.glow(consumer, matrix, cam, chest, 3.2, JR, JG, JB, 0.14F * (float) brace * shown);
        }
    }

    /** The blast streaking out from the impact, stopped by bound players. */
    private static void blast(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, double since, boolean shade) {
        // Lasts 34 ticks after the strike and fades over the last 12.
        if (since < 0 || since > 34.0) {
            return;
        }
        Vec3 impact = layout.impact;
        List<Player> players = bound();
        float fade = (float) Math.min(1.0, (34.0 - since) / 12.0);
        // A fixed seed gives the same 520 streaks every frame; all seven draws happen before the
        // delay check, so each streak keeps its values.
        Random random = new Random(9091L);
        for (int i = 0; i < 520; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double speed = 3.0 + 3.5 * random.nextDouble();
            double length = 5.0 + 9.0 * random.nextDouble();
            double height = 0.15 + random.nextDouble() * random.nextDouble() * 10.0;
            double slope = random.nextDouble() * 0.07;
            double width = 0.2 + 0.5 * random.nextDouble();
            double delay = random.nextDouble() * 15.0;
            if (since < delay) {
                continue;
            }
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // Each streak leaves after up to 15 ticks at 3 to 6.5 blocks per tick, reaching at
            // most 96 blocks.
            double reach = Math.min(96.0, speed * (since - delay));
            double end = reach;
            // Stop the streak where it meets a bound player's ward.
            for (Player player : players) {
                Vec3 rel = player.m_20182_().m_82546_(impact).m_82542_(1, 0, 1);
                double ahead = rel.m_82526_(dir);
                double off = rel.m_82546_(dir.m_82490_(ahead)).m_82553_();
                double rise = height + slope * ahead - 1.0;
                // Treats each bound player as a sphere of radius 2.5 centred 1 block above their
                // feet, projected onto the streak's line, and cuts the streak where it enters that
                // sphere.
                double inside = 6.25 - off * off - rise * rise;
                // Players within 1.5 blocks of the impact or behind the streak do not stop it.
                if (ahead > 1.5 && inside > 0) {
                    end = Math.min(end, ahead - Math.sqrt(inside));
                }
            }
            boolean blocked = end < reach;
            double tail = Math.max(0.0, end - length);
            if (end - tail < 0.3) {
                continue;
            }
            // Alpha also drops with distance, reaching 0 at 100 blocks, and near the camera it
            // fades from 2.5 to 11.5 blocks.
            float alpha = fade * (float) (1.0 - end / 100.0) * 0.7F;
            Vec3 from = impact.m_82549_(dir.m_82490_(tail)).m_82520_(0, height + slope * tail, 0);
            Vec3 to = impact.m_82549_(dir.m_82490_(end)).m_82520_(0, height + slope * end, 0);
            float near = alpha * (float) Mth.m_14008_((to.m_82554_(cam) - 2.5) / 9.0, 0.0, 1.0);
            if (shade) {
                UsurperFx.streak(consumer, matrix, cam, from, to, width * 3.2, 0.95F, 0.42F, 0.08F, 0F,
                        Math.min(1F, near * 1.5F));
            } else {
                UsurperFx.streak(consumer, matrix, cam, from, to, width, 1F, 0.8F, 0.42F, 0F, near);
                UsurperFx.streak(consumer, matrix, cam, from, to, width * 0.35, 1F, 0.97F, 0.85F, 0F,
                        near * 0.8F);
                if (blocked) {
                    UsurperFx.glow(consumer, matrix, cam, to, 0.5, 0.5F, 1F, 0.8F, 0.3F * fade);
                }
            }
        }
    }

    /** {@link #seen} capped at six times the base width. */
    private static double far(double size, Vec3 cam, Vec3 at, double perBlock) {
        return Math.min(size * 6.0, seen(size, cam, at, perBlock));
    }

    /** The column of fire rising from beneath her. */
    private static void pyre(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 antlers, double since,
            double lit) {
        if (lit > 50.0) {
            return;
        }
        // The column stands at the antlers' x and z, 45 blocks below her place, and rises to 900
        // blocks over 7 ticks.
        Vec3 base = new Vec3(antlers.f_82479_, layout.her.f_82480_ - 45.0, antlers.f_82481_);
        double rise = ElsurunFx.ease(Math.min(1.0, since / 7.0));
        // Strength falls to 0.45 over 40 ticks from 44 ticks after the kneel, and after landing
        // fades over 46 ticks while the bottom lifts to 900, so the column rises away.
        float strength = (float) (1.0 - 0.55 * ElsurunFx.smooth((since - 44.0) / 40.0))
                * (lit >= 0 ? (float) Math.max(0.0, 1.0 - lit / 46.0) : 1F);
        float flicker = 0.86F + 0.14F * (float) Math.sin(since * 1.9) * (float) Math.sin(since * 0.7);
        Vec3 bottom = lit >= 0 ? base.m_82520_(0, 900.0F * ElsurunFx.smooth(lit / 46.0), 0) : base;
        Vec3 top = base.m_82520_(0, 900.0 * rise, 0);
        if (top.f_82480_ - bottom.f_82480_ > 1.0) {
            UsurperFx.streak(consumer, matrix, cam, bottom, top, far(44.0, cam, base, 0.05), 1F, 0.78F, 0.4F,
                    0.13F * strength * flicker, 0.06F * strength);
            UsurperFx.streak(consumer, matrix, cam, bottom, top, far(14.0, cam, base, 0.016), 1F, 0.9F, 0.62F,
                    0.3F * strength * flicker, 0.2F * strength);
            UsurperFx.streak(consumer, matrix, cam, bottom, top, far(4.0, cam, base, 0.005), 1F, 1F, 0.94F,
                    0.7F * strength, 0.5F * strength);
        }
        // For 18 ticks a flash glow grows from 50 toward 310 while fading.
        if (since < 18.0) {
            float flash = (float) (1.0 - since / 18.0);
            UsurperFx.glow(consumer, matrix, cam, antlers, 50.0F + 260.0F * (1.0F - flash * flash), 1F, 0.92F, 0.7F,
                    0.6F * flash * flash);
        }
        UsurperFx.glow(consumer, matrix, cam, antlers, far(20.0, cam, antlers, 0.02), 1F, 0.9F, 0.6F,
                0.4F * strength * flicker);
        for (int i = 0; i < 22; i++) {
            // Twenty-two embers climb from 20 to 440 blocks, each looping about every 28.6 ticks.
            double k = (since * 0.035 + i / 22.0) % 1.0;
            Vec3 ember = base.m_82520_(Math.sin(i * 2.4) * 4.0, 20.0 + 420.0 * k, Math.cos(i * 1.7) * 4.0);
            UsurperFx.glow(consumer, matrix, cam, ember, far(5.0, cam, ember, 0.006), 1F, 0.97F, 0.8F,
                    0.7F * strength * (float) (1.0 - k));
        }
        if (lit < 0 || lit < 16.0) {
            // New lightning every three ticks.
            long flashSeed = (long) Math.floor(since / 3.0);
            for (int i = 0; i < 5; i++) {
                Random random = new Random(flashSeed * 31L + i * 977);
                double angle = random.nextDouble() * Math.PI * 2.0;
                double reach = 26.0 + 60.0 * random.nextDouble();
                Vec3 from = base.m_82520_(0, 40.0 + 150.0 * random.nextDouble(), 0);
                bolt(consumer, matrix, cam, from,
                        base.m_82520_(Math.cos(angle) * reach, 2.0 + 20.0 * random.nextDouble(),
                                Math.sin(angle) * reach),
                        random, far(1.6, cam, from, 0.0022), 0.9F * strength);
            }
        }
    }

    /**
     * Draws a seven-segment bolt whose inner points are offset by Gaussian jitter of 9% of the
     * length across the span; the last point lands exactly on to.
     */
    private static void bolt(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, Random random,
            double width, float alpha) {
        Vec3 span = to.m_82546_(from);
        double length = span.m_82553_();
        Vec3 cross = span.m_82537_(new Vec3(0, 1, 0));
        // A vertical span has no cross product with up, so x is used as the side axis.
        Vec3 side = cross.m_82556_() < 1e-06 ? new Vec3(1, 0, 0) : cross.m_82541_();
        Vec3 other = span.m_82537_(side).m_82541_();
        Vec3 prev = from;
        int segments = 7;
        for (int s = 1; s <= segments; s++) {
            double k = (double) s / segments;
            double jitter = s == segments ? 0.0 : length * 0.09;
            Vec3 next = from.m_82549_(span.m_82490_(k)).m_82549_(side.m_82490_(random.nextGaussian() * jitter))
                    .m_82549_(other.m_82490_(random.nextGaussian() * jitter));
            UsurperFx.streak(consumer, matrix, cam, prev, next, width * 3.0, 1F, 0.85F, 0.5F, 0.3F * alpha,
                    0.3F * alpha);
            UsurperFx.streak(consumer, matrix, cam, prev, next, width, 1F, 1F, 0.9F, alpha, alpha);
            prev = next;
        }
    }

    /** The dust ring thrown up by the kneel. */
    private static void dust(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, double since) {
        if (since > 70.0) {
            return;
        }
        // Uses the last seen antlers only; with none there is no dust.
        Vec3 antlers = lastAntlers;
        if (antlers == null) {
            return;
        }
        Vec3 base = new Vec3(antlers.f_82479_, layout.her.f_82480_ - 45.0, antlers.f_82481_);
        // Fades in over 5 ticks and out by 70.
        float fade = (float) (Math.min(1.0, since / 5.0) * (1.0 - since / 70.0));
        Random random = new Random(515L);
        for (int i = 0; i < 64; i++) {
            // Sixty-four columns spaced evenly around the ring, each pushed outward 3.4 to 4.6
            // blocks per tick from radius 16, with heights growing over 12 ticks.
            double angle = Math.PI * 2 * i / 64.0 + random.nextDouble() * 0.1;
            double reach = 16.0 + (3.4 + 1.2 * random.nextDouble()) * since;
            double height = (10.0 + 22.0 * random.nextDouble()) * Math.min(1.0, since / 12.0);
            Vec3 at = base.m_82520_(Math.cos(angle) * reach, 0, Math.sin(angle) * reach);
            UsurperFx.streak(consumer, matrix, cam, at, at.m_82520_(0, height, 0), far(16.0, cam, at, 0.012),
                    0.72F, 0.64F, 0.46F, 0.6F * fade, 0F);
        }
    }

    /** Motes sinking around the watcher. */
    private static void motes(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, double since) {
        // Starts at GONE ticks after landing; fades in over 10 ticks and out over the last 30 of
        // 74.
        if (since > 74.0) {
            return;
        }
        Vec3 stand = watcher();
        float fade = (float) (Math.min(1.0, since / 10.0) * Math.min(1.0, (74.0 - since) / 30.0));
        Random random = new Random(303L);
        for (int i = 0; i < 34; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double reach = 0.6 + 5.0 * random.nextDouble();
            double sink = 0.05 + 0.05 * random.nextDouble();
            // Motes start 3 to 10 blocks up and sink 0.05 to 0.1 per tick; below 0.05 they are
            // skipped.
            double height = 7.0 * random.nextDouble() + 3.0 - since * sink;
            if (height < 0.05) {
                continue;
            }
            UsurperFx.glow(consumer, matrix, cam,
                    stand.m_82520_(Math.cos(angle + since * 0.01) * reach, height,
                            Math.sin(angle + since * 0.01) * reach),
                    0.16 + 0.12 * random.nextDouble(), JR, JG, JB, 0.85F * fade * (float) Math.min(1.0, height));
        }
    }

    /** Flash and shock rings at the impact. */
    private static void impact(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, double since) {
        if (since > 40.0) {
            return;
        }
        Vec3 ground = layout.impact.m_82520_(0, 0.4, 0);
        // The flash lasts 10 ticks; three rings follow 4 ticks apart, each growing from 3 to 45
        // blocks over 26 ticks while thinning and fading.
        float flash = (float) Math.max(0.0, 1.0 - since / 10.0);
        UsurperFx.glow(consumer, matrix, cam, ground.m_82520_(0, 2, 0), 8.0F + 14.0F * (1.0F - flash), 1F, 0.97F,
                0.9F, 0.7F * flash * flash);
        Vec3 east = new Vec3(1, 0, 0);
        Vec3 south = new Vec3(0, 0, 1);
        for (int i = 0; i < 3; i++) {
            double k = (since - i * 4) / 26.0;
            if (k < 0 || k > 1.0) {
                continue;
            }
            UsurperFx.ring(consumer, matrix, ground, east, south, 3.0 + 42.0 * k, 2.2 * (1.0 - k) + 0.3, 1F,
                    0.92F, 0.75F, (float) (1.0 - k) * 0.7F);
        }
    }

    /** Shards falling from her antlers after the landing. */
    private static void shards(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, Vec3 antlers, double since) {
        if (since > 110.0) {
            return;
        }
        Random random = new Random(4242L);
        // Every fourth shard starts up to 80% of the way from the antlers to the terrace, the
        // others within 8%, each falling with slight acceleration and lasting 60 to 110 ticks.
        Vec3 down = terrace.m_82546_(antlers);
        for (int i = 0; i < 70; i++) {
            Vec3 start = antlers.m_82549_(down.m_82490_(i % 4 == 0 ? random.nextDouble() * 0.8
                    : random.nextDouble() * 0.08));
            double fall = 0.25 + 0.4 * random.nextDouble();
            Vec3 at = start.m_82520_(random.nextGaussian() * 4.0, -since * fall - 0.004 * since * since,
                    random.nextGaussian() * 4.0);
            float alpha = (float) Math.max(0.0, 1.0 - since / (60.0 + 50.0 * random.nextDouble()));
            UsurperFx.streak(consumer, matrix, cam, at.m_82520_(0, 1.2, 0), at, seen(0.3, cam, at, 0.002),
                    JR, JG, JB, 0F, alpha);
        }
    }

    /** Rain around the camera once her world is gone. */
    private static void rain(VertexConsumer consumer, Matrix4f matrix, Vec3 cam, double since) {
        // Rain starts 14 ticks after BREAK and lasts 170 ticks, fading in over 20 and out over the
        // last 40.
        double t = since - 14.0;
        if (t < 0 || t > 170.0) {
            return;
        }
        float fade = (float) (Math.min(1.0, t / 20.0) * Math.min(1.0, (170.0 - t) / 40.0));
        Random random = new Random(77L);
        for (int i = 0; i < 110; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads drops evenly over a disc of radius 18 around the camera;
            // each falls 30 blocks and wraps.
            double reach = Math.sqrt(random.nextDouble()) * 18.0;
            double drop = 30.0;
            double k = (t * (0.3 + 0.2 * random.nextDouble()) / drop + random.nextDouble()) % 1.0;
            Vec3 at = new Vec3(cam.f_82479_ + Math.cos(angle) * reach, cam.f_82480_ - 4.0 + drop * (1.0 - k),
                    cam.f_82481_ + Math.sin(angle) * reach);
            UsurperFx.streak(consumer, matrix, cam, at.m_82520_(0, 1.6, 0), at, 0.12, 0.52F, 0.62F, 0.9F,
                    0F, 0.75F * fade);
        }
    }

    /** Ticks since her world broke apart; -1 before the landing. */
    static double broken(float pt) {
        double lit = sinceLanding(pt);
        // For example 60 ticks after landing gives 4.
        return lit < 0 ? -1.0 : lit - BREAK;
    }
}
