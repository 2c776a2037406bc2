package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusFrame;
import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ParrotModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ParrotRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side parrots that fly in and perch on the colossus's antlers once it has stayed calm
 * for a while. Seven birds, each with its own delay, radius and height, so they arrive one by one.
 *
 * Any movement, charge, swing, hit or strike makes them take off and circle; sinking, night or
 * lasting unrest sends them away.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
final class ColossusBirds {
    private static final int COUNT = 7;
    /** Game-ticks of calm before a parrot trusts the antlers. */
    private static final int CALM = 400;
    /**
     * Base model scale; the constructor multiplies it per bird, so sizes vary slightly.
     */
    private static final double SIZE = 3.0;

    /**
     * One buffer source shared by every flock; onEntities flushes it once per frame, and only if
     * something was drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(16384));
    private static ParrotModel model;
    /**
     * Used only as the entity argument for the model's pose calls; it is rebuilt whenever the
     * client level changes.
     */
    private static Parrot actor;
    private static ClientLevel actorLevel;

    /**
     * Normal cycle is AWAY, COMING, CIRCLING, LANDING, PERCHED; LEAVING flies out until far enough
     * to become AWAY again.
     */
    private enum State { AWAY, COMING, CIRCLING, LANDING, PERCHED, LEAVING }

    /**
     * x/y/z are this tick's values and the ...o fields last tick's, so render can interpolate;
     * stroke eases toward the flap strength, beat is the wing phase, and perch indexes the
     * combined left-then-right perch list.
     */
    private static final class Bird {
        State state = State.AWAY;
        double x, y, z, xo, yo, zo;
        double vx, vy, vz;
        double beat, beatO;
        double stroke, strokeO;
        double bank, bankO;
        double timer;
        double restless;
        double delay;
        double radius, height, turn;
        double size;
        double landFromX, landFromY, landFromZ, landAge, landTime;
        int perch;
        int seed;
        double facing;
        Parrot.Variant variant;
    }

    private final Bird[] birds = new Bird[COUNT];
    /**
     * Last simulated whole tick; Long.MIN_VALUE means nothing has been stepped yet.
     */
    private long stepped = Long.MIN_VALUE;
    private int calm;
    private boolean wasStirred;
    /**
     * NaN marks that no centre has been seen yet, so the first movement check measures zero
     * distance.
     */
    private double lastX = Double.NaN, lastZ;
    private float day = 1f;

    // Antler frame from the last paint pass; perches are placed relative to it.
    private Vec3 rootLeft, rootRight, left, forward, up;

    ColossusBirds(int seed) {
        // Total perches on both antlers; floorMod below throws if this is zero.
        int perches = perches(-1).length + perches(1).length;
        Parrot.Variant[] variants = Parrot.Variant.values();
        for (int i = 0; i < COUNT; i++) {
            Bird b = new Bird();
            b.seed = seed * 31 + i * 17;
            // Bird i takes perch (5i + seed mod total) mod total; with 10 perches and seed 3,
            // birds 0, 1, 2 get perches 3, 8, 3.
            b.perch = (i * 5 + Math.floorMod(seed, perches)) % perches; // start spread out
            // Extra calm each bird waits for, so they arrive one after another.
            b.delay = ColossusMesh.hash(b.seed, 1, 401) * 340;
            // Orbit radius, height above the reference altitude, and turn direction and rate, each
            // from its own hash channel of the bird's seed.
            b.radius = 15 + 11 * ColossusMesh.hash(b.seed, 2, 401);
            b.height = 2 + 12 * ColossusMesh.hash(b.seed, 3, 401);
            // A hash below 0.75 gives a positive turn, otherwise a negative one, which reverses
            // the circling direction in orbit.
            b.turn = (ColossusMesh.hash(b.seed, 4, 401) < 0.75 ? 1 : -1)
                    * (0.75 + 0.4 * ColossusMesh.hash(b.seed, 5, 401));
            b.facing = ColossusMesh.hash(b.seed, 6, 401) * Math.PI * 2;
            b.size = SIZE * (0.88 + 0.26 * ColossusMesh.hash(b.seed, 10, 401));
            // Variants cycle with seed + i, so neighbouring birds get different colours.
            b.variant = variants[Math.floorMod(seed + i, variants.length)];
            birds[i] = b;
        }
    }

