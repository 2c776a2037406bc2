/*
 * Keeps two client-side puppet entities beside the arena and draws them each frame as coaches. On
 * the left is a New King boss; on the right is a copy of the local player wearing the king's
 * armour and holding the VICTORY item. puppet builds each one lazily and rebuilds both when the
 * client level changes. On every AFTER_ENTITIES render, want picks a pose from the tournament
 * stage and draw timeline, or else from the last reaction set by fell or sponsor. A pose change
 * records the previous pose and the time, so ArenaPoses.stageCoach can blend between them over 260
 * ms. The client tick throws particles from the hand during REVEAL and RAISE, and the name-tag
 * hook hides the puppets' tags.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.LoneKingCrownRenderer;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The two coaches beside the arena: a New King puppet on the left and a crowned
 *  copy of the local player on the right, posed through ArenaPoses.stageCoach.
 *  Their floating name tags are hidden. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCoaches {
    /**
     * Indexed by Side ordinal, as are all the arrays below. Entries stay null until puppet builds
     * them.
     */
    private static final LivingEntity[] PUPPETS = new LivingEntity[2];
    /**
     * The level the puppets were built in. A different level discards both puppets so they are
     * rebuilt in the new one.
     */
    private static ClientLevel madeFor;
    /**
     * NOW is the pose being shown and BEFORE is the one it replaced. onRender moves NOW into
     * BEFORE on each change and passes both to stageCoach for blending.
     */
    private static final ArenaPoses.Coach[] NOW = {ArenaPoses.Coach.IDLE, ArenaPoses.Coach.IDLE};
    private static final ArenaPoses.Coach[] BEFORE = {ArenaPoses.Coach.IDLE, ArenaPoses.Coach.IDLE};
    /**
     * Millisecond time of each side's last pose change, which marks the start of the 260 ms blend.
     */
    private static final long[] CHANGED = new long[2];
    /**
     * A reaction pose and the millisecond time it expires. want uses it only when the stage gives
     * no pose of its own.
     */
    private static final ArenaPoses.Coach[] REACTION = new ArenaPoses.Coach[2];
    private static final long[] REACTION_UNTIL = new long[2];
    /**
     * NaN marks a side not yet drawn, so its first frame snaps to the target yaw instead of easing
     * from zero.
     */
    private static final float[] YAW = {Float.NaN, Float.NaN};

    private ArenaCoaches() {
    }

    /** Coaches show while the venue is shown and a series is active. */
    static boolean shown() {
        return ArenaVenue.shown() && ArenaSeries.active();
    }

    /**
     * Returns null when there is no level, and for the right side until a local player exists.
     */
    static LivingEntity puppet(EmberArenaKinds.Side side) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        if (madeFor != mc.f_91073_) {
            PUPPETS[0] = PUPPETS[1] = null;
            madeFor = mc.f_91073_;
        }
        int i = side.ordinal();
        // The player puppet copies the local player's profile, so it waits for one.
        if (PUPPETS[i] == null && (side == EmberArenaKinds.Side.LEFT || mc.f_91074_ != null)) {
            LivingEntity made;
            if (side == EmberArenaKinds.Side.LEFT) {
                NewKingBossEntity nk = new NewKingBossEntity(ModEntityTypes.NEW_KING_BOSS.get(), mc.f_91073_);
                nk.configureEquipment();
                made = nk;
            } else {
                RemotePlayer p = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
                p.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
                p.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
                p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
                p.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
                p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
                made = p;
            }
            // Gives the puppets fixed negative ids, -18961 for LEFT and -18962 for RIGHT, the same
            // on every rebuild.
            made.m_20234_(-18_961 - i); // stable, off the real id range
            PUPPETS[i] = made;
        }
        return PUPPETS[i];
    }

    /** The pose currently shown. */
    static ArenaPoses.Coach now(EmberArenaKinds.Side side) {
        return NOW[side.ordinal()];
    }

    /**
     * The pose NOW held before its last change; IDLE until the first change.
     */
    static ArenaPoses.Coach before(EmberArenaKinds.Side side) {
        return BEFORE[side.ordinal()];
    }

    /**
     * Stays zero until the side's first pose change, so that first blend is already complete.
     */
    static long changed(EmberArenaKinds.Side side) {
        return CHANGED[side.ordinal()];
    }

    /** The coaching hand, in world space (particles rise from it). */
    static Vec3 hand(EmberArenaKinds.Side side) {
        Vec3 urn = ArenaVenue.coach(side);
        Vec3 fwd = forward(side);
        // Turning the forward vector a quarter turn in the horizontal plane gives the sideways
        // axis. For LEFT, forward is about (0.970, 0, 0.243) and lateral about (0.243, 0, -0.970).
        // The hand sits 0.35 along forward, 0.45 along lateral and 2.55 up from the coach's spot.
        Vec3 lateral = new Vec3(fwd.f_82481_, 0, -fwd.f_82479_); // sideways
        return urn.m_82549_(fwd.m_82490_(0.35)).m_82549_(lateral.m_82490_(0.45)).m_82520_(0, 2.55, 0);
    }

    /** The coach's head. */
    static Vec3 head(EmberArenaKinds.Side side) {
        return ArenaVenue.coach(side).m_82520_(0, 1.9, 0);
    }

    static Vec3 forward(EmberArenaKinds.Side side) {
        // LEFT faces +x and RIGHT faces -x, each turned slightly toward +z by the 0.25 before
        // normalising.
        return new Vec3(side == EmberArenaKinds.Side.LEFT ? 1 : -1, 0, 0.25).m_82541_();
    }

    /** A fall: the slain side despairs, the other side cheers. */
    static void fell(EmberArenaKinds.Side slain, boolean blast) {
        // A blast holds the slain side's despair a second longer (2.6 s against 1.6 s) and the
        // other side's cheer 0.8 s longer (2.2 s against 1.4 s).
        long now = Util.m_137550_();
        react(slain, ArenaPoses.Coach.DESPAIR, now + (blast ? 2_600 : 1_600));
        react(slain == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT,
                ArenaPoses.Coach.CHEER, now + (blast ? 2_200 : 1_400));
    }

    /** A sponsor touch: the sponsored coach raises. */
    static void sponsor(EmberArenaKinds.Side side) {
        react(side, ArenaPoses.Coach.RAISE, Util.m_137550_() + 2_600);
    }

    /**
     * Overwrites any reaction still running for that side, so only the latest one counts.
     */
    private static void react(EmberArenaKinds.Side side, ArenaPoses.Coach coach, long until) {
        REACTION[side.ordinal()] = coach;
        REACTION_UNTIL[side.ordinal()] = until;
    }

    /** The coach's pose for this moment. */
    private static ArenaPoses.Coach want(EmberArenaKinds.Side side, long now) {
        int i = side.ordinal();
        EmberTournamentPacket s = ArenaSeries.state();
        if (s == null) {
            return ArenaPoses.Coach.IDLE;
        }
        // Age in milliseconds since the current stage began, as given by ArenaSeries.stageAt.
        long age = now - ArenaSeries.stageAt();
        switch (s.stage()) {
            case DRAW -> {
                // Converted to ticks at 50 ms each to match the timeline's lot, hold, sponsor and
                // spawn values.
                double ticks = age / 50.0;
                int count = (side == EmberArenaKinds.Side.LEFT ? s.left() : s.right()).size();
                ArenaDrawTimeline plan = ArenaSeries.plan();
                // Lots are checked in order and the first match wins. With lot 40 and hold 10, the
                // coach shows REACH for ticks 31 to under 39, then REVEAL from 39 to under 52.
                for (int k = 0; k < count; k++) {
                    int lot = plan.lot(i, k);
                    if (ticks >= lot - 9 && ticks < lot - 1) {
                        return ArenaPoses.Coach.REACH;
                    }
                    if (ticks >= lot - 1 && ticks < lot + plan.hold(i, k) + 2) {
                        return ArenaPoses.Coach.REVEAL;
                    }
                }
                // RAISE needs a sponsor for this side, given in this same round, and at least one
                // drawn lot. It lasts from one tick before the sponsor time until 24 ticks after
                // it.
                int sponsorSide = i == 0 ? s.sponsorLeft() : s.sponsorRight();
                int sponsorRound = i == 0 ? s.sponsorRoundLeft() : s.sponsorRoundRight();
                if (sponsorSide >= 0 && sponsorRound == s.round() && count > 0) {
                    int raise = plan.sponsor(i);
                    if (ticks >= raise - 1 && ticks < raise + 24) {
                        return ArenaPoses.Coach.RAISE;
                    }
                }
                // Points as the spawn begins.
                if (ticks >= plan.spawn() && ticks < plan.spawn() + 30) {
                    return ArenaPoses.Coach.POINT;
                }
            }
            // A DRAW case that matched no window ends the switch and falls to the reaction check
            // below; arrow cases never run into one another.
            case AFTER -> {
                List<EmberTournamentPacket.RoundView> records = s.records();
                double ticks = age / 50.0;
                // From tick 495 the last round's winner points until tick 605 and then idles,
                // while the loser despairs for the rest of the stage.
                if (!records.isEmpty() && ticks >= 495.0) {
                    int won = records.get(records.size() - 1).winner();
                    if (won == i) {
                        return ticks < 605.0
                                ? ArenaPoses.Coach.POINT : ArenaPoses.Coach.IDLE;
                    }
                    if (won == 1 - i) {
                        return ArenaPoses.Coach.DESPAIR;
                    }
                }
                // Before that, for the first 6 s, the winner cheers and the loser despairs.
                // Between 6 s and tick 495, or when the winner value matches neither side, the
                // reaction check decides.
                if (!records.isEmpty() && age < 6_000) {
                    int won = records.get(records.size() - 1).winner();
                    if (won == i) {
                        return ArenaPoses.Coach.CHEER;
                    }
                    if (won == 1 - i) {
                        return ArenaPoses.Coach.DESPAIR;
                    }
                }
            }
            case CLOSING -> {
                // With age 13500, 13500 / 3000 is 4, which is even, so the champion cheers; at
                // 15000 the quotient is 5 and it idles.
                if (s.champion() == i) {
                    // Cheers for twelve seconds, then alternates with idle every three.
                    return age < 12_000 || (age / 3_000) % 2 == 0
                            ? ArenaPoses.Coach.CHEER : ArenaPoses.Coach.IDLE;
                }
                if (s.champion() == 1 - i) {
                    // Despairs for the first eight seconds.
                    return age < 8_000 ? ArenaPoses.Coach.DESPAIR : ArenaPoses.Coach.IDLE;
                }
            }
            default -> { }
        }
        // Otherwise the last reaction holds until its clock runs out.
        if (REACTION[i] != null && now < REACTION_UNTIL[i]) {
            return REACTION[i];
        }
        return ArenaPoses.Coach.IDLE;
    }

    // -- the puppets are props: hide their floating name tags
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Puppets are compared by identity, so only these two entity objects lose their tags.
        for (LivingEntity puppet : PUPPETS) {
            if (puppet != null && event.getEntity() == puppet) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    // -- REVEAL and RAISE throw particles from the hand --
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick at the END phase, and only while the coaches are shown.
        if (event.phase != TickEvent.Phase.END || !shown()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // No particles are spawned while the game is paused.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            if (NOW[side.ordinal()] == ArenaPoses.Coach.REVEAL
                    || NOW[side.ordinal()] == ArenaPoses.Coach.RAISE) {
                Vec3 hand = hand(side);
                boolean raise = NOW[side.ordinal()] == ArenaPoses.Coach.RAISE;
                // Spawns two particles per tick at the hand, jittered up to 0.06 on x and z and
                // drifting up at 0.02. RAISE uses a different particle type, placed 0.4 higher.
                for (int i = 0; i < 2; i++) {
                    mc.f_91073_.m_7106_(raise ? ParticleTypes.f_123810_ : ParticleTypes.f_123744_,
                            hand.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.12,
                            hand.f_82480_ + (raise ? 0.4 : 0.0),
                            hand.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.12,
                            0, 0.02, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The puppets are drawn once per frame, after the world's entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Cleared every frame; refilled with the puppets drawn below.
        LoneKingCrownRenderer.EXTRA.clear();
        // Because the list is cleared before this check, it stays empty whenever the coaches are
        // hidden.
        if (!shown()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        long now = Util.m_137550_();
        float pt = event.getPartialTick();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            LivingEntity puppet = puppet(side);
            if (puppet == null) {
                continue;
            }
            int i = side.ordinal();
            // Pose changes are detected only here, during drawing, so NOW, BEFORE and CHANGED do
            // not move while the coaches are not drawn.
            ArenaPoses.Coach want = want(side, now);
            if (want != NOW[i]) {
                BEFORE[i] = NOW[i];
                NOW[i] = want;
                CHANGED[i] = now;
            }
            // Blend factor over 260 ms, smoothed with 3t² - 2t³. At 130 ms t is 0.5 before and
            // after smoothing; at 65 ms it goes from 0.25 to about 0.156.
            float t = Mth.m_14036_((now - CHANGED[i]) / 260.0F, 0.0F, 1.0F);
            t = t * t * (3 - 2 * t);
            Vec3 urn = ArenaVenue.coach(side);
            // Turns partly toward the urn while reaching or revealing, otherwise faces forward.
            Vec3 face = switch (NOW[i]) {
                case REACH, REVEAL -> ArenaVenue.urn(side).m_82546_(urn)
                        .m_82542_(1, 0, 1).m_82541_().m_82549_(forward(side)).m_82541_();
                default -> forward(side);
            };
            // Converts the facing vector to a yaw: atan2(z, x) in degrees, minus 90. For LEFT's
            // forward (1, 0, 0.25) this gives about 14 - 90 = -76.
            float target = (float) (Mth.m_14136_(face.f_82481_, face.f_82479_) * 57.2957763671875) - 90.0F;
            if (Float.isNaN(YAW[i])) {
                YAW[i] = target;
            }
            // Wrapping the difference into -180 to 180 makes the turn take the short way. Each
            // frame closes 12 percent of the gap, so the easing speed depends on frame rate.
            YAW[i] += Mth.m_14177_(target - YAW[i]) * 0.12F; // eases toward the target
            puppet.m_6034_(urn.f_82479_, urn.f_82480_, urn.f_82481_);
            // Current and previous positions are set equal, so interpolation between them cannot
            // slide the puppet.
            puppet.f_19854_ = puppet.f_19790_ = urn.f_82479_;
            puppet.f_19855_ = puppet.f_19791_ = urn.f_82480_;
            puppet.f_19856_ = puppet.f_19792_ = urn.f_82481_;
            // Rotation and body rotation, current and previous, all get the same yaw, so the
            // partial tick adds no turn.
            puppet.m_146922_(YAW[i]);
            puppet.f_19859_ = YAW[i];
            puppet.f_20883_ = YAW[i];
            puppet.f_20884_ = YAW[i];
            // The head looks toward the arena's middle, at most 50 degrees off the body.
            Vec3 toMiddle = (ArenaDirector.last != null && ArenaDirector.active() ? ArenaVenue.middle()
                    : ArenaVenue.middle()).m_82546_(urn.m_82520_(0, 1.8, 0));
            float look = (float) (Mth.m_14136_(toMiddle.f_82481_, toMiddle.f_82479_) * 57.2957763671875) - 90.0F;
            // The head's offset from the body is wrapped and then clamped: a body yaw of 0 and a
            // look of 80 give a head yaw of 50.
            float lookYaw = YAW[i] + Mth.m_14036_(Mth.m_14177_(look - YAW[i]), -50.0F, 50.0F);
            puppet.f_20886_ = lookYaw;
            puppet.f_20885_ = lookYaw;
            // Pitch is the negated elevation angle from head height to the middle, so a middle
            // below the head gives a positive pitch.
            float pitch = (float) -(Mth.m_14136_(toMiddle.f_82480_, Math.sqrt(toMiddle.f_82479_ * toMiddle.f_82479_
                    + toMiddle.f_82481_ * toMiddle.f_82481_)) * 57.2957763671875);
            puppet.m_146926_(pitch);
            puppet.f_19860_ = pitch;
            // The puppet's tick count is taken from the level's game time.
            puppet.f_19797_ = (int) mc.f_91073_.m_46467_();
            // stageCoach gets the blend's from-pose, to-pose and eased t, plus the level time with
            // the partial tick added. unstage in the finally block undoes this staging even when
            // rendering throws.
            ArenaPoses.stageCoach(puppet, i, BEFORE[i], NOW[i], t, mc.f_91073_.m_46467_() + pt);
            // Shadows are turned off for the puppet and turned back on in the finally block,
            // whatever the render does.
            dispatcher.m_114468_(false);
            try {
                dispatcher.m_114384_(puppet, urn.f_82479_ - cam.f_82479_, urn.f_82480_ - cam.f_82480_,
                        urn.f_82481_ - cam.f_82481_, YAW[i], pt, pose, buffers, 0xF000F0);
            } catch (RuntimeException ignored) {
                // The puppet is skipped for this frame.
            } finally {
                dispatcher.m_114468_(true);
                ArenaPoses.unstage(puppet);
            }
            // The puppet is listed even when its render threw, so the crown renderer's extra list
            // holds every puppet handled this frame.
            LoneKingCrownRenderer.EXTRA.add(puppet);
        }
        // Flush what was drawn.
        buffers.m_109911_();
    }
}
