package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Renders the Divine Aspect's herd: a few goats and one colossal goat drawn
 * with the vanilla goat model around the owner of an aspect stomp.
 *
 * The herd is purely client-side animation. It forms around the owner,
 * follows them in formation, circles them during the strike phase while the
 * colossus rears and slams, and runs off and fades when the stomp ends.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiDivineAspectRenderer {

    static {
        // Runs once at class load, so the render hook is handed to ShaderCompat as well as
        // subscribed on the event bus. The skipStage check at the top of onRenderLevel pairs with
        // it.
        ShaderCompat.replayInLatePass(OchokochiDivineAspectRenderer::onRenderLevel);
    }

    private static final ResourceLocation GOAT_TEXTURE =
            new ResourceLocation("textures/entity/goat/goat.png");
    /** Texture scrolled over the body by the energy-swirl layer. */
    private static final ResourceLocation SWIRL_TEXTURE =
            new ResourceLocation("textures/entity/creeper/creeper_armor.png");
    /**
     * Compared against squared distance: 72 blocks from the camera.
     */
    private static final double MAX_DISTANCE_SQR = 72.0 * 72.0;
    /** Rise-in time of a beast. */
    private static final int SUMMON_TICKS = 10;
    /** Fade-out time of a beast. */
    private static final int DISPERSE_TICKS = 26;
    private static final double ORBIT_RADIUS = 4.3;
    /**
     * Radians per tick: 2π / 0.10472 = 60, so one full orbit takes 60 ticks.
     */
    private static final double ORBIT_SPEED = 0.10471975803375244;
    /**
     * Length in ticks of the rear cycle in Herd.tick, which lands one slam per cycle.
     */
    private static final int SLAM_PERIOD = 20;

    /** Formation slots of the small goats, as (lateral, forward) offsets from the owner. */
    private static final double[][] SLOTS = {
            {-2.7, 2.0}, {2.9, 1.4}, {-3.9, -0.6}, {4.1, -1.3}, {-2.2, -3.0}
    };
    /** The colossus's slot: behind the owner. */
    private static final double[] GIANT_SLOT = {0.8, -6.2};

    /** Every live herd, keyed by the owner's entity id. */
    private static final Map<Integer, Herd> HERDS = new HashMap<>();
    /**
     * Herds belong to this level; a change of level clears them on the next tick.
     */
    private static ClientLevel activeLevel;
    /**
     * Built on the first draw and dropped on logout.
     */
    private static ModelPart goat;

    private OchokochiDivineAspectRenderer() {}

    /**
     * One beast's smoothed motion. There is no path: each tick the goal is
     * recomputed from the owner's position and the beast is pulled toward it.
     */
    private static final class Beast {
        final int index;
        final boolean giant;
        /** Visual scale. */
        final float scale;
        final double slotLateral;
        final double slotForward;
        /** Per-beast starting gait phase, so the goats step out of sync. */
        final float gaitOffset;

        double x;
        double y;
        double z;
        /**
         * The p-prefixed fields hold last tick's values for partial-tick blending in Posed.of.
         */
        double px;
        double py;
        double pz;
        double vx;
        double vz;
        double speed;

        float yaw;
        float pyaw;
        float gait;
        float pgait;
        float amount;
        float pamount;
        float alpha;
        float palpha;
        float rise;
        float prise;
        float rear;
        float prear;

        /**
         * Starts at a value no ordinary phaseAge reaches, so the first qualifying tick fires.
         * Afterwards it stops a repeated phaseAge from slamming twice.
         */
        int lastSlam = Integer.MIN_VALUE;

        Beast(int index, boolean giant, float scale, double slotLateral, double slotForward,
                float gaitOffset) {
            this.index = index;
            this.giant = giant;
            this.scale = scale;
            this.slotLateral = slotLateral;
            this.slotForward = slotForward;
            this.gaitOffset = gaitOffset;
            // The previous gait starts at the offset too, so the first blended frame has no jump.
            this.pgait = gaitOffset;
            this.gait = gaitOffset;
        }

        /**
         * Sets the previous values too, so the first frame doesn't blend in from the origin.
         */
        void place(Vec3 pos, float yaw) {
            this.x = this.px = pos.f_82479_;
            this.y = this.py = pos.f_82480_;
            this.z = this.pz = pos.f_82481_;
            this.pyaw = this.yaw = yaw;
        }

        void store() {
            this.px = x;
            this.py = y;
            this.pz = z;
            this.pyaw = yaw;
            this.pgait = gait;
            this.pamount = amount;
            this.palpha = alpha;
            this.prise = rise;
            this.prear = rear;
        }

        void follow(ClientLevel level, Vec3 goalPos, Vec3 blockedGoal, float wantedYaw,
                double refY) {
            // Carry the goal's own drift this tick, then close a fifth of the
            // remaining gap.
            double hx = blockedGoal.f_82479_ - goalPos.f_82479_;
            double hz = blockedGoal.f_82481_ - goalPos.f_82481_;
            hx = hx + (blockedGoal.f_82479_ - (x + hx)) * 0.2;
            hz = hz + (blockedGoal.f_82481_ - (z + hz)) * 0.2;
            // Per-tick speed ceiling.
            double step = Math.sqrt(hx * hx + hz * hz);
            // Ceiling in blocks per tick; the colossus is held a little slower than the goats.
            double ceil = giant ? 1.0 : 1.2;
            if (step > ceil) {
                hx *= ceil / step;
                hz *= ceil / step;
            }
            vx = hx;
            vz = hz;
            x += hx;
            z += hz;

            // Ease the height toward the ground under the new position.
            double ground = OchokochiWorld.groundNear(level, x, refY, z);
            y = Mth.m_14139_(0.4, y, ground);

            speed = Math.sqrt(hx * hx + hz * hz);
            // A NaN wantedYaw means "face the way you move". Below 0.04 blocks per tick the
            // current yaw is kept, because the direction of a tiny step only jitters.
            float facing = Float.isNaN(wantedYaw)
                    ? (speed > 0.04 ? (float) Math.toDegrees(Math.atan2(-hx, hz)) : yaw)
                    : wantedYaw;
            yaw = Mth.m_14189_(0.35F, yaw, facing);
            gait += (float) speed * (giant ? 0.9F : 2.2F);
            // Stride amount reaches its full value of 1 at 0.4 blocks per tick (0.4 * 2.5).
            amount = Mth.m_14179_(0.3F, amount, (float) Mth.m_14008_(speed * 2.5, 0.0, 1.0));
        }

        /** Fades the beast out; the small goats run off away from the owner. */
        void disperse(ClientLevel level, Vec3 ownerPos, long age) {
            // The fade is staggered by two ticks per beast index, so the goats vanish one after
            // another. Multiplying by rise keeps a beast caught mid-summon from brightening as it
            // fades.
            float done = Math.max(0.0F, age - index * 2.0F);
            alpha = Math.max(0.0F, 1.0F - done / DISPERSE_TICKS) * Math.min(1.0F, rise);
            // The rear settles back down rather than snapping flat.
            rear = Math.max(0.0F, rear - 0.1F);
            if (giant) {
                // The colossus stays in place and sinks back into the ground.
                rise = Math.max(0.0F, 1.0F - done / DISPERSE_TICKS);
                amount *= 0.8F;
                return;
            }
            double ax = x - ownerPos.f_82479_;
            double az = z - ownerPos.f_82481_;
            double len = Math.sqrt(ax * ax + az * az);
            // A goat standing on the owner gets a direction from its index instead of dividing by
            // zero.
            if (len < 1.0E-3) {
                ax = Math.cos(index);
                az = Math.sin(index);
                len = 1.0;
            }
            vx = ax / len * 0.35;
            vz = az / len * 0.35;
            x += vx;
            z += vz;
            y = Mth.m_14139_(0.4, y, OchokochiWorld.groundNear(level, x, ownerPos.f_82480_, z));
            speed = 0.35;
            yaw = Mth.m_14189_(0.3F, yaw, (float) Math.toDegrees(Math.atan2(-vx, vz)));
            gait += (float) speed * 2.2F;
            // Dust is spawned only every fourth tick, and only while the beast is still visible.
            if (alpha > 0.05F && ((int) age & 3) == 0) {
                int color = OchokochiWorld.dustColor(level, x, y, z);
                OchokochiMotes.spawn(new Vec3(x, y + 0.5 * scale, z), new Vec3(0.0, 0.01, 0.0),
                        0.35F, 1.0F, color, 0.25F * alpha, 30, false, 0.95F, 0.0F);
            }
        }
    }

    private static Vec3 orbitPoint(double ox, double oz, double refY, double angle,
            ClientLevel level) {
        double px = ox + Math.cos(angle) * ORBIT_RADIUS;
        double pz = oz + Math.sin(angle) * ORBIT_RADIUS;
        return new Vec3(px, OchokochiWorld.groundNear(level, px, refY, pz), pz);
    }

    /** The goats summoned by one owner's aspect stomp. */
    private static final class Herd {
        final int ownerId;
        final long seed;
        final List<Beast> beasts = new ArrayList<>();
        final double orbitPhase;

        /** Game time the herd started dispersing, or -1 while it is out. */
        long disperseAt = -1L;
        Vec3 lastOwner;
        float heading;

        Herd(OchokochiClientState.Stomp stomp, Entity owner, ClientLevel level) {
            this.ownerId = stomp.ownerId;
            this.seed = stomp.seed;
            // Seeded from the stomp, so every client builds the same herd sizes, gaits and orbit
            // phase for the same stomp.
            RandomSource rng = RandomSource.m_216335_(seed);
            this.orbitPhase = rng.m_188500_() * 6.2831855F;
            this.heading = owner.m_146908_();
            this.lastOwner = owner.m_20182_();

            for (int i = 0; i < SLOTS.length; i++) {
                beasts.add(new Beast(i, false, 0.95F + rng.m_188501_() * 0.25F,
                        SLOTS[i][0], SLOTS[i][1], rng.m_188501_() * 6.2831855F));
            }
            // The colossus takes index SLOTS.length, so it comes last and also disperses last.
            beasts.add(new Beast(SLOTS.length, true, 3.0F, GIANT_SLOT[0], GIANT_SLOT[1], 0.0F));
            for (Beast beast : beasts) {
                // Placed straight onto their slots, so the herd appears already in formation.
                beast.place(chargeTarget(owner.m_20182_(), heading, beast, level), heading);
            }
        }

        /** A puff of motes around every beast and a goat horn call as the herd appears. */
        void summon(ClientLevel level, Entity owner) {
            // The XOR gives the summon burst a stream separate from the one used to build the
            // herd.
            RandomSource rng = RandomSource.m_216335_(seed ^ 0x5355_4D4DL);
            for (Beast beast : beasts) {
                Vec3 at = new Vec3(beast.x, beast.y, beast.z);
                int burst = beast.giant ? 10 : 4;
                for (int i = 0; i < burst; i++) {
                    double angle = rng.m_188500_() * 6.2831855F;
                    double out = beast.scale * 0.5;
                    OchokochiMotes.spawn(
                            at.m_82520_(Math.cos(angle) * out, 0.2, Math.sin(angle) * out),
                            new Vec3(Math.cos(angle) * 0.03, 0.02, Math.sin(angle) * 0.03),
                            0.35F * beast.scale, 1.1F * beast.scale, 0x6F8F7A,
                            0.22F, 34, false, 0.93F, 0.0F);
                }
            }
            ImmutableList<Holder.Reference<SoundEvent>> sounds = SoundEvents.f_215702_;
            if (!sounds.isEmpty()) {
                // The modulo keeps the index inside any non-empty list.
                level.m_7785_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                        sounds.get(5 % sounds.size()).m_203334_(), SoundSource.PLAYERS,
                        0.75F, 0.9F, false);
            }
        }

        void tick(ClientLevel level, Entity owner, OchokochiClientState.Stomp stomp, long now) {
            // With no owner entity the herd keeps its last known position. lastOwner and heading
            // are only updated while the owner exists.
            Vec3 ownerPos = owner != null ? owner.m_20182_() : lastOwner;
            Vec3 move = ownerPos.m_82546_(lastOwner).m_82542_(1.0, 0.0, 1.0);
            // Ignore jumps such as teleports so one tick doesn't drag the herd
            // across the world.
            if (move.m_82556_() > 4.0) {
                move = Vec3.f_82478_;
            }
            if (owner != null) {
                lastOwner = ownerPos;
                heading = Mth.m_14189_(0.35F, heading, owner.m_146908_());
            }

            // The phase is read only while the herd is out; once dispersing it is treated as 0.
            // Phase 2 is the strike phase, when the goats circle and the colossus rears.
            int phase = disperseAt < 0L && stomp != null ? stomp.phase(now) : OchokochiClientState.PHASE_NONE;
            // Negative while the stomp is still charging.
            float phaseAge = stomp == null ? 0.0F : stomp.elapsed(now) - stomp.chargeTicks();

            for (Beast beast : beasts) {
                // Must run before any field changes this tick, since Posed.of blends the stored
                // values with the new ones.
                beast.store();

                if (disperseAt >= 0L) {
                    beast.disperse(level, ownerPos, now - disperseAt);
                    continue;
                }

                beast.rise = Math.min(1.0F, beast.rise + 1.0F / SUMMON_TICKS);
                beast.alpha = beast.rise;

                Vec3 goal;
                Vec3 blocked;
                float wantedYaw = Float.NaN;

                if (phase == OchokochiClientState.PHASE_STOMP) {
                    if (beast.giant) {
                        // The colossus holds a point behind the owner, faces the
                        // owner's heading and rears on a repeating cycle.
                        goal = chargeTarget(ownerPos, heading, beast, level, 0.0, -5.2);
                        // No lead, so the colossus settles onto the point instead of drifting past
                        // it.
                        blocked = goal;
                        wantedYaw = heading;
                        // The rear cycle and the slam below share SLAM_PERIOD, so the slam lands
                        // with the hooves.
                        float t = Mth.m_14091_(phaseAge, SLAM_PERIOD) / SLAM_PERIOD;
                        beast.rear = rearCurve(t);

                        // One slam per cycle, as the forehooves come down.
                        if ((int) Math.floor(phaseAge) % SLAM_PERIOD == 14
                                && beast.lastSlam != (int) phaseAge) {
                            beast.lastSlam = (int) phaseAge;
                            slam(level, beast, heading);
                        }
                    } else {
                        // The goats are spread evenly at 2π/5 apart and advance ORBIT_SPEED
                        // radians per tick. The blocked point is next tick's orbit point, so
                        // follow's drift term leads each goat along the circle instead of letting
                        // it trail behind.
                        double angle = orbitPhase + beast.index * 6.2831855F / SLOTS.length
                                + ORBIT_SPEED * phaseAge;
                        goal = orbitPoint(ownerPos.f_82479_, ownerPos.f_82481_, ownerPos.f_82480_, angle, level);
                        blocked = orbitPoint(ownerPos.f_82479_, ownerPos.f_82481_, ownerPos.f_82480_,
                                angle + ORBIT_SPEED, level);
                    }
                } else {
                    goal = chargeTarget(ownerPos, heading, beast, level);
                    // Leading the slot by the owner's horizontal movement this tick keeps the herd
                    // in step with a moving owner.
                    blocked = goal.m_82549_(move);
                    beast.rear = Math.max(0.0F, beast.rear - 0.1F);
                }

                beast.follow(level, goal, blocked, wantedYaw, ownerPos.f_82480_);

                // Even indices puff when now % 6 == 0 and odd ones when now % 6 == 3, so the trail
                // alternates between two groups.
                if (!beast.giant && beast.speed > 0.25 && (now + beast.index * 3L) % 6L == 0L) {
                    int color = OchokochiWorld.dustColor(level, beast.x, beast.y, beast.z);
                    OchokochiMotes.spawn(new Vec3(beast.x, beast.y + 0.1, beast.z),
                            new Vec3(-beast.vx * 0.15, 0.02, -beast.vz * 0.15), 0.2F, 0.7F, color,
                            0.22F, 22, false, 0.9F, 0.0F);
                }
            }
        }
    }

    /** A beast's slot in world space, relative to the owner's position and
     * heading, snapped to the ground. The second overload takes an explicit
     * slot instead of the beast's own. */
    private static Vec3 chargeTarget(Vec3 ownerPos, float heading, Beast beast, ClientLevel level) {
        return chargeTarget(ownerPos, heading, beast, level, beast.slotLateral, beast.slotForward);
    }

    private static Vec3 chargeTarget(Vec3 ownerPos, float heading, Beast beast, ClientLevel level,
            double slotLateral, double slotForward) {
        Vec3 forward = OchokochiBrush.forward(heading);
        Vec3 side = OchokochiBrush.right(forward);
        Vec3 base = ownerPos.m_82549_(side.m_82490_(slotLateral)).m_82549_(forward.m_82490_(slotForward));
        return new Vec3(base.f_82479_, OchokochiWorld.groundNear(level, base.f_82479_, ownerPos.f_82480_, base.f_82481_),
                base.f_82481_);
    }

    /**
     * The rear over one cycle: a slow eased rise, a quick fall, then flat for
     * the rest of the cycle.
     */
    private static float rearCurve(float t) {
        if (t < 0.55F) {
            return OchokochiBrush.easeOut(t / 0.55F);
        }
        if (t < 0.70F) {
            float u = (t - 0.55F) / 0.15F;
            return 1.0F - u * u;
        }
        return 0.0F;
    }

    /** The forehooves come down: a ring of dust motes in front of the beast
     * and a heavy step sound. */
    private static void slam(ClientLevel level, Beast beast, float heading) {
        Vec3 forward = OchokochiBrush.forward(heading);
        Vec3 foot = new Vec3(beast.x, beast.y, beast.z)
                .m_82549_(forward.m_82490_(0.9 * beast.scale * 0.5));
        int color = OchokochiWorld.dustColor(level, foot.f_82479_, foot.f_82480_, foot.f_82481_);
        // Seeded from the foot position, so the ring jitter is repeatable for one spot.
        RandomSource rng = RandomSource.m_216335_(Double.doubleToLongBits(foot.f_82479_ + foot.f_82481_));
        for (int i = 0; i < 12; i++) {
            double angle = i * 6.2831855F / 12.0 + rng.m_188500_() * 0.3;
            Vec3 ring = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            OchokochiMotes.spawn(foot.m_82549_(ring.m_82490_(0.4)).m_82520_(0.0, 0.15, 0.0),
                    ring.m_82490_(0.12).m_82520_(0.0, 0.02, 0.0),
                    0.3F, 1.1F, color, 0.3F, 30, false, 0.88F, 0.0F);
        }
        level.m_7785_(foot.f_82479_, foot.f_82480_, foot.f_82481_, SoundEvents.f_144170_, SoundSource.PLAYERS,
                0.7F, 0.5F, false);
    }

    private record Posed(Vec3 position, float yaw, float scale, boolean giant, float gait,
            float amount, float alpha, float rear) {
        static Posed of(Beast beast, float tickDelta, Vec3 cam) {
            float rise = Mth.m_14179_(tickDelta, beast.prise, beast.rise);
            float s = beast.scale;
            Vec3 pos = new Vec3(
                    Mth.m_14139_(tickDelta, beast.px, beast.x),
                    Mth.m_14139_(tickDelta, beast.py, beast.y),
                    Mth.m_14139_(tickDelta, beast.pz, beast.z));
            float gait = Mth.m_14179_(tickDelta, beast.pgait, beast.gait);
            float amount = Mth.m_14179_(tickDelta, beast.pamount, beast.amount);

            // Bob with the gait, and sink into the ground until fully risen.
            Vec3 bobbed = pos.m_82520_(0.0,
                    Math.abs(Mth.m_14031_(gait * 0.5F)) * 0.16 * s * amount - (1.0F - rise) * 1.2 * s,
                    0.0);
            // Fade out when the camera gets close to the body's middle.
            float alpha = Mth.m_14179_(tickDelta, beast.palpha, beast.alpha)
                    * (float) Mth.m_14008_((bobbed.m_82520_(0.0, 0.6 * s, 0.0).m_82554_(cam) - 0.9 * s) / 1.2,
                            0.0, 1.0);

            return new Posed(bobbed,
                    Mth.m_14189_(tickDelta, beast.pyaw, beast.yaw), s, beast.giant, gait, amount,
                    alpha,
                    Mth.m_14179_(tickDelta, beast.prear, beast.rear));
        }

        /** Poses the vanilla goat model for this beast's gait. */
        void apply(ModelPart model) {
            // One model instance is posed for every beast in turn, so each part is reset before
            // the angles below are set.
            for (String part : PARTS) {
                model.m_171324_(part).m_233569_();
            }
            ModelPart head = model.m_171324_("head");
            // The colossus hides its model horns and gets the swept ones from horn().
            head.m_171324_("left_horn").f_104207_ = !giant;
            head.m_171324_("right_horn").f_104207_ = !giant;

            // Vanilla-style leg swing, driven by the beast's own gait.
            float swing = Mth.m_14089_(gait) * 1.0F * amount;
            float swing2 = Mth.m_14089_(gait + 3.1415927F) * 1.0F * amount;

            // The rear: the front legs lift, the hind legs plant and the head
            // comes down.
            model.m_171324_("right_front_leg").f_104203_ = swing - rear * 1.1F;
            // The left legs run 0.25 radians ahead of the right, so the gait isn't perfectly
            // mirrored.
            model.m_171324_("left_front_leg").f_104203_ = Mth.m_14089_(gait + 0.25F) * amount - rear * 1.25F;
            model.m_171324_("right_hind_leg").f_104203_ = swing2 + rear * 0.45F;
            model.m_171324_("left_hind_leg").f_104203_ = Mth.m_14089_(gait + 3.1415927F + 0.25F) * amount + rear * 0.45F;
            head.f_104203_ = (giant ? 0.2F : 0.38F) * (1.0F - rear)
                    + Mth.m_14031_(gait) * 0.08F * amount - rear * 0.35F;
        }
    }

    /**
     * Draws every herd after particles: a dim translucent goat body, an
     * energy-swirl layer over it, then the glowing eyes and the colossus's
     * horns.
     */
    @SubscribeEvent
    public static void onRenderLevel(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;

        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || HERDS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Herds built for another level are not drawn until the next tick clears them.
        if (level == null || level != activeLevel) {
            return;
        }
        if (goat == null) {
            goat = minecraft.m_167973_().m_171103_(ModelLayers.f_171182_);
        }

        Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
        float tickDelta = event.getPartialTick();
        double gameTime = level.m_46467_() + tickDelta;
        PoseStack pose = event.getPoseStack();
        var buffers = FxBuffers.get();

        // Collect every visible beast of every herd, then draw each render
        // type in a single batch.
        java.util.List<Posed> poses = new java.util.ArrayList<>();
        for (Herd herd : HERDS.values()) {
            for (Beast beast : herd.beasts) {
                Posed posed = Posed.of(beast, tickDelta, cam);
                // Nearly invisible or distant beasts are skipped for every pass.
                if (posed.alpha <= 0.01F || posed.position.m_82557_(cam) > MAX_DISTANCE_SQR) {
                    continue;
                }
                poses.add(posed);
            }
        }
        if (poses.isEmpty()) return;

        // The body: the goat texture, dimly tinted and translucent.
        RenderType glowType = RenderType.m_234338_(GOAT_TEXTURE);
        VertexConsumer glowBuf = buffers.m_6299_(glowType);
        for (Posed posed : poses) {
            pose.m_85836_();
            transform(pose, posed, cam, 1.0F);
            float fresnel = posed.giant ? 0.13F : 0.17F;
            renderGoat(pose, glowBuf, posed, fresnel, fresnel * 1.22F, fresnel,
                    (posed.giant ? 0.55F : 0.5F) * posed.alpha);
            pose.m_85849_();
        }
        buffers.m_109912_(glowType);

        // The scrolling energy-swirl layer over the body.
        float drift = (float) (gameTime % 10000.0) * 0.01F;
        RenderType swirlType = RenderType.m_110436_(SWIRL_TEXTURE, drift % 1.0F, drift * 0.6F % 1.0F);
        VertexConsumer swirlBuf = buffers.m_6299_(swirlType);
        for (Posed posed : poses) {
            pose.m_85836_();
            transform(pose, posed, cam, 1.045F); // slightly larger: coplanar skins z-fight
            float s = (posed.giant ? 0.42F : 0.5F) * posed.alpha;
            renderGoat(pose, swirlBuf, posed, 0.22F * s, 0.62F * s, 0.34F * s, 1.0F);
            pose.m_85849_();
        }
        buffers.m_109912_(swirlType);

        OchokochiBrush brush = OchokochiBrush.begin(pose, cam);
        for (Posed posed : poses) {
            // A fresh stack starts from identity, so the head matrix is camera-relative; Head adds
            // the camera back.
            PoseStack headPose = new PoseStack();
            transform(headPose, posed, cam, 1.0F);
            // Re-posed here because renderGoat left the shared model posed for the last beast
            // drawn.
            posed.apply(goat);
            goat.m_171324_("head").m_104299_(headPose);
            Head head = new Head(headPose.m_85850_().m_252922_(), cam);

            // Glowing eyes: a bright core and a wide faint halo each.
            double jewel = posed.giant ? 0.2 : 0.045 * posed.scale;
            int eye = posed.giant ? 0xFFB347 : 0x9BFF7A;
            for (int s = -1; s <= 1; s += 2) {
                // The eyes sit at -3.3 and 2.3, centred on the same -0.5 as the horn roots.
                Vec3 gaze = head.point(-0.5F + s * 2.8F, -8.9F, -11.2F);
                brush.sprite(brush.glow, gaze, jewel, eye, 0.95F * posed.alpha);
                brush.sprite(brush.glow, gaze, jewel * 2.6, eye, 0.22F * posed.alpha);
            }
            if (posed.giant) {
                // The colossus's model horns are hidden; it gets rebuilt ones.
                for (int side = -1; side <= 1; side += 2) {
                    horn(brush, head, side, posed.alpha);
                }
            }
        }
        brush.finish();
    }

    /** Places a beast relative to the camera, with its rear, its gait rocking
     * and an extra scale about the body's middle. Buffer flushing is the
     * caller's job. */
    private static void transform(PoseStack pose, Posed posed, Vec3 cam, float growth) {
        pose.m_85837_(posed.position.f_82479_ - cam.f_82479_, posed.position.f_82480_ - cam.f_82480_,
                posed.position.f_82481_ - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - posed.yaw));
        float s = posed.scale;
        if (posed.rear > 0.001F) {
            // Pivot near the hind end and tip the whole beast up.
            pose.m_85837_(0.0, 0.0, 0.35 * s);
            pose.m_252781_(Axis.f_252529_.m_252961_(posed.rear * 0.95F));
            pose.m_85837_(0.0, 0.0, -0.35 * s);
        }
        // A small pitch rocking with the gait.
        float bob = Mth.m_14031_(posed.gait) * 0.1F * posed.amount;
        // The growth scale is applied about a point 0.55 * scale up, so the swirl shell grows
        // around the body's middle instead of from the feet.
        pose.m_85837_(0.0, 0.55 * s, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252961_(bob));
        pose.m_85841_(growth, growth, growth);
        pose.m_85837_(0.0, -0.55 * s, 0.0);
        // Entity models are built upside down and mirrored: flip them, then
        // drop them by the model's 1.5-block height.
        pose.m_85841_(-s, -s, s);
        pose.m_85837_(0.0, -1.501, 0.0);
    }

    /** Draws the posed goat in the given tint. */
    private static void renderGoat(PoseStack pose, VertexConsumer buf, Posed posed,
            float r, float g, float b, float alpha) {
        posed.apply(goat);
        int light = 0x00F0_00F0; // fullbright
        for (String part : PARTS) {
            goat.m_171324_(part).m_104306_(pose, buf, light,
                    OverlayTexture.f_118083_,
                    r, g, b, alpha);
        }
    }

    private static final String[] PARTS = {
            "head", "body", "right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"
    };

    /**
     * Carries a point in the goat head's model space (in 16ths of a block)
     * into world space, so anything built on the head follows it.
     */
    private record Head(org.joml.Matrix4f m, Vec3 cam) {
        Vec3 point(float x, float y, float z) {
            org.joml.Vector3f p = m.transformPosition(x / 16.0F, y / 16.0F, z / 16.0F,
                    new org.joml.Vector3f());
            return new Vec3(p.x + cam.f_82479_, p.y + cam.f_82480_, p.z + cam.f_82481_);
        }
    }

    /**
     * One horn, built as a tapered tube swept along a shrinking spiral in the
     * head's model space, so it follows the head.
     */
    private static void horn(OchokochiBrush brush, Head head, int side, float alpha) {
        int n = 34;
        int sides = 7;
        // The spiral starts at the skull and curls through 0.8 of a turn
        // around a centre above and behind it, drifting outward sideways.
        float skullX = -0.5F + side * 1.5F;
        float skullY = -9.5F;
        float skullZ = -9.0F;
        float scale = 1.35F;

        float radius = 5.15F * scale;
        float phase = (float) Math.atan2(0.485F, 0.874F);
        float centreY = skullY + 2.5F * scale;
        float centreZ = skullZ + 4.5F * scale;
        // 0.8 turn: 0.8 * 2π = 5.0265 radians.
        float sweep = 5.0265484F;

        Vec3[][] rings = new Vec3[n][sides];
        Vec3[] spine = new Vec3[n];
        float[] rx = new float[n];
        float[] ry = new float[n];
        float[] rz = new float[n];
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            float theta = sweep * f;
            // The spiral radius decays as it sweeps; at the full sweep exp(-0.14 * 5.03) ≈ 0.49,
            // so it has roughly halved.
            float ra = radius * (float) Math.exp(-0.14F * theta);
            rx[i] = skullX + side * 3.5F * (float) Math.pow(f, 0.8F);
            ry[i] = centreY + ra * -Mth.m_14031_(theta + phase);
            rz[i] = centreZ + ra * -Mth.m_14089_(theta + phase);
            // The first ring is pinned to the skull point itself.
            if (i == 0) { ry[i] = skullY; rz[i] = skullZ; }
        }

        for (int i = 0; i < n; i++) {
            // Central differences give the tube axis; the two end rings use one-sided ones.
            int p = Math.max(0, i - 1), q = Math.min(n - 1, i + 1);
            Vector3f ax = new Vector3f(rx[q] - rx[p], ry[q] - ry[p], rz[q] - rz[p]).normalize();
            Vector3f side1 = new Vector3f(ax).cross(1.0F, 0.0F, 0.0F);
            // Fallback when the axis runs along x and the cross product vanishes.
            if (side1.lengthSquared() < 1.0E-5F) side1.set(0.0F, 1.0F, 0.0F);
            side1.normalize();
            Vector3f side2 = new Vector3f(ax).cross(side1).normalize();
            // Thick at the root, tapering toward the tip.
            float t = Mth.m_14179_((float) Math.pow((float) i / (n - 1), 0.9F), 1.5F, 0.3F)
                    * scale;
            spine[i] = head.point(rx[i], ry[i], rz[i]);
            for (int j = 0; j < sides; j++) {
                double th = 6.2831855F * j / sides;
                float cx = (float) Math.cos(th) * t;
                float cy = (float) Math.sin(th) * t;
                rings[i][j] = head.point(
                        rx[i] + side1.x * cx + side2.x * cy,
                        ry[i] + side1.y * cx + side2.y * cy,
                        rz[i] + side1.z * cx + side2.z * cy);
            }
        }

        // Lit from a fixed key direction, with a colour ramp from root to tip
        // and repeating bands along the length.
        Vec3 key = new Vec3(0.3, 1.0, 0.2).m_82541_();
        for (int i = 0; i < n - 1; i++) {
            float f = (float) i / (n - 1);
            float val = 0.80F + 0.20F * Math.abs(Mth.m_14031_(f * (sides * 4.0F))); // 28 bands
            int stripe = OchokochiBrush.ramp(f, 0x7A6C58, 0xB8A986, 0xE2D6B8);
            for (int j = 0; j < sides; j++) {
                // Wrapping back to ring vertex 0 closes the tube.
                int j2 = (j + 1) % sides;
                int c00 = shade(stripe, rings[i][j], spine[i], key, val);
                int c01 = shade(stripe, rings[i + 1][j], spine[i + 1], key, val);
                int c11 = shade(stripe, rings[i + 1][j2], spine[i + 1], key, val);
                int c10 = shade(stripe, rings[i][j2], spine[i], key, val);
                float w = 0.82F * alpha;
                brush.quad(brush.matter,
                        rings[i][j], c00, w, rings[i + 1][j], c01, w,
                        rings[i + 1][j2], c11, w, rings[i][j2], c10, w);
            }
        }

        // A faint glowing ribbon along the spine.
        brush.ribbon(brush.glow, spine, n, 0.05F, 0x7EEA6A, 0.22F * alpha);

        // A small bright bead at the tip.
        Vec3 tip = spine[n - 1];
        brush.sprite(brush.glow, tip, 0.18, 0x9BFF7A, 0.5F * alpha);
    }

    /** Lambert shading of a horn vertex by its outward direction from the
     * spine, scaled by the band value. */
    private static int shade(int color, Vec3 point, Vec3 axis, Vec3 key, float val) {
        Vec3 v = point.m_82546_(axis);
        double len = v.m_82553_();
        // A vertex on the spine has no outward direction and gets a mid shade.
        float nd = len < 1.0E-6 ? 0.5F
                : (float) Math.max(0.0, v.m_82490_(1.0 / len).m_82526_(key));
        float k = (0.42F + 0.58F * nd) * val;
        int r = Math.min(255, Math.round(((color >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((color >> 8) & 0xFF) * k));
        int bl = Math.min(255, Math.round((color & 0xFF) * k));
        return (r << 16) | (g << 8) | bl;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end of the client tick advances the herds, so they move once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != activeLevel) {
            HERDS.clear();
            activeLevel = level;
            if (level == null) {
                return;
            }
        }
        // While paused the herds freeze in place.
        if (minecraft.m_91104_()) {
            return;
        }
        long now = level.m_46467_();

        for (OchokochiClientState.Stomp stomp : OchokochiClientState.stomps()) {
            // One herd per owner at a time.
            if (!stomp.aspect || stomp.ended() || HERDS.containsKey(stomp.ownerId)) {
                continue;
            }
            Entity owner = level.m_6815_(stomp.ownerId);
            // A stomp seen more than 40 ticks into its run spawns no herd.
            if (owner == null || stomp.elapsed(now) > 40.0F) {
                continue;
            }
            Herd herd = new Herd(stomp, owner, level);
            HERDS.put(stomp.ownerId, herd);
            herd.summon(level, owner);
        }

        HERDS.values().removeIf(herd -> {
            OchokochiClientState.Stomp stomp = OchokochiClientState.stomp(herd.ownerId);
            Entity owner = level.m_6815_(herd.ownerId);
            // A herd stays out only while its own stomp is live and past phase 0. A newer stomp by
            // the same owner has a different seed, so it disperses the old herd. The newer herd
            // can only spawn once the old one is removed, because the spawn loop skips owners
            // already in HERDS.
            boolean out = owner != null && owner.m_6084_() && stomp != null
                    && stomp.seed == herd.seed && !stomp.ended()
                    && stomp.phase(now) != 0;
            if (!out && herd.disperseAt < 0L) {
                herd.disperseAt = now;
            }
            // Ticked even on the tick dispersal starts, so the fade begins at once.
            herd.tick(level, owner, stomp, now);
            // Removal waits DISPERSE_TICKS + 12 = 38 ticks. The last beast, the colossus at index
            // 5, starts fading 10 ticks late and reaches zero alpha at tick 36, so every beast has
            // faded out before its herd is dropped.
            return herd.disperseAt >= 0L && now - herd.disperseAt > DISPERSE_TICKS + 12;
        });
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HERDS.clear();
        activeLevel = null;
        goat = null;
    }
}