    /** Takes the daylight and antler frame from this paint pass. */
    void saw(ColossusPaint paint) {
        day = paint.day;
        // The antler frame is replaced only when the paint pass has one, so an earlier frame stays
        // in use otherwise.
        if (paint.antlerLeft != null) {
            rootLeft = paint.antlerRoots[1];
            rootRight = paint.antlerRoots[0];
            left = paint.antlerLeft;
            forward = paint.antlerForward;
            up = paint.antlerUp;
        }
    }

    // --- perching ----------------------------------------------------------

    private static Vec3[] perches(int side) { return ColossusMesh.antlerPerches(side); }

    /**
     * Index below the left list's length selects a left perch; for example, with 4 left perches
     * index 5 means right[1] off the right root. The perch offset is applied along the left, up
     * and forward axes of the last frame.
     */
    private Vec3 perchAt(int index) {
        Vec3[] left = perches(1), right = perches(-1);
        boolean isLeftSide = index < left.length;
        Vec3 p = isLeftSide ? left[index] : right[index - left.length];
        Vec3 root = isLeftSide ? rootLeft : rootRight;
        return root.m_82549_(this.left.m_82490_(p.f_82479_))
                .m_82549_(up.m_82490_(p.f_82480_))
                .m_82549_(forward.m_82490_(p.f_82481_));
    }

    // --- behaviour ---------------------------------------------------------

