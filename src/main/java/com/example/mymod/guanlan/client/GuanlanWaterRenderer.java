package com.example.mymod.guanlan.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.guanlan.GuanlanBlade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3d;

/**
 * Paints the water effects of the blade after the particle stage: swing
 * trails, released waves, the still pool, block and release effects and
 * contact splashes.
 *
 * <p>
 * Blade poses are sampled in blade-local coordinates; `Frame` maps them into
 * the world, from the camera for ourselves in first person and from the body
 * for everything seen from outside.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanWaterRenderer {
    /**
     * Kept squared for comparing with the squared distance: 96 blocks gives 9216.
     */
    private static final double RANGE_SQR = 96.0 * 96.0;
    /** Scale of the blade skeleton when it is drawn on a body seen from outside. */
    private static final double BODY_SCALE = 1.35;

    /** Trail length behind the tip, in animation time. */
    private static final double TRAIL_TICKS = 1.8;

    /** Height of the Heaven sea sheet and how long it takes to come down on release. */
    private static final double HEAVEN_HEIGHT = 5.0;
    private static final double HEAVEN_FALL = 1.6;

    /**
     * Scratch arrays shared by every draw below. Each draw hands its contents to the brush before
     * the next one overwrites them, and no caller uses more than 72 slots.
     */
    private static final Vec3[] POINTS_A = new Vec3[256];
    private static final Vec3[] POINTS_B = new Vec3[256];
    private static final Vec3[] POINTS_C = new Vec3[256];
    private static final float[] ROWS = new float[256];
    private static final float[] WIDTHS = new float[256];

    /** Maps blade-local coordinates into the world, with an optional view sway. */
    private record Frame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, double lateral,
            double depth, double swayPitch, double swayYaw) {
        /**
         * The offset is copied, so the caller's vector is not changed. Sway applies yaw before
         * pitch.
         */
        Vec3 at(Vector3d offset) {
            Vector3d local = new Vector3d(offset);
            if (swayPitch != 0.0 || swayYaw != 0.0) {
                local.rotateY(Math.toRadians(swayYaw)).rotateX(Math.toRadians(swayPitch));
            }
            return origin.m_82549_(right.m_82490_(local.x * lateral))
                    .m_82549_(up.m_82490_(local.y * lateral))
                    .m_82549_(forward.m_82490_(-local.z * depth));
        }

        double scale() {
            return lateral;
        }
    }

    private GuanlanWaterRenderer() {
    }

    static {
        ShaderCompat.replayInLatePass(GuanlanWaterRenderer::render);
    }

    /** A released wave advancing from the blade, with the frame it was released in. */
    private record Wave(Vec3 eye, Vec3 forward, Vec3 along, Vec3 across, double start,
            boolean heavy, boolean self, long seed) {
    }

    /** Released waves in flight, newest last; dropped by age in {@link #waves}. */
    private static final List<Wave> WAVES = new ArrayList<>();

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // with a shader pack the drawing is replayed in a later pass instead
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Map<Integer, GuanlanPresentation.Performance> performances = GuanlanPresentation.performances();
        List<GuanlanPresentation.Contact> contacts = GuanlanPresentation.contacts();
        if (performances.isEmpty() && contacts.isEmpty() && WAVES.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick();
        double now = GuanlanPresentation.now(partialTick);
        Camera cam = event.getCamera();
        Vec3 eye = cam.m_90583_();
        // Every path after begin reaches finish below; no return lies between them.
        GuanlanBrush brush = GuanlanBrush.begin(event.getPoseStack().m_85850_().m_252922_(), eye);
        LocalPlayer localPlayer = mc.f_91074_;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();

        for (var item : performances.entrySet()) {
            Entity entity = mc.f_91073_.m_6815_(item.getKey());
            // hidden returns false for null, so the null check has to be made here.
            if (entity == null || hidden(entity, localPlayer)) {
                continue;
            }
            GuanlanPresentation.Performance performance = item.getValue();
            // The cull uses the packet's origin, not the entity's position.
            if (performance.packet.origin().m_82557_(eye) > RANGE_SQR) {
                continue;
            }
            boolean hand = entity == localPlayer && firstPerson;
            Vec3 feet = entity.m_20318_(partialTick);
            double motionAge = performance.motionAge(now);
            GuanlanBlade.Action action = performance.action;
            // trail of any slash or release, in the hand frame for ourselves in
            // first person and in the body frame for everything seen from outside
            if (action.isSlash() || action.isRelease()) {
                Frame frame = hand
                        ? handFrame(event, cam, localPlayer, partialTick)
                        : bodyFrame(entity, partialTick);
                // Left-handed players get mirrored poses.
                boolean leftArmed = entity instanceof Player armed
                        && armed.m_5737_() == HumanoidArm.LEFT;
                trail(brush, performance, motionAge, frame, leftArmed);
                // only slashes send out a wave
                if (action.isSlash()) {
                    waveBlade(brush, performance, motionAge, entity, partialTick, leftArmed, hand);
                }
            }
            switch (action) {
                case STILL -> stillWater(brush, feet.m_82520_(0, 0.03, 0), motionAge, 1.0, hand);
                // the settled pool fades out after leaving the still stance
                case RETURN -> {
                    if (performance.previous == GuanlanBlade.Action.STILL) {
                        // Age 40 is the fully settled pool (ring at 0.35). Only tension fades it,
                        // over 4 units of motion age.
                        stillWater(brush, feet.m_82520_(0, 0.03, 0), 40.0,
                                1.0 - GuanlanBrush.smooth(motionAge / 4.0), hand);
                    }
                }
                case BLOCK_RING, BLOCK_HEAVEN -> block(brush, performance, entity, feet,
                        motionAge, partialTick, hand);
                case RELEASE_RING, RELEASE_HEAVEN -> release(brush, performance, motionAge);
                case SLASH_3 -> groundSplash(brush, performance, motionAge);
                default -> {
                }
            }
        }
        // This runs after the performance loop, so a wave sent this frame is drawn at once. Waves
        // keep drawing after their performance ends.
        waves(brush, now);
        for (GuanlanPresentation.Contact contact : contacts) {
            // A contact whose entity is not found still draws, since hidden returns false for
            // null.
            if (contact.packet().origin().m_82557_(eye) > RANGE_SQR
                    || hidden(mc.f_91073_.m_6815_(contact.entityId()), localPlayer)) {
                continue;
            }
            splash(brush, contact.packet().origin(), yaw(contact.packet().yaw()),
                    now - contact.start(), contact.packet().heaven());
        }
        brush.finish();
    }

    /**
     * The first-person frame, built from the camera's right/up/forward axes. Its
     * lateral scale comes from the projection matrix and the field of view, so
     * the effect stays on the held blade.
     */
    private static Frame handFrame(RenderLevelStageEvent event, Camera cam, LocalPlayer player, float partialTick) {
        Vec3 forward = new Vec3(cam.m_253058_());
        Vec3 up = new Vec3(cam.m_253028_());
        Vec3 right = new Vec3(cam.m_252775_()).m_82490_(-1);
        // For a standard perspective matrix m11 is cot(fov/2), so depth is tan(fov/2). Dividing by
        // tan(35°) gives focal as the ratio to a fixed 70° hand view. With a 90° view, 1 / 0.7002
        // ≈ 1.43.
        double depth = 1.0F / event.getProjectionMatrix().m11();
        double fov = 70.0F;
        FogType fog = cam.m_167685_();
        // Under water or lava the 70° base is scaled by a factor between 1.0 and 0.85714287. At
        // the low end that gives 60°.
        if (fog == FogType.WATER || fog == FogType.LAVA) {
            fov *= Mth.m_14139_((double) Minecraft.m_91087_().f_91066_.m_231925_().m_231551_(),
                    1.0, 0.85714287);
        }
        double focal = depth / Math.tan(Math.toRadians(fov / 2.0));
        // view sway from the hand bob, as applied to the held item
        float pitchOld = Mth.m_14179_(partialTick, player.f_108588_, player.f_108586_);
        float yawOld = Mth.m_14179_(partialTick, player.f_108587_, player.f_108585_);
        // The sway is a tenth of the lag between the current and the old angle, in degrees.
        double swayPitch = (player.m_5686_(partialTick) - pitchOld) * 0.1;
        double swayYaw = (player.m_5675_(partialTick) - yawOld) * 0.1;
        // In first person depth is 1 and focal scales x and y only.
        return new Frame(cam.m_90583_(), right, up, forward, focal, 1.0,
                swayPitch, swayYaw);
    }

    private static Frame bodyFrame(Entity entity, float partialTick) {
        Vec3 chest = entity.m_20299_(partialTick);
        float bodyYaw = entity.m_5675_(partialTick);
        float pitch = entity.m_5686_(partialTick);
        Vec3 forward = Vec3.m_82498_(pitch, bodyYaw);
        Vec3 right = Vec3.m_82498_(0, bodyYaw + 90);
        Vec3 up = right.m_82537_(forward).m_82541_();
        // anchored at the eye and scaled to the body
        return new Frame(chest, right, up, forward, BODY_SCALE, BODY_SCALE, 0, 0);
    }

    /**
     * The water trail following the blade over the recent part of the swing,
     * with drops flying off along its path.
     */
    private static void trail(GuanlanBrush brush, GuanlanPresentation.Performance performance, double motionAge, Frame frame, boolean leftArmed) {
        GuanlanBlade.Action action = performance.action;
        double strike = GuanlanBlade.strikeTime(action);
        // sample window around the strike, fading out after it
        double head = strike - 0.3 * 4.0;
        double tail = strike + 0.35 * 4.0;
        double from = Math.min(motionAge, tail);
        double from2 = Math.max(head, from - TRAIL_TICKS);
        double fade = 1.0 - GuanlanBrush.smooth((motionAge - tail) / 2.5);
        // Nothing is drawn before the window has 0.05 of length, or once the trail has faded.
        if (from - from2 < 0.05 || fade <= 0.01) {
            return;
        }
        boolean vertical = action == GuanlanBlade.Action.SLASH_3 || action.isRelease();
        int n = 18;
        double prevTime = 0;
        Vector3d prev = null;
        for (int i = 0; i < n; i++) {
            double time = from2 + (from - from2) * i / (n - 1);
            GuanlanBlade.Pose pose = GuanlanBlade.sample(action, time, performance.entry);
            if (leftArmed) {
                pose = GuanlanBlade.mirrored(pose);
            }
            Vector3d tip = GuanlanBlade.bladePoint(pose, 1.02);
            Vector3d grip = GuanlanBlade.bladePoint(pose, 0.4);
            Vector3d anchor = GuanlanBlade.bladePoint(pose, 0.82);
            // brightness follows how far the tip moves per sample
            double speed = prev == null ? prevTime
                    : tip.distance(prev) / Math.max(0.0001, (from - from2) / (n - 1));
            prevTime = speed;
            prev = tip;
            double intensity = GuanlanBrush.smooth((speed - 0.35) / 0.45);
            // w goes from 0 at the oldest sample to 1 at the newest, as (i/17)^1.3.
            double w = Math.pow((double) i / (n - 1), 1.3);
            POINTS_A[i] = frame.at(grip);
            POINTS_B[i] = frame.at(tip);
            // a dimmer second line along the outer part of the blade
            POINTS_C[i] = frame.at(anchor);
            ROWS[i] = (float) (w * intensity * fade);
            // newer samples are wider
            WIDTHS[i] = (float) (0.5 + 0.5 * w);
        }
        if (n > 1) {
            // The first row gets half the second, since its speed sample is not real. n is fixed
            // at 18, so this always runs.
            ROWS[0] = ROWS[1] * 0.5f;
        }
        double scale = frame.scale();
        brush.sheet(brush.water, POINTS_A, POINTS_B, ROWS, n, GuanlanBrush.SEA, 0.06f, GuanlanBrush.SHALLOW, vertical ? 0.5f : 0.42f);
        brush.strand(brush.water, POINTS_B, ROWS, WIDTHS, n, (vertical ? 0.036 : 0.028) * scale, GuanlanBrush.FOAM, 0.9f);
        brush.strand(brush.water, POINTS_C, ROWS, WIDTHS, n, 0.012 * scale, GuanlanBrush.FOAM, 0.38f);
        brush.strand(brush.glow, POINTS_B, ROWS, WIDTHS, n, 0.014 * scale, GuanlanBrush.CYAN, 0.35f);
        // drops thrown off along the tip's velocity, falling with age
        int drops = vertical ? 9 : 6;
        for (int i = 0; i < drops; i++) {
            // k steps 16, 14, … down to 0. k must stay at least 1 because the velocity reads k −
            // 1, so the ninth vertical drop is always skipped.
            int k = n - 2 - i * 2;
            if (k < 1 || ROWS[k] < 0.05f) {
                continue;
            }
            Vec3 velocity = POINTS_B[k].m_82546_(POINTS_B[k - 1]);
            // This is the time since sample k was taken, plus how far motionAge has run past the
            // window end.
            double age = (n - 1 - k) * (from - from2) / (n - 1) + (motionAge - from);
            // Seeds come from the performance start, so every frame places the same drops.
            long seed = (long) (performance.start * 131) + i * 977;
            Vec3 wander = new Vec3(noise(seed) - 0.5, noise(seed + 1) * 0.6, noise(seed + 2) - 0.5).m_82490_(0.35 * scale);
            Vec3 position = POINTS_B[k].m_82549_(velocity.m_82490_(age * 0.9)).m_82549_(wander.m_82490_(age * 0.5)).m_82520_(0, -0.02 * age * age * scale, 0);
            // POINTS_A is free to reuse here because the sheet using it has already been drawn.
            POINTS_A[0] = position.m_82546_(velocity.m_82541_().m_82490_(0.12 * scale));
            POINTS_A[1] = position;
            brush.strand(brush.water, POINTS_A, 2, GuanlanBrush.Taper.DROP, 0.018 * scale,
                    GuanlanBrush.FOAM, (float) (0.8 * fade * (1.0 - GuanlanBrush.smooth(age / 5.0))));
        }
    }

    /**
     * Sends out one wave per performance once the slash is past its strike. The
     * wave's plane is taken from the on-screen path of the blade tip around the
     * strike, laid into the entity's view frame at that moment.
     */
    private static void waveBlade(GuanlanBrush brush, GuanlanPresentation.Performance performance, double motionAge, Entity entity, float partialTick, boolean leftArmed, boolean hand) {
        GuanlanBlade.Action action = performance.action;
        double strike = GuanlanBlade.strikeTime(action);
        // This runs every frame. It sends only once per performance, and not until 0.15 after the
        // strike.
        if (performance.waveFrame != null || motionAge < strike + 0.15) {
            return;
        }
        float pitch = entity.m_5686_(partialTick);
        float yaw = entity.m_5675_(partialTick);
        Vec3 eye = entity.m_20299_(partialTick);
        Vec3 forward = Vec3.m_82498_(pitch, yaw);
        Vec3 right = Vec3.m_82498_(0, yaw + 90);
        // The frame is stored before the degenerate-path return below, so each performance gets at
        // most one wave attempt.
        performance.waveFrame = new Vec3[] { eye, forward, right };
        Vec3 up = right.m_82537_(forward).m_82541_();
        // direction of the tip's screen path across the strike
        double[] a = tipOnScreen(action, strike - 0.4, performance, leftArmed);
        double[] b = tipOnScreen(action, strike, performance, leftArmed);
        double[] c = tipOnScreen(action, strike + 0.4, performance, leftArmed);
        double dx = c[0] - a[0];
        double dy = c[1] - a[1];
        double length = Math.hypot(dx, dy);
        if (length < 1e-6) {
            return;
        }
        double nx = dx / length;
        double ny = dy / length;
        // which side of the chord the arc bulges to
        double cross = (b[0] - (a[0] + c[0]) / 2) * -ny + (b[1] - (a[1] + c[1]) / 2) * nx;
        double sign = cross < 0 ? -1 : 1;
        // along is the chord direction in the entity's view plane. across is perpendicular to it
        // and points to the bulge side.
        WAVES.add(new Wave(eye, forward,
                right.m_82490_(nx).m_82549_(up.m_82490_(ny)),
                right.m_82490_(-ny).m_82549_(up.m_82490_(nx)).m_82490_(sign),
                GuanlanPresentation.now(partialTick), action == GuanlanBlade.Action.SLASH_3,
                hand, (long) (performance.start * 173)));
        // At most 24 waves are kept; the oldest are dropped first.
        while (WAVES.size() > 24) {
            WAVES.remove(0);
        }
    }

    /** Drops expired waves and draws the rest. */
    private static void waves(GuanlanBrush brush, double now) {
        // Waves go after 9 units. A wave starting more than 1 ahead of now, which happens when the
        // clock moves back, also goes.
        WAVES.removeIf(w -> now - w.start > 9.0 || now < w.start - 1.0);
        for (Wave wave : WAVES) {
            wave(brush, wave, now - wave.start);
        }
    }

    /**
     * One wave: a crescent of water travelling forward from where it was
     * released, growing as it goes, and breaking into foam drops later on.
     */
    private static void wave(GuanlanBrush brush, Wave wave, double age) {
        boolean tower = wave.heavy;
        double out = GuanlanBrush.out(Math.min(1, age / 5));
        // our own wave starts further out than one seen from outside
        double reach = wave.self ? 1.7 : 1.1;
        double travel = reach + ((tower ? 4.2 : 4.5) - reach) * out;
        double width = (tower ? 1.25 : 1.05) + 0.55 * out;
        double sink = (tower ? 0.34 : 0.26) * (1.0 - 0.55 * out);
        float strength = (float) (GuanlanBrush.smooth(age / 0.6) * (1.0 - GuanlanBrush.smooth((age - 3.5) / 4.0)));
        if (strength <= 0.01f) {
            return;
        }
        Vec3 forward = wave.forward;
        Vec3 along = wave.along;
        Vec3 across = wave.across;
        Vec3 anchor = wave.eye.m_82520_(0, -0.35, 0).m_82549_(forward.m_82490_(travel));
        if (tower) {
            // the heavy wave sinks as it goes
            anchor = anchor.m_82520_(0, -0.5 * out, 0);
        }
        int seg = 24;
        for (int j = 0; j < seg; j++) {
            double side = -1 + 2 * j / (double) (seg - 1);
            double taper = 1 - side * side;
            Vec3 top = anchor.m_82549_(along.m_82490_(side * width))
                    .m_82549_(across.m_82490_(0.32 * width * taper))   // bulge in the middle
                    .m_82549_(forward.m_82490_(-0.45 * width * side * side)); // ends trail back
            POINTS_A[j] = top;
            POINTS_B[j] = top.m_82546_(forward.m_82490_(sink * taper))
                    .m_82546_(across.m_82490_(sink * 0.5 * taper)); // back edge of the sheet
            ROWS[j] = (float) (strength * Math.pow(taper, 0.6));
            WIDTHS[j] = (float) Math.pow(taper, 0.5);
        }
        brush.sheet(brush.water, POINTS_B, POINTS_A, ROWS, seg, GuanlanBrush.SEA,
                tower ? 0.36f : 0.3f, GuanlanBrush.SHALLOW, tower ? 0.62f : 0.55f);
        // foam and glow along the crest
        brush.strand(brush.water, POINTS_A, ROWS, WIDTHS, seg, tower ? 0.05 : 0.04, GuanlanBrush.FOAM, 0.85f);
        brush.strand(brush.glow, POINTS_A, ROWS, WIDTHS, seg, 0.02, GuanlanBrush.CYAN, 0.3f);
        // later on the crest breaks into foam drops flying ahead and falling
        if (age > 2.0) {
            double fall = age - 2.0;
            // This is a separate array because POINTS_A still holds the crest. Each drop reads its
            // start point from it.
            Vec3[] tip = new Vec3[2];
            for (int i = 0; i < 14; i++) {
                long seed = wave.seed + i * 613L;
                // noise is below 1, so j lies in 2..21. That keeps drops off the tapered ends,
                // where ROWS is near zero.
                int j = 2 + (int) (noise(seed) * (seg - 4));
                Vec3 outward = forward.m_82490_(0.5 + noise(seed + 1) * 0.5)
                        .m_82549_(across.m_82490_(0.3))
                        .m_82520_(0, 0.25 + noise(seed + 2) * 0.3, 0);
                Vec3 p = POINTS_A[j].m_82549_(outward.m_82490_(fall * 0.35)).m_82520_(0, -0.025 * fall * fall, 0);
                tip[0] = p.m_82546_(outward.m_82541_().m_82490_(0.14));
                tip[1] = p;
                brush.strand(brush.water, tip, 2, GuanlanBrush.Taper.DROP, 0.02,
                        GuanlanBrush.FOAM, (float) (0.95 * ROWS[j] * (1.0 - GuanlanBrush.smooth(fall / 5.0))));
            }
        }
    }

    /** Where the blade tip sits on screen at a moment of the swing, by perspective division. */
    private static double[] tipOnScreen(GuanlanBlade.Action action, double time, GuanlanPresentation.Performance performance, boolean leftArmed) {
        GuanlanBlade.Pose pose = GuanlanBlade.sample(action, time, performance.entry);
        if (leftArmed) {
            pose = GuanlanBlade.mirrored(pose);
        }
        Vector3d tip = GuanlanBlade.bladePoint(pose, 1.0);
        // Depth is taken as −z because the blade points toward negative z. It is clamped to 0.1 so
        // a tip near or behind the eye cannot divide by zero or flip sides.
        double z = Math.max(0.1, -tip.z);
        return new double[] { tip.x / z, tip.y / z };
    }

    /** The third slash's splash crown on the ground ahead, with a foam ring. */
    private static void groundSplash(GuanlanBrush brush, GuanlanPresentation.Performance performance, double motionAge) {
        // The crown lasts from motion age 3 to 15, 1.8 ahead of the origin.
        double age = motionAge - 3.0;
        if (age < 0 || age > 12) {
            return;
        }
        Vec3 forward = yaw(performance.packet.yaw());
        Vec3 center = performance.packet.origin().m_82549_(forward.m_82490_(1.8)).m_82520_(0, 0.06, 0);
        crown(brush, center, 0.25 + 1.1 * GuanlanBrush.out(age / 6.0), 0.75 * GuanlanBrush.out(age / 3.0) * (1.0 - GuanlanBrush.smooth((age - 3.0) / 8.0)), 1.0 - GuanlanBrush.smooth((age - 4.0) / 8.0), 14, performance.start);
        brush.annulus(brush.water, center, 0.1, 0.35 + 1.3 * GuanlanBrush.out(age / 7.0), 28, GuanlanBrush.FOAM, (float) (0.35 * (1.0 - GuanlanBrush.smooth(age / 12.0))));
    }

    /**
     * The still pool at the feet: a shallow disc, two fixed rings, a ring that
     * settles inward over time and a glint circling along it.
     */
    private static void stillWater(GuanlanBrush brush, Vec3 feet, double age, double tension, boolean hand) {
        double fill = GuanlanBrush.smooth(age / 3.0) * tension;
        if (fill <= 0.01) {
            return;
        }
        // Settling takes 40 units, so callers passing 40 get the settled pool at once.
        double settle = Mth.m_14008_(age / 40.0, 0.0, 1.0);
        // the pool disc
        brush.disc(brush.water, feet, 1.6, 36, GuanlanBrush.SHALLOW, (float) (0.16 * fill));
        // two fixed foam rings
        brush.annulus(brush.water, feet, 0.55, 0.66, 36, GuanlanBrush.FOAM, (float) (0.22 * fill));
        brush.annulus(brush.water, feet, 1.05, 1.14, 40, GuanlanBrush.FOAM, (float) (0.18 * fill));
        // the ring shrinking from the rim inward as the pool settles
        double ring = Mth.m_14139_(GuanlanBrush.smooth(settle), 1.55, 0.35);
        brush.annulus(brush.water, feet.m_82520_(0, 0.005, 0), ring - 0.06, ring + 0.06, 44, GuanlanBrush.FOAM, (float) (0.75 * fill));
        // a glint circling along that ring
        double spin = age * 0.03;
        int glint = 12;
        for (int i = 0; i < glint; i++) {
            POINTS_A[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.01, 0), ring + 0.02, spin + i * 0.09);
        }
        brush.strand(brush.glow, POINTS_A, glint, GuanlanBrush.Taper.BRUSH, 0.03, GuanlanBrush.CYAN, (float) (0.45 * fill));
    }

    /**
     * Block stance: light rays from the guard, drops flying off it, a pool with
     * small waves under the feet, then the gather of the coming release.
     */
    private static void block(GuanlanBrush brush, GuanlanPresentation.Performance performance, Entity entity, Vec3 feet,
                              double age, float partialTick, boolean hand) {
        Vec3 guard = yaw(performance.packet.yaw());
        Vec3 held = entity.m_20299_(partialTick).m_82520_(0, -0.35, 0).m_82549_(guard.m_82490_(0.75));
        long seed = (long) (performance.start * 97);
        if (age < 4.5) {
            double gather = GuanlanBrush.out(age / 2.0);
            double fade = 1.0 - GuanlanBrush.smooth(age / 4.5);
            int strand = 7;
            for (int i = 0; i < strand; i++) {
                // Seven rays evenly spaced with jitter; odd rays are 0.6 as long.
                double a = i * (float) (Math.PI * 2) / strand + noise(seed + i) * 0.4;
                Vec3 dir = guard.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(Math.cos(a)).m_82520_(0, Math.sin(a), 0);
                double len = (0.25 + 0.75 * gather) * (i % 2 == 0 ? 1.0 : 0.6);
                POINTS_A[0] = held;
                POINTS_A[1] = held.m_82549_(dir.m_82490_(len));
                brush.strand(brush.glow, POINTS_A, 2, GuanlanBrush.Taper.FLAT, 0.035, GuanlanBrush.GLINT, (float) (0.95 * fade));
            }
        }
        // drops flying forward from the guard
        if (age < 9.0) {
            int shard = 12;
            for (int i = 0; i < shard; i++) {
                double yawJitter = (noise(seed + 10 + i) - 0.5) * 1.2;
                double upward = 0.15 + noise(seed + 30 + i) * 0.5;
                Vec3 dir = rotateY(guard, yawJitter).m_82490_(0.18 + noise(seed + 50 + i) * 0.12)
                        .m_82520_(0, upward * 0.15, 0);
                Vec3 p = held.m_82549_(dir.m_82490_(age)).m_82520_(0, -0.012 * age * age, 0);
                POINTS_A[0] = p.m_82546_(dir.m_82541_().m_82490_(0.16));
                POINTS_A[1] = p;
                brush.strand(brush.water, POINTS_A, 2, GuanlanBrush.Taper.DROP, 0.022, GuanlanBrush.FOAM, (float) (0.85 * (1.0 - GuanlanBrush.smooth(age / 9.0))));
            }
        }
        // the pool under the feet, fading out after a few seconds
        Vec3 pool = feet.m_82520_(0, 0.035, 0);
        double hold = 1.0 - GuanlanBrush.smooth((age - 3.0) / 5.0);
        // Passing age 40 makes the pool appear settled. It sits 0.005 below the small-wave layer.
        stillWater(brush, pool.m_82492_(0, 0.005, 0), 40.0, hold, hand);
        // spreading small waves
        for (int i = 0; i < 7 && hold > 0.01; i++) {
            double a = i * (float) (Math.PI * 2) / 7 + noise(seed + 70 + i);
            POINTS_A[0] = pool;
            // Three jittered points at 0.45, 0.9 and 1.35 from the centre.
            for (int k = 1; k < 4; k++) {
                double b = a + (noise(seed + i * 5 + k) - 0.5) * 0.5;
                Vec3 p = pool.m_82520_(Math.cos(b) * 0.45 * k, 0, Math.sin(b) * 0.45 * k);
                POINTS_A[k] = p;
            }
            brush.strand(brush.water, POINTS_A, 4, GuanlanBrush.Taper.BRUSH, 0.03, GuanlanBrush.FOAM, (float) (0.8 * hold * GuanlanBrush.out(age / 1.5)));
        }
        // the gather depends on which release follows
        if (performance.heaven()) {
            heavenGather(brush, performance, age, false);
        } else if (performance.packet.combo() == 6) {
            heavenGather(brush, performance, age, true);
        } else {
            ringGather(brush, feet, age, hand, seed);
        }
    }

    /** The Ring gather: a low wall of water around the feet and spokes spiralling in toward it. */
    private static void ringGather(GuanlanBrush brush, Vec3 feet, double age,
                                   boolean hand, long seed) {
        // the wall: a sheet from the ground up to a wobbling top edge
        double outer = 1.3 - 0.25 * GuanlanBrush.smooth(Mth.m_14008_(age / 7.0, 0, 1.2));
        double sag = 1.3 * GuanlanBrush.out(age / 5.0);
        // The wall is dimmer in first person.
        float strength = hand ? 0.6f : 1.0f;
        int n = 48;
        for (int i = 0; i < n; i++) {
            // The angle runs over i/(n − 1), so the last point repeats the first and the ring
            // closes.
            double a = (float) (Math.PI * 2) * i / (n - 1);
            double wobble = 0.09 * Math.sin(a * 5 + age * 0.7)
                    + 0.05 * Math.sin(a * 11 - age * 0.5);
            POINTS_A[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.05, 0), outer + 0.1, a);
            POINTS_B[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.05 + sag * (1 + wobble), 0), outer, a);
            ROWS[i] = 1.0f;
        }
        brush.sheet(brush.water, POINTS_A, POINTS_B, ROWS, n, GuanlanBrush.SEA, 0.4f * strength, GuanlanBrush.SHALLOW, 0.16f * strength);
        // foam along the top edge
        brush.strand(brush.water, POINTS_B, n, GuanlanBrush.Taper.FLAT, 0.045,
                GuanlanBrush.FOAM, 0.8f * strength);
        // the spokes: arcs travelling inward from further out to the wall
        int spoke = 8;
        for (int s = 0; s < spoke; s++) {
            double a = s * (float) (Math.PI * 2) / spoke + noise(seed + s) * 0.3;
            // Each spoke shows a stretch 0.45 long of its path, from radius 3.6 in to the wall
            // with 1.3 of twist. The stretch slides inward over 6 units.
            double grow = Mth.m_14008_(age / 6.0, 0, 1);
            double lo = Math.max(0, grow - 0.45);
            int k = 10;
            for (int i = 0; i < k; i++) {
                double t = Mth.m_14139_(i / (double) (k - 1), lo, grow);
                POINTS_A[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.06, 0), Mth.m_14139_(t, 3.6, outer + 0.1), a + t * 1.3);
            }
            brush.strand(brush.water, POINTS_A, k, GuanlanBrush.Taper.DROP, 0.05, GuanlanBrush.SHALLOW, 0.55f * strength);
            brush.strand(brush.water, POINTS_A, k, GuanlanBrush.Taper.DROP, 0.018, GuanlanBrush.FOAM, 0.7f * strength);
        }
    }

    /** The sea sheet opening up before a Heaven release, with its shadow on the ground. */
    private static void heavenGather(GuanlanBrush brush, GuanlanPresentation.Performance performance, double age,
                                     boolean hand) {
        double erupt = GuanlanBrush.out(age / 6.0);
        Vec3 eye = performance.packet.origin();
        Vec3 guard = yaw(performance.packet.yaw());
        seaSheet(brush, eye, guard, hand, erupt, HEAVEN_HEIGHT, 1.0, age, performance.start);
        shadow(brush, eye, guard, hand, 0.14 * GuanlanBrush.smooth(age / 4.0));
    }

    /**
     * A release: a tide ring, or for Heaven and the sixth combo the sea sheet
     * coming down and then its impact.
     */
    private static void release(GuanlanBrush brush, GuanlanPresentation.Performance performance, double age) {
        Vec3 eye = performance.packet.origin();
        Vec3 guard = yaw(performance.packet.yaw());
        boolean heaven = performance.heaven();
        boolean c = performance.packet.combo() == 6;
        if (!heaven && !c) {
            tideRing(brush, eye, age, performance.start);
        } else if (age < HEAVEN_FALL) {
            // the sheet comes down and dims
            double climb = age / HEAVEN_FALL;
            seaSheet(brush, eye, guard, c, 1.0, HEAVEN_HEIGHT * (1.0 - climb * climb),
                    1.0 - 0.4 * climb, age + 6.0, performance.start);
            shadow(brush, eye, guard, c, 0.14 + 0.1 * climb);
        } else {
            seaImpact(brush, eye, guard, c, age - HEAVEN_FALL, performance.start);
        }
    }

    /**
     * A raised sheet of water: a grid of quads, a foam rim along its outline and
     * drops hanging from it. Round, it is a disc around the origin; otherwise a
     * rectangle ahead of it.
     */
    private static void seaSheet(GuanlanBrush brush, Vec3 eye, Vec3 f, boolean hand, double open, double h, double light, double age, double seed) {
        // This is horizontal and perpendicular to f: f = (0, 0, 1) gives (−1, 0, 0).
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        int xa = 10, ya = 8;
        long s = (long) (seed * 61);
        for (int j = 0; j < xa; j++) {
            for (int i = 0; i < ya; i++) {
                Vec3 a = seaPoint(eye, f, r, hand, open, h, (double) j / xa, (double) i / ya, age);
                Vec3 b = seaPoint(eye, f, r, hand, open, h, (double) (j + 1) / xa, (double) i / ya, age);
                Vec3 c = seaPoint(eye, f, r, hand, open, h, (double) (j + 1) / xa, (double) (i + 1) / ya, age);
                Vec3 d = seaPoint(eye, f, r, hand, open, h, (double) j / xa, (double) (i + 1) / ya, age);
                // colour drifts between deep and sea water across the grid and over time
                float r0 = (float) edgeFade((double) j / xa, (double) i / ya, hand);
                float r1 = (float) edgeFade((double) (j + 1) / xa, (double) (i + 1) / ya, hand);
                double flow = 0.5 + 0.5 * Math.sin(j * 0.9 + i * 1.3 + age * 0.2);
                GuanlanBrush.Color hue = GuanlanBrush.DEEP.mix(GuanlanBrush.SEA, (float) flow);
                float al = (float) (0.5 * open);
                brush.quad(brush.water,
                        a, hue, al * r0, b, hue, al * r1, c, hue, al * r1, d, hue, al * r0);
            }
        }
        // foam rim along the outline
        int rim = 64;
        for (int i = 0; i < rim; i++) {
            POINTS_A[i] = rim(eye, f, r, hand, open, h, (double) i / (rim - 1), age, true);
        }
        brush.strand(brush.water, POINTS_A, rim, GuanlanBrush.Taper.FLAT, 0.08, GuanlanBrush.FOAM, (float) (0.85 * open));
        brush.strand(brush.glow, POINTS_A, rim, GuanlanBrush.Taper.FLAT, 0.03, GuanlanBrush.CYAN, (float) (0.4 * open));
        // drops hanging down from the sheet
        for (int i = 0; i < 12; i++) {
            // Drop spots stay off the edges: u in 0.15..0.9, v in 0.1..0.9.
            Vec3 at = seaPoint(eye, f, r, hand, open, h,
                    0.15 + 0.75 * noise(s + i), 0.1 + 0.8 * noise(s + 40 + i), age);
            double fall = (0.4 + 1.8 * noise(s + 80 + i)) * open * light;
            POINTS_A[0] = at;
            POINTS_A[1] = at.m_82520_(0, -fall * 0.5, 0);
            POINTS_A[2] = at.m_82520_(0, -fall, 0);
            brush.strand(brush.water, POINTS_A, 3, GuanlanBrush.Taper.DROP, 0.05, GuanlanBrush.SHALLOW, (float) (0.6 * open));
            brush.strand(brush.water, POINTS_A, 3, GuanlanBrush.Taper.DROP, 0.016, GuanlanBrush.FOAM, (float) (0.7 * open));
        }
    }

    /** One point of the sheet, with surface swell. */
    private static Vec3 seaPoint(Vec3 eye, Vec3 f, Vec3 r, boolean hand, double open, double h,
                                 double u, double v, double age) {
        return seaPoint(eye, f, r, hand, open, h, u, v, age, true);
    }

    /**
     * One point of the sheet at grid position (u, v): radius and angle on the
     * disc, or length and width on the rectangle, raised by h plus an optional
     * swell.
     */
    private static Vec3 seaPoint(Vec3 eye, Vec3 f, Vec3 r, boolean hand, double open, double h,
                                 double u, double v, double age, boolean sweep) {
        Vec3 base;
        if (hand) {
            // Disc: radius 4.5 × open × u, with v going once around. Rectangle: 0.5 + 8 × open × u
            // ahead and (v − 0.5) × 5 to the side. With open = 1 that is 0.5 to 8.5 ahead and 2.5
            // to each side.
            double rad = 4.5 * open * u;
            double ang = v * (float) (Math.PI * 2);
            base = eye.m_82520_(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
        } else {
            base = eye.m_82549_(f.m_82490_(0.5 + (0.5 + 8.0 * open - 0.5) * u)).m_82549_(r.m_82490_((v - 0.5) * 5));
        }
        // The swell depends on world x and z, so neighbouring quads that share a corner get the
        // same height. With sweep false the sheet is flat at h.
        double crown = h + (sweep ? 0.22 * Math.sin(base.f_82479_ * 1.3 + base.f_82481_ * 0.9 + age * 0.35)
                + 0.12 * Math.sin(base.f_82479_ * -2.1 + base.f_82481_ * 1.7 - age * 0.5) : 0);
        return base.m_82520_(0, crown, 0);
    }

    /**
     * The sheet's outline at t in 0..1: the disc's edge, or the rectangle's
     * sides walked {0,0}→{1,0}→{1,1}→{0,1}→{0,0}.
     */
    private static Vec3 rim(Vec3 eye, Vec3 f, Vec3 r, boolean hand, double open, double h,
                            double t, double age, boolean sweep) {
        if (hand) {
            return seaPoint(eye, f, r, true, open, h, 1.0, t, age, sweep);
        }
        // Each side takes a quarter of t.
        double s = t * 4;
        double u, v;
        if (s < 1) {
            u = s;
            v = 0;
        } else if (s < 2) {
            u = 1;
            v = s - 1;
        } else if (s < 3) {
            u = 3 - s;
            v = 1;
        } else {
            u = 0;
            v = 4 - s; // wrap back to {0,0}
        }
        return seaPoint(eye, f, r, false, open, h, u, v, age, sweep);
    }

    // alpha falloff toward the sheet's edges
    private static double edgeFade(double u, double v, boolean hand) {
        if (hand) {
            // On the disc, alpha drops to half over the outer 20% of the radius. On the rectangle
            // it ranges from 0.55 to 1 within 0.2 of any edge.
            double lon = u;
            return 1.0 - 0.5 * GuanlanBrush.smooth((lon - 0.8) / 0.2);
        }
        double lat = Math.min(Math.min(u, 1.0 - u), Math.min(v, 1.0 - v));
        return 0.55 + 0.45 * GuanlanBrush.smooth(lat / 0.2);
    }

    /** A soft dark floor under the sea sheet. */
    private static void shadow(GuanlanBrush brush, Vec3 eye, Vec3 f, boolean hand, double strength) {
        if (strength <= 0.005) {
            return;
        }
        Vec3 floor = eye.m_82520_(0, 0.04, 0);
        if (hand) {
            brush.disc(brush.water, floor, 4.5, 48, GuanlanBrush.DEEP, (float) strength);
            return;
        }
        // three quads along the rectangle, faded at both ends
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        // These match the rectangle at open = 1: 0.5 to 8.5 ahead and 2.5 to each side. Alpha
        // ramps from 0 over 1.2 at both ends.
        double across = 2.5, back = 0.5, reach = 8.5;
        Vec3 n0 = floor.m_82549_(f.m_82490_(back)), n1 = n0.m_82549_(f.m_82490_(1.2));
        Vec3 f1 = floor.m_82549_(f.m_82490_(reach)), f0 = f1.m_82546_(f.m_82490_(1.2));
        brush.quad(brush.water,
                n0.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, 0, n1.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength,
                n1.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength, n0.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, 0);
        brush.quad(brush.water,
                n1.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength, f0.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength,
                f0.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength, n1.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength);
        brush.quad(brush.water,
                f0.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength, f1.m_82549_(r.m_82490_(across)), GuanlanBrush.DEEP, 0,
                f1.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, 0, f0.m_82546_(r.m_82490_(across)), GuanlanBrush.DEEP, (float) strength);
    }

    /**
     * The sheet's impact: a wall rising from its outline, foam on the ground and
     * drops thrown up from the outline.
     */
    private static void seaImpact(GuanlanBrush brush, Vec3 eye, Vec3 f, boolean hand, double age, double seed) {
        if (age > 18) {
            return;
        }
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        double wall = 1.7 * GuanlanBrush.out(age / 3.0) * (1.0 - GuanlanBrush.smooth((age - 3.0) / 9.0));
        double alive = 1.0 - GuanlanBrush.smooth((age - 5.0) / 13.0);
        int rim = 72;
        for (int i = 0; i < rim; i++) {
            double t = (double) i / (rim - 1);
            // the outline near the ground
            Vec3 base = rim(eye, f, r, hand, 1.0, 0.05, t, 0, false);
            // the wall leans outward as it rises
            Vec3 out = hand ? base.m_82546_(eye).m_82542_(1, 0, 1).m_82541_()
                    : outwardOfRect(base, eye, f, r);
            POINTS_A[i] = base;
            POINTS_B[i] = base.m_82549_(out.m_82490_(0.5 * GuanlanBrush.out(age / 4.0)))
                    .m_82520_(0, wall * (1.0 + 0.25 * Math.sin(t * 37 + seed)), 0);
            ROWS[i] = (float) alive;
        }
        brush.sheet(brush.water, POINTS_A, POINTS_B, ROWS, rim, GuanlanBrush.SEA, 0.5f, GuanlanBrush.SHALLOW, 0.22f);
        // foam along the wall's top
        brush.strand(brush.water, POINTS_B, ROWS, fill(WIDTHS, rim, 1f), rim, 0.07, GuanlanBrush.FOAM, 0.85f);
        // foam left on the ground
        double f1 = 0.45 * (1.0 - GuanlanBrush.smooth(age / 16.0));
        if (hand) {
            brush.disc(brush.water, eye.m_82520_(0, 0.05, 0), 4.5, 48, GuanlanBrush.FOAM, (float) (f1 * 0.6));
            brush.annulus(brush.water, eye.m_82520_(0, 0.06, 0), 4.2, 4.9 + 1.4 * GuanlanBrush.out(age / 10.0), 56, GuanlanBrush.FOAM, (float) f1);
        } else {
            for (int k = 0; k < 4; k++) {
                // Four foam spots at 1.5, 3.5, 5.5 and 7.5 ahead, the middles of the rectangle's
                // quarters.
                Vec3 c = eye.m_82549_(f.m_82490_(0.5 + 8.0 * (k + 0.5) / 4)).m_82520_(0, 0.06, 0);
                brush.annulus(brush.water, c, 0.3, 1.5 + 0.6 * GuanlanBrush.out(age / 8.0), 28, GuanlanBrush.FOAM, (float) (f1 * 0.7));
            }
        }
        // drops thrown up from random points of the outline
        long s = (long) (seed * 53);
        for (int i = 0; i < 28 && age < 12; i++) {
            double t = noise(s + i);
            Vec3 base = rim(eye, f, r, hand, 1.0, 0.05, t, 0, false);
            Vec3 v = new Vec3(
                    (noise(s + 100 + i) - 0.5) * 0.12,
                    0.22 + noise(s + 200 + i) * 0.2,
                    (noise(s + 300 + i) - 0.5) * 0.12);
            Vec3 p = base.m_82549_(v.m_82490_(age)).m_82520_(0, -0.02 * age * age, 0);
            POINTS_A[0] = p.m_82546_(v.m_82541_().m_82490_(0.25));
            POINTS_A[1] = p;
            brush.strand(brush.water, POINTS_A, 2, GuanlanBrush.Taper.DROP, 0.035,
                    GuanlanBrush.FOAM, (float) (0.9 * (1.0 - GuanlanBrush.smooth(age / 12.0))));
        }
    }

    /** The horizontal direction from the rectangle's middle out to a point. */
    private static Vec3 outwardOfRect(Vec3 p, Vec3 eye, Vec3 f, Vec3 r) {
        Vec3 local = p.m_82546_(eye.m_82549_(f.m_82490_(4.5))).m_82542_(1, 0, 1);
        // Falls back to f when the point sits on the middle, so a zero vector is never normalized.
        return local.m_82556_() < 1e-6 ? f : local.m_82541_();
    }

    /** The Ring release: a wall of water spreading out from the player, with foam rings and spray. */
    private static void tideRing(GuanlanBrush brush, Vec3 eye, double age, double seed) {
        if (age > 16) {
            return;
        }
        double grow = 4.5;
        // The wall grows from radius 1.1 to 4.5 over 5 units. Height falls from 1.3 to 0.364 over
        // the same time.
        double inner = 1.1 + (grow - 1.1) * GuanlanBrush.out(age / 5.0);
        double height = 1.3 * (1.0 - 0.72 * GuanlanBrush.smooth(age / 5.0));
        double fade = 1.0 - GuanlanBrush.smooth((age - 5.0) / 8.0);
        Vec3 center = eye.m_82520_(0, 0.05, 0);
        int n = 64;
        for (int i = 0; i < n; i++) {
            double a = (float) (Math.PI * 2) * i / (n - 1);
            double fold = 0.12 * Math.sin(a * 6 + age * 0.8) + 0.06 * Math.sin(a * 13 - age);
            // The foot of the wall sits 0.9 inside the crest, but never under radius 0.2.
            POINTS_A[i] = GuanlanBrush.ring(center, Math.max(0.2, inner - 0.9), a);
            POINTS_B[i] = GuanlanBrush.ring(center.m_82520_(0, height * (1 + fold) * fade, 0), inner, a);
            POINTS_C[i] = GuanlanBrush.ring(center.m_82520_(0, height * (1 + fold) * fade * 0.75, 0), inner - 0.12, a);
            ROWS[i] = (float) fade;
        }
        brush.sheet(brush.water, POINTS_A, POINTS_B, ROWS, n, GuanlanBrush.SEA, 0.42f, GuanlanBrush.SHALLOW, 0.24f);
        // foam on the crest, a second line below it and a glow along the top
        brush.strand(brush.water, POINTS_B, ROWS, fill(WIDTHS, n, 1f), n, 0.075, GuanlanBrush.FOAM, 0.9f);
        brush.strand(brush.water, POINTS_C, ROWS, WIDTHS, n, 0.03, GuanlanBrush.FOAM, 0.45f);
        brush.strand(brush.glow, POINTS_B, ROWS, WIDTHS, n, 0.03, GuanlanBrush.CYAN, 0.35f);
        // foam on the ground behind the wall
        brush.annulus(brush.water, center.m_82520_(0, 0.005, 0), Math.max(0.2, inner - 0.7), inner + 0.25, 56, GuanlanBrush.FOAM, (float) (0.4 * (1.0 - GuanlanBrush.smooth(age / 14.0))));
        // two thin rings running on past the wall's final radius
        for (int k = 0; k < 2; k++) {
            // Two rings start at ages 3 and 5. They run out 0.3 and 0.9 past the final radius of
            // 4.5.
            double r2 = grow + (0.3 + 0.6 * k)
                    * GuanlanBrush.out((age - 3 - k * 2) / 8.0);
            if (age > 3 + k * 2) {
                brush.annulus(brush.water, center, r2 - 0.05, r2 + 0.05, 56, GuanlanBrush.FOAM, (float) (0.35 * (1 - GuanlanBrush.smooth((age - 3 - k * 2) / 10.0))));
            }
        }
        // spray thrown outward from where the wall was when each drop left it
        long s = (long) (seed * 71);
        for (int i = 0; i < 26 && age < 11; i++) {
            double a = noise(s + i) * (float) (Math.PI * 2);
            // Each drop leaves the wall at a random time of up to min(age, 5), from the radius the
            // wall had then. x is its flight time since.
            double ageD = Math.min(age, 5.0) * noise(s + 50 + i);
            double x = age - ageD;
            Vec3 base = GuanlanBrush.ring(center.m_82520_(0, height, 0),
                    1.1 + (grow - 1.1) * GuanlanBrush.out(ageD / 5.0), a);
            Vec3 v = new Vec3(Math.cos(a) * 0.2, 0.16 + noise(s + 90 + i) * 0.12, Math.sin(a) * 0.2);
            Vec3 p = base.m_82549_(v.m_82490_(x)).m_82520_(0, -0.02 * x * x, 0);
            POINTS_A[0] = p.m_82546_(v.m_82541_().m_82490_(0.22));
            POINTS_A[1] = p;
            brush.strand(brush.water, POINTS_A, 2, GuanlanBrush.Taper.DROP, 0.03,
                    GuanlanBrush.FOAM, (float) (0.85 * (1.0 - GuanlanBrush.smooth(x / 7.0))));
        }
    }

    private static void splash(GuanlanBrush brush, Vec3 spot, Vec3 f, double age, boolean heaven) {
        if (age < 0 || age > 12) {
            return;
        }
        double fade = 1.0 - GuanlanBrush.smooth(age / 12.0);
        double k = heaven ? 1.4 : 1.0;
        // The seed comes from the spot, so the same spot always splashes alike.
        long s = (long) (spot.f_82479_ * 31 + spot.f_82481_ * 17);
        for (int i = 0; i < 4; i++) {
            // Four arcs a quarter turn apart, each spanning 1.1 rad, lying in the vertical plane
            // across f.
            double a = i * 1.5707964f + noise(s + i) * 0.5;
            Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
            double radius = (0.25 + 0.6 * GuanlanBrush.out(age / 4.0)) * k;
            int n = 8;
            for (int j = 0; j < n; j++) {
                double t = a + 1.1 * j / (n - 1);
                POINTS_A[j] = spot.m_82549_(side.m_82490_(Math.cos(t) * radius))
                        .m_82520_(0, Math.sin(t) * radius, 0)
                        .m_82549_(f.m_82490_(0.1 * age));
            }
            brush.strand(brush.water, POINTS_A, n, GuanlanBrush.Taper.BRUSH, 0.035 * k, GuanlanBrush.FOAM, (float) (0.8 * fade));
        }
        // drops thrown forward
        for (int i = 0; i < 10; i++) {
            Vec3 v = rotateY(f, (noise(s + 20 + i) - 0.5) * 1.6)
                    .m_82490_(0.12 + noise(s + 40 + i) * 0.1)
                    .m_82520_(0, 0.05 + noise(s + 60 + i) * 0.12, 0);
            Vec3 p = spot.m_82549_(v.m_82490_(age * k)).m_82520_(0, -0.015 * age * age, 0);
            POINTS_A[0] = p.m_82546_(v.m_82541_().m_82490_(0.14));
            POINTS_A[1] = p;
            brush.strand(brush.water, POINTS_A, 2, GuanlanBrush.Taper.DROP, 0.022 * k, GuanlanBrush.FOAM, (float) (0.85 * fade));
        }
        if (age < 2.5) {
            double glint = 1.0 - GuanlanBrush.smooth(age / 2.5);
            for (int i = 0; i < 4; i++) {
                double a = i * 1.5707964f + 0.4;
                Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
                POINTS_A[0] = spot;
                POINTS_A[1] = spot.m_82549_(side.m_82490_(Math.cos(a) * 0.5 * k)).m_82520_(0, Math.sin(a) * 0.5 * k, 0);
                brush.strand(brush.glow, POINTS_A, 2, GuanlanBrush.Taper.FLAT, 0.025, GuanlanBrush.GLINT, (float) (0.8 * glint));
            }
        }
    }

    private static void crown(GuanlanBrush brush, Vec3 center, double radius, double rise,
                              double strength, int ribs, double seed) {
        if (strength <= 0.01) {
            return;
        }
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a = (float) (Math.PI * 2) * i / (n - 1);
            POINTS_A[i] = GuanlanBrush.ring(center, radius * 0.7, a);
            POINTS_B[i] = GuanlanBrush.ring(center.m_82520_(0, rise * (1.0 + 0.3 * Math.sin(a * 7)), 0), radius, a);
            ROWS[i] = (float) strength;
        }
        brush.sheet(brush.water, POINTS_A, POINTS_B, ROWS, n, GuanlanBrush.SEA, 0.35f, GuanlanBrush.SHALLOW, 0.2f);
        // foam along the crown's top
        brush.strand(brush.water, POINTS_B, ROWS, fill(WIDTHS, n, 1f), n, 0.04, GuanlanBrush.FOAM, 0.8f);
    }

    /**
     * Fills the first count slots and returns the same array so it can be used inline.
     */
    private static float[] fill(float[] values, int count, float value) {
        for (int i = 0; i < count; i++) {
            values[i] = value;
        }
        return values;
    }

    /**
     * 0° gives +z and 90° gives −x.
     */
    private static Vec3 yaw(float deg) {
        double rad = Math.toRadians(deg);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /**
     * The angle is in radians; y is kept.
     */
    private static Vec3 rotateY(Vec3 v, double a) {
        double cos = Math.cos(a), sin = Math.sin(a);
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /**
     * The same input always gives the same value, in [0, 1): the 53 high bits over 2^53.
     */
    private static double noise(long value) {
        long z = value * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 29)) * 0xBF58476D1CE4E5B9L;
        return ((z ^ (z >>> 32)) >>> 11) / (double) (1L << 53);
    }

    /**
     * False for a null entity, a null player or the player itself. Otherwise the entity's own
     * check against the player decides.
     */
    private static boolean hidden(Entity entity, LocalPlayer player) {
        return entity != null && player != null && entity != player && entity.m_20177_(player);
    }
}
