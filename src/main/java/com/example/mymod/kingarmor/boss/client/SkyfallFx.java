/*
 * Draws the client-side visuals for a boss's SKYFALL duel move and fires scene refraction rings at
 * the strike and at each shockwave. A client tick handler finds living NewKingBossEntity instances
 * in SKYFALL and fires each refraction slot once per move, keeping the last fired slot per boss in
 * FIRED; the map is emptied when the client level changes. Rendering comes in through the
 * AFTER_WEATHER stage event or ShaderCompat's late hook, and both go through draw. draw builds one
 * Brush around a single GLOW buffer and picks the charge, telegraph and strike phases from the
 * boss's duel age. Seeded Random instances keyed on the move's start tick keep cracks, sparks and
 * lane offsets the same from frame to frame, and a separate GUI overlay adds a full-screen tint
 * and a flash around the strike.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.SkyfallMotion;
import com.example.mymod.kingarmor.boss.ThroneShadowMotion;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects for the king's SKYFALL duel move.
 *
 * <ul>
 *   <li><b>CHARGE (age 0..41):</b> light rays stream toward the axe tip, more of them as the
 *       charge grows, with breath pulses, a glowing star at the tip and a shrinking ground ring.</li>
 *   <li><b>TELEGRAPH (age 36..43):</b> the wave lane ahead of the boss is marked on the ground
 *       with edge lines, a faint fill and chevrons running forward.</li>
 *   <li><b>STRIKE (age 40+):</b> the slam flash, ground cracks and sparks at the impact, the
 *       flame wave running down the lane, and the shockwave rings from {@link SkyfallMotion}.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SkyfallFx {

    private SkyfallFx() {}

    // ==================================================================
    //  Tuning
    // ==================================================================

    /** Number of charge rays. */
    public static final int RAYS = 30;
    /** Shockwave ring lifetime (ticks). */
    public static final int RING_LIFE = 18;

    public static final int LIGHT_LIFE = 30;

    /** Peak alpha of the screen tint during the charge. */
    public static final float MAX_TINT = 0.15f;

    /** Length of a charge ray from the tip. */
    public static final double RAY_DISTANCE = 22.0;
    /**
     * Squared camera distance limit of 96 blocks; bosses farther away are neither drawn nor
     * counted for the screen tint.
     */
    public static final double MAX_DISTANCE_SQR = 9216.0;

    /** Ages at which a charge breath pulse starts. */
    static final int[] BREATHS = {18, 26, 32};

    /** The lane and cracks fade out between these ages. */
    private static final float GONE_FROM = 66.0f, GONE = 78.0f;
    /** Colour used for every ground light. */
    private static final float[] HEAT = {1.0f, 0.19f, 0.025f};

    // ==================================================================
    //  Charge ray geometry — fixed unit directions from the axe tip, built from a
    //  fixed seed so every client draws the same fan.
    // ==================================================================

    private static final Vec3[] DIRECTIONS = new Vec3[RAYS];
    /** Per-ray phase offset so the rays don't move in lockstep. */
    private static final float[] RAY_PHASE = new float[RAYS];
    static {
        // A fixed seed makes the fan the same on every run, so DIRECTIONS and RAY_PHASE are built
        // once here and indexed by ray number during the charge.
        Random rnd = new Random(23445269869841484L);
        for (int idx = 0; idx < RAYS; idx++) {
            // Each ray sits in its own 12-degree slice of the circle, pushed along by up to 0.6 of
            // a slice, so rays spread out without bunching; ray 15, for example, lands between 180
            // and 187.2 degrees.
            double az = Math.PI * 2 * (idx + rnd.nextDouble() * 0.6) / RAYS;
            // Every third ray points steeply upward, the rest stay close to the horizon.
            double skew = (idx % 3 == 0) ? 0.9 + rnd.nextDouble() * 1.6
                                         : 0.05 + rnd.nextDouble() * 0.3;
            // The horizontal part has length 1, so a skew of 0.9 to 2.5 tilts the steep rays about
            // 42 to 68 degrees upward, and 0.05 to 0.35 tilts the others about 3 to 19 degrees.
            DIRECTIONS[idx] = new Vec3(Math.cos(az), skew, Math.sin(az)).m_82541_();
            // The phase is drawn from the same seeded stream right after each direction, so
            // changing the order of these draws changes every later ray.
            RAY_PHASE[idx] = rnd.nextFloat();
        }
    }

    // ==================================================================
    //  State
    // ==================================================================

    /** Last fired refraction slot per boss: duelStartTick * 4 + slot. */
    private static final Map<NewKingBossEntity, Long> FIRED = new WeakHashMap<>();

    /**
     * Level seen on the previous tick; when a different ClientLevel object shows up, FIRED is
     * emptied so keys from the old level cannot hold back rings.
     */
    private static ClientLevel level;

    // ==================================================================
    //  Ticking — refraction rings fire here at tick resolution.
    // ==================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each slot is checked once per client tick rather than
        // once per frame.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // The reference comparison also catches leaving a world, when the new value is null; the
        // map is cleared before the null return below.
        if (lvl != level) {
            level = lvl;
            FIRED.clear();
        }
        if (level == null) return;
        for (Entity e : level.m_104735_()) {
            if (!(e instanceof NewKingBossEntity boss) || !boss.m_6084_()) continue;
            if (boss.duelMove() != RoyalDuelMove.SKYFALL) continue;
            // Partial tick 0 gives the age at whole ticks, which suits the integer trigger ticks
            // checked below.
            float age = boss.duelAge(0.0f);
            Vec3 impact = origin(boss);
            float yaw = boss.duelStrikeYaw();
            // Slots 0..3 = strike, ring0, ring1, ring2. Each fires once, within a
            // 4-tick catch-up window.
            for (int i = 0; i < 4; i++) {
                // Slot 0 triggers at age 40, the strike; slots 1 to 3 trigger at
                // SkyfallMotion.ringTick for rings 0 to 2.
                int at = i == 0 ? 40 : SkyfallMotion.ringTick(i - 1);
                // Keys grow with both the move's start tick and the slot, so a later slot or a
                // later move always compares greater than what was stored before.
                long key = boss.duelStartTick() * 4L + i;
                // Any age from at to at + 4 is accepted, so a slot still fires when a tick arrives
                // late; the stored key then stops it from firing again inside the same window.
                if (age < at || age > at + 4) continue;
                Long done = FIRED.get(boss);
                // A stored key at or above this one means this slot, or a later slot of this or a
                // newer move, has already fired.
                if (done != null && done >= key) continue;
                FIRED.put(boss, key);
                if (i == 0) {
                    // The strike ring sits at distance 0 along the lane from the impact and has
                    // radius 5.
                    SceneRefraction.ring(
                            SkyfallMotion.point(impact, yaw, 0.0), 5.0, 9, 0.9f);
                    continue;
                }
                // Each shockwave ring is placed where the lane front was at its trigger tick and
                // is 1.2 larger than the ring drawn by rings().
                SceneRefraction.ring(
                        SkyfallMotion.point(impact, yaw, SkyfallMotion.progress(at)),
                        SkyfallMotion.ringRadius(i - 1) + 1.2, 7, 0.6f);
            }
        }
    }

    // ==================================================================
    //  Rendering
    // ==================================================================

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws, so the effects are emitted once per frame through
        // this path.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // When world effects are deferred, the late hook below draws instead.
        if (ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld event) {
        // The late hook draws without checking; render hands drawing over to it whenever
        // deferWorldFx is true.
        draw(event.levelPose(), event.camera().m_90583_(), event.partialTick());
    }

    /** The server-recorded impact point of this move, or the boss position if none matches. */
    private static Vec3 origin(NewKingBossEntity boss) {
        CompoundTag tag = boss.duelImpact();
        // The expected strike tick is the move start plus 6 plus 40, and the tag's Tick must equal
        // it exactly.
        long strikeTick = boss.duelStartTick() + 6L + 40L;
        // A tag left over from another move or an earlier SKYFALL fails this check, and the boss's
        // current position is used instead.
        if (tag.m_128451_("Move") == RoyalDuelMove.SKYFALL.ordinal() && tag.m_128454_("Tick") == strikeTick) {
            return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        }
        return boss.m_20182_();
    }

    /**
     * Per-frame drawing state shared by every primitive: the camera-offset matrix, the single GLOW
     * vertex consumer, the camera position used for facing, the camera's left and up axes for
     * billboards, and the level for ground lights.
     */
    record Brush(Matrix4f m, VertexConsumer out, Vec3 camera, Vec3 left, Vec3 up, Level level) {
    }

    /**
     * Shared by both render hooks; it returns before touching any buffer when there is no level or
     * during a shadow pass.
     */
    private static void draw(PoseStack poseStack, Vec3 cam, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (ShaderCompat.shadowPass()) return;

        MultiBufferSource.BufferSource source = FxBuffers.get();
        // The stage matrix is copied and then translated by minus the camera position, so the
        // primitives can pass plain world coordinates.
        Matrix4f mat = new Matrix4f(LevelStageMatrix.forStage(poseStack))
                .translate((float) -cam.f_82479_, (float) -cam.f_82480_, (float) -cam.f_82481_);
        Camera camera = mc.f_91063_.m_109153_();

        try {
            Brush br = new Brush(mat, source.m_6299_(Material.GLOW), cam, new Vec3(camera.m_252775_()),
                    new Vec3(camera.m_253028_()), mc.f_91073_);
            // Counts bosses within range; it goes up before the age check, so at most 16 are
            // looked at per frame, even when some of them draw nothing.
            int drawn = 0;
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof NewKingBossEntity boss) || !boss.m_6084_()) continue;
                if (boss.duelMove() != RoyalDuelMove.SKYFALL) continue;
                if (boss.m_20238_(cam) > MAX_DISTANCE_SQR) continue;
                if (++drawn > 16) break;

                float age = boss.duelAge(partialTick);
                // Negative ages and ages from GONE (78) onward draw nothing; by 78 the lane and
                // cracks have fully faded through linger.
                if (age < 0.0f || age >= GONE) continue;
                // From the strike on, everything stays at the recorded impact origin.
                Vec3 o = age >= 40.0f ? origin(boss)
                        : boss.m_20318_(partialTick);
                // From age 36 the yaw is fixed to the strike yaw so the telegraph, wave and rings
                // share one lane; before that it follows the boss's rotation fields each frame.
                float yaw = age >= 36.0f ? boss.duelStrikeYaw()
                        : Mth.m_14189_(partialTick, boss.f_20884_, boss.f_20883_);
                Vec3 fwd = Vec3.m_82498_(0.0f, yaw);
                // right is fwd turned a quarter turn in the horizontal plane; at() uses it for
                // offsets across the lane.
                Vec3 right = new Vec3(fwd.f_82481_, 0.0, -fwd.f_82479_);
                long epoch = boss.duelStartTick();

                // The age windows overlap: charge runs below 41, telegraph from 36 to 43 and the
                // strike from 40, so between 40 and 41 all three draw while two of them fade.
                if (age < 41.0f) charge(br, tip(boss, age, o, yaw), o, age);
                if (age >= 36.0f && age < 43.0f) telegraph(br, o, fwd, right, age);
                if (age >= 40.0f) {
                    // t counts ticks since the strike; slam uses it directly, while wave and rings
                    // take the full age.
                    float t = age - 40.0f;
                    // Distance 0 gives the lane start at the impact, the same point tick() uses
                    // for the strike refraction ring.
                    Vec3 impact = SkyfallMotion.point(o, yaw, 0.0);
                    GroundLight.draw(mc.f_91073_, impact, 4.5, HEAT,
                            0.95f * GroundLight.decay(t, 30.0), br.out, mat);
                    slam(br, impact, t, epoch);
                    wave(br, o, fwd, right, age, epoch);
                    rings(br, o, fwd, right, age);
                }
            }
        } finally {
            // The GLOW batch is ended even if a primitive throws, so the shared buffer source is
            // not left holding a half-built batch.
            source.m_109912_(Material.GLOW);
        }
    }

    /** Axe tip from the live choreography, or a fixed point above the origin without one. */
    private static Vec3 tip(NewKingBossEntity boss, float age, Vec3 origin, float yaw) {
        // Only a choreography instance for this same move supplies the tip; otherwise the fixed
        // fallback point is used.
        KingChoreo.Instance instance = KingChoreo.instance(boss);
        if (instance != null && instance.move() == RoyalDuelMove.SKYFALL) {
            KingChoreo.Solve sampled = KingChoreo.solve(
                    KingChoreo.sampleAt(instance, age), KingChoreo.Weapon.AXE);
            // The sampled axe tip is placed in the world from the draw origin and yaw, scaled by
            // the throne-shadow scale for the current encounter phase.
            return KingChoreo.world(origin, yaw,
                    (float) ThroneShadowMotion.scale(boss.getEncounterPhase().protectsCombatants()), sampled.tip());
        }
        return origin.m_82520_(0.0, 3.6, 0.0);
    }

    // ==================================================================
    //  1. CHARGE — rays stream toward the tip.
    // ==================================================================

    /** Breath pulse strength 0..1; each pulse from {@link #BREATHS} decays over 9 ticks. */
    static float breath(float age) {
        // The strongest live pulse wins; at age 28, for example, the pulse from 18 has ended and
        // the one from 26 gives exp(-2 / 2.2), about 0.40.
        float bolt = 0.0f;
        for (int breathAt : BREATHS) {
            float since = age - breathAt;
            // Each pulse is cut off after 9 ticks, when exp(-9 / 2.2) has already fallen to about
            // 0.017.
            if (since >= 0 && since < 9)
                bolt = Math.max(bolt, (float) Math.exp(-since / 2.2));
        }
        return bolt;
    }

    /**
     * Builds over ages 0 to 40 and fades over 40 to 41; the tip and ground positions come in from
     * draw.
     */
    private static void charge(Brush br, Vec3 tip, Vec3 ground, float age) {
        // grow runs linearly from 0 at age 0 to 1 at age 40; charge squares it, so at age 20
        // charge is only 0.25.
        float grow = Mth.m_14036_(age / 40.0f, 0.0f, 1.0f);
        float charge = grow * grow;                  // the intensification curve
        float breathPulse = breath(age);
        // gone drops linearly from 1 at age 40 to 0 at 41, which is exactly where draw stops
        // calling this method.
        float gone = age < 40.0f ? 1.0f : 1.0f - (age - 40.0f); // fade out after the strike

        // More rays join as the charge grows.
        int shafts = (int) Math.ceil(RAYS * Math.min(1.0,
                0.3 + grow * 0.9));
        // shafts is ceil(30 * min(1, 0.3 + 0.9 * grow)): 9 rays at age 0, 23 at age 20, and all 30
        // once grow reaches about 0.78, near age 31.
        for (int i = 0; i < shafts; i++) {
            for (int wave = 0; wave < 2; wave++) {
                // The second layer only joins once grow reaches 0.45 (age 18); before that the
                // break skips it for every ray.
                if (wave == 1 && grow < 0.45) break; // second layer only later in the charge
                // sweep cycles from 0 to 1 and speeds up as grow rises; the second layer runs half
                // a cycle ahead, and RAY_PHASE staggers the rays.
                double sweep = (age * (0.028 + grow * 0.07) + RAY_PHASE[i] + 0.5 * wave) % 1.0;
                // The head starts RAY_DISTANCE out at sweep 0 and rushes in to the tip as sweep
                // nears 1; sweep 0.5 puts it about 6.8 blocks from the tip.
                double origin = Math.pow(1.0 - sweep, 1.7) * RAY_DISTANCE;
                double tail = 1.2 + charge * 5.5;
                Vec3 dir = DIRECTIONS[i];
                Vec3 head = tip.m_82549_(dir.m_82490_(origin));
                // The tail trails outward from the head and is capped at RAY_DISTANCE, so it never
                // reaches past the edge of the fan.
                Vec3 tailEnd = tip.m_82549_(dir.m_82490_(Math.min(RAY_DISTANCE, origin + tail)));
                // A ray fades in over the first fifth of its sweep and fades out over the last 3
                // blocks before the tip (from 3.4 down to 0.4), so rays neither pop in nor pop
                // out.
                float fade = (0.15f + 0.6f * charge + 0.35f * breathPulse)
                        * (float) Math.min(1.0, sweep * 5.0)
                        * (float) Mth.m_14008_((origin - 0.4) / 3.0, 0.0, 1.0)
                        * gone;
                // Wide halo first, then the thin core.
                streak(br, tailEnd, head, 0.015f, 0.040f + 0.03f * charge,
                        heat(0.25f), 0.0f, heat(0.50f + 0.20f * grow), fade * 0.3f);
                streak(br, tailEnd, head, 0.005f, 0.014f + 0.014f * charge,
                        heat(0.30f), 0.0f, heat(0.70f + 0.15f * grow), fade);
            }
        }
        // The charged tip glows.
        float starGrow = 0.16f + 0.30f * charge + 0.22f * breathPulse;
        // The outer disc is 2.2 times the star size; both discs swell with charge and breath and
        // vanish with gone.
        glow(br, tip, starGrow * 2.2, heat(0.45f), (0.12f + 0.22f * charge + 0.20f * breathPulse) * gone);
        glow(br, tip, starGrow, heat(0.85f), (0.45f + 0.30f * charge) * gone);
        // From age 34 a star glint grows at the tip.
        if (age >= 34.0f) {
            // lock rises from 0 at age 34 to 1 at age 40, so the glint reaches 2.2 blocks long
            // just as the strike lands.
            float lock = Mth.m_14036_((age - 36.0f + 2.0f) / 6.0f, 0.0f, 1.0f) * gone;
            star(br, tip, 0.8 + 1.4 * lock, 0.025f + 0.020f * lock,
                    heat(0.90f), 0.60f * lock);
        }
        // The ground ring shrinks toward the boss as the charge completes.
        double lockRadius = 3.4 - 1.9 * grow;
        // The ring radius shrinks from 3.4 at age 0 to 1.5 at age 40, and the inner ring follows
        // at 0.6 of it.
        groundRing(br, ground, lockRadius, 0.22,
                heat(0.45f + 0.35f * grow), (0.12f + 0.45f * charge + 0.35f * breathPulse) * gone);
        groundRing(br, ground, lockRadius * 0.6, 0.10,
                heat(0.75f), (0.08f + 0.30f * charge + 0.20f * breathPulse) * gone);
        // The ground light widens from 2.5 to 4 blocks as the charge grows.
        GroundLight.draw(br.level, ground, 2.5 + 1.5 * grow,
                HEAT, (0.15f + 0.45f * charge + 0.20f * breathPulse) * gone, br.out, br.m);
    }

    // ==================================================================
    //  2. TELEGRAPH — the wave lane marked on the ground.
    // ==================================================================

    private static void telegraph(Brush br, Vec3 o, Vec3 fwd, Vec3 right, float age) {
        // length eases out over ages 36 to 39: age 37 gives 16 * (1 - (2/3)^3), about 11.3 blocks,
        // and age 39 gives the full 16.
        double length = 16.0 * (1.0 - Math.pow(1.0f - Mth.m_14036_((age - 36.0f) / 3.0f, 0.0f, 1.0f), 3.0));
        // Alpha climbs from 0.4 at age 36 to 0.75 at 40, then falls to 0 at 43, where draw stops
        // calling this method.
        float a = age < 40.0f ? 0.4f + 0.35f * (age - 36.0f) / 4.0f
                              : 0.75f * (1.0f - (age - 40.0f) / 3.0f);
        // At age 36 the length is 0, so the first frame of the window draws nothing.
        if (a <= 0 || length < 0.05) return;
        // The lane starts 1 block ahead of the origin, the same front offset wave and rings use.
        double near = 1.0, far = near + length;
        double width = 1.2;
        // Edge lines on both sides of the lane.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 i = at(o, fwd, right, side * width, 0.06, near);
            Vec3 j = at(o, fwd, right, side * width, 0.06, far);
            // Each edge gets a narrow bright line and a wider faint halo, both dimmer at the far
            // end.
            band(br, i, j, 0.05, heat(0.85f), a, heat(0.50f), a * 0.35f);
            band(br, i, j, 0.20, heat(0.50f), a * 0.25f, heat(0.40f), a * 0.08f);
        }
        // The fill is even across the lane and fades from 0.12 to 0.04 of the alpha along its
        // length.
        flat(br, at(o, fwd, right, 0, 0.05, near),
                at(o, fwd, right, 0, 0.05, far), width, heat(0.40f),
                a * 0.12f, a * 0.04f);
        // Chevrons running forward along the lane.
        for (int n = 0; n < 8; n++) {
            // The fractional part of (age - 36) * 0.9 slides the chevrons forward 1.8 blocks per
            // tick and wraps every 2 blocks, so they loop; at age 37 the first one sits at 1 + 0.9
            // * 2 = 2.8.
            double z = near + (n + (age - 36.0f) * 0.9 % 1.0) * 2.0;
            if (z > far) break;
            // Chevrons dim toward the far end and would reach 0 at 16 blocks past the lane start.
            float ch = a * 0.55f * (float) (1.0 - (z - near) / 16.0);
            // Each chevron is two bands meeting on the centre line, each starting 0.6 behind at
            // 0.7 of the edge offset on its own side.
            band(br, at(o, fwd, right, -width * 0.7, 0.06, z - 0.6),
                    at(o, fwd, right, 0, 0.06, z), 0.04, heat(0.8f), ch, heat(0.8f), ch);
            band(br, at(o, fwd, right, width * 0.7, 0.06, z - 0.6),
                    at(o, fwd, right, 0, 0.06, z), 0.04, heat(0.8f), ch, heat(0.8f), ch);
        }
    }

    // ==================================================================
    //  3. STRIKE — slam, flame wave and rings.
    // ==================================================================

    /** The impact: flash, a falling slash, an expanding ring, then cracks and sparks. */
    private static void slam(Brush br, Vec3 impact, float t, long epoch) {
        // For 4 ticks a flash disc grows from 1.6 blocks and fades with the square of the time
        // left, over a fixed 5.5-block haze.
        if (t < 4) {
            float s = 1.0f - t / 4.0f;
            glow(br, impact.m_82520_(0, 0.6, 0), 1.6 + t * 1.1, heat(1.0f), s * s);
            glow(br, impact.m_82520_(0, 0.6, 0), 5.5, heat(0.6f), 0.35f * s);
        }
        if (t < 7) {
            float d = 1.0f - t / 7.0f;
            // A vertical slash stands on the impact; its top falls from 6 to 2 blocks up and its
            // base narrows from 0.7 to 0 over 7 ticks.
            streak(br, impact, impact.m_82520_(0, 2.0f + 4.0f * d, 0),
                    0.7f * d, 0.04f, heat(1.0f), 0.85f * d, heat(0.6f), 0.0f);
        }
        if (t < 11) {
            // w eases out over 11 ticks, so the ring races outward and then slows: the radius goes
            // from 0.4 to 8.4 while its band thins from 0.65 to 0.10.
            double w = 1.0 - Math.pow(1.0f - t / 11.0f, 3.0);
            groundRing(br, impact, 0.4 + 8.0 * w, 0.55 * (1 - w) + 0.10,
                    heat(1.0f - (float) w * 0.6f), (1.0f - t / 11.0f) * 0.95f);
        }
        // Cracks and sparks are called on every frame and stop on their own: cracks at linger 0,
        // 38 ticks after the strike, and each spark at its own life.
        cracks(br, impact, t, epoch);
        sparks(br, impact, t, epoch);
    }

    /**
     * Ground cracks — 9 polylines of 4 kinked segments from the impact point, growing out
     * over the first 2.5 ticks and cooling afterwards; seeded per move so every client agrees.
     */
    private static void cracks(Brush br, Vec3 impact, float t, long epoch) {
        // linger expects a duel age, so t is shifted back by 40; the cracks fade out between 26
        // and 38 ticks after the strike.
        float linger = linger(t + 40.0f);
        if (linger <= 0) return;
        float grow = Math.min(1.0f, t / 2.5f);
        float cool = (float) Math.exp(-t / 14.0f);
        // A fresh Random with the move's seed is made on every frame, so the same crack layout is
        // redrawn each time.
        Random rnd = new Random(epoch * 0x9E3779B97F4A7C15L + 1);
        int lines = 9;
        for (int l = 0; l < lines; l++) {
            // Each of the 9 cracks starts in its own slice of the circle, jittered by up to 0.7 of
            // a slice.
            double az = Math.PI * 2 * (l + rnd.nextDouble() * 0.7) / lines;
            double len = 2.0 + rnd.nextDouble() * 2.8;
            double[] kink = new double[4];
            // All kinks are drawn before any segment is placed, so a crack that has only partly
            // grown already uses its final random values.
            for (int s = 0; s < 4; s++) kink[s] = (rnd.nextDouble() - 0.5) * 0.9;
            Vec3 prev = impact.m_82520_(0, 0.05, 0);
            for (int s = 0; s < 4; s++) {
                double at = (s / 4.0), next = (s + 1) / 4.0;
                // Segment s starts at s/4 of the crack; segments that grow has not reached yet end
                // the loop.
                if (at >= grow) break;
                // The kinks add up, so each segment turns relative to the one before it rather
                // than to the first heading.
                az += kink[s];
                Vec3 nx = prev.m_82520_(Math.cos(az) * len / 4.0, 0, Math.sin(az) * len / 4.0);
                // The growing segment is cut at grow; with grow 0.6, for example, segment 2 is
                // drawn 40 percent of the way from its start to nx.
                Vec3 draw = next > grow
                    ? prev.m_82549_(nx.m_82546_(prev).m_82490_((grow - at) / (next - at))) : nx;
                // Heat drops by 45 percent from the impact to the crack tip, and the whole crack
                // cools with exp(-t / 14).
                float heat = cool * (1.0f - (float) at * 0.45f);
                float heatNext = cool * (1.0f - (float) next * 0.45f);
                double w = 0.09 * (1.0 - at * 0.7);
                // Wide halo first, then the bright core.
                band(br, prev, draw, w * 2.4, heat(heat * 0.8f), linger * 0.4f,
                        heat(heatNext * 0.8f), linger * 0.3f);
                band(br, prev, draw, w * 0.6, heat(Math.min(1f, heat + 0.25f)),
                        linger * 1.0f, heat(Math.min(1f, heatNext + 0.25f)),
                        linger * 0.85f);
                prev = nx;
            }
        }
    }

    /** 40 ember sparks thrown up and out from the impact, falling back under gravity. */
    private static void sparks(Brush br, Vec3 impact, float t, long epoch) {
        // The seed depends only on the move start, so each spark follows the same path on every
        // frame.
        Random rnd = new Random(epoch * 31L + 5L);
        for (int s = 0; s < 40; s++) {
            double az = rnd.nextDouble() * 2 * Math.PI;
            double spread = 0.12 + rnd.nextDouble() * 0.3;
            double up = 0.22 + rnd.nextDouble() * 0.42;
            double life = 12 + rnd.nextDouble() * 14;
            // All four random values are drawn before this check, so a spark that has died does
            // not shift the values of the sparks after it.
            if (t >= life) continue;
            Vec3 p0 = spark(impact, az, spread, up, t);
            // The tail is the same trajectory a little earlier.
            Vec3 p1 = spark(impact, az, spread, up, Math.max(0, t - 1.6));
            // Sparks that have fallen back below the impact height are hidden even while they
            // still have life left.
            if (p0.f_82480_ < impact.f_82480_) continue;         // no sparks below the floor
            float pr = (float) (t / life);
            streak(br, p1, p0, 0.012f, 0.035f, heat(0.40f), 0.0f,
                    heat(1.0f - pr * 0.7f), (1.0f - pr));
        }
    }

    private static Vec3 spark(Vec3 impact, double az, double spread, double up, double t) {
        // reach eases toward 6 times spread, so a spread of 0.3 settles about 1.8 blocks out; with
        // up 0.3 the height peaks near t 4.3 and is at 0.3 + 3 - 3.5 = -0.2 by t 10.
        double reach = (1.0 - Math.exp(-t / 6.0)) * 6.0 * spread;
        return impact.m_82520_(Math.cos(az) * reach,
                0.30 + up * t - 0.035 * t * t, Math.sin(az) * reach);
    }

    /** The flame wave running down the lane behind its front, with a flame wall at the front. */
    private static void wave(Brush br, Vec3 o, Vec3 fwd, Vec3 right, float age, long epoch) {
        // prog is how far the front has run, measured from the fixed offset of 1 block ahead of o.
        double prog = SkyfallMotion.progress(age);
        double front = 1.0;
        float linger = linger(age);

        // Burning lane behind the front, cooling segment by segment.
        for (double s = 0.0; s < prog && linger > 0.0f; s += 0.5) {
            // Segments are 0.5 long, and the last one is cut at prog; each end takes its heat from
            // when the front passed it.
            double e = Math.min(prog, s + 0.5);
            // With rate 7, a point 3 blocks down has cooled to exp(-2 / 7), about 0.75, by age 45.
            float c0 = cooled(age, s, 7.0f);
            float c1 = cooled(age, e, 7.0f);
            Vec3 from = at(o, fwd, right, 0.0, 0.05, front + s);
            Vec3 to = at(o, fwd, right, 0.0, 0.05, front + e);
            // The wide band grows wider and brighter with heat; the core stays 0.22 wide and keeps
            // at least 0.35 of linger.
            band(br, from, to, 0.55 + 0.6 * Math.max(c0, c1), heat(c0 * 0.85f),
                    0.45f * linger * (0.3f + c0), heat(c1 * 0.85f), 0.45f * linger * (0.3f + c1));
            band(br, from, to, 0.22, heat(Math.min(1.0f, c0 + 0.15f)), linger * (0.35f + 0.65f * c0),
                    heat(Math.min(1.0f, c1 + 0.15f)), linger * (0.35f + 0.65f * c1));
        }

        // Lateral offsets for the crack line and the lane fires, seeded per move.
        Random rnd = new Random(epoch * 2685821657736338717L + 3L);
        // lat has 18 entries; the crack line reads up to lat[i + 1], and the fires read lat[0] to
        // lat[15].
        double[] lat = new double[18];
        for (int i = 0; i < lat.length; i++) {
            lat[i] = (rnd.nextDouble() - 0.5) * 0.55;
        }
        // A wandering crack line down the lane.
        for (int i = 0; i < prog && linger > 0.0f; i++) {
            // end is cut at prog, and side moves from lat[i] toward lat[i + 1] by the part of the
            // segment already reached, so the tip of the line moves smoothly as the front
            // advances.
            double end = Math.min(prog, i + 1);
            double side = Mth.m_14139_((float) (end - i), lat[i], lat[i + 1]);
            // The crack line cools with rate 16, so it stays hot longer than the lane bands, which
            // cool at rate 7.
            float c0 = cooled(age, i, 16.0f);
            float c1 = cooled(age, end, 16.0f);
            band(br, at(o, fwd, right, lat[i], 0.07, front + i), at(o, fwd, right, side, 0.07, front + end), 0.05,
                    heat(0.4f + 0.6f * c0), linger, heat(0.4f + 0.6f * c1), linger);
        }
        // Small fires and rising embers along the lane, lit as the front passes.
        for (int i = 0; i < 16; i++) {
            // Fires sit 2.2 times farther to the side than the crack line, within about 0.6 of the
            // centre.
            double offset = lat[i] * 2.2;
            double dist = i + 0.5;
            // Fire i stands 0.5 + i blocks down the lane; it is skipped until prog reaches it and
            // again from 14 ticks after the front passed.
            float since = (float) (age - 40.0f - dist / 1.0);
            if (dist > prog || since > 14.0f) continue;
            float fade = (float) Math.exp(-since / 5.0f);
            // The flame height differs per fire through |sin(i * 2.7)|, shrinks with fade and
            // follows flicker.
            flame(br, at(o, fwd, right, offset, 0.05, front + dist),
                    (0.6 + 0.7 * Math.abs(Math.sin(i * 2.7))) * fade * flicker(age, i), 0.3,
                    heat(0.55f + 0.4f * fade), 0.7f * fade);
            // Each ember rises 0.11 blocks per tick from 0.2 up while swaying sideways, drawn as a
            // short upward streak.
            Vec3 ember = at(o, fwd, right, offset + Math.sin(since * 0.4 + i) * 0.25, 0.2 + since * 0.11,
                    front + dist);
            streak(br, ember.m_82520_(0.0, -0.25, 0.0), ember, 0.01f, 0.025f, heat(0.4f), 0.0f, heat(0.85f),
                    0.8f * (1.0f - since / 14.0f));
        }

        // The flame wall at the front, fading out between ages 56 and 59.
        if (age > 59.0f) return;
        // The wall keeps full strength up to age 56 and fades linearly to 0 at 59; after 59 the
        // method returns before drawing it.
        float wall = age <= 56.0f ? 1.0f : 1.0f - (age - 56.0f) / 3.0f;
        double half = 1.2;
        // The wall stands at the front itself, 1 + prog blocks ahead of o.
        double head = front + prog;
        GroundLight.draw(br.level, at(o, fwd, right, 0.0, 0.0, head), 2.6, HEAT, 0.75f * wall, br.out, br.m);
        band(br, at(o, fwd, right, -half, 0.07, head), at(o, fwd, right, half, 0.07, head), 0.3, heat(1.0f), wall,
                heat(1.0f), wall);
        for (int i = 0; i < 9; i++) {
            // Nine flames are spaced evenly from -1.2 to 1.2 across the lane; edge makes the outer
            // ones 0.55 of the centre one's height.
            double x = -half + half * 2.0 * i / 8.0;
            float edge = 1.0f - (float) Math.abs(x / half) * 0.45f;
            float flick = flicker(age, i);
            double height = (1.5 + 0.7 * Math.abs(Math.sin(i * 1.9))) * edge * flick * wall;
            flame(br, at(o, fwd, right, x, 0.05, head), height, 0.42, heat(0.6f), 0.8f * wall);
            flame(br, at(o, fwd, right, x, 0.05, head), height * 0.55, 0.24, heat(1.0f), 0.75f * wall);
            // A third, smaller flame sits 0.7 behind the front and slightly inward, giving the
            // wall depth.
            flame(br, at(o, fwd, right, x * 0.85, 0.05, head - 0.7), height * 0.6, 0.36, heat(0.5f), 0.55f * wall);
        }
    }

    /** Heat 0..1 of a lane point: full until the front reaches it, then decaying. */
    private static float cooled(float age, double dist, float rate) {
        // The front is taken to move 1 block per tick from age 40, so since is how long ago it
        // passed dist; points it has not reached yet stay at full heat 1.
        float since = (float) (age - 40.0f - dist / 1.0);
        return since < 0.0f ? 1.0f : (float) Math.exp(-since / rate);
    }

    private static float linger(float age) {
        // Stays 1 until GONE_FROM (66), then falls linearly to 0 at GONE (78); age 72, for
        // example, gives 0.5.
        return 1.0f - Mth.m_14036_((age - GONE_FROM) / (GONE - GONE_FROM), 0.0f, 1.0f);
    }

    private static float flicker(float age, int seed) {
        // The seed shifts both phase terms, so neighbouring flames do not flicker together.
        return 0.72f + 0.18f * Mth.m_14031_(age * 1.7f + seed * 2.3f) + 0.1f * Mth.m_14031_(age * 3.1f + seed * 5.1f);
    }

    /** The three shockwave rings along the lane, each with a ring of flames. */
    private static void rings(Brush br, Vec3 o, Vec3 fwd, Vec3 right, float age) {
        for (int i = 0; i < 3; i++) {
            // t counts ticks since this ring's trigger; each ring is drawn only for RING_LIFE
            // ticks after it.
            float t = age - SkyfallMotion.ringTick(i);
            if (t < 0.0f || t >= RING_LIFE) continue;
            // Ring i sits where the front was at its trigger tick, 1 block plus progress along the
            // lane, the same place tick() uses for its refraction ring.
            Vec3 center = at(o, fwd, right, 0.0, 0.05, 1.0 + SkyfallMotion.progress(SkyfallMotion.ringTick(i)));
            double radius = SkyfallMotion.ringRadius(i);
            // The drawn radius eases out to full over 4 ticks; at t 2 it is 1 - 0.5^3 = 0.875 of
            // radius.
            double r = radius * (1.0 - Math.pow(1.0f - Math.min(1.0f, t / 4.0f), 3.0));
            // Full opacity for 10 ticks, then linear to 0 at 18, which is RING_LIFE.
            float fade = t < 10.0f ? 1.0f : 1.0f - (t - 10.0f) / 8.0f;
            float hot = (float) Math.exp(-t / 6.0f);
            GroundLight.draw(br.level, center, radius + 1.0, HEAT, 0.8f * fade * (0.4f + 0.6f * hot), br.out,
                    br.m);
            groundRing(br, center, r, 0.4, heat(0.4f + 0.6f * hot), 0.95f * fade);
            if (t < 3.0f) {
                glow(br, center.m_82520_(0.0, 0.5, 0.0), radius * 0.9, heat(1.0f), (1.0f - t / 3.0f) * 0.85f);
            }
            // Flame height rises over 3 ticks to radius * 2.6 / 3.2, then decays with exp(-(t - 3)
            // / 5).
            double flameHeight = radius / 3.2 * 2.6 * (t < 3.0f ? t / 3.0f : Math.exp(-(t - 3.0f) / 5.0f));
            // About 10 flames per block of radius, spaced evenly; adding i radians to each angle
            // keeps the three rings' flames out of line.
            int count = (int) Math.round(10.0 * radius);
            for (int n = 0; n < count; n++) {
                double az = Math.PI * 2 * n / count + i;
                Vec3 p = center.m_82520_(Math.cos(az) * r, 0.0, Math.sin(az) * r);
                float flick = flicker(age, n * 3 + i);
                flame(br, p, flameHeight * flick, 0.4, heat(0.35f + 0.4f * hot), 0.75f * fade);
                flame(br, p, flameHeight * flick * 0.5, 0.22, heat(1.0f), 0.65f * fade * hot);
            }
        }
    }

    // ==================================================================
    //  Primitives
    // ==================================================================

    /** A point {@code side} to the right, {@code up} above and {@code forward} ahead of {@code o}. */
    private static Vec3 at(Vec3 o, Vec3 fwd, Vec3 right, double side, double up, double forward) {
        // Height ignores fwd and right, so lane points stay at o's height plus up.
        return new Vec3(o.f_82479_ + right.f_82479_ * side + fwd.f_82479_ * forward, o.f_82480_ + up,
                o.f_82481_ + right.f_82481_ * side + fwd.f_82481_ * forward);
    }

    /** Fire colour ramp: dark red at 0, orange in the middle, pale yellow at 1. */
    static float[] heat(float h) {
        // Input is clamped first; h = 0.45 falls in the middle band with k = 0.5 and gives (0.96,
        // 0.35, 0.0775). Each call returns a new array.
        float c = Mth.m_14036_(h, 0.0f, 1.0f);
        if (c > 0.6f) {
            float k = (c - 0.6f) / 0.4f;
            return new float[]{1.0f, 0.5f + 0.43f * k, 0.12f + 0.6f * k};
        }
        if (c > 0.3f) {
            float k = (c - 0.3f) / 0.3f;
            return new float[]{0.92f + 0.08f * k, 0.2f + 0.3f * k, 0.035f + 0.085f * k};
        }
        float k = c / 0.3f;
        return new float[]{0.4f + 0.52f * k, 0.035f + 0.165f * k, 0.01f + 0.025f * k};
    }

    /**
     * Alpha is clamped to 0..1 before it is written; colour components are passed on as given.
     */
    static void vertex(Brush br, Vec3 p, float[] color, float alpha) {
        br.out.m_252986_(br.m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0.0f, 1.0f)).m_5752_();
    }

    /** A camera-facing ribbon between two points with its own width, colour and alpha at each end. */
    static void streak(Brush br, Vec3 from, Vec3 to, float fromWidth, float toWidth,
                       float[] fromColor, float fromAlpha, float[] toColor, float toAlpha) {
        if (fromAlpha <= 0.0f && toAlpha <= 0.0f) return;
        Vec3 side = to.m_82546_(from).m_82537_(br.camera.m_82546_(from));
        // A near-zero side vector, as from a zero-length segment, gives no usable width, so the
        // streak is skipped.
        if (side.m_82556_() < 1e-10) return;
        Vec3 n = side.m_82541_();
        // The vertices go around the quad, out along one side and back along the other, so each
        // end keeps its own width, colour and alpha.
        vertex(br, from.m_82549_(n.m_82490_(fromWidth)), fromColor, fromAlpha);
        vertex(br, to.m_82549_(n.m_82490_(toWidth)), toColor, toAlpha);
        vertex(br, to.m_82546_(n.m_82490_(toWidth)), toColor, toAlpha);
        vertex(br, from.m_82546_(n.m_82490_(fromWidth)), fromColor, fromAlpha);
    }

    /** A camera-facing disc fading from the centre to its rim. */
    static void glow(Brush br, Vec3 c, double radius, float[] color, float alpha) {
        if (alpha <= 0.0f || radius <= 0.0) return;
        // Each of the 14 slices is a quad with the centre repeated, which in QUADS mode gives a
        // triangle from the bright centre to the clear rim.
        for (int i = 0; i < 14; i++) {
            double a0 = i * 2 * Math.PI / 14.0;
            double a1 = (i + 1) * 2 * Math.PI / 14.0;
            // The rim is built on the camera's left and up axes from the brush, so the disc always
            // faces the viewer.
            Vec3 p0 = c.m_82549_(br.left.m_82490_(Math.cos(a0) * radius))
                    .m_82549_(br.up.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = c.m_82549_(br.left.m_82490_(Math.cos(a1) * radius))
                    .m_82549_(br.up.m_82490_(Math.sin(a1) * radius));
            vertex(br, c, color, alpha);
            vertex(br, p0, color, 0.0f);
            vertex(br, p1, color, 0.0f);
            vertex(br, c, color, alpha);
        }
    }

    /** A four-point star glint: long screen-axis spikes plus shorter diagonal ones. */
    private static void star(Brush br, Vec3 c, double length, float width, float[] color, float alpha) {
        // The diagonal spikes run halfway between the camera's left and up axes.
        Vec3 diagA = br.left.m_82549_(br.up).m_82541_();
        Vec3 diagB = br.left.m_82546_(br.up).m_82541_();
        for (Vec3 axis : new Vec3[]{br.left, br.up, diagA, diagB}) {
            // Identity, not equality, picks out the two screen-axis spikes; they get full length,
            // width and alpha, while the diagonals get 0.45 of the length and 0.6 of the width and
            // alpha.
            boolean main = axis == br.left || axis == br.up;
            double reach = main ? length : length * 0.45;
            for (int sign = -1; sign <= 1; sign += 2) {
                // Each spike starts at the centre with its alpha and tapers to zero width and zero
                // alpha at its end.
                streak(br, c, c.m_82549_(axis.m_82490_(sign * reach)), width * (main ? 1.0f : 0.6f), 0.0f, color,
                        alpha * (main ? 1.0f : 0.6f), color, 0.0f);
            }
        }
    }

    /** A flat ground band, bright along its centre line and fading to both edges. */
    static void band(Brush br, Vec3 from, Vec3 to, double width, float[] fromColor, float fromAlpha,
                     float[] toColor, float toAlpha) {
        Vec3 dir = to.m_82546_(from);
        // side is the horizontal perpendicular of the segment, so the band lies flat; a vertical
        // or zero-length segment has none and is skipped.
        Vec3 side = new Vec3(dir.f_82481_, 0.0, -dir.f_82479_);
        if (side.m_82556_() < 1e-10) return;
        Vec3 off = side.m_82541_().m_82490_(width);
        // Two quads share the centre line: the outer edges get alpha 0 and the centre the given
        // alphas, which makes the middle bright.
        vertex(br, from.m_82549_(off), fromColor, 0.0f);
        vertex(br, to.m_82549_(off), toColor, 0.0f);
        vertex(br, to, toColor, toAlpha);
        vertex(br, from, fromColor, fromAlpha);
        vertex(br, from, fromColor, fromAlpha);
        vertex(br, to, toColor, toAlpha);
        vertex(br, to.m_82546_(off), toColor, 0.0f);
        vertex(br, from.m_82546_(off), fromColor, 0.0f);
    }

    /** A flat ground quad of even alpha across its width. */
    private static void flat(Brush br, Vec3 from, Vec3 to, double width, float[] color, float fromAlpha,
                             float toAlpha) {
        Vec3 dir = to.m_82546_(from);
        Vec3 side = new Vec3(dir.f_82481_, 0.0, -dir.f_82479_);
        if (side.m_82556_() < 1e-10) return;
        Vec3 off = side.m_82541_().m_82490_(width);
        // Unlike band, both edges keep the full alpha, so the fill is even across its width.
        vertex(br, from.m_82549_(off), color, fromAlpha);
        vertex(br, to.m_82549_(off), color, toAlpha);
        vertex(br, to.m_82546_(off), color, toAlpha);
        vertex(br, from.m_82546_(off), color, fromAlpha);
    }

    /** A ground ring at {@code center} of radius {@code radius}, fading over {@code swing} on each side. */
    static void groundRing(Brush br, Vec3 center, double radius, double swing, float[] color, float alpha) {
        if (alpha <= 0.0f || radius <= 0.0) return;
        // Segments scale with radius at 14 per block, clamped to 24..96; radius 3.4 gives 47, and
        // radius 8.4 hits the cap of 96.
        int segments = Mth.m_14045_((int) (radius * 14.0), 24, 96);
        // The inner edge is clamped at 0, so a small ring with a wide swing fills in as a disc
        // instead of folding over.
        double inner = Math.max(0.0, radius - swing);
        double outer = radius + swing;
        for (int i = 0; i < segments; i++) {
            double a0 = i * 2 * Math.PI / segments;
            double a1 = (i + 1) * 2 * Math.PI / segments;
            double cos0 = Math.cos(a0);
            double sin0 = Math.sin(a0);
            double cos1 = Math.cos(a1);
            double sin1 = Math.sin(a1);
            Vec3 in0 = center.m_82520_(cos0 * inner, 0.0, sin0 * inner);
            Vec3 in1 = center.m_82520_(cos1 * inner, 0.0, sin1 * inner);
            Vec3 mid0 = center.m_82520_(cos0 * radius, 0.0, sin0 * radius);
            Vec3 mid1 = center.m_82520_(cos1 * radius, 0.0, sin1 * radius);
            Vec3 out0 = center.m_82520_(cos0 * outer, 0.0, sin0 * outer);
            Vec3 out1 = center.m_82520_(cos1 * outer, 0.0, sin1 * outer);
            // The inner quad fades from 0 at inner to alpha on the middle circle, and the outer
            // quad fades back to 0 at outer.
            vertex(br, in0, color, 0.0f);
            vertex(br, in1, color, 0.0f);
            vertex(br, mid1, color, alpha);
            vertex(br, mid0, color, alpha);
            vertex(br, mid0, color, alpha);
            vertex(br, mid1, color, alpha);
            vertex(br, out1, color, 0.0f);
            vertex(br, out0, color, 0.0f);
        }
    }

    /** A vertical flame tongue facing the camera, {@code height} tall and {@code width} wide. */
    static void flame(Brush br, Vec3 base, double height, double width, float[] color, float alpha) {
        // Flames that are invisible or under 0.02 tall are skipped.
        if (alpha <= 0.0f || height <= 0.02) return;
        Vec3 toCam = br.camera.m_82546_(base);
        // The width axis is horizontal and lies across the view direction, so the tongue turns to
        // face the camera while staying upright.
        Vec3 side = new Vec3(toCam.f_82481_, 0.0, -toCam.f_82479_);
        if (side.m_82556_() < 1e-10) return;
        Vec3 off = side.m_82541_().m_82490_(width);
        Vec3 top = base.m_82520_(0.0, height, 0.0);
        Vec3 belly = base.m_82520_(0.0, height * 0.3, 0.0);
        float[] tipColor = heat(0.35f);
        // Two quads form a kite: clear base corners at 0.6 width, full width at 30 percent of the
        // height with 0.4 alpha, and a clear heat(0.35) tip.
        vertex(br, base.m_82546_(off.m_82490_(0.6)), color, 0.0f);
        vertex(br, belly.m_82546_(off), color, alpha * 0.4f);
        vertex(br, top, tipColor, 0.0f);
        vertex(br, base, color, alpha);
        vertex(br, base, color, alpha);
        vertex(br, top, tipColor, 0.0f);
        vertex(br, belly.m_82549_(off), color, alpha * 0.4f);
        vertex(br, base.m_82549_(off.m_82490_(0.6)), color, 0.0f);
    }

    /**
     * Subclassing RenderType lets GLOW be built from its inherited state fields; the private
     * constructor only satisfies the superclass and is not called here.
     */
    static final class Material extends RenderType {
        /**
         * Named fantasyweapons_skyfall, drawn as QUADS and sent to the Bloom.output() target; draw
         * ends this batch at the end of every frame.
         */
        static final RenderType GLOW = m_173215_(
                "fantasyweapons_skyfall", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 131072, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Material.f_173091_)
                        .m_110685_(Material.f_110136_)
                        .m_110663_(Material.f_110113_)
                        .m_110661_(Material.f_110110_)
                        .m_110687_(Material.f_110115_)
                        .m_110675_(Bloom.output())
                        .m_110691_(false));

        private Material(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }
    }

    /**
     * Registered on the MOD bus, where Forge posts RegisterGuiOverlaysEvent.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Registered below all other overlays, so HUD elements draw on top of the tint.
            event.registerBelowAll("skyfall_tint", (gui, graphics, pt, w, h) -> {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
                // Setting the environment variable FW_SKYFALL_TINT to 0 turns the overlay off.
                if ("0".equals(System.getenv("FW_SKYFALL_TINT"))) return;
                float tint = 0.0f;
                float flash = 0.0f;
                for (Entity e : mc.f_91073_.m_104735_()) {
                    if (!(e instanceof NewKingBossEntity boss) || !boss.m_6084_()) continue;
                    if (boss.duelMove() != RoyalDuelMove.SKYFALL) continue;
                    if (boss.m_20238_(mc.f_91063_.m_109153_().m_90583_()) > MAX_DISTANCE_SQR) continue;
                    // Uses the overlay's partial tick, so the tint moves smoothly between ticks.
                    float duelAge = boss.duelAge(pt);
                    // Dark red tint rising toward the strike, fading after it.
                    if (duelAge >= 30.0f && duelAge <= 46.0f) {
                        // The tint ramps from 0 at age 30 to MAX_TINT at 40, then back to 0 at 46;
                        // age 35, for example, gives 0.075, an alpha byte of 19.
                        tint = Math.max(tint, MAX_TINT * (duelAge < 40.0f ? (duelAge - 30.0f) / 10.0f
                                : 1.0f - (duelAge - 40.0f) / 6.0f));
                    }
                    // Short pale flash at the strike.
                    if (duelAge >= 40.0f && duelAge < 43.0f) {
                        // The flash peaks at 0.14 at age 40 and is about 0.093 at 41; the
                        // strongest boss wins for both tint and flash.
                        flash = Math.max(flash, 0.14f * (1.0f - (duelAge - 40.0f) / 3.0f));
                    }
                }
                // Alpha goes into the top byte and the fixed RGB into the low three, so the
                // strength of each fill comes from tint or flash alone.
                if (tint > 0.0f) graphics.m_280509_(0, 0, w, h, (int) (tint * 255.0f) << 24 | 0x5a1206);
                if (flash > 0.0f) graphics.m_280509_(0, 0, w, h, (int) (flash * 255.0f) << 24 | 0xfff0d0);
            });
        }
    }
}
