/*
 * Draws the lance's client-side world effects and keeps the short-lived state they need. Packet
 * handlers (onVisual, onFlags, parry, mark) record courts, waves, parries and marks, stamped with
 * the shared presentation clock. The client tick (winds) turns that state into particles, impact
 * flashes, storm and rain calls. The AFTER_WEATHER render pass samples lance trails, draws every
 * effect into shared glow and cloth buffers, flushes them, and then draws the statues through a
 * separate buffer source. Every recorded map and list is cleared when the client packet listener
 * changes, so nothing carries over between connections.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.ErodeFx;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.client.PhantomBanner;
import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space effects for the lance: weapon trails, court waves and regalia,
 * hit and parry flashes, marks, auras and statues. Drawn at AFTER_WEATHER.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceFx {
    static {
        // Lets the shader-compat layer replay this renderer in its late pass.
        ShaderCompat.replayInLatePass(LanceFx::render);
    }

    /** Additive and routed to the bloom target. */
    private static final RenderType GLOW = Glow.create();
    /** Translucent and unbloomed: banner cloth and petals. */
    private static final RenderType CLOTH = Glow.cloth();
    /**
     * One buffer source owns a dedicated builder per render type (128 KiB glow, 256 KiB cloth, 64
     * KiB eroding glow) plus a 256-byte fallback, so all three can be filled in one pass and
     * flushed separately in the finally block of render.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            GLOW, new BufferBuilder(1 << 17), CLOTH, new BufferBuilder(1 << 18),
            ErodeFx.GLOW, new BufferBuilder(1 << 16)),
            new BufferBuilder(256));
    /**
     * Set by the trail pass when it writes eroding ribbons; render flushes the ErodeFx buffer only
     * when this is true and then resets it for the next frame.
     */
    private static boolean eroded;
    /**
     * Shape of a normal wave's phantom; its inner and outer radii also bound the particle ring in
     * winds, the victim box in blows and the fade zone in passing.
     */
    private static final PhantomBanner.Shape SWEEP =
            new PhantomBanner.Shape(1.8, 18.5, 3.2, 7.5, 5.5, 0.55, 34, 24, 9.0);
    /** The wider shape used by the finale wave. */
    private static final PhantomBanner.Shape SWEEP_FINALE =
            new PhantomBanner.Shape(1.8, 18.5, 3.6, 9.5, 7.5, 0.75, 38, 26, 9.0);
    /** Player model render scale. */
    private static final float PLAYER_SCALE = 0.9375f;
    /**
     * Trail samples older than this many ticks are dropped, and fade maps age linearly onto 1..0
     * across it.
     */
    private static final double TRAIL_LIFE = 5;

    /**
     * Active parry sparks, appended by parry and pruned by parries once they are older than 7
     * ticks.
     */
    private static final List<Parry> PARRIES = new ArrayList<>();
    /**
     * Impact flashes last this many ticks; fade, ray growth and ring width are all scaled against
     * it.
     */
    private static final double IMPACT_LIFE = 8;
    /**
     * Impact flashes queued by blows; capped at 64 entries, with the oldest removed first.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /** Last seen hurt time per entity id near a court. */
    private static Map<Integer, Integer> hurt = new HashMap<>();

    /** A hit flash on an entity struck during a sweep. */
    private record Impact(int entityId, double time, Vec3 at, double seed) {}

    /** A parry spark on an entity. */
    private record Parry(int entityId, double time) {}

    /**
     * Trail samples per entity id, oldest at the head; sample and firstPersonSample append, trails
     * prunes by age and removes empty deques.
     */
    private static final Map<Integer, ArrayDeque<Sample>> TRAILS = new HashMap<>();
    /**
     * Courts keyed by the wielder's entity id; an entry is created on COURT_CALL and removed in
     * render 50 ticks after exit or 1000 ticks after start.
     */
    private static final Map<Integer, Court> COURTS = new HashMap<>();

    /** Marks hanging over struck targets — entity id → (stacks, until-time). */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();

    /**
     * Stack count and the clock time at which the mark disappears; a new mark packet replaces the
     * old entry rather than adding to it.
     */
    private record Mark(int stacks, double until) {}
    private static Object connection; // all effects reset when the connection changes

    /** How long a wave's phantom lingers after its sweep ends. */
    private static final double AFTER = 7.0;

    /**
     * Camera position and orientation for the current frame, rebuilt at the start of render and
     * read by phantom, passing, parries, impacts, holy and the regalia calls.
     */
    private static PhantomBanner.View view;
    private static VertexConsumer cloth; // fetched once per frame, null outside rendering

    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.78f, 0.08f, 0.14f), 1.5f);

    /**
     * Holds the two factory methods that build the lance's render types; both use quads with
     * sorting on upload and differ in the state passed to m_110685_ and in the Bloom output
     * target.
     */
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        /**
         * Glow layer: its builder size matches the 1 << 17 builder in BUFFERS, and it writes into
         * the Bloom output so that the additive light can bloom.
         */
        static RenderType create() {
            return RenderType.m_173215_("gentleman_lance_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    131072, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110675_(Bloom.output()).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /**
         * Cloth layer: its buffer size matches the 1 << 18 builder in BUFFERS and it has no Bloom
         * output, so banner cloth and petals stay crisp.
         */
        static RenderType cloth() {
            return RenderType.m_173215_("gentleman_lance_cloth", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** One Change-Everything invocation, kept until it has faded out. */
    private static final class Court {
        /** The court's fixed centre. */
        final Vec3 spot;
        /**
         * Presentation-clock time of the COURT_CALL; court, holy, glitter and statues measure
         * every timed stage from it.
         */
        final double start;
        /**
         * NaN while the court is active; once it is set, exit fades run from this time and render
         * removes the court 50 ticks later.
         */
        double exitAt = Double.NaN;
        /**
         * Bit 4 shows the shell hoops and bits 1 and 2 each seat one statue; waves keep only the
         * low three bits, while stand, leap and flag packets replace the whole value.
         */
        int flags;
        /**
         * Waves in arrival order; court drops each one once its scaled age passes its life.
         */
        final ArrayDeque<Wave> waves = new ArrayDeque<>();
        /**
         * Count of waves received, passed to the regalia state; pruning waves does not lower it.
         */
        int waveCount;
        /**
         * Starts far in the past, so the time since the last wave reads as very large until the
         * first wave arrives.
         */
        double lastWave = -1e9;
        /** Finale landing time — the storm and the conferrals key off it. */
        double plantAt = Double.NaN;
        /** Whether the storm fired for this court. */
        boolean stormed;

        /**
         * Waves start empty and the exit, plant and storm state stay unset until the matching
         * packets or ticks change them.
         */
        Court(Vec3 spot, double start, int flags) { this.spot = spot; this.start = start; this.flags = flags; }
    }

    /** A trail point; the weight dims first-person samples. */
    private record Sample(double time, Vec3 tip, Vec3 mid, float weight) {
        /**
         * Third-person samples get full weight; first-person samples pass 0.45 through the
         * canonical constructor instead.
         */
        Sample(double time, Vec3 tip, Vec3 mid) { this(time, tip, mid, 1); }
    }

    /**
     * Ray is the wave's starting yaw in degrees, dir is +1 or -1 for the sweep direction, and
     * haste speeds every timing through into().
     */
    private record Wave(double start, double ray, int dir, boolean finale, double haste) {
        /** Time into the wave, scaled by its haste. */
        double into(double time) { return (time - start) * haste; }
        /** The finale plays the finale timings. */
        LanceSweep.Timing timing() { return finale ? LanceSweep.FINALE : LanceSweep.NORMAL; }
        /**
         * A normal wave lasts until the normal sweep ends plus the seven-tick linger; a finale is
         * kept for 50 scaled ticks so its plant at 33 and the 16-tick landing can finish.
         */
        double life() { return finale ? 50.0 : LanceSweep.NORMAL.end() + AFTER; }
    }

    private LanceFx() {}

    /** Shared presentation clock — see {@link LancePresentation#now}. */
    private static double now(float partial) { return LancePresentation.now(partial); }

    /**
     * Compares the current packet listener by identity with the stored one; on any change,
     * including the first call or a disconnect to null, it drops every court, trail, mark, impact,
     * parry and regalia, and starts a fresh hurt map.
     */
    private static void checkConnection() {
        ClientPacketListener now = Minecraft.m_91087_().m_91403_();
        if (now != connection) {
            connection = now;
            TRAILS.clear();
            COURTS.clear();
            MARKS.clear();
            IMPACTS.clear();
            PARRIES.clear();
            CourtRegalia.clear();
            hurt = new HashMap<>();
        }
    }

    /**
     * Applies one visual packet to the court of its entity; apart from COURT_CALL, each case needs
     * an existing court and otherwise does nothing, so a late packet for a removed court is
     * ignored.
     */
    static void onVisual(LancePackets.Visual v, LanceAction action) {
        checkConnection();
        // Stamps the event with the presentation clock at the current partial tick, so wave ages
        // line up with what render sees this frame.
        double now = now(Minecraft.m_91087_().m_91296_());
        switch (action) {
            // A new call replaces any existing court for the same wielder, discarding its waves
            // and plant state.
            case COURT_CALL -> COURTS.put(v.entityId(), new Court(v.point(), now, v.flags()));
            case COURT_WAVE, COURT_FINALE -> {
                Court court = COURTS.get(v.entityId());
                if (court != null) {
                    double haste = LanceSweep.haste(v.flags());
                    // Bit 8 of the packet flags reverses the sweep direction; that bit and
                    // everything above the low three are kept out of court.flags.
                    court.waves.add(new Wave(now, v.yaw(),
                            (v.flags() & 8) != 0 ? -1 : 1,
                            action == LanceAction.COURT_FINALE, haste));
                    court.flags = v.flags() & 7;
                    court.waveCount++;
                    court.lastWave = now;
                    // The plant lands 33 scaled ticks into the finale; with haste 1.5 that is 22
                    // presentation ticks after the packet, matching wave.into(now) reaching 33.
                    if (action == LanceAction.COURT_FINALE) court.plantAt = now + 33.0 / haste;
                }
            }
            // Marks the start of every exit fade; a repeated exit packet restarts that fade.
            case COURT_EXIT -> { Court court = COURTS.get(v.entityId()); if (court != null) court.exitAt = now; }
            case COURT_STAND, COURT_LEAP -> { Court court = COURTS.get(v.entityId()); if (court != null) court.flags = v.flags(); }
            // A NONE action ends the court only if it is not already leaving, so an earlier exit
            // time is kept.
            case NONE -> { Court court = COURTS.get(v.entityId()); if (court != null && Double.isNaN(court.exitAt)) court.exitAt = now; }
            default -> {}
        }
    }

    /**
     * Replaces the whole flag word of an existing court; unlike the other entry points it does not
     * check the connection.
     */
    static void onFlags(int entityId, int flags) {
        Court court = COURTS.get(entityId);
        if (court != null) court.flags = flags;
    }

    /**
     * A clash: a bright spark on the entity. If it is the local player, the
     * camera also recoils.
     */
    static void parry(int entityId) {
        // Stamped at partial tick 0, which does not lie after the render clock of the same tick,
        // so parries normally sees an age of zero or more.
        checkConnection();
        PARRIES.add(new Parry(entityId, now(0)));
        var minecraft = Minecraft.m_91087_();
        // The camera recoil only follows for the local player's own entity id; other entities just
        // get the spark.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            LanceCamera.parry();
        }
    }

    /** Hangs the mark over the entity until it expires. */
    public static void mark(LancePackets.Mark mark) {
        checkConnection();
        // The mark expires mark.ticks() after now; render drops it once that time has passed, and
        // rose fades it over its last 40 ticks.
        MARKS.put(mark.entityId(), new Mark(mark.stacks(), now(0) + mark.ticks()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The first two checks come before any state is touched, so a skipped or wrong stage costs
        // nothing and leaves the shared buffers untouched.
        if (ShaderCompat.skipStage()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        checkConnection();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        // The camera-facing vectors are copied once here so that every helper below billboards
        // against the same frame.
        view = new PhantomBanner.View(camPos, new Vec3(camera.m_252775_()), new Vec3(camera.m_253028_()));
        float partial = event.getPartialTick();
        double now = now(partial);
        PoseStack poseStack = event.getPoseStack();
        boolean drew = false;
        poseStack.m_85836_();
        // Vertices are written in world coordinates, so the pose is offset by the negated camera
        // position; the finally block undoes this change.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        try {
            Matrix4f pose = LevelStageMatrix.forStage(poseStack);
            // Fetched before any drawing because phantoms and petals write cloth through the
            // static field rather than through a parameter.
            cloth = BUFFERS.m_6299_(CLOTH);
            VertexConsumer consumer = BUFFERS.m_6299_(GLOW);
            for (Entity entity : minecraft.f_91073_.m_104735_()) {
                // Trails are sampled here for performing players and drawn later by trails(), so
                // this frame's new sample is already included when the ribbon is built.
                if (entity instanceof Player player && LancePresentation.performing(player.m_19879_())) {
                    sample(player, partial, now);
                }
                if (entity instanceof ChosenSteedEntity living && living.aiming()) {
                    drew |= landing(consumer, pose, living, partial, now);
                }
                Mark mark = MARKS.get(entity.m_19879_());
                if (mark != null && entity instanceof LivingEntity living && entity.m_6084_()) {
                    drew |= rose(consumer, pose, camera, living, mark, partial, now);
                }
                // The petal aura only appears outside a court; a wielder with an active court
                // entry gets the court effects instead.
                if (entity instanceof LivingEntity holder
                        && !COURTS.containsKey(entity.m_19879_())
                        && holder.m_21205_().m_41720_() instanceof ChangeEverythingItem) {
                    drew |= aura(pose, minecraft, holder, partial, now);
                }
            }
            drew |= trails(consumer, pose, now);
            // Expired courts are removed here, before they are drawn, so their waves and regalia
            // stop with them.
            for (var iterator = COURTS.entrySet().iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                Court court = entry.getValue();
                if (!Double.isNaN(court.exitAt) && now - court.exitAt > 50.0
                        || now - court.start > 1000.0) { iterator.remove(); continue; }
                drew |= court(consumer, pose, camera, court, now);
                // Shell hoops and halo need a live wielder entity; the window, column and waves
                // still draw when the wielder is not loaded.
                if (minecraft.f_91073_.m_6815_(entry.getKey()) instanceof LivingEntity living) {
                    drew |= shell(consumer, pose, living, court, partial, now);
                    drew |= holy(consumer, pose, minecraft, living, court, partial, now);
                }
            }
            drew |= impacts(consumer, pose, minecraft, partial, now);
            drew |= parries(consumer, pose, minecraft, partial, now);
            CourtRegalia.petals(cloth, pose, now);
            CourtRegalia.motes(consumer, pose, view, now);
            CourtRegalia.conferrals(consumer, cloth, pose, view, now);
            // Set regardless of the values gathered above, so after a pass that completes, both
            // buffers are flushed; the gathered value only matters if an exception leaves the try
            // early.
            drew = true;
            // Marks are pruned after drawing; rose has already skipped any with no time left.
            MARKS.values().removeIf(m -> m.until < now);
        } finally {
            poseStack.m_85849_();
            cloth = null;
            if (drew) {
                // Cloth first, then the glow.
                BUFFERS.m_109912_(CLOTH);
                BUFFERS.m_109912_(GLOW);
            }
            if (eroded) BUFFERS.m_109912_(ErodeFx.GLOW);
            eroded = false;
        }
        // Statues draw after the main buffers are flushed, through their own buffer source and a
        // pose built from the stage matrix.
        statues(event, minecraft, camPos, partial, now);
    }

    /** Solve this frame's pose and store the tip/mid world points. */
    private static void sample(LivingEntity player, float partial, double now) {
        // Trails come only from actions listed in trails(action), and the local player in first
        // person takes the view-space path.
        LancePresentation.Performance performance = LancePresentation.performance(player.m_19879_());
        if (performance == null || !trails(performance.action)) return;
        var minecraft = Minecraft.m_91087_();
        if (player == minecraft.f_91074_ && minecraft.m_91288_() == player
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            firstPersonSample(player, partial, now);
            return;
        }
        LanceChoreo.Pose pose = LancePresentation.tpPose(player, now);
        var solve = LanceChoreo.solve(pose, LancePresentation.leftHanded(player));
        // The butt sits opposite the solved offset; tip and mid then lie along the pole at the
        // lance length and at a fixed shorter distance from it.
        Vector3f butt = new Vector3f(solve.butt()).negate();
        Vector3f tip = new Vector3f(butt).add(new Vector3f(solve.pole()).mul(LanceChoreo.LENGTH));
        Vector3f mid = new Vector3f(butt).add(new Vector3f(solve.pole()).mul(21.84f));
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        // The lance's spin is mirrored for left-handed players so their trail turns the other way.
        float spin = LancePresentation.leftHanded(player) ? -pose.spin() : pose.spin();
        Vec3 feet = player.m_20318_(partial);
        ArrayDeque<Sample> trail = TRAILS.computeIfAbsent(player.m_19879_(), id -> new ArrayDeque<>());
        // At most one sample per 0.2 ticks.
        if (!trail.isEmpty() && now - trail.peekLast().time < 0.2) return;
        // Both points go through world(), which converts hand-space model units with the
        // interpolated body yaw and the feet position.
        trail.addLast(new Sample(now, world(feet, bodyYaw, spin, tip), world(feet, bodyYaw, spin, mid)));
        while (trail.size() > 40) trail.removeFirst();
    }

    /** The own-body path: samples from the first-person pose, in view space. */
    private static void firstPersonSample(LivingEntity player, float partial, double now) {
        // The rate check comes before the pose is solved, so a frame that adds no sample also
        // skips the first-person solve.
        ArrayDeque<Sample> trail = TRAILS.computeIfAbsent(player.m_19879_(), id -> new ArrayDeque<>());
        if (!trail.isEmpty() && now - trail.peekLast().time < 0.2) return;
        LanceChoreo.Pose pose = LancePresentation.fpPose(player.m_19879_(), now);
        float mirror = LancePresentation.leftHanded(player) ? -1f : 1f;
        // Mirrored for left-handed wielders.
        Vector3f pole = LanceChoreo.pole(pose);
        pole.x *= mirror;
        Vector3f hand = new Vector3f(pose.x() * mirror, pose.y(), pose.z());
        // The butt is found by sliding back from the hand along the pole by the pose's slide; tip
        // and mid are then divided by 16 to turn model units into blocks.
        Vector3f butt = new Vector3f(hand).sub(new Vector3f(pole).mul(pose.slide()));
        Vector3f tip = new Vector3f(butt).add(new Vector3f(pole).mul(LanceChoreo.LENGTH)).div(16);
        Vector3f mid = new Vector3f(butt).add(new Vector3f(pole).mul(21.84f)).div(16);
        float yaw = player.m_5675_(partial);
        float viewPitch = player.m_5686_(partial);
        Vec3 eye = player.m_20299_(partial);
        // The view-space offsets are rotated by the player's yaw and pitch and then added to the
        // eye position, so the trail follows the camera rather than the body.
        Vector3f tipWorld = LanceChoreo.viewToWorld(tip, yaw, viewPitch);
        Vector3f midWorld = LanceChoreo.viewToWorld(mid, yaw, viewPitch);
        trail.addLast(new Sample(now,
                eye.m_82520_(tipWorld.x, tipWorld.y, tipWorld.z),
                eye.m_82520_(midWorld.x, midWorld.y, midWorld.z), 0.45f));
        while (trail.size() > 40) trail.removeFirst();
    }

    /** Actions that leave a lance trail. */
    private static boolean trails(LanceAction action) {
        // Only these strikes and spins leave a ribbon; every other action returns false and stops
        // sampling in sample().
        return switch (action) {
            case RIDE_MOUNT, RIDE_SLAM, GARDEN, TWIRL, FLICK, RETURN, GRAND_SPIN, THRUST, PLANT,
                    COURT_WAVE, COURT_FINALE -> true;
            default -> false;
        };
    }

    /** Hand-space model units to world: scale, upright, yaw plus the lance's spin. */
    static Vec3 world(Vec3 feet, float bodyYaw, float spin, Vector3f local) {
        // Example: a point 16 units along x with body yaw 0 and no spin gives x = 0.9375 and an
        // angle of 180°, so it lands 0.9375 blocks toward -x from the feet. The y offset lifts
        // hand space by 1.501 blocks before scaling, and z is negated to match the model's facing.
        double x = local.x / 16 * PLAYER_SCALE;
        double y = (local.y / 16 + 1.501) * PLAYER_SCALE;
        double z = -local.z / 16 * PLAYER_SCALE;
        double angle = Math.toRadians(180 - bodyYaw + spin);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return feet.m_82520_(x * cos + z * sin, y, -x * sin + z * cos);
    }

    /**
     * Each remaining sample is joined to the one before it, but only when the two lie less than
     * 1.5 ticks apart, so a pause in sampling starts a new ribbon instead of stretching one across
     * the gap.
     */
    private static boolean trails(VertexConsumer consumer, Matrix4f pose, double now) {
        boolean drew = false;
        VertexConsumer eroding = null;
        // When ErodeFx is ready, every segment goes to its buffer and the plain glow quad is
        // skipped; drew then stays false for those segments and eroded marks the flush instead.
        if (ErodeFx.ready() && !TRAILS.isEmpty()) {
            ErodeFx.time(now);
            eroding = BUFFERS.m_6299_(ErodeFx.GLOW);
        }
        for (var iterator = TRAILS.values().iterator(); iterator.hasNext();) {
            ArrayDeque<Sample> trail = iterator.next();
            trail.removeIf(sample -> now - sample.time > TRAIL_LIFE);
            if (trail.isEmpty()) { iterator.remove(); continue; }
            Sample first = null;
            for (Sample sample : trail) {
                if (first != null && sample.time - first.time < 1.5 && eroding != null) {
                    erodingRibbon(eroding, pose, first, sample,
                            fade(now - first.time), fade(now - sample.time));
                    eroded = true;
                } else if (first != null && sample.time - first.time < 1.5) { // only join samples close in time
                    // Both ends fade by age and are multiplied by the sample weight, so
                    // first-person ribbons show at 0.45 of the third-person brightness.
                    float firstAge = fade(now - first.time) * first.weight;
                    float sampleAge = fade(now - sample.time) * sample.weight;
                    // Faint along the mid line, bright gold along the tip.
                    quad(consumer, pose, first.mid, first.tip, sample.tip, sample.mid,
                            1f, 0.72f, 0.78f, firstAge * 0.10f,
                            1f, 0.95f, 0.82f, firstAge * 0.55f,
                            1f, 0.95f, 0.82f, sampleAge * 0.55f,
                            1f, 0.72f, 0.78f, sampleAge * 0.10f);
                    drew = true;
                }
                first = sample;
            }
        }
        return drew;
    }

    /**
     * Linear fade across the trail life: a sample 2 ticks old gives 1 - 2/5 = 0.6; negative ages
     * clamp to 1 and ages past 5 clamp to 0.
     */
    private static float fade(double age) {
        return (float) Mth.m_14008_(1 - age / TRAIL_LIFE, 0, 1);
    }

    /** The same ribbon drawn through {@link ErodeFx}. */
    private static void erodingRibbon(VertexConsumer consumer, Matrix4f pose,
                                      Sample first, Sample sample, float firstAge, float sampleAge) {
        // Tying u to time keeps the erosion pattern fixed to the moment each sample was taken, so
        // it does not slide when old samples are pruned.
        float a = (float) (first.time * 0.9), b = (float) (sample.time * 0.9); // u along time, not segments
        // The weights scale the colour rather than the alpha here, dimming first-person segments
        // on this path too.
        float wA = first.weight, wB = sample.weight;
        ErodeFx.vertex(consumer, pose, first.mid.f_82479_, first.mid.f_82480_, first.mid.f_82481_,
                0.10f * wA, 0.072f * wA, 0.078f * wA, firstAge, a, 0);
        ErodeFx.vertex(consumer, pose, first.tip.f_82479_, first.tip.f_82480_, first.tip.f_82481_,
                0.55f * wA, 0.52f * wA, 0.45f * wA, firstAge, a, 1);
        ErodeFx.vertex(consumer, pose, sample.tip.f_82479_, sample.tip.f_82480_, sample.tip.f_82481_,
                0.55f * wB, 0.52f * wB, 0.45f * wB, sampleAge, b, 1);
        ErodeFx.vertex(consumer, pose, sample.mid.f_82479_, sample.mid.f_82480_, sample.mid.f_82481_,
                0.10f * wB, 0.072f * wB, 0.078f * wB, sampleAge, b, 0);
    }

    /**
     * Draws one court's window, ground regalia, column, floor ring, wave phantoms and finale
     * landing; it returns false only once the exit fade has reached zero.
     */
    private static boolean court(VertexConsumer consumer, Matrix4f pose, Camera camera, Court court, double now) {
        double age = now - court.start;
        // A court whose finale has planted settles over 44 ticks after exit, otherwise over 16; 8
        // ticks after exit without a plant, exitFade is 1 - 8/16 = 0.5.
        double settle = Double.isNaN(court.plantAt) ? 16 : 44;
        double exitFade = Double.isNaN(court.exitAt) ? 1
                : Mth.m_14008_(1 - (now - court.exitAt) / settle, 0, 1);
        if (exitFade <= 0) return false;
        Vec3 crown = court.spot.m_82520_(0, 17, 0);
        // Finale waves flash the window brighter.
        double strike = 0;
        for (Wave wave : court.waves) {
            if (!wave.finale) continue;
            // Strike ramps in over a finale's first 10 scaled ticks, holds, and falls away between
            // 38 and 46; at age 42 it is min(1, (46-42)/8) = 0.5.
            double waveAge = wave.into(now);
            strike = Math.max(strike, Mth.m_14008_(waveAge / 10, 0, 1)
                    * Mth.m_14008_((46 - waveAge) / 8, 0, 1));
        }
        float rise = (float) LanceChoreo.smooth(age / 14);
        // The window flashes at full strength for the first 30 ticks, then rests at 0.7 unless a
        // finale strike lifts it; the result is scaled by the exit fade.
        float flash = (float) ((Math.max(age < 30 ? 1 : 0.7, strike)) * exitFade);
        double settled = LanceChoreo.smooth((age - 22) / 20);
        // The window hanging above the circle.
        CourtRegalia.window(consumer, pose, crown.m_82520_(0, -3.5 * strike, 0),
                (6 * rise + 0.4) * (1 + 0.5 * strike), now * (0.003 + 0.025 * strike),
                flash, court.spot, (float) ((0.6 + 1.4 * strike) * settled * exitFade));
        // Ground regalia, always drawn.
        CourtRegalia.ground(consumer, pose, regalia(court, now, exitFade), now);
        // Between 12 and 22 ticks the column grows down from the crown: at age 17, risen is 0.5
        // and its bottom sits halfway, 8.5 blocks above the spot.
        double risen = Mth.m_14008_((age - 12) / 10, 0, 1);
        if (risen > 0) {
            // The column: a bright core and a wide gold skirt, from the circle to the window.
            double radius = Math.max(age < 32 ? 1.1 : 0.35, 1.4 * strike) * exitFade;
            double top = crown.f_82480_ - (crown.f_82480_ - court.spot.f_82480_) * risen;
            column(consumer, pose, camera, court.spot.f_82479_, top, crown.f_82480_, court.spot.f_82481_, radius * 1.6, 1, 0.62f, 0.42f, (float) (0.22 * exitFade));
            column(consumer, pose, camera, court.spot.f_82479_, top, crown.f_82480_, court.spot.f_82481_, radius * 0.7, 1, 0.90f, 0.70f, (float) (0.5 * exitFade));
            if (age < 34) {
                // A widening ring of gold on the floor.
                double progress = Mth.m_14008_((age - 22) / 12, 0, 1);
                if (progress > 0 && progress < 1) {
                    ringBand(consumer, pose, court.spot.f_82479_, court.spot.f_82480_ + 0.05, court.spot.f_82481_,
                            1.5 + progress * 4.5, 1.8 + progress * 4.8, 1, 0.90f, 0.70f, (float) (0.6 * (1 - progress)));
                }
            }
        }
        for (var iterator = court.waves.iterator(); iterator.hasNext();) {
            Wave wave = iterator.next();
            double waveAge = wave.into(now);
            // Waves past their life are removed here, during drawing; winds and blows only read
            // the deque.
            if (waveAge > wave.life()) { iterator.remove(); continue; }
            phantom(consumer, pose, court, wave, waveAge, (float) now);
            // The landing runs on the finale's own clock shifted so that t = 0 is the plant at 33.
            if (wave.finale) planted(consumer, pose, court, waveAge - 33);
        }
        return true;
    }

    /** The finale's landing: gold rings racing outward and a brief burst column. */
    private static void planted(VertexConsumer consumer, Matrix4f pose, Court court, double t) {
        // The landing lasts 16 ticks: the rings reach full size (radius 18) by t = 10, while the
        // fade falls as (1 - t/16)^1.3.
        if (t < 0 || t > 16) return;
        double grow = LanceChoreo.smooth(t / 10);
        float fade = (float) Math.pow(1 - t / 16, 1.3);
        double radius = 1.5 + 16.5 * grow;
        ringBand(consumer, pose, court.spot.f_82479_, court.spot.f_82480_ + 0.09, court.spot.f_82481_,
                Math.max(0, radius - 1.1), radius, 1, 0.90f, 0.60f, 0.8f * fade);
        ringBand(consumer, pose, court.spot.f_82479_, court.spot.f_82480_ + 0.08, court.spot.f_82481_,
                Math.max(0, radius - 3.0), radius - 1.0, 1, 0.45f, 0.55f, 0.4f * fade);
        Vec3 sheaf = court.spot.m_82520_(0, 2, 0);
        // The burst column and puff only last the first 8 ticks, shrinking linearly to zero width.
        if (t < 8) {
            float burst = (float) (1 - t / 8);
            column(consumer, pose, Minecraft.m_91087_().f_91063_.m_109153_(),
                    sheaf.f_82479_, sheaf.f_82480_, sheaf.f_82480_ + 22, sheaf.f_82481_, 2.6 * burst, 1, 0.95f, 0.82f, 0.8f * burst);
            PhantomBanner.puff(consumer, pose, view, sheaf.f_82479_, sheaf.f_82480_ + 1.2, sheaf.f_82481_,
                    2 + 2.5 * t / 8, PhantomBanner.CORE, 0.45f * burst);
        }
    }

    /**
     * Condenses the court into the state read by CourtRegalia.ground; phase stays NaN unless some
     * wave is between its wind-up and its end, and a later wave in the deque overrides an earlier
     * one.
     */
    private static CourtRegalia.State regalia(Court court, double now, double exitFade) {
        double phase = Double.NaN;
        int dir = 1;
        double strike = 0;
        for (Wave wave : court.waves) {
            double age = wave.into(now);
            LanceSweep.Timing timing = wave.timing();
            if (age >= timing.windup() && age <= timing.end()) {
                phase = LanceSweep.angle(timing, wave.ray, wave.dir, age);
                dir = wave.dir;
            }
            // Finale build-up until the plant.
            if (wave.finale && age < 33) strike = Mth.m_14008_(age / 33, 0, 1);
        }
        // Gives -1 before any finale is planted, otherwise the ticks since planting.
        double planted = Double.isNaN(court.plantAt) ? -1 : now - court.plantAt;
        return new CourtRegalia.State(court.spot, now - court.start, exitFade,
                court.waveCount, now - court.lastWave, phase, dir, strike, planted);
    }

    /** A wave's phantom banner: faint while winding up, then the blade, its wake and echoes. */
    private static void phantom(VertexConsumer consumer, Matrix4f pose, Court court,
                                Wave wave, double age, float wallTime) {
        double y = court.spot.f_82480_;
        LanceSweep.Timing timing = wave.timing();
        PhantomBanner.Shape shape = wave.finale ? SWEEP_FINALE : SWEEP;
        // During wind-up the banner stands at the wave's starting yaw and its alpha grows with the
        // square of the charge, so halfway through it shows at a quarter strength.
        if (age < timing.windup()) {
            // Wind-up: strengthens as the wave charges.
            float charge = (float) Mth.m_14008_(age / timing.windup(), 0, 1);
            PhantomBanner.draw(consumer, cloth, pose, view, shape,
                    court.spot.f_82479_, y, court.spot.f_82481_, wave.ray,
                    (wave.finale ? 0.7f : 0.45f) * charge * charge * passing(court, wave.ray),
                    wallTime, wave.finale, wave.dir);
            return;
        }
        double finishing = timing.end();
        // After the sweep ends the banner lingers for AFTER ticks, its reveal falling linearly to
        // zero, and then nothing is drawn.
        if (age > finishing + AFTER) return;
        double sweepAngle = LanceSweep.angle(timing, wave.ray, wave.dir, age);
        float reveal = age <= finishing ? 1 : (float) Mth.m_14008_(1 - (age - finishing) / AFTER, 0, 1);
        // Reveal is also cut by passing(), so a blade sweeping through the viewer's own bearing
        // turns nearly transparent.
        reveal *= passing(court, sweepAngle);
        // The wake behind the blade.
        PhantomBanner.wake(consumer, pose, shape, court.spot.f_82479_, y, court.spot.f_82481_,
                LanceSweep.angle(timing, wave.ray, wave.dir, age - 4), sweepAngle,
                (wave.finale ? 0.09f : 0.05f) * reveal, PhantomBanner.GOLD);
        // Fainter echoes trailing the blade.
        for (int k = wave.finale ? 6 : 4; k >= 1; k--) {
            // Echoes sample the blade's angle 0.3 ticks apart, and their strength falls as 0.4 /
            // (k + 0.6): k = 1 gives 0.25 and k = 4 about 0.087.
            double echo = LanceSweep.angle(timing, wave.ray, wave.dir, age - k * 0.3);
            // Skip echoes that would overlap the blade.
            if ((sweepAngle - echo) * wave.dir < 1) continue;
            PhantomBanner.draw(consumer, cloth, pose, view, shape,
                    court.spot.f_82479_, y, court.spot.f_82481_, echo, reveal * 0.4f / (k + 0.6f),
                    wallTime - k * 0.3f, wave.finale, wave.dir);
        }
        PhantomBanner.draw(consumer, cloth, pose, view, shape,
                court.spot.f_82479_, y, court.spot.f_82481_, sweepAngle, reveal, wallTime, wave.finale, wave.dir);
    }

    /**
     * How solid this phantom should be for the local viewer: inside the sweep
     * ring, phantoms near the camera's bearing from the centre fade out.
     */
    private static float passing(Court court, double phantomYaw) {
        // Returns 1 when the camera is inside the inner radius or more than 3 blocks past the
        // outer radius; between those the result depends on the angle.
        Vec3 camera = view.camera();
        double x = camera.f_82479_ - court.spot.f_82479_, z = camera.f_82481_ - court.spot.f_82481_;
        double dist = Math.sqrt(x * x + z * z);
        if (dist < SWEEP.inner() || dist > SWEEP.outer() + 3) return 1;
        // Angle between the phantom's yaw and the camera's bearing from the centre, wrapped to
        // ±180 and made absolute.
        double fromView = Math.abs(Mth.m_14175_(phantomYaw - Math.toDegrees(Math.atan2(z, x))));
        fromView = Mth.m_14008_((fromView - 14) / 50, 0, 1);
        // Smoothstep from 14° to 64°: at 14° or less the phantom keeps 0.12 strength, at 39° the
        // ramp is 0.5 and gives 0.56, and from 64° on it is fully solid.
        fromView = 0.12 + 0.88 * fromView * fromView * (3 - 2 * fromView);
        return (float) fromView;
    }

    /** Client tick: court upkeep and the particles thrown up by sweeping waves. */
    @SubscribeEvent
    public static void winds(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Regalia keep ticking when no court exists, so loose pieces and motes can finish after
        // their court is removed; the m_91104_ check gates this and the court work below.
        if (!Minecraft.m_91087_().m_91104_()) CourtRegalia.tick();
        // With no courts the hurt history is dropped, so a later court starts without stale hurt
        // times that could fire impacts.
        if (COURTS.isEmpty()) { if (!hurt.isEmpty()) hurt = new HashMap<>(); return; }
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        double now = now(0);
        RandomSource random = minecraft.f_91073_.f_46441_;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Impact detection runs before the particles, once per tick over all courts.
        blows(minecraft, now, random);
        for (var entry : COURTS.entrySet()) {
            Court court = entry.getValue();
            glitter(minecraft, entry.getKey(), court, now, random);
            for (Wave wave : court.waves) {
                double age = wave.into(now);
                if (wave.finale && minecraft.f_91074_ != null
                        && entry.getKey() == minecraft.f_91074_.m_19879_()
                        && age >= 33 && age - 1 < 33) LanceCamera.punch(12);
                LanceSweep.Timing timing = wave.timing();
                // Particles come only from waves that are currently sweeping; they fill the arc
                // the blade crossed since the previous tick.
                if (!LanceSweep.sweeping(timing, age)) continue;
                double prev = LanceSweep.angle(timing, wave.ray, wave.dir, age - 1);
                double next = LanceSweep.angle(timing, wave.ray, wave.dir, age);
                // Finales throw 40 candidates per tick and normal waves 28; i % 4 splits them into
                // a quarter block dust, a quarter motes and half loose pieces, before any are
                // culled near the camera.
                for (int i = 0; i < (wave.finale ? 40 : 28); i++) {
                    double angle = Math.toRadians(prev + (next - prev) * random.m_188500_());
                    double reach = SWEEP.inner()
                            + (SWEEP.outer() - SWEEP.inner()) * Math.sqrt(random.m_188500_());
                    double x = court.spot.f_82479_ + Math.cos(angle) * reach;
                    double z = court.spot.f_82481_ + Math.sin(angle) * reach;
                    // Nothing right around the camera.
                    if ((x - camera.f_82479_) * (x - camera.f_82479_) + (z - camera.f_82481_) * (z - camera.f_82481_) < 12.25) continue;
                    // Particles move tangent to the sweep in its direction; speed rises with
                    // distance from the centre, from 0.20 up to 0.55 at the outer radius.
                    double speed = 0.20 + 0.35 * reach / SWEEP.outer();
                    double x0 = -Math.sin(angle) * wave.dir * speed;
                    double z0 = Math.cos(angle) * wave.dir * speed;
                    switch (i % 4) {
                        case 0 -> { // block dust kicked along
                            BlockState ground = minecraft.f_91073_.m_8055_(
                                    BlockPos.m_274561_(x, court.spot.f_82480_ - 0.5, z));
                            // Block dust only spawns over a non-air block half a block below the
                            // court floor, using that block's texture.
                            if (!ground.m_60795_()) minecraft.f_91073_.m_7106_(
                                    new BlockParticleOption(ParticleTypes.f_123794_, ground),
                                    x, court.spot.f_82480_ + 0.1, z, x0, 0.3, z0);
                        }
                        case 1 -> // lifted gold motes
                                CourtRegalia.mote(x, court.spot.f_82480_ + 0.5 + random.m_188500_() * 3.2,
                                        z, 0.02, now, 30 + random.m_188503_(20),
                                        random.m_188500_() * 10);
                        default -> // loose pieces carried along the sweep
                                CourtRegalia.loose(x, court.spot.f_82480_ + 0.4 + random.m_188500_() * 3.0,
                                        z, x0 * 0.9, 0.08 + random.m_188500_() * 0.1, z0 * 0.9,
                                        0.2 + random.m_188500_() * 0.1, now, 60 + random.m_188503_(40),
                                        random.m_188505_());
                    }
                }
            }
        }
    }

    /**
     * Tracks hurt times of entities around each court; a rise while a wave is
     * swinging spawns an impact flash.
     */
    private static void blows(Minecraft minecraft, double now, RandomSource random) {
        // Builds a fresh hurt map each tick and swaps it in at the end, so entities that left
        // every court box lose their history.
        Map<Integer, Integer> seen = new HashMap<>();
        for (var entry : COURTS.entrySet()) {
            Court court = entry.getValue();
            boolean swinging = false;
            for (Wave wave : court.waves) {
                double age = wave.into(now);
                LanceSweep.Timing timing = wave.timing();
                // A wave counts as swinging from its wind-up to three ticks past its end; for a
                // finale the end is the plant at 33 scaled ticks.
                double end = wave.finale ? 33 : timing.end();
                if (age >= timing.windup() && age <= end + 3) swinging = true;
            }
            // Victims are searched within the outer sweep radius plus 2 blocks horizontally and 10
            // vertically of the spot, excluding the wielder.
            AABB box = new AABB(court.spot, court.spot).m_82377_(SWEEP.outer() + 2, 10, SWEEP.outer() + 2);
            for (LivingEntity victim : minecraft.f_91073_.m_6443_(LivingEntity.class, box,
                    other -> other.m_19879_() != entry.getKey())) {
                seen.put(victim.m_19879_(), victim.f_20916_);
                Integer was = hurt.get(victim.m_19879_());
                // An impact needs a hurt value seen on the previous tick and a higher value now;
                // an entity seen for the first time cannot fire one.
                if (swinging && was != null && victim.f_20916_ > was) {
                    // The hit point is the centre of the victim's bounding box, kept for when the
                    // victim is later unloaded; the seed spins the ray pattern.
                    IMPACTS.add(new Impact(victim.m_19879_(), now, victim.m_20191_().m_82399_(),
                            random.m_188500_() * Math.PI));
                }
            }
        }
        // The list may hold flashes from many victims and courts; the oldest beyond 64 are
        // dropped.
        hurt = seen;
        while (IMPACTS.size() > 64) IMPACTS.remove(0);
    }

    /**
     * Fires the storm and conferrals once the finale has planted, then keeps
     * the rain going while the court lasts.
     */
    private static void glitter(Minecraft minecraft, int steedId, Court court, double now, RandomSource random) {
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Runs once per court: stormed latches after the first tick at or past the plant, so storm
        // and conferrals are not repeated.
        if (!court.stormed && !Double.isNaN(court.plantAt) && now >= court.plantAt) {
            court.stormed = true;
            CourtRegalia.storm(court.spot.m_82520_(0, 2, 0), now, random.m_188505_());
            CourtRegalia.confer(court.spot, court.plantAt);
        }
        // Rain continues every tick from 22 ticks after the call until exit; at 37 ticks after the
        // call, arrive is (37 - 22) / 30 = 0.5.
        if (Double.isNaN(court.exitAt) && !(now - court.start < 22)) {
            // Rain fades in over 30 ticks, starting 22 ticks into the court.
            double after = now - court.start - 22;
            double arrive = Mth.m_14008_(after / 30, 0, 1);
            // Each tick gets a new java.util.Random seeded from the level's random source for the
            // rain placement.
            CourtRegalia.rain(court.spot, now, arrive, camera, new Random(random.m_188505_()));
        }
    }

    /** A halo over the wielder and light rods converging on them, once the court has settled. */
    private static boolean holy(VertexConsumer consumer, Matrix4f pose, Minecraft minecraft,
                                LivingEntity steed, Court court, float partial, double now) {
        // Nothing shows before age 30; the effect then fades in over 16 ticks and, after exit,
        // fades out over 12.
        double age = now - court.start;
        if (age < 30) return false;
        float fade = (float) (Mth.m_14008_((age - 30) / 16, 0, 1)
                * (Double.isNaN(court.exitAt) ? 1 : Mth.m_14008_(1 - (now - court.exitAt) / 12, 0, 1)));
        // Gated by m_20145_ on the wielder as well as by a fade of 0.01 or less.
        if (fade <= 0.01f || steed.m_20145_()) return false;
        Vec3 feet = steed.m_20318_(partial);
        double chestY = feet.f_82480_ + steed.m_20206_();
        boolean firstPerson = steed == minecraft.f_91074_ && minecraft.m_91288_() == steed
                && minecraft.f_91066_.m_92176_().m_90612_();
        // The halo is skipped in the wielder's own first-person view, where it would sit at the
        // camera; the rods still draw.
        if (!firstPerson) {
            // The halo above the head, bobbing gently.
            double breath = 0.04 * Math.sin(now * 0.1);
            // Three stacked thin bands 0.02 apart build up the halo's thickness, with one wider
            // faint band laid over them.
            for (int k = 0; k < 3; k++) {
                double y = chestY + 0.36 + breath + k * 0.02;
                ringBand(consumer, pose, feet.f_82479_, y, feet.f_82481_, 0.22, 0.36,
                        1, 0.86f, 0.42f, 1f * fade);
            }
            ringBand(consumer, pose, feet.f_82479_, chestY + 0.37 + breath, feet.f_82481_, 0.1, 0.55,
                    1, 0.95f, 0.75f, 0.3f * fade);
        }
        // Six rods from above, each pulsing on its own phase.
        Vec3 head = new Vec3(feet.f_82479_, chestY - 0.2, feet.f_82481_);
        // Six rods 60° apart on a 3.5-block circle 9 blocks up, turning 0.4° per tick, all
        // converging on a point just below the entity's top.
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(i * 60 + now * 0.4);
            Vec3 lamp = new Vec3(feet.f_82479_ + Math.cos(a) * 3.5, chestY + 9, feet.f_82481_ + Math.sin(a) * 3.5);
            float breathing = 0.75f + 0.25f * (float) Math.sin(now * 0.13 + i * 1.7);
            PhantomBanner.rod(consumer, pose, view, lamp, head, 0.22, HOLY, 0.13f * fade * breathing);
        }
        return true;
    }

    private static final PhantomBanner.Tint HOLY = new PhantomBanner.Tint(1, 0.95f, 0.78f);

    /**
     * Eight petals drifting down around anyone holding the lance outside a
     * court; hidden in the holder's own first-person view.
     */
    private static boolean aura(Matrix4f pose, Minecraft minecraft, LivingEntity holder, float partial, double age) {
        // Returns false and draws nothing for an entity that m_20145_ flags, or for the local
        // player seen through their own first-person camera.
        if (holder.m_20145_()) return false;
        if (holder == minecraft.f_91074_ && minecraft.m_91288_() == holder
                && minecraft.f_91066_.m_92176_().m_90612_()) return false;
        Vec3 feet = holder.m_20318_(partial);
        double chest = holder.m_20206_();
        for (int i = 0; i < 8; i++) {
            // The entity id offsets the phase and cycle, so two holders nearby do not drop their
            // petals in step.
            double phase = i * 2.399963 + holder.m_19879_() * 0.7;
            // Each petal completes a fall every 200 ticks (0.005 per tick), the eight staggered by
            // an eighth of a cycle.
            double cycle = (age * 0.005 + i / 8.0 + holder.m_19879_() * 0.13) % 1;
            double turn = phase + age * 0.018 * (i % 2 == 0 ? 1 : -1);
            double rim = 0.72 + 0.14 * Math.sin(age * 0.03 + phase);
            // A petal falls from 1.05 to 0.10 of the holder's height; its alpha follows
            // sin(π·cycle)^0.8 × 0.7, zero at the top and bottom, so it wraps round unseen.
            double y = feet.f_82480_ + chest * 1.05 - chest * 0.95 * cycle;
            float fade = (float) Math.pow(Math.sin(Math.PI * cycle), 0.8) * 0.7f;
            petal(pose, feet.f_82479_ + Math.cos(turn) * rim, y, feet.f_82481_ + Math.sin(turn) * rim,
                    turn + age * 0.04, Math.sin(age * 0.07 + phase) * 0.9, age * 0.10 + phase, 0.17, fade);
        }
        return true;
    }

    /** One petal in the cloth buffer. */
    private static void petal(Matrix4f pose, double x, double y, double z,
                              double yaw, double pitch, double roll, double length, float alpha) {
        // Writes into the current frame's cloth consumer; petalAt returns early when it is null,
        // as it is outside render.
        petalAt(cloth, pose, x, y, z, yaw, pitch, roll, length, alpha);
    }

    /** A four-vertex petal, dark red at the tail, pink at the head. */
    static void petalAt(VertexConsumer consumer, Matrix4f pose,
                        double x, double y, double z, double yaw, double pitch, double roll,
                        double length, float alpha) {
        // Skips nearly invisible petals and a missing consumer, so callers can pass cloth
        // unchecked.
        if (alpha <= 0.01f || consumer == null) return;
        // Axis from yaw/pitch; roll turns the petal about that axis.
        double cp = Math.cos(pitch);
        Vec3 axis = new Vec3(Math.cos(yaw) * cp, Math.sin(pitch), Math.sin(yaw) * cp);
        Vec3 across = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Rotates the horizontal cross vector about the petal's axis by roll, giving the direction
        // of the petal's width.
        Vec3 side = across.m_82490_(Math.cos(roll)).m_82549_(axis.m_82537_(across).m_82490_(Math.sin(roll)));
        double width = length * 0.72;
        Vec3 center = new Vec3(x, y, z);
        Vec3 tip = center.m_82546_(axis.m_82490_(length * 0.5));
        Vec3 bud = center.m_82549_(axis.m_82490_(length * 0.5));
        // Both wings sit slightly toward the bud end of the axis, making the diamond wider near
        // the bud.
        Vec3 wingA = center.m_82549_(side.m_82490_(width * 0.5)).m_82549_(axis.m_82490_(length * 0.12));
        Vec3 wingB = center.m_82546_(side.m_82490_(width * 0.5)).m_82549_(axis.m_82490_(length * 0.12));
        // The vertex order tip, wing, bud, wing traces the diamond round its edge, so it forms one
        // quad.
        vertex(consumer, pose, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.42f, 0.02f, 0.07f, alpha);
        vertex(consumer, pose, wingA.f_82479_, wingA.f_82480_, wingA.f_82481_, 0.78f, 0.07f, 0.15f, alpha);
        vertex(consumer, pose, bud.f_82479_, bud.f_82480_, bud.f_82481_, 0.96f, 0.36f, 0.42f, alpha * 0.9f);
        vertex(consumer, pose, wingB.f_82479_, wingB.f_82480_, wingB.f_82481_, 0.70f, 0.05f, 0.13f, alpha);
    }

    private static boolean parries(VertexConsumer consumer, Matrix4f pose, Minecraft minecraft, float partial, double now) {
        boolean drew = false;
        for (var iterator = PARRIES.iterator(); iterator.hasNext();) {
            Parry parry = iterator.next();
            double age = now - parry.time;
            // Sparks older than 7 ticks are removed; entries with a negative age are kept but not
            // drawn yet.
            if (age > 7) { iterator.remove(); continue; }
            if (age < 0) continue;
            // A parry whose entity is not a loaded living entity is skipped this frame but still
            // expires by age.
            if (!(minecraft.f_91073_.m_6815_(parry.entityId) instanceof LivingEntity steed)) continue;
            Vec3 facing = steed.m_20252_(partial);
            // In first person: a smaller burst just in front of the eyes.
            boolean firstPerson = steed == minecraft.f_91074_ && minecraft.m_91288_() == steed
                    && minecraft.f_91066_.m_92176_().m_90612_();
            // In first person the spark sits 1.3 blocks ahead of the eyes and slightly lower;
            // otherwise 0.7 blocks ahead at 62% of the entity's height.
            Vec3 at = firstPerson
                    ? steed.m_20299_(partial).m_82549_(facing.m_82490_(1.3)).m_82520_(0, -0.25, 0)
                    : steed.m_20318_(partial).m_82520_(0, steed.m_20206_() * 0.62, 0).m_82549_(facing.m_82490_(0.7));
            float progress = (float) (age / 7);
            float fade = (float) Math.pow(1 - progress, 1.4);
            // The rays reach full length after 2 ticks; the core puff shrinks and the fade drops
            // as (1 - age/7)^1.4.
            double clash = LanceChoreo.smooth(Math.min(1, age / 2.0));
            double scale = firstPerson ? 0.45 : 1.0;
            Vec3 across = view.left(), up = view.up();
            PhantomBanner.puff(consumer, pose, view, at.f_82479_, at.f_82480_, at.f_82481_,
                    (0.3 + 0.9 * (1 - progress)) * scale, PhantomBanner.CORE, fade);
            for (int i = 0; i < 12; i++) {
                // Twelve rays every 30°, offset by 0.26 radians; every third is long (2.2 rather
                // than 1.2).
                double a = i * Math.PI / 6 + 0.26;
                double length = (i % 3 == 0 ? 2.2 : 1.2) * (0.3 + 0.7 * clash) * scale;
                Vec3 dir = across.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                Vec3 tangent = across.m_82490_(-Math.sin(a)).m_82549_(up.m_82490_(Math.cos(a))).m_82490_(0.06 * scale);
                Vec3 root = at.m_82549_(dir.m_82490_(0.12 * scale));
                Vec3 tip = at.m_82549_(dir.m_82490_(length));
                // Each ray is a wedge: two root corners bright, both tip corners at one point and
                // fully transparent.
                quad(consumer, pose, root.m_82546_(tangent), root.m_82549_(tangent), tip, tip,
                        1, 1, 0.9f, fade, 1, 1, 0.9f, fade, 1, 0.85f, 0.45f, 0, 1, 0.85f, 0.45f, 0);
            }
            viewRing(consumer, pose, at, across, up, (0.25 + 1.3 * clash) * scale, 0.1 * scale, PhantomBanner.GOLD, 0.8f * fade);
            drew = true;
        }
        return drew;
    }

    /** Tint of the impact ring. */
    private static final PhantomBanner.Tint IMPACT_ROSE = new PhantomBanner.Tint(1, 0.42f, 0.52f);

    private static boolean impacts(VertexConsumer consumer, Matrix4f pose, Minecraft minecraft,
                                   float partial, double now) {
        boolean drew = false;
        for (var iterator = IMPACTS.iterator(); iterator.hasNext();) {
            Impact impact = iterator.next();
            double age = now - impact.time;
            // Flashes past IMPACT_LIFE are removed here; a negative age leaves the entry waiting.
            if (age > IMPACT_LIFE) { iterator.remove(); continue; }
            if (age < 0) continue;
            Entity victim = minecraft.f_91073_.m_6815_(impact.entityId);
            // Follow the victim while it is loaded, else stay where the hit landed.
            Vec3 at = victim != null ? victim.m_20318_(partial).m_82520_(0, victim.m_20206_() * 0.55, 0)
                    : impact.at;
            float t = (float) (age / IMPACT_LIFE);
            // Fade falls as (1 - t)^1.6; halfway through, at 4 ticks, it is about 0.33.
            float fade = (float) Math.pow(1 - t, 1.6);
            // The rays grow out over the first 2.5 ticks.
            double grow = LanceChoreo.smooth(Math.min(1, age / 2.5));
            Vec3 across = view.left(), up = view.up();
            // A white core, the gold halo around it.
            PhantomBanner.puff(consumer, pose, view, at.f_82479_, at.f_82480_, at.f_82481_, 0.3 + 0.8 * (1 - t), PhantomBanner.CORE, 0.9f * fade);
            PhantomBanner.puff(consumer, pose, view, at.f_82479_, at.f_82480_, at.f_82481_, 0.9 + 0.6 * grow, PhantomBanner.GOLD, 0.22f * fade);
            // Five rose-tinted diamond rays.
            for (int i = 0; i < 5; i++) {
                // Five rays 72° apart, turned by the random seed so that repeated hits on the same
                // target differ.
                double a = impact.seed + i * Math.PI * 2 / 5;
                Vec3 dir = across.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                Vec3 side = across.m_82490_(-Math.sin(a)).m_82549_(up.m_82490_(Math.cos(a)));
                double reach = 0.25 + 0.75 * grow;
                Vec3 root = at.m_82549_(dir.m_82490_(0.1));
                Vec3 half = at.m_82549_(dir.m_82490_(reach * 0.55));
                Vec3 tip = at.m_82549_(dir.m_82490_(reach));
                // A diamond from root to tip with its widest point at 55% of the reach, brightest
                // at the root and faintest at the tip.
                quad(consumer, pose, root, half.m_82549_(side.m_82490_(0.28 * reach)), tip, half.m_82546_(side.m_82490_(0.28 * reach)),
                        1, 0.45f, 0.55f, 0.8f * fade, 1, 0.55f, 0.62f, 0.6f * fade,
                        1, 0.8f, 0.8f, 0.25f * fade, 1, 0.55f, 0.62f, 0.6f * fade);
            }
            // Six pale-gold rays, alternating long and short.
            for (int i = 0; i < 6; i++) {
                // Six rays 60° apart, offset 0.3 radians from the rose ones; their roots move
                // outward as they grow, and they thin as the flash ages.
                double a = impact.seed + 0.3 + i * Math.PI / 3;
                double length = (i % 2 == 0 ? 1.5 : 0.9) * (0.35 + 0.65 * grow);
                Vec3 dir = across.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
                Vec3 side = across.m_82490_(-Math.sin(a)).m_82549_(up.m_82490_(Math.cos(a))).m_82490_(0.08 * (1 - 0.5 * t));
                Vec3 root = at.m_82549_(dir.m_82490_(0.15 + 0.45 * grow));
                Vec3 tip = at.m_82549_(dir.m_82490_(length + 0.45 * grow));
                quad(consumer, pose, root.m_82546_(side), root.m_82549_(side), tip, tip,
                        1, 0.93f, 0.72f, fade, 1, 0.93f, 0.72f, fade, 1, 0.8f, 0.4f, 0, 1, 0.8f, 0.4f, 0);
            }
            // The impact ring widening on the view plane.
            viewRing(consumer, pose, at, across, up, 0.3 + 0.8 * grow, 0.07, IMPACT_ROSE, 0.45f * fade);
            drew = true;
        }
        return drew;
    }

    /** A ring in the view plane, transparent at its inner edge. */
    private static void viewRing(VertexConsumer consumer, Matrix4f pose, Vec3 at,
                                 Vec3 across, Vec3 up, double radius, double width,
                                 PhantomBanner.Tint tint, float alpha) {
        // Each of the 24 slices is a quad from the inner to the outer edge, transparent inside and
        // at full alpha at the rim; a width greater than the radius clamps the inner edge to the
        // centre.
        int slices = 24;
        double inner = Math.max(0, radius - width);
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices, a1 = Math.PI * 2 * (i + 1) / slices;
            Vec3 d0 = across.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 d1 = across.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            quad(consumer, pose, at.m_82549_(d0.m_82490_(inner)), at.m_82549_(d0.m_82490_(radius)),
                    at.m_82549_(d1.m_82490_(radius)), at.m_82549_(d1.m_82490_(inner)),
                    tint.r(), tint.g(), tint.b(), 0,
                    tint.r(), tint.g(), tint.b(), alpha, tint.r(), tint.g(), tint.b(), alpha,
                    tint.r(), tint.g(), tint.b(), 0);
        }
    }

    /** A flat rose window: a rim, three counter-turning petal rings and a bright heart. */
    private static void roseWindow(VertexConsumer consumer, Matrix4f pose, Vec3 at,
                                   float radius, float turn, float alpha) {
        // Outer rim.
        ringBand(consumer, pose, at.f_82479_, at.f_82480_, at.f_82481_, radius * 1.04, radius * 1.10, 1, 0.90f, 0.72f, 0.45f * alpha);
        // Three petal rings, turning against each other.
        petals(consumer, pose, at, 10, radius * 0.18f, radius * 0.95f, radius * 0.32f, turn, 0.32f * alpha);
        petals(consumer, pose, at, 7, radius * 0.10f, radius * 0.62f, radius * 0.28f, -turn * 1.3f + 0.22f, 0.40f * alpha);
        petals(consumer, pose, at, 5, radius * 0.04f, radius * 0.34f, radius * 0.20f, turn * 2 + 0.5f, 0.5f * alpha);
        // The bright heart.
        disc(consumer, pose, at.f_82479_, at.f_82480_, at.f_82481_, radius * 0.2 + 0.2, 1, 0.97f, 0.9f, 0.95f * alpha);
    }

    /**
     * One ring of petal fans: each fans out from an anchor at the inner radius
     * to an elliptical outline reaching the outer radius.
     */
    private static void petals(VertexConsumer consumer, Matrix4f pose, Vec3 at, int count,
                               float inner, float outer, float depth, float turn, float alpha) {
        int slices = 10;
        float midRadius = (inner + outer) * 0.5f, span = (outer - inner) * 0.5f, bow = depth * 0.5f;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count + turn;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            float dx = -sin, dz = cos; // the petal's width axis
            for (int slice = 0; slice < slices; slice++) {
                double u0 = -3.021592653589793 + 2 * 3.021592653589793 * slice / slices,
                        u1 = -3.021592653589793 + 2 * 3.021592653589793 * (slice + 1) / slices;
                float x0 = cos * (midRadius + span * (float) Math.cos(u0)) + dx * bow * (float) Math.sin(u0),
                        z0 = sin * (midRadius + span * (float) Math.cos(u0)) + dz * bow * (float) Math.sin(u0),
                        x1 = cos * (midRadius + span * (float) Math.cos(u1)) + dx * bow * (float) Math.sin(u1),
                        z1 = sin * (midRadius + span * (float) Math.cos(u1)) + dz * bow * (float) Math.sin(u1);
                float rootX = cos * inner, rootZ = sin * inner;
                // bright at the anchor, fainter pink at the outline
                vertex(consumer, pose, at.f_82479_ + rootX, at.f_82480_, at.f_82481_ + rootZ, 1, 0.95f, 0.84f, alpha);
                vertex(consumer, pose, at.f_82479_ + x0, at.f_82480_, at.f_82481_ + z0, 1, 0.60f, 0.66f, alpha * 0.4f);
                vertex(consumer, pose, at.f_82479_ + x1, at.f_82480_, at.f_82481_ + z1, 1, 0.60f, 0.66f, alpha * 0.4f);
                vertex(consumer, pose, at.f_82479_ + rootX, at.f_82480_, at.f_82481_ + rootZ, 1, 0.95f, 0.84f, alpha);
            }
        }
    }

    /** Three faint pulsing hoops around the wielder while court flag 4 is set. */
    private static boolean shell(VertexConsumer consumer, Matrix4f pose,
                                 LivingEntity steed, Court court, float partial, double age) {
        // Hoops only show while flag 4 is set and the court has not begun exiting.
        if ((court.flags & 4) == 0 || !Double.isNaN(court.exitAt)) return false;
        // Hidden from the camera entity's own first-person view.
        if (steed == Minecraft.m_91087_().m_91288_()
                && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) return false;
        Vec3 feet = steed.m_20318_(partial);
        // The pulse swings between 0.5 and 1.0 times the base alpha.
        float pulse = 0.75f + 0.25f * Mth.m_14031_((float) age * 0.12f);
        for (int i = 0; i < 3; i++) {
            double y = feet.f_82480_ + 0.2 + i * 0.7;
            // Hoops at 0.2, 0.9 and 1.6 blocks above the feet; the middle one is widest (0.90 to
            // 0.97) and the other two are 0.15 narrower.
            ringBand(consumer, pose, feet.f_82479_, y, feet.f_82481_, 0.9 - Math.abs(i - 1) * 0.15,
                    0.97 - Math.abs(i - 1) * 0.15, 1, 0.82f, 0.7f, 0.18f * pulse);
        }
        return true;
    }

    /** Top of the first collision shape at most 14 blocks below, or three below the start. */
    private static double groundBelow(double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans down from the block containing y, one block per step, and returns the first
        // position with a non-empty collision shape, at its top surface.
        for (int i = 0; i < 14; i++) {
            cursor.m_122169_(Math.floor(x), Math.floor(y) - i, Math.floor(z));
            if (!level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()) {
                return cursor.m_123342_() + level.m_8055_(cursor).m_60812_(level, cursor).m_83297_(Direction.Axis.Y);
            }
        }
        // With no ground within 14 blocks, the target is drawn three blocks below the starting
        // height.
        return y - 3;
    }

    private static ModelPart statue;
    private static ModelPart[] virtues;
    private static final ResourceLocation STATUE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    private static final ResourceLocation STATUE_GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");

    /**
     * Loads the statue rig once, on first use, and keeps the model; later calls return at once.
     */
    private static void ensureStatue() {
        if (statue != null) return;
        statue = RigLoader
                .load("/assets/fantasyweapons/models/entity/gentleman_statue.json").layer().m_171564_();
        virtues = new ModelPart[3]; String[] which = {"oath", "valor", "constancy"};
        for (int i = 0; i < which.length; i++) {
            String name = which[i]; // effectively final copy for the lambdas
            // Looks up each named part among the model's parts; a name that is not found leaves a
            // null slot, which the visibility loop in statues skips.
            virtues[i] = statue.m_171331_().filter(p -> p.m_233562_(name))
                    .findFirst().map(p -> p.m_171324_(name)).orElse(null);
        }
    }

    /** Up to two statues circling each court's wielder, one per set low flag bit. */
    private static void statues(RenderLevelStageEvent event, Minecraft minecraft,
                                Vec3 camera, float partial, double now) {
        // The lazy load is deferred until some court exists.
        if (COURTS.isEmpty()) return;
        ensureStatue();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        PoseStack pose = new PoseStack();
        Matrix4f matrix = LevelStageMatrix.forStage(event.getPoseStack());
        // A fresh pose stack takes the stage matrix as its starting transform, with the normal
        // matrix derived from it.
        pose.m_85850_().m_252922_().set(matrix);
        pose.m_85850_().m_252943_().set(new Matrix3f(matrix));
        boolean drew = false;
        for (var entry : COURTS.entrySet()) {
            Court court = entry.getValue();
            if (!(minecraft.f_91073_.m_6815_(entry.getKey()) instanceof LivingEntity steed)) continue;
            // Statues rise in over the court's first 10 ticks and fade out over 10 after exit.
            double rise = LanceChoreo.smooth((now - court.start) / 10);
            double fade = Double.isNaN(court.exitAt) ? 1 : Mth.m_14008_(1 - (now - court.exitAt) / 10, 0, 1);
            Vec3 feet = steed.m_20318_(partial);
            for (int seat = 0; seat < 2; seat++) {
                // Seat 0 needs flag bit 1 and seat 1 needs flag bit 2, so a court shows none, one
                // or two statues.
                if ((court.flags & (1 << seat)) == 0) continue;
                // Dimmer around the camera entity in first person.
                float alpha = (float) (0.55 * rise * fade
                        * (steed == minecraft.m_91288_()
                        && minecraft.f_91066_.m_92176_().m_90612_() ? 0.45 : 1));
                if (alpha < 0.02f) continue;
                // Both seats orbit at 2.1 blocks, 0.035 radians per tick, opposite each other, and
                // bob 0.12 blocks out of phase.
                double turn = now * 0.035 + seat * Math.PI;
                double distance = 2.10;
                pose.m_85836_();
                pose.m_85837_(feet.f_82479_ + Math.cos(turn) * distance - camera.f_82479_,
                        feet.f_82480_ + 0.35 + Math.sin(now * 0.08 + seat) * 0.12 - camera.f_82480_,
                        feet.f_82481_ + Math.sin(turn) * distance - camera.f_82481_);
                // Turns the statue by its orbit angle and mirrors it on x and y, then moves it
                // down 1.501 model units before the model is drawn.
                pose.m_252781_(Axis.f_252436_.m_252977_((float) (-Math.toDegrees(turn) - 90)));
                pose.m_85841_(-0.8f, -0.8f, 0.8f);
                pose.m_85837_(0, -1.501, 0);
                // Show only the virtue belonging to this seat.
                for (int v = 0; v < virtues.length; v++) {
                    // Only the part at index seat + 1 is shown, so seat 0 shows "valor", seat 1
                    // shows "constancy" and "oath" stays hidden here.
                    if (virtues[v] != null) virtues[v].f_104207_ = v == seat + 1;
                }
                // Tinted translucent body, then the emissive glow layer.
                statue.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(STATUE)),
                        15728880, OverlayTexture.f_118083_,
                        0.92f, 0.86f, 1, alpha);
                statue.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(STATUE_GLOW)),
                        15728880, OverlayTexture.f_118083_,
                        alpha, alpha, alpha, 1);
                pose.m_85849_();
                drew = true;
            }
        }
        // This separate buffer source is flushed only if at least one statue was written.
        if (drew) buffers.m_109911_();
    }

    /** The steed's landing target: rings that tighten as the aim charges. */
    private static boolean landing(VertexConsumer consumer, Matrix4f pose,
                                   ChosenSteedEntity steed, float partial, double now) {
        Vec3 at = steed.aimPoint();
        // The ground is searched from three blocks above the steed's own height, straight below
        // the aim point's x and z.
        double floor = groundBelow(at.f_82479_, steed.m_20186_() + 3, at.f_82481_);
        // The charge reaches full after 24 aim ticks; at 12 ticks it is 0.5, and the inner ring
        // shrinks from 3.6 to 3.6 × (1 - 0.425) = 2.07.
        float charge = Mth.m_14036_(steed.aimTicks(partial) / 24f, 0, 1);
        double radius = 3.6;
        ringBand(consumer, pose, at.f_82479_, floor + 0.06, at.f_82481_, radius - 0.22, radius, 1, 0.86f, 0.55f, 0.45f + 0.4f * charge);
        double core = radius * (1 - 0.85 * charge);
        // The inner band's inner edge is clamped at zero, so a fully charged core stays a small
        // filled ring.
        ringBand(consumer, pose, at.f_82479_, floor + 0.07, at.f_82481_, Math.max(0, core - 0.18), core, 1, 0.55f, 0.60f, 0.35f + 0.5f * charge);
        disc(consumer, pose, at.f_82479_, floor + 0.05, at.f_82481_, radius, 1, 0.8f, 0.6f, 0.1f + 0.18f * charge);
        return true;
    }

    /** The mark over a struck entity: a small rose and its stack pips. */
    private static boolean rose(VertexConsumer consumer, Matrix4f pose, Camera camera,
                                LivingEntity corrupt, Mark mark, float partial, double now) {
        // Time left on the mark; with 20 ticks left the fade is 20/40 = 0.5.
        double age = mark.until - now;
        if (age <= 0) return false;
        float fade = (float) Mth.m_14008_(age / 40, 0, 1); // fades over the last 40 ticks
        Vec3 at = corrupt.m_20318_(partial).m_82520_(0, corrupt.m_20206_() + 0.55, 0);
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Vec3 right = new Vec3(left.x(), left.y(), left.z()), ceiling = new Vec3(up.x(), up.y(), up.z());
        float size = 0.16f;
        // Five red petals circling a bright centre.
        for (int i = 0; i < 5; i++) {
            // Five petals 72° apart starting straight up, turning slowly with the clock, all in
            // the camera's view plane.
            double a = -Math.PI / 2 + i * Math.PI * 2 / 5 + now * 0.02;
            billboard(consumer, pose, at.m_82549_(right.m_82490_(Math.cos(a) * size * 0.9)).m_82549_(ceiling.m_82490_(Math.sin(a) * size * 0.9)),
                    right, ceiling, size * 0.75, 0.86f, 0.18f, 0.3f, 0.7f * fade);
        }
        billboard(consumer, pose, at, right, ceiling, size * 0.5, 1, 0.85f, 0.5f, 0.9f * fade);
        // Five stack pips underneath; lit ones show the current stacks.
        for (int i = 0; i < 5; i++) {
            // Pips fill from the first; stacks of 5 or more light all five, and 0 or fewer leave
            // all dim.
            boolean lit = i < mark.stacks;
            billboard(consumer, pose, at.m_82549_(right.m_82490_((i - 2) * -0.13)).m_82549_(ceiling.m_82490_(-0.30)),
                    right, ceiling, 0.04, 1, lit ? 0.75f : 0.4f, lit ? 0.8f : 0.45f,
                    (lit ? 0.85f : 0.25f) * fade);
        }
        return true;
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose,
                               double x, double y, double z, float r, float g, float b, float a) {
        // Writes one vertex with its position transformed by the pose matrix and a per-vertex
        // colour; none of these helpers supplies UV or normals.
        consumer.m_252986_(pose, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Emits the corners in the order given, each with its own colour, so callers control the
     * winding and per-corner fades.
     */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1,
                             float r2, float g2, float b2, float a2, float r3, float g3, float b3, float a3) {
        vertex(consumer, pose, a.f_82479_, a.f_82480_, a.f_82481_, r0, g0, b0, a0);
        vertex(consumer, pose, b.f_82479_, b.f_82480_, b.f_82481_, r1, g1, b1, a1);
        vertex(consumer, pose, c.f_82479_, c.f_82480_, c.f_82481_, r2, g2, b2, a2);
        vertex(consumer, pose, d.f_82479_, d.f_82480_, d.f_82481_, r3, g3, b3, a3);
    }

    private static void ringBand(VertexConsumer consumer, Matrix4f pose, double cx, double y, double cz,
                                 double inner, double outer, float r, float g, float b, float a) {
        // Slice count grows with the outer radius but never drops below 24: an outer radius of 3.6
        // keeps 24, one of 18 uses 108.
        int slices = Math.max(24, (int) (outer * 6));
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices, a1 = Math.PI * 2 * (i + 1) / slices;
            // The inner edge is drawn at a fifth of the alpha, so bands fade toward the centre.
            vertex(consumer, pose, cx + Math.cos(a0) * inner, y, cz + Math.sin(a0) * inner, r, g, b, a * 0.2f);
            vertex(consumer, pose, cx + Math.cos(a0) * outer, y, cz + Math.sin(a0) * outer, r, g, b, a);
            vertex(consumer, pose, cx + Math.cos(a1) * outer, y, cz + Math.sin(a1) * outer, r, g, b, a);
            vertex(consumer, pose, cx + Math.cos(a1) * inner, y, cz + Math.sin(a1) * inner, r, g, b, a * 0.2f);
        }
    }

    private static void disc(VertexConsumer consumer, Matrix4f pose, double cx, double y, double cz,
                             double radius, float r, float g, float b, float a) {
        int slices = 24;
        for (int i = 0; i < slices; i++) {
            double a0 = Math.PI * 2 * i / slices, a1 = Math.PI * 2 * (i + 1) / slices;
            // Each slice is a quad with the centre repeated, forming a fan that is opaque at the
            // centre and transparent at the rim.
            vertex(consumer, pose, cx, y, cz, r, g, b, a);
            vertex(consumer, pose, cx + Math.cos(a0) * radius, y, cz + Math.sin(a0) * radius, r, g, b, 0);
            vertex(consumer, pose, cx + Math.cos(a1) * radius, y, cz + Math.sin(a1) * radius, r, g, b, 0);
            vertex(consumer, pose, cx, y, cz, r, g, b, a);
        }
    }

    /** A vertical face turned to the camera: bright at the axis, transparent at both edges. */
    private static void column(VertexConsumer consumer, Matrix4f pose, Camera camera,
                               double x, double y0, double y1, double z, double radius,
                               float r, float g, float b, float a) {
        Vec3 toCamera = camera.m_90583_().m_82492_(x, 0, z);
        // The width runs horizontally, perpendicular to the direction to the camera, so the face
        // turns about the vertical axis.
        Vec3 across = new Vec3(-toCamera.f_82481_, 0, toCamera.f_82479_);
        // When the camera stands on the axis there is no direction to face, so a fixed x-axis
        // width is used.
        if (across.m_82556_() < 1e-6) across = new Vec3(1, 0, 0);
        Vec3 width = across.m_82541_().m_82490_(radius);
        // Two half-quads, one on each side of the axis.
        vertex(consumer, pose, x - width.f_82479_, y0, z - width.f_82481_, r, g, b, 0);
        vertex(consumer, pose, x, y0, z, r, g, b, a);
        vertex(consumer, pose, x, y1, z, r, g, b, a);
        vertex(consumer, pose, x - width.f_82479_, y1, z - width.f_82481_, r, g, b, 0);
        vertex(consumer, pose, x, y0, z, r, g, b, a);
        vertex(consumer, pose, x + width.f_82479_, y0, z + width.f_82481_, r, g, b, 0);
        vertex(consumer, pose, x + width.f_82479_, y1, z + width.f_82481_, r, g, b, 0);
        vertex(consumer, pose, x, y1, z, r, g, b, a);
    }

    private static void billboard(VertexConsumer consumer, Matrix4f pose, Vec3 at,
                                  Vec3 right, Vec3 up, double size, float r, float g, float b, float a) {
        // Corners lie at ±size along the given right and up vectors, so the quad faces whatever
        // plane they span.
        Vec3 x = right.m_82490_(size), y = up.m_82490_(size);
        vertex(consumer, pose, at.f_82479_ - x.f_82479_ - y.f_82479_, at.f_82480_ - x.f_82480_ - y.f_82480_, at.f_82481_ - x.f_82481_ - y.f_82481_, r, g, b, a);
        vertex(consumer, pose, at.f_82479_ + x.f_82479_ - y.f_82479_, at.f_82480_ + x.f_82480_ - y.f_82480_, at.f_82481_ + x.f_82481_ - y.f_82481_, r, g, b, a);
        vertex(consumer, pose, at.f_82479_ + x.f_82479_ + y.f_82479_, at.f_82480_ + x.f_82480_ + y.f_82480_, at.f_82481_ + x.f_82481_ + y.f_82481_, r, g, b, a);
        vertex(consumer, pose, at.f_82479_ - x.f_82479_ + y.f_82479_, at.f_82480_ - x.f_82480_ + y.f_82480_, at.f_82481_ - x.f_82481_ + y.f_82481_, r, g, b, a);
    }
}
