package com.example.mymod.dragontongue.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renders the Sorach Throat staff when held: the rigged staff with glowing
 * carvings, a swinging cord and an ember at its tip. Everywhere else the flat
 * icon model is drawn.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SorachThroatRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation ICON = new ResourceLocation("fantasyweapons",
            "item/sorach_throat_icon");
    private static final ResourceLocation SKIN = new ResourceLocation("fantasyweapons",
            "textures/entity/sorach_throat/staff.png");
    private static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons",
            "textures/entity/sorach_throat/staff_glow.png");
    private static final ResourceLocation HALO = new ResourceLocation("fantasyweapons",
            "textures/entity/sorach_throat/ember_halo.png");
    private static final ResourceLocation WHITE = new ResourceLocation("fantasyweapons",
            "textures/misc/white.png");
    private static final String RIG = "/assets/fantasyweapons/models/entity/sorach_throat_staff.json";
    /** Heights along the staff, in pixels. */
    private static final float FOOT = -11.0f;
    private static final float EMBER_UP = 37.4f;
    private static final float GRIP_UP = 13.2f;
    private static final float CUTS_UP = 36.0f;
    /**
     * Ring heights step by 1.4 pixels, one per ring part.
     */
    private static final float[] RINGS_UP = {22.25f, 23.65f, 25.05f, 26.45f, 27.85f};
    private static final double RUN = 260.0;
    /**
     * 0xF0 in both the block and sky halves of packed light, the brightest value.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private static ModelPart root;
    private static ModelPart staff;
    private static ModelPart hyoid;
    private static ModelPart collar;
    private static ModelPart cord;
    private static ModelPart cord0;
    private static ModelPart cord1;
    private static ModelPart tooth;
    private static ModelPart[] rings;
    private static boolean failed;

    /** The living entity currently being rendered, used for third-person stacks. */
    private static LivingEntity holder;

    /**
     * Highest priority on Pre and lowest on Post make holder span every other handler's rendering
     * of that entity; outside such a render it is null.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        holder = event.getEntity();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        holder = null;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Models {
        private Models() {
        }

        @SubscribeEvent
        public static void register(ModelEvent.RegisterAdditional event) {
            // Without this registration the getModel(ICON) lookup in the fallback draw would not
            // find the icon model.
            event.register(ICON);
        }
    }

    /** Cord spring state per entity, viewpoint and hand. */
    private static final Map<Long, Cord> CORDS = new HashMap<>();

    /**
     * dir is a unit vector that starts straight down; at stays 0 until the first step and then
     * holds the time of the last one.
     */
    private static final class Cord {
        final Vector3f dir = new Vector3f(0f, -1f, 0f);
        final Vector3f vel = new Vector3f();
        long at;
    }

    private static SorachThroatRenderer instance;

    static SorachThroatRenderer get() {
        if (instance == null) instance = new SorachThroatRenderer(Minecraft.m_91087_());
        return instance;
    }

    private SorachThroatRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    /**
     * Returns true once the parts are cached. failed is never reset, so after one failure every
     * call falls back to the icon without retrying.
     */
    private static boolean load() {
        if (root != null) return true;
        if (failed) return false;
        try {
            root = RigLoader.load(RIG).layer().m_171564_();
            staff = root.m_171324_("staff");
            hyoid = staff.m_171324_("hyoid");
            collar = staff.m_171324_("collar");
            cord = staff.m_171324_("cord");
            cord0 = cord.m_171324_("cord0");
            cord1 = cord0.m_171324_("cord1");
            tooth = cord1.m_171324_("cord_tooth");
            rings = new ModelPart[RINGS_UP.length];
            // One part named ring0, ring1 and so on is looked up per entry of RINGS_UP; a missing
            // one fails the whole load.
            for (int i = 0; i < rings.length; i++) rings[i] = staff.m_171324_("ring" + i);
            return true;
        } catch (RuntimeException e) {
            failed = true;
            // Clearing root keeps the root != null check from reporting a half-filled rig as
            // ready.
            root = null;
            LogUtils.getLogger().error("索拉赫之喉: the staff rig did not load", e);
            return false;
        }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean inHand = ctx.m_269069_() || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Every other display context, and every context once the rig has failed, draws the flat
        // icon.
        if (!inHand || !load()) {
            BakedModel model = minecraft.m_91304_().getModel(ICON);
            VertexConsumer consumer = ItemRenderer.m_115222_(buffers,
                    ItemBlockRenderTypes.m_109279_(stack, true), true, stack.m_41790_());
            minecraft.m_91291_().m_115189_(model, stack, light, overlay, pose, consumer);
            return;
        }

        // holder may be null here; Voice.of and swingCord both accept a null wielder.
        LivingEntity wielder = ctx.m_269069_() ? minecraft.f_91074_ : holder;
        Voice voice = Voice.of(wielder, minecraft.m_91296_(),
                wielder == minecraft.f_91074_);

        // Staff rig space: foot at the item origin, y and z flipped.
        pose.m_85836_();
        // FOOT / 16 turns pixels into blocks, and 0.5 centres the staff on the item's block.
        pose.m_252880_(0.5f, FOOT / 16.0f, 0.5f);
        pose.m_85841_(1f, -1f, -1f);

        // This comes before the staff draw because it sets the cord joint angles that the draw
        // reads.
        swingCord(pose, wielder, ctx);

        VertexConsumer skin = buffers.m_6299_(RenderType.m_110458_(SKIN));
        staff.m_104301_(pose, skin, light, overlay);

        // The glow layer re-draws the same parts over the skin, so it must follow the skin draw
        // under the same pose.
        VertexConsumer glowVision = buffers.m_6299_(RenderType.m_110488_(GLOW));
        glow(pose, glowVision, voice);
        pose.m_85849_();

        // The ember is placed in pixel units.
        pose.m_85836_();
        pose.m_252880_(0.5f, FOOT / 16.0f, 0.5f);
        // Unlike the rig space this one is not flipped, so y grows upward to EMBER_UP.
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        ember(pose, buffers, voice, ctx.m_269069_());
        pose.m_85849_();
    }

    /**
     * The wielder's casting state at this frame, from which every glow and
     * ember effect is derived.
     */
    private record Voice(
            float seconds,
            float lifted,
            float beat,
            double sinceSpoke,
            double sinceFlick,
            float hold,
            float kick,
            float hoarse
    ) {

        static Voice of(Entity entity, float partialTick, boolean firstPerson) {
            // Wrapping milliseconds at one hour keeps seconds small enough for float precision in
            // the sine arguments; at 3,600,500 ms it reads 0.5.
            float seconds = Util.m_137550_() % 3600000L / 1000f;
            if (entity == null) {
                // The huge sinceSpoke and sinceFlick values put wave, flare and jolt past their
                // cut-offs, so all three return 0.
                return new Voice(seconds, 0f, 0f, 1e9, 1e9, 0f, 0f, 0f);
            }
            int id = entity.m_19879_();
            float hold = DragonHearFx.hold(id, partialTick);
            return new Voice(seconds,
                    DragonStaffPose.lifted(id), DragonStaffPose.wordBeat(id),
                    DragonStaffPose.sinceSpoke(id), DragonStaffPose.sinceFlick(id),
                    hold, DragonHearFx.kick(id, partialTick) * hold,
                    firstPerson ? Mth.m_14036_(DragonCastClient.hoarseness() / 100f, 0f, 1f) : 0f);
        }

        /** Slow breathing cycle with a 3.4 second period, 0..1. */
        float breathe() {
            // 6.2831855 is 2π, giving one full cycle every 3.4 seconds.
            return 0.5f + 0.5f * Mth.m_14031_(seconds * 6.2831855f / 3.4f);
        }

        /**
         * A bright band that climbs the shaft from the grip to the ember after
         * a word is spoken, with a fading wake below it.
         */
        float wave(float up) {
            // RUN is the time the band takes to climb from GRIP_UP to EMBER_UP, in sinceSpoke's
            // units; 400 more lets the wake fade out.
            if (sinceSpoke > RUN + 400.0) return 0f;
            // Example: halfway through RUN, chase = 13.2 + 24.2 × 0.5 = 25.3 pixels.
            float chase = GRIP_UP + (EMBER_UP - GRIP_UP)
                    * (float) Mth.m_14008_(sinceSpoke / RUN, 0.0, 1.0);
            // The band is a Gaussian 2.6 pixels wide: one width away from chase it falls to about
            // 0.37.
            float d = (up - chase) / 2.6f;
            // The wake lights the shaft below the band and fades over time.
            float wake = up < chase
                    ? (float) Math.exp(-(sinceSpoke - RUN * (up - GRIP_UP)
                            / (EMBER_UP - GRIP_UP)) / 220f)
                    : 0f;
            // The wake starts at 1 when the band passes a height, decays over 220 units from then,
            // and is capped at half the band's peak.
            return Math.max((float) Math.exp(-d * d), Mth.m_14036_(wake, 0f, 1f) * 0.5f);
        }

        /** A flash that builds while the band climbs and decays after it reaches the ember. */
        float flare() {
            double t = sinceSpoke - RUN;
            // The flare ramps from 0 to 0.25 during the RUN before the band arrives, jumps to 1 on
            // arrival, and is cut off 1400 units later.
            if (t < -RUN || t > 1400.0) return 0f;
            if (t < 0.0) return 0.25f * (float) (1.0 + t / RUN);
            // Example: 380 units after arrival it is about 0.37.
            return (float) Math.exp(-t / 380.0);
        }

        /** A short spike after a flick, decaying quickly. */
        float jolt() {
            // A negative sinceFlick gives no spike.
            return sinceFlick < 0.0 || sinceFlick > 500.0 ? 0f
                    : (float) Math.exp(-sinceFlick / 110.0);
        }

        /** Dims with hoarseness and flickers once it passes 0.7. */
        float voice() {
            // Full hoarseness leaves 0.45 of the brightness; flap lies in 0..1, so above 0.7 the
            // flicker can cut that to about 0.25.
            float v = 1f - 0.55f * hoarse;
            if (hoarse > 0.7f) {
                float flap = 0.5f + 0.5f * Mth.m_14031_(seconds * 23f) * Mth.m_14031_(seconds * 9.3f + 1.3f);
                v *= 1f - 0.45f * ((hoarse - 0.7f) / 0.3f) * flap;
            }
            return v;
        }

        float heat() {
            // heat is not bounded by 1; each caller clamps it to its own range.
            return (0.62f + 0.16f * breathe() + 0.38f * lifted
                    + 0.55f * Math.max(beat, jolt())
                    + 1.10f * flare() + 0.7f * hold + 0.6f * kick) * voice();
        }
    }

    /* ----------------------------------------------------------- glow veils */

    /**
     * Draws the glow layer part by part: the staff body, each ring with its
     * own wave, and the hyoid brightest of all.
     */
    private static void glow(PoseStack pose, VertexConsumer vision, Voice v) {
        float voice = v.voice();
        float breathe = v.breathe();
        float shaft = (0.30f + 0.12f * breathe + 0.20f * v.lifted
                + 0.90f * Math.max(v.wave(GRIP_UP), v.wave(19.0f))
                + 0.25f * v.hold) * voice;
        boolean hyoidOn = hyoid.f_104207_;
        boolean collarOn = collar.f_104207_;
        boolean cordOn = cord.f_104207_;
        // Hide the child parts so the staff body is tinted on its own.
        hyoid.f_104207_ = collar.f_104207_ = cord.f_104207_ = false;
        for (ModelPart ring : rings) ring.f_104207_ = false;
        tint(staff, pose, vision, shaft);
        // Rings come back visible whatever their flag was before, while the other three parts get
        // theirs restored.
        for (ModelPart ring : rings) ring.f_104207_ = true;
        hyoid.f_104207_ = hyoidOn;
        collar.f_104207_ = collarOn;
        cord.f_104207_ = cordOn;

        for (int i = 0; i < rings.length; i++) {
            float ring = (0.32f + 0.10f * breathe + 0.30f * v.lifted
                    + 1.60f * v.wave(RINGS_UP[i]) + 0.30f * v.hold) * voice;
            tint(rings[i], pose, vision, ring);
        }

        float tongue = (0.36f + 0.14f * breathe + 0.60f * v.lifted
                + 0.70f * v.jolt() + 0.45f * v.beat + 1.40f * v.wave(CUTS_UP)
                + 0.50f * v.flare() + 0.70f * v.hold
                + 0.50f * v.kick) * voice;
        tint(hyoid, pose, vision, tongue);
    }

    /** Re-draws one part tinted warm and at full brightness. */
    private static void tint(ModelPart part, PoseStack pose, VertexConsumer vision,
                             float amount) {
        // Amounts above 1 push the colour towards white: at 0.5 the tint is (0.5, 0.45, 0.375), at
        // 1.2 it is (1, 1, 0.96).
        amount = Mth.m_14036_(amount, 0f, 1.6f);
        // Near-zero amounts skip the draw.
        if (amount <= 0.01f) return;
        float r = Math.min(1f, amount);
        float g = Math.min(1f, amount * (amount > 1f ? 1f : 0.9f));
        float b = Math.min(1f, amount * (amount > 1f ? 0.8f : 0.75f));
        part.m_104306_(pose, vision, FULL_BRIGHT, OverlayTexture.f_118083_, r, g, b, 1f);
    }

    /* ------------------------------------------------------------- the ember */

    /**
     * The ember at the staff's tip: orbiting chips, a core, a translucent
     * shell, a halo billboard and rising sparks, all driven by the voice.
     */
    private static void ember(PoseStack pose, MultiBufferSource buffers, Voice v,
                              boolean firstPerson) {
        float t = v.seconds;
        float heat = v.heat();
        // How strongly the ember shakes around its resting point.
        float lift = 0.03f + 0.16f * v.lifted + 0.55f * v.jolt()
                + 0.30f * v.beat + 0.40f * v.flare() + 0.35f * v.kick;
        // The slow terms drift the ember by a fraction of a pixel; the fast terms, scaled by lift,
        // make it shake.
        Vector3f center = new Vector3f(
                0.18f * Mth.m_14031_(t * 0.9f) + lift * (0.6f * Mth.m_14031_(t * 41f) + 0.4f * Mth.m_14031_(t * 67f + 2.1f)),
                EMBER_UP + 0.28f * Mth.m_14031_(t * 1.4f) + lift * (0.6f * Mth.m_14031_(t * 53f + 0.7f) + 0.4f * Mth.m_14031_(t * 29f)),
                0.12f * Mth.m_14031_(t * 0.7f + 1f) + lift * 0.5f * Mth.m_14031_(t * 47f + 4f));

        VertexConsumer fill = buffers.m_6299_(RenderType.m_110458_(WHITE));
        // m is heat capped at 2.2 so colours and chip drops saturate.
        float m = Mth.m_14036_(heat, 0f, 2.2f);
        float radius = 1.25f + 0.30f * v.flare() + 0.12f * v.lifted;
        for (int i = 0; i < 4; i++) {
            // Four chips orbit the core on tilted paths.
            float angle = t * (0.55f + 0.12f * i) + i * 1.5707964f;
            float tilt = 0.6f + 0.35f * i;
            Vector3f offset = new Vector3f(
                    Mth.m_14089_(angle) * radius,
                    0.45f * Mth.m_14031_(angle * 0.7f + i),
                    Mth.m_14031_(angle) * radius);
            offset.rotateX(tilt * 0.4f);
            float chip = 0.44f - 0.05f * i;
            float drop = 0.2f + 0.10f * Math.min(1f, m);
            cube(pose, fill, new Vector3f(center).add(offset), chip * 0.45f, chip * 0.8f, chip * 0.45f,
                    new Quaternionf().rotateXYZ(t * 0.8f + i, t * 0.6f + i * 2f, i),
                    drop * 1.6f, drop * 0.36f, drop * 0.26f, FULL_BRIGHT);
        }

        float core = 0.46f + 0.14f * Math.min(1f, v.flare() + v.jolt());
        cube(pose, fill, center, core, core, core,
                new Quaternionf().rotateXYZ(-t * 1.3f, t * 0.4f, -t * 0.9f),
                1f, Mth.m_14036_(0.80f + 0.10f * m, 0f, 0.95f), Mth.m_14036_(0.5f + 0.12f * m, 0f, 0.8f), FULL_BRIGHT);

        // Two translucent shells around the core, coloured by heat.
        VertexConsumer shell = buffers.m_6299_(RenderType.m_234338_(WHITE));
        float red = Mth.m_14036_(0.75f + 0.25f * m, 0f, 1f);
        float green = Mth.m_14036_(0.20f + 0.20f * m, 0f, 0.6f);
        float blue = Mth.m_14036_(0.06f + 0.05f * m, 0f, 0.25f);
        float bulge = 0.78f + 0.06f * Math.min(1f, m);
        cube(pose, shell, center, bulge, bulge, bulge,
                new Quaternionf().rotateXYZ(t * 0.5f, t * 0.8f, 0.785f), red, green, blue, FULL_BRIGHT, 0.5f);
        cube(pose, shell, center, bulge * 0.86f, bulge * 1.12f, bulge * 0.86f,
                new Quaternionf().rotateXYZ(0.62f - t * 0.35f, -t * 0.6f, 0.3f), red * 0.85f, green * 0.7f, blue, FULL_BRIGHT, 0.42f);

        // The halo, smaller in first person.
        VertexConsumer halo = buffers.m_6299_(RenderType.m_110488_(HALO));
        float breathe = 0.9f + 0.15f * v.breathe() + 0.25f * v.lifted + 0.20f * v.jolt();
        // Sizes are in pixels because of the 1/16 scale set before ember.
        float rod = (firstPerson ? 3.4f : 4.4f) * breathe;
        float strength = Mth.m_14036_(0.6f * heat, 0f, 1f);
        billboard(pose, halo, center, rod, strength, 0.32f * strength, 0.10f * strength);
        // A second, wider halo while the flare is up.
        float flare = v.flare() * v.voice();
        if (flare > 0.01f) {
            billboard(pose, halo, center, rod * (1.6f + 1.2f * (1f - flare)),
                    0.85f * flare, 0.42f * flare, 0.16f * flare);
        }

        // Sparks rise from the ember and fade; more appear as lift and flare grow.
        VertexConsumer sparks = buffers.m_6299_(RenderType.m_110488_(WHITE));
        int lit = firstPerson ? 4 : 6;
        float stir = 0.55f + 0.7f * v.lifted + 0.5f * v.flare();
        for (int i = 0; i < lit; i++) {
            // Golden-ratio spacing staggers the slots so sparks do not start together.
            float phase = i * 0.6180339f;
            // life is the fractional part and generation the integer part of the same value, so
            // each time a slot's life wraps it rolls new hashes for visibility and position.
            float life = (t * stir * (0.8f + 0.25f * (i % 3)) + phase) % 1f;
            int generation = (int) Math.floor(t * stir * (0.8f + 0.25f * (i % 3)) + phase);
            // A slot shows a spark in this generation only if its hash stays
            // under the threshold, which rises with lift and flare.
            float arrive = 0.45f + 0.45f * v.lifted + 0.4f * v.flare();
            if (hash(generation * 31 + i) > arrive) continue;
            float x = hash(generation * 7 + i * 13);
            float z = hash(generation * 11 + i * 3);
            Vector3f at = new Vector3f(
                    center.x + (x - 0.5f) * 1.2f + 0.55f * Mth.m_14031_(life * 5f + i) * life,
                    center.y + 0.3f + 5.2f * (1f - (1f - life) * (1f - life)) * (0.7f + 0.5f * x),
                    center.z + (z - 0.5f) * 1.2f + 0.45f * Mth.m_14089_(life * 4f + i) * life);
            // Fades in over the first sixth of a life, then out linearly to 0.
            float fade = (1f - life) * Math.min(1f, life * 6f);
            float size = 0.13f + 0.10f * (1f - life);
            float glow = fade * Mth.m_14036_(m, 0.3f, 1.4f) * 0.9f;
            cube(pose, sparks, at, size, size, size,
                    new Quaternionf().rotateXYZ(life * 7f + i, life * 5f, i),
                    glow, glow * (0.62f - 0.45f * life), glow * (0.28f - 0.25f * life), FULL_BRIGHT);
        }
    }

    /** Integer hash mapped to 0..1. */
    private static float hash(int n) {
        n = (n << 13) ^ n;
        // Integer overflow wraps in Java, so the result is deterministic; masking the sign bit and
        // dividing by 2^31 gives 0 inclusive to 1 exclusive.
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648.0f;
    }

    /** A box with half-extents sx, sy, sz, rotated and placed at a point. */
    private static void cube(PoseStack pose, VertexConsumer buffer, Vector3f at,
                             float sx, float sy, float sz, Quaternionf rotation,
                             float r, float g, float b, int light) {
        cube(pose, buffer, at, sx, sy, sz, rotation, r, g, b, light, 1f);
    }

    private static void cube(PoseStack pose, VertexConsumer buffer, Vector3f at,
                             float sx, float sy, float sz, Quaternionf rotation,
                             float r, float g, float b, int light, float alpha) {
        pose.m_85836_();
        pose.m_252880_(at.x, at.y, at.z);
        pose.m_252781_(rotation);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // Faces as: normal (facing), then vertices (x,y,z).
        float[][] quads = {
                {0, 0, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1},
                {0, 0, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1},
                {1, 0, 0, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1},
                {-1, 0, 0, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, -1},
                {0, 1, 0, -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, -1},
                {0, -1, 0, -1, -1, -1, 1, -1, -1, 1, -1, 1, -1, -1, 1}
        };
        for (float[] q : quads) {
            // Fixed per-face shading so the cube reads as a solid.
            float shade = q[1] > 0 ? 1f : q[1] < 0 ? 0.72f : (q[0] != 0 ? 0.86f : 0.93f);
            for (int v = 0; v < 4; v++) {
                // Every vertex samples the texture at its centre, so the colour comes only from r,
                // g and b.
                buffer.m_252986_(m, q[3 + v * 3] * sx, q[4 + v * 3] * sy, q[5 + v * 3] * sz)
                        .m_85950_(r * shade, g * shade, b * shade, alpha)
                        .m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light).m_252939_(n, q[0], q[1], q[2]).m_5752_();
            }
        }
        pose.m_85849_();
    }

    /** A quad facing the view, centred on a point and scaled with the pose. */
    private static void billboard(PoseStack pose, VertexConsumer buffer, Vector3f at,
                                  float size, float r, float g, float b) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Only the centre goes through the matrix; corners are added afterwards in x and y, so the
        // quad keeps facing the view whatever rotation the pose holds.
        Vector4f center = matrix.transform(new Vector4f(at.x, at.y, at.z, 1f));
        Vector3f right = new Vector3f();
        matrix.getColumn(0, right);
        // The length of the first column is the pose's scale, so the size stays in the same units
        // as at.
        float half = size * 0.5f * right.length();
        float[][] corners = {
                {-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}
        };
        for (float[] c : corners) {
            buffer.m_5483_(center.x + c[0] * half, center.y + c[1] * half, center.z)
                    .m_85950_(r, g, b, 1f).m_7421_(c[2], c[3]).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(FULL_BRIGHT).m_5601_(0f, 0f, 1f).m_5752_();
        }
    }

    /* ------------------------------------------------------------ the cords */

    /**
     * Swings the two-link cord with a damped spring towards a rest direction
     * that leans away from the wielder's movement, and poses the cord joints
     * in the item's space.
     */
    private static void swingCord(PoseStack pose, Entity wielder, ItemDisplayContext ctx) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // Camera rotation combined with the item's pose, inverted to map world
        // directions into item space.
        Matrix3f inverse = new Matrix3f().rotationX(camera.m_90589_() * 0.017453292f)
                .mul(new Matrix3f().rotationY((camera.m_90590_() + 180f) * 0.017453292f)).transpose();
        Matrix3f item = new Matrix3f(pose.m_85850_().m_252922_().get3x3(new Matrix3f()));
        Matrix3f combined = new Matrix3f(inverse).mul(item);
        // Inverting the combined matrix maps a world direction back into the item's own axes.
        Matrix3f toItem = new Matrix3f(combined).invert();

        // Keyed by entity, first person and hand.
        long key = (wielder == null ? 0 : wielder.m_19879_()) * 4L + (ctx.m_269069_() ? 1 : 0);
        int mirror = ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND ? 2 : 0;
        // Each entity gets up to four cord states: the id times 4, plus 1 in first person, plus 2
        // for a left hand.
        Cord cord = CORDS.computeIfAbsent(key + mirror, k -> new Cord());

        long now = Util.m_137569_();
        // The first step after a state is created has dt 0, and longer gaps are clamped to 0.05 s
        // so a stalled frame cannot fling the spring.
        float dt = cord.at == 0L ? 0f : Mth.m_14036_((now - cord.at) / 1e9f, 0f, 0.05f);
        cord.at = now;

        // The rest direction leans away from the wielder's movement.
        Vector3f world = new Vector3f(0f, -1f, 0f);
        if (wielder != null) {
            Vec3 v = wielder.m_20184_();
            // Example: a velocity of 0.25 on x gives (-0.4, -1, 0) before normalising, a lean of
            // about 22 degrees.
            world.sub((float) v.f_82479_ * 1.6f, 0f, (float) v.f_82481_ * 1.6f).normalize();
        }
        if (dt > 0f) {
            // Damped spring towards the rest direction.
            Vector3f force = new Vector3f(world).sub(cord.dir).mul(70f);
            // Velocity is updated before the direction so the step uses the new velocity; the
            // exponential factor damps it at the same rate whatever the frame time.
            cord.vel.add(force.mul(dt)).mul((float) Math.exp(-5.5f * dt));
            // Renormalising keeps dir a unit vector, which the asin below relies on.
            cord.dir.add(new Vector3f(cord.vel).mul(dt)).normalize();
        } else if (cord.dir.y > -0.5f) {
            cord.dir.set(world);
        }

        // Into item space, never swinging up past the horizontal.
        Vector3f local = toItem.transform(new Vector3f(cord.dir)).normalize();
        if (local.y < 0.05f) {
            local.y = 0.05f;
            local.normalize();
        }
        // asin needs its argument in -1..1; the clamp absorbs rounding just past unit length.
        cord0.f_104203_ = (float) Math.asin(Mth.m_14036_(local.z, -1f, 1f));
        cord0.f_104205_ = (float) Mth.m_14136_(-local.x, local.y);
        // The second link bends with the swing velocity.
        Vector3f whip = toItem.transform(new Vector3f(cord.vel)).mul(0.05f);
        // The whip is clamped to half a radian each way so a fast swing cannot fold the link.
        cord1.f_104203_ = Mth.m_14036_(-whip.z, -0.5f, 0.5f);
        cord1.f_104205_ = Mth.m_14036_(whip.x, -0.5f, 0.5f);
        // The tooth follows the second link, a little less.
        tooth.f_104203_ = cord1.f_104203_ * 0.7f;
        tooth.f_104205_ = cord1.f_104205_ * 0.7f;

        // Pruning runs only past 64 entries and drops states untouched for 5 seconds, counted in
        // the nanosecond units of now.
        if (CORDS.size() > 64) {
            long cutoff = now - 5_000_000_000L;
            CORDS.values().removeIf(c -> c.at < cutoff);
        }
    }

    /**
     * Dropping every state makes each cord restart from a first step with dt 0.
     */
    static void clear() {
        CORDS.clear();
    }
}
