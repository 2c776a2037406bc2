package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Item renderer for the Celestial Downfall bow. Outside the hands it draws
 * the baked rest model; in hand it draws the unstrung model plus a string
 * pulled by the draw, a snap-back after release and a nocked arrow.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialBowRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation REST = new ResourceLocation("fantasyweapons", "item/celestial_downfall_bow_rest");
    private static final ResourceLocation UNSTRUNG = new ResourceLocation("fantasyweapons", "item/celestial_downfall_bow_unstrung");
    private static final ResourceLocation WHITE = new ResourceLocation("fantasyweapons", "textures/misc/white.png");

    /* String anchor points at the bow tips, on a 128-unit canvas per
       item; FULL is the string's pull at full draw, ARROW the arrow's
       length, READY the use ticks before the arrow starts to glow. */
    private static final float TOP_X = 110.5f, TOP_Y = 27.5f;
    private static final float BOTTOM_X = 27.5f, BOTTOM_Y = 110.5f;
    private static final float FULL = 30.0f, ARROW = 100.0f;
    private static final int READY = 12;

    private static final float[] STRING = { 0.49803922f, 0.07450981f, 0.1882353f };

    private static final float[] SHAFT = { 0.047058824f, 0.0627451f, 0.13725491f };

    private static final float[] CINNABAR = { 0.49803922f, 0.07450981f, 0.1882353f };

    /** Colour the arrow head fades to once the shot is ready. */
    private static final float[] GOLD = { 1.0f, 0.84f, 0.5f };

    /**
     * The renderer is built on first request and then reused for every bow stack.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private CelestialBowRenderer renderer;

        @Override
        public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) renderer = new CelestialBowRenderer(Minecraft.m_91087_());
            return renderer;
        }
    };

    /**
     * The living entity currently being rendered, set between its Pre and
     * Post render events; used to find the bow's holder in third person.
     */
    private static LivingEntity holder;

    /**
     * Per-entity release state: the string's snap-back is a damped cosine
     * started at the moment the draw ends. Keyed by entity id.
     */
    private static final class Snap {
        float drawn;
        float letGo;
        /**
         * This starts far in the past so that a fresh entry never plays a snap-back.
         */
        double at = -1000.0;
    }

    private static final Map<Integer, Snap> SNAPS = new HashMap<>();

    private CelestialBowRenderer(Minecraft mc) {
        super(mc.m_167982_(), mc.m_167973_());
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Models {
        private Models() {
        }

        /**
         * model() fetches both models by id, so each must be registered here.
         */
        @SubscribeEvent
        public static void register(ModelEvent.RegisterAdditional event) {
            event.register(REST);
            event.register(UNSTRUNG);
        }
    }

    /**
     * HIGHEST and LOWEST bracket the other listeners, so holder stays set through the entity's
     * whole render, including its held items.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        holder = event.getEntity();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        holder = null;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        final Minecraft mc = Minecraft.m_91087_();
        boolean onHand = context.m_269069_()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Every other display context shows the rest model only, with no string or arrow.
        if (!onHand) {
            model(mc, REST, stack, poseStack, buffers, light, overlay);
            return;
        }

        model(mc, UNSTRUNG, stack, poseStack, buffers, light, overlay);

        // Outside an entity render holder is null, which leaves the string at rest.
        LivingEntity draw = context.m_269069_() ? mc.f_91074_ : holder;
        float partial = mc.m_91296_();
        float pull = 0.0f;
        int use = 0;
        if (draw != null && draw.m_6117_()
                && draw.m_21211_().m_41720_() instanceof CelestialDownfallBowItem
                && draw.m_21120_(draw.m_7655_()) == stack) {
            use = draw.m_21252_();
            // The bow reaches full draw after 20 use ticks; at 10 ticks pull is 0.5.
            pull = Mth.m_14036_((use + partial) / 20.0f, 0.0f, 1.0f);
        }
        // Ease-out: the string moves fast at first and slows near full draw
        float displacement = FULL * (1.0f - (1.0f - pull) * (1.0f - pull));
        if (draw != null) {
            Snap snap = SNAPS.computeIfAbsent(draw.m_19879_(), id -> new Snap());
            double at = draw.f_19797_ + partial;
            // While drawing, the latest displacement is kept. The first frame at pull 0 turns it
            // into letGo and clears drawn, so each release starts exactly one snap.
            if (pull > 0.0f) {
                snap.drawn = displacement;
            } else if (snap.drawn > 0.0f) {
                snap.letGo = snap.drawn;
                snap.at = at;
                snap.drawn = 0.0f;
            }
            double since = at - snap.at;
            // The cosine overshoots past rest: one tick after release the string sits at about
            // −0.41 × letGo. By 10 ticks exp(−9) leaves almost nothing, so the snap stops there.
            if (pull <= 0.0f && since >= 0.0 && since < 10.0) {
                displacement = (float) (snap.letGo
                        * Math.exp(-since * 0.9) * Math.cos(since * 3.2));
            }
            // Drop entries for entities that are no longer in the level
            if (SNAPS.size() > 64) {
                SNAPS.keySet().removeIf(id -> mc.f_91073_ == null || mc.f_91073_.m_6815_(id) == null);
            }
        }
        // The glow ramps over 4 ticks after READY: 0 at use 12, 0.5 at 14 and 1 at 16.
        float arrow = use >= READY
                ? Mth.m_14036_((use + partial - READY) / 4.0f, 0.0f, 1.0f)
                : 0.0f;
        float age = draw == null ? 0.0f : draw.f_19797_ + partial;
        draw(poseStack, buffers.m_6299_(RenderType.m_110458_(WHITE)), light, overlay,
                displacement, pull > 0.0f, arrow, age);
    }

    private static void model(Minecraft mc, ResourceLocation id, ItemStack stack,
            PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        BakedModel baked = mc.m_91304_().getModel(id);
        VertexConsumer out = ItemRenderer.m_115222_(buffers,
                ItemBlockRenderTypes.m_109279_(stack, true), true, stack.m_41790_());
        mc.m_91291_().m_115189_(baked, stack, light, overlay, poseStack, out);
    }

    private static void draw(PoseStack poseStack, VertexConsumer out, int light,
            int overlay, float displacement, boolean riding, float arrow, float age) {
        /* The string is pulled along the 45-degree diagonal from the
           midpoint between the tips; once the arrow is ready the nock
           trembles sideways. */
        float lane = (float) (1.0 / Math.sqrt(2.0));
        float lift = lane;
        // This is midway between the tips: (110.5 + 27.5) / 2 = 69 on both axes.
        float nockX = 69.0f;
        float nockY = 69.0f;
        // Once the arrow fully glows it trembles by up to 0.35 canvas units; there is none before
        // READY.
        float wobble = arrow * 0.35f * Mth.m_14031_(age * 9.0f);
        // Pull moves the nock along (lane, lift) and wobble moves it across that line. At full
        // draw 30 × 0.707 ≈ 21.2, which puts the nock near (90.2, 90.2).
        float leftX = nockX + lane * displacement - lift * wobble;
        float leftY = nockY + lift * displacement + lane * wobble;
        Pen line = new Pen(poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(),
                out, light, overlay);
        line.bar(TOP_X, TOP_Y, leftX, leftY, 0.5f, 0f, STRING, false);
        line.bar(BOTTOM_X, BOTTOM_Y, leftX, leftY, 0.5f, 0f, STRING, false);
        // The arrow appears only while drawing, not during the snap-back.
        if (!riding) {
            return;
        }
        // Depth of the arrow in front of the bow
        float halfShaft = 4.6f;
        // The tip lies 100 units back along the diagonal, so a nock at (90.2, 90.2) puts it near
        // (19.5, 19.5).
        float tipX = leftX - lane * ARROW;
        float tipY = leftY - lift * ARROW;
        float headX = tipX + lane * 10f;
        float headY = tipY + lift * 10f;
        // The shaft stops 6 units short of the tip, inside the 10-unit head, so the two overlap.
        line.bar(leftX, leftY, tipX + lane * 6f, tipY + lift * 6f, 0.8f, halfShaft, SHAFT, false);
        float[] ritual = { Mth.m_14179_(arrow, CINNABAR[0], GOLD[0]),
                           Mth.m_14179_(arrow, CINNABAR[1], GOLD[1]),
                           Mth.m_14179_(arrow, CINNABAR[2], GOLD[2]) };
        // Perpendicular to the arrow
        float axisX = -lift;
        float axisY = lane;
        // Arrow head; full-bright while it glows
        line.flat(tipX, tipY,
                headX + axisX * 5f, headY + axisY * 5f,
                headX + lane * -1.5f, headY + lift * -1.5f,
                headX - axisX * 5f, headY - axisY * 5f,
                halfShaft, ritual, arrow > 0.0f);
        // Fletching: one vane on each side of the shaft near the nock
        float rearX = leftX - lane * 2f;
        float rearY = leftY - lift * 2f;
        float frontX = leftX - lane * 15f;
        float frontY = leftY - lift * 15f;
        // Sides −1 and +1 mirror the vane across the shaft.
        for (int side = -1; side <= 1; side += 2) {
            // Passing the rear point twice collapses this quad into a triangle.
            line.flat(frontX, frontY,
                    leftX - lane * 5f + axisX * 5.5f * side, leftY - lift * 5f + axisY * 5.5f * side,
                    rearX, rearY, rearX, rearY,
                    halfShaft, CINNABAR, false);
        }
    }

    /** Emits quads given in the item's 128-unit canvas space. */
    private record Pen(Matrix4f transform, Matrix3f normal, VertexConsumer out, int light, int overlay) {

        private Vector3f at(float x, float y, float z) {
            // Canvas y grows downward and is flipped here, and z is centred at 0.5 depth; TOP maps
            // to (0.863, 0.785, 0.5).
            return new Vector3f(x / 128.0f, 1.0f - y / 128.0f, 0.5f + z / 128.0f);
        }

        private void vertex(Vector3f position, float[] color, Vector3f face, boolean shade) {
            // Every vertex samples the same texel, so the colour comes from the vertex colour
            // alone.
            out.m_252986_(transform, position.x, position.y, position.z)
                    .m_85950_(color[0], color[1], color[2], 1.0f)
                    .m_7421_(0.5f, 0.5f)
                    .m_86008_(overlay)
                    .m_85969_(shade ? 0xF000F0 : light)
                    .m_252939_(normal, face.x, face.y, face.z)
                    .m_5752_();
        }

        /**
         * A square-section bar from (ax, ay) to (bx, by), extending `width`
         * to each side and centred at depth z; `shade` makes it full-bright.
         */
        void bar(float ax, float ay, float bx, float by, float width, float z,
                float[] color, boolean shade) {
            float dx = bx - ax;
            float dy = by - ay;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // This guards the division below; coincident ends emit nothing.
            if (length < 1.0e-4f) {
                return;
            }
            // This is the unit perpendicular to the bar in canvas space, scaled to the half-width.
            float px = -dy / length * width;
            float py = dx / length * width;
            Vector3f[] near = {
                    at(ax + px, ay + py, z + width), at(ax - px, ay - py, z + width),
                    at(ax - px, ay - py, z - width), at(ax + px, ay + py, z - width)
            };
            Vector3f[] far = {
                    at(bx + px, by + py, z + width), at(bx - px, by - py, z + width),
                    at(bx - px, by - py, z - width), at(bx + px, by + py, z - width)
            };
            Vector3f[] face = {
                    new Vector3f(0, 0, 1), new Vector3f(-px, py, 0).normalize(),
                    new Vector3f(0, 0, -1), new Vector3f(px, -py, 0).normalize()
            };
            // These are the four side faces joining the near and far ends; the ends themselves are
            // not capped.
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                vertex(near[i], color, face[i], shade);
                vertex(near[j], color, face[i], shade);
                vertex(far[j], color, face[i], shade);
                vertex(far[i], color, face[i], shade);
            }
        }

        /** A single quad through four canvas points at depth z. */
        void flat(float x0, float y0, float x1, float y1, float x2, float y2,
                float x3, float y3, float z, float[] color, boolean shade) {
            Vector3f face = new Vector3f(0, 0, 1);
            vertex(at(x0, y0, z), color, face, shade);
            vertex(at(x1, y1, z), color, face, shade);
            vertex(at(x2, y2, z), color, face, shade);
            vertex(at(x3, y3, z), color, face, shade);
        }
    }
}