    private boolean stirred(ColossusRenderer.ClientColossus c, ColossusGait.Pose pose, double time) {
        // Stirred by movement, a charge, an active posture, a swinging leg, a recent hit or a
        // strike that landed in the last 30 ticks.
        double dist = Double.isNaN(lastX) ? 0 : Math.hypot(pose.centre.f_82479_ - lastX, pose.centre.f_82481_ - lastZ);
        // Stored every call, so the distance above is the head's movement over one tick.
        lastX = pose.centre.f_82479_;
        lastZ = pose.centre.f_82481_;
        if (dist > .03 || !Double.isNaN(c.chargeStart) || c.posture.active(time)) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            if (pose.swing[i] >= 0) return true;
        }
        // A hit within the last 4 ticks stirs; a strike stirs only from its landing tick up to 29
        // ticks after it.
        if (!c.hits.isEmpty() && time - c.hits.get(c.hits.size() - 1).t() < 4) return true;
        return !c.strikes.isEmpty() && time - c.strikes.get(c.strikes.size() - 1).land < 30
                && time >= c.strikes.get(c.strikes.size() - 1).land;
    }

    private void step(ColossusRenderer.ClientColossus c, ColossusGait.Pose pose, double tick) {
        boolean stirred = stirred(c, pose, tick);
        // Any stirred tick sets calm back to zero; the landing and arrival checks compare this
        // count with CALM.
        calm = stirred ? 0 : calm + 1;
        boolean out = !Double.isNaN(c.sinkAt);
        Vec3 c0 = ColossusFrame.headCentre(pose, 0.6);
        // Reference altitude 24 blocks above the head centre; birds aim for ground plus their own
        // height.
        double ground = c0.f_82480_ + 24;
        boolean tookOff = false;
        Minecraft mc = Minecraft.m_91087_();

        for (Bird b : birds) {
            // Snapshot last tick's values before changing them, for interpolation in render.
            b.xo = b.x; b.yo = b.y; b.zo = b.z;
            b.beatO = b.beat; b.strokeO = b.stroke; b.bankO = b.bank;
            double wings = 1;

            switch (b.state) {
                case AWAY -> {
                    // An away bird enters only in daylight, 100 ticks after walking starts, and
                    // after CALM plus its own delay of calm ticks; continue skips the movement and
                    // wing update, so it stays frozen.
                    if (out || !(day > 0.4f) || !(tick > c.walkFrom + 100) || calm < CALM + b.delay) continue;
                    // Arrive from a random bearing far off, high above the head.
                    double bearing = ColossusMesh.hash(b.seed, (int) (tick / 300), 402) * Math.PI * 2;
                    double d = 130 + 50 * ColossusMesh.hash(b.seed, 7, 402);
                    b.x = b.xo = c0.f_82479_ + Math.cos(bearing) * d;
                    b.z = b.zo = c0.f_82481_ + Math.sin(bearing) * d;
                    b.y = b.yo = ground + 18 + 30 * ColossusMesh.hash(b.seed, 8, 402);
                    // Starts flying straight at the head at 0.6 blocks per tick.
                    b.vx = -Math.cos(bearing) * 0.6;
                    b.vz = -Math.sin(bearing) * 0.6;
                    b.vy = 0;
                    b.state = State.COMING;
                    continue;
                }
                case COMING -> {
                    double dx = c0.f_82479_ - b.x, dz = c0.f_82481_ - b.z;
                    double dd = Math.max(1, Math.hypot(dx, dz));
                    // Vertical target is 3% of the height error, clamped to 0.14; 10 blocks low
                    // gives 0.3, which clamps to 0.14.
                    steer(b, dx / dd * 0.62, Math.max(-0.14, Math.min(0.14, (ground + b.height - b.y) * 0.03)),
                            dz / dd * 0.62, 0.05);
                    if (dd < b.radius + 8) {
                        b.state = State.CIRCLING;
                        b.timer = 160 + ColossusMesh.hash(b.seed, (int) (tick / 100), 403) * 340;
                    }
                }
                case CIRCLING -> {
                    // Orbits faster while the colossus is stirred.
                    orbit(b, c0, ground, 0.5 + (stirred ? 0.25 : 0));
                    b.timer--;
                    // Rises 1 per stirred tick and falls 2 per calm tick; past 260 the bird
                    // leaves.
                    b.restless = stirred ? b.restless + 1 : Math.max(0, b.restless - 2);
                    if (out || day < 0.25f || b.restless > 260) {
                        b.state = State.LEAVING; // sinking, dusk or too much unrest
                        break;
                    }
                    // Landing also needs the circling timer to have run out, plain CALM ticks of
                    // calm, and a known antler frame.
                    if (b.timer > 0 || calm < CALM || rootLeft == null) break;
                    b.state = State.LANDING;
                    b.landFromX = b.x; b.landFromY = b.y; b.landFromZ = b.z;
                    b.landAge = 0;
                    b.landTime = 80 + 40 * ColossusMesh.hash(b.seed, 9, 403);
                }
                case LANDING -> {
                    b.landAge++;
                    if (stirred || out) { takeOff(b, c0); tookOff = true; break; }
                    // p runs from 0 to 1 over landTime; e is smoothstep, so p 0.25 gives e 0.15625
                    // and p 0.5 gives 0.5.
                    double p = Math.min(1, b.landAge / b.landTime);
                    double e = p * p * (3 - 2 * p);
                    Vec3 perch = perchAt(b.perch);
                    // Ballistic arc down to the horns.
                    double ax = b.landFromX + b.vx * b.landTime * 0.3 * (1 - p);
                    double az = b.landFromZ + b.vz * b.landTime * 0.3 * (1 - p);
                    b.x = ax + (perch.f_82479_ - ax) * e;
                    b.z = az + (perch.f_82481_ - az) * e;
                    // Adds a hump of 3(1-e)² above the perch, so at e = 1 the bird sits exactly on
                    // it.
                    b.y = b.landFromY + ((perch.f_82480_ + 3 * (1 - e) * (1 - e)) - b.landFromY) * e;
                    double lx = b.x - b.xo, lz = b.z - b.zo;
                    // Facing changes only on real movement, so a near-still bird keeps its last
                    // heading.
                    if (lx * lx + lz * lz > 1.0E-5) b.facing = Math.atan2(-lx, lz);
                    // Velocity is zeroed so the next takeoff sets it fresh.
                    if (p >= 1) { b.state = State.PERCHED; b.vx = b.vy = b.vz = 0; }
                }
                case PERCHED -> {
                    if (stirred || out) { takeOff(b, c0); tookOff = true; break; }
                    // Idle parrots chatter now and then.
                    if (mc.f_91073_ != null && mc.f_91073_.f_46441_.m_188503_(2400) == 0) {
                        mc.f_91073_.m_7785_(b.x, b.y, b.z, SoundEvents.f_12188_, SoundSource.AMBIENT,
                                1.6F, 0.85f + mc.f_91073_.f_46441_.m_188501_() * 0.3f, false);
                    }
                }
                case LEAVING -> {
                    double dx = b.x - c0.f_82479_, dz = b.z - c0.f_82481_;
                    double dd = Math.max(1, Math.hypot(dx, dz));
                    steer(b, dx / dd * 0.85, 0.12, dz / dd * 0.85, 0.04);
                    // Beyond 210 blocks the bird resets and waits in AWAY for calm again.
                    if (dd > 210) { b.state = State.AWAY; b.restless = 0; continue; }
                }
            }

            // Landing and perched positions are set directly; every other state moves by its
            // velocity.
            if (b.state != State.LANDING && b.state != State.PERCHED) {
                b.x += b.vx; b.y += b.vy; b.z += b.vz;
                // Flap while climbing or during part of a slow cycle; glide otherwise.
                wings = b.vy > 0.05 || Math.sin(tick / 45 + b.seed) > -0.2 ? 1 : 0.14;
            }
            // Flap strength eases 12% of the way to the target each tick.
            b.stroke += (wings - b.stroke) * 0.12;
            b.beat += 0.85;
        }

        // One flutter sound when the flock first takes off.
        if (tookOff && !wasStirred && mc.f_91073_ != null) {
            mc.f_91073_.m_7785_(c0.f_82479_, c0.f_82480_ + 20, c0.f_82481_, SoundEvents.f_12191_,
                    SoundSource.AMBIENT, 3.0F, 0.75f, false);
        }
        wasStirred = stirred;
    }

    /** Turns velocity toward (tx, ty, tz) a step at a time, and leans into the turn. */
    private static void steer(Bird b, double tx, double ty, double tz, double rate) {
        double oldYaw = Math.atan2(b.vz, b.vx);
        b.vx += (tx - b.vx) * rate;
        b.vy += (ty - b.vy) * rate;
        b.vz += (tz - b.vz) * rate;
        // Yaw change is wrapped into -π..π, so crossing the ±π seam does not look like a full
        // turn.
        double dYaw = Math.atan2(b.vz, b.vx) - oldYaw;
        if (dYaw > Math.PI) dYaw -= Math.PI * 2;
        if (dYaw < -Math.PI) dYaw += Math.PI * 2;
        // Bank target is 16 times the turn per tick, clamped to ±0.7; a 0.02-radian turn aims for
        // 0.32, reached 8% per tick.
        b.bank += (Math.max(-0.7, Math.min(0.7, dYaw * 16)) - b.bank) * 0.08;
    }

    /** Holds roughly at its radius and height around the head, drifting with it. */
    private static void orbit(Bird b, Vec3 c0, double ground, double speed) {
        double ox = b.x - c0.f_82479_, oz = b.z - c0.f_82481_;
        double d = Math.max(0.5, Math.hypot(ox, oz));
        double radial = (b.radius - d) * 0.06;
        // Tangent to the circle times turn, plus a radial pull of 0.06 per block of error; radius
        // 20 at distance 30 gives -0.6, pulling inward.
        double tx = -oz / d * b.turn + ox / d * radial;
        double tz = ox / d * b.turn + oz / d * radial;
        double dd = Math.max(1.0E-4, Math.hypot(tx, tz));
        double f = d > b.radius + 18 ? 1.7 : 1; // catch up when the head walks off under him
        steer(b, tx / dd * speed * f,
                Math.max(-0.12, Math.min(0.12, (ground + b.height - b.y) * 0.03)),
                tz / dd * speed * f, 0.05);
    }

    /**
     * Pushes the bird out from the head and upward with full wing stroke, then circles for 240
     * ticks before it may land again.
     */
    private static void takeOff(Bird b, Vec3 c0) {
        double dx = b.x - c0.f_82479_, dz = b.z - c0.f_82481_;
        double dd = Math.max(0.5, Math.hypot(dx, dz));
        b.vx = dx / dd * 0.35;
        b.vz = dz / dd * 0.35;
        b.vy = 0.42;
        b.stroke = 1;
        b.state = State.CIRCLING;
        b.timer = 240;
    }

    // --- drawing -----------------------------------------------------------

    @SubscribeEvent
    public static void onEntities(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skipped during a shader pack's shadow pass.
        if (ColossusRenderer.ACTIVE.isEmpty() || ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) return;
        if (actorLevel != lvl) {
            actorLevel = lvl;
            actor = EntityType.f_20508_.m_20615_(lvl);
        }
        if (model == null) model = new ParrotModel(mc.m_167973_().m_171103_(ModelLayers.f_171203_));
        if (actor == null) return;

        float pt = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        pose.m_85836_();
        // The pushed pose is replaced with the stage matrix from LevelStageMatrix, and popped
        // after all flocks draw.
        pose.m_85850_().m_252922_().set(LevelStageMatrix.forStage(pose));

        boolean drew = false;
        for (ColossusRenderer.ClientColossus c : ColossusRenderer.ACTIVE) {
            // Colossi marked away or without a flock are skipped.
            if (c.away || c.birds == null) continue;
            double time = c.time(pt);
            drew |= c.birds.render(c, c.pose(time, pt), time, pose, cam, lvl);
        }
        if (drew) BUFFERS.m_109911_();
        pose.m_85849_();
    }

    /** Catches the flight up to the current tick, then draws it. Long gaps restart the stepping. */
    private boolean render(ColossusRenderer.ClientColossus c, ColossusGait.Pose pose, double time,
                           PoseStack pose2, Vec3 cam, ClientLevel lvl) {
        long whole = (long) Math.floor(time);
        // Restarts one tick back on the first call, after a gap over 40 ticks, or if time went
        // backwards; otherwise every missed tick is stepped, e.g. stepped 100 and whole 103 run
        // ticks 101, 102 and 103.
        if (stepped == Long.MIN_VALUE || whole - stepped > 40 || whole < stepped) stepped = whole - 1;
        while (stepped < whole) step(c, pose, ++stepped);
        double partial = time - whole;

        boolean drawn = false;
        for (Bird b : birds) {
            if (b.state == State.AWAY) continue;
            double x, y, z;
            boolean perched = b.state == State.PERCHED;
            if (perched) {
                // Perched birds need the antler frame to place them.
                if (rootLeft == null) continue;
                Vec3 p = perchAt(b.perch);
                // Snaps to the perch every frame and clears last tick's offset, so a perched bird
                // follows the antlers and keeps its facing.
                x = b.xo = b.x = p.f_82479_;
                y = b.yo = b.y = p.f_82480_;
                z = b.zo = b.z = p.f_82481_;
            } else {
                x = b.xo + (b.x - b.xo) * partial;
                y = b.yo + (b.y - b.yo) * partial;
                z = b.zo + (b.z - b.zo) * partial;
            }
            // Birds more than 400 blocks from the camera are not drawn.
            if ((x - cam.f_82479_) * (x - cam.f_82479_) + (y - cam.f_82480_) * (y - cam.f_82480_)
                    + (z - cam.f_82481_) * (z - cam.f_82481_) > 400 * 400) continue;

            double mx = b.x - b.xo, my = b.y - b.yo, mz = b.z - b.zo;
            double mv = Math.hypot(mx, mz);
            // Heading comes from horizontal movement; near-still or perched birds keep their
            // stored facing.
            double yaw = perched || mv < 0.001 ? b.facing : Math.atan2(-mx, mz);
            if (!perched) b.facing = yaw;

            pose2.m_85836_();
            pose2.m_85837_(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
            pose2.m_252781_(Axis.f_252436_.m_252961_((float) (Math.PI - yaw)));
            double s = b.size;
            float beat = 0, sway = 0, head = 0;
            actor.m_6853_(perched);
            actor.f_19797_ = (int) whole;
            if (perched) {
                // Perched parrots look about.
                head = (float) (50 * Math.sin(time / 37 + b.seed) * Math.sin(time / 91 + b.seed * 0.7));
                sway = (float) (14 * Math.sin(time / 53 + b.seed * 1.3));
            } else {
                // Pitch with the climb angle and roll with the bank.
                double pitch = Math.atan2(my, Math.max(0.02, mv)) * 0.7 - 0.5;
                // The translate, rotate, translate-back sequence pitches and rolls about a point
                // 0.42 × size above the feet.
                pose2.m_85837_(0, 0.42 * s, 0);
                pose2.m_252781_(Axis.f_252529_.m_252961_((float) pitch));
                pose2.m_252781_(Axis.f_252403_.m_252961_((float) -(b.bankO + (b.bank - b.bankO) * partial)));
                pose2.m_85837_(0, -0.42 * s, 0);
                float ph = (float) (b.beatO + (b.beat - b.beatO) * partial);
                float pw = (float) (b.strokeO + (b.stroke - b.strokeO) * partial);
                // The phase term is scaled by the interpolated stroke, so with stroke 0 the wing
                // value is exactly 0.12.
                beat = (Mth.m_14031_(ph) + 1) * 0.8f * pw + 0.12f;
                sway = (float) -Math.toDegrees(0.45);
            }
            // Negative x and y scale flips the model, and the following shift is applied in the
            // flipped, scaled space.
            pose2.m_85841_((float) -s, (float) -s, (float) s);
            pose2.m_252880_(0, -1.501f, 0);

            model.m_6839_(actor, 0, 0, 0);
            model.m_6973_(actor, 0, 0, beat, head, sway);
            // Light is sampled one block above the bird's position.
            int light = LevelRenderer.m_109541_(lvl, BlockPos.m_274561_(x, y + 1, z));
            RenderType type = RenderType.m_110458_(ParrotRenderer.m_262360_(b.variant));
            model.m_7695_(pose2, BUFFERS.m_6299_(type), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
            pose2.m_85849_();
            drawn = true;
        }
        return drawn;
    }
}
