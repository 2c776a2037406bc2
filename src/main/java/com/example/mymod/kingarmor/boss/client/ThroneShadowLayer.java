/*
 * Renders a dark, translucent copy of the king and its greatsword that rises out of the ground
 * during the throne-shadow duel move, together with glowing ground markings for the strike
 * footprint and the landing corridor. render() checks the move and the age, and from the duel age
 * it works out the rise, the fade and the yaw. Between ages 20 and 34 it draws the warning; it
 * then solves the choreography at a remapped clock and copies that pose into the skin, armor and
 * leggings models. Three draw passes follow: depth only, dark color, then an enlarged ember shell.
 * Every pass goes through this layer's own buffer source and is flushed before the next one, and
 * the depthOnly field tells material() which render type the current pass uses.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.ThroneShadowMotion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

final class ThroneShadowLayer {
    /**
     * Alpha multiplier for the dark passes; draw() multiplies the fade alpha by this, or by
     * EMBER_ALPHA for the shell.
     */
    static final float ALPHA = 0.74F;
    /**
     * Near-black tint channels shared by both dark passes and the weapon tint.
     */
    static final float RED = 0.05F;
    static final float GREEN = 0.012F;
    static final float BLUE = 0.018F;
    static final float EMBER_ALPHA = 0.42F;
    /**
     * Depth below the ground that the figure starts at; render() scales it by one minus buildUp,
     * so it reaches zero once buildUp is 1.
     */
    static final float SINK = 6.5F;
    static final float EMBER_EXPANSION = 1.08F;

    /**
     * Packed full-bright light (block and sky both 15), so the shadow ignores world lighting.
     */
    private static final int LIGHT = 0xF000F0;
    private static final ResourceLocation SKIN = texture("entity/new_king/court_skin.png");
    private static final ResourceLocation ARMOR = texture("models/armor/kings_layer_1.png");
    private static final ResourceLocation LEGS = texture("models/armor/kings_layer_2.png");

    private final HumanoidModel<NewKingBossEntity> body;
    private final HumanoidModel<NewKingBossEntity> armor;
    private final HumanoidModel<NewKingBossEntity> legs;
    /**
     * A private immediate buffer source, so this layer can flush at exact points and fix the order
     * of its passes instead of waiting for the caller's batches.
     */
    private final MultiBufferSource.BufferSource buffers =
        MultiBufferSource.m_109898_(new BufferBuilder(262144));
    /**
     * Set only around the first draw pass in render(); material() reads it and swaps every render
     * type for its depth-only variant.
     */
    private boolean depthOnly;

    ThroneShadowLayer(EntityRendererProvider.Context context) {
        body = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_));
        armor = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_));
        legs = new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_));
        // Adult proportions, so the model does not render as a baby.
        body.f_102610_ = false;
        // The leggings layer only shows its torso and leg parts.
        legs.m_8009_(false);
        legs.f_102810_.f_104207_ = true;
        legs.f_102813_.f_104207_ = true;
        legs.f_102814_.f_104207_ = true;
    }

    private static ResourceLocation texture(String path) {
        return new ResourceLocation("fantasyweapons", "textures/" + path);
    }

    /**
     * Age at which drawing stops; it matches the end of the vanish fade, which runs from age 37
     * over 6.
     */
    static final float GONE = 43F;
    /**
     * HOLD_FROM and FALL_FROM bound the pause in clock(); FALL is how long the fall into the
     * strike lasts and HITSTOP is the pause after it.
     */
    static final float HOLD_FROM = 30.5F;
    static final float FALL_FROM = 31.5F;

    static final float FALL = 2.5F;
    static final float HITSTOP = 2.0F;

    // Maps the duel age onto the choreography clock: plays, holds, falls into the strike,
    // holds through the hitstop, then continues at half speed.
    static float clock(float age) {
        final float hold = 14F + FALL;
        final float peak = 20F;
        // Before the hold the clock runs 14 behind the age, so age 14 is clock 0 and age 30.5 is
        // clock 16.5, which equals hold and keeps the curve continuous.
        if (age < HOLD_FROM) return age - 14F;
        if (age < FALL_FROM) return hold;
        // Linear fall from 16.5 to 20 over 2.5: age 32.75 gives 16.5 + 3.5 * 0.5 = 18.25.
        if (age < 34F) return hold + (peak - hold) * ((age - FALL_FROM) / FALL);
        if (age < 36F) return peak;
        // After the hitstop the clock starts again at 20 when age is 36 and reaches 23.5 at age
        // 43.
        return peak + (age - 34F - HITSTOP) * 0.5F;
    }

    void render(NewKingBossEntity king, PoseStack stack, float partialTick) {
        // Draws nothing unless the king is alive and performing this move.
        if (king.duelMove() != RoyalDuelMove.THRONE_SHADOW || king.m_6084_() == false) return;
        float age = king.duelAge(partialTick);
        if (age < 0F || age >= GONE) return;

        // buildUp's argument reaches 1 at age 20; vanish's argument starts at age 37 and reaches 1
        // at 43, the same as GONE.
        float buildUp = (float) RoyalDuelMove.smooth(age / 20F);
        float vanish = (float) RoyalDuelMove.smooth((age - 37F) / 6F);
        float scale = 1F + 0.06F * vanish;
        float sink = SINK * (1F - buildUp + 0F);
        float alpha = buildUp * (1F - vanish);
        // Up to age 14 the figure follows the interpolated body yaw; from 14, where the
        // choreography clock reaches 0, it locks to the strike yaw.
        float yaw = age >= 14F
            ? king.duelStrikeYaw()
            : Mth.m_14189_(partialTick, king.f_20884_, king.f_20883_);

        // One size factor from the encounter phase, used for both the figure and the warning
        // footprint.
        float sourceScale = (float) ThroneShadowMotion.scale(king.getEncounterPhase().protectsCombatants());
        try {
            // The warning is drawn before the choreography check, so it still shows from age 20
            // through 34 when no instance is found; its life fade spans the same window.
            if (age >= 20F && age <= 34F) warning(stack, yaw, sourceScale, age);
            KingChoreo.Instance body = KingChoreo.instance(king);
            // Returning here still runs the outer finally, which flushes the buffer.
            if (body == null || body.move() != RoyalDuelMove.THRONE_SHADOW || alpha <= 0F) return;
            // Samples the choreography at the remapped clock rather than the raw age, then solves
            // it for the greatsword pose.
            KingChoreo.Solve solve = KingChoreo.solve(
                KingChoreo.sampleAt(body, clock(age)), KingChoreo.Weapon.GREATSWORD);

            // Resets the head part tree before the solved pose is applied, so transforms from
            // earlier frames don't carry over; the hat then copies the head, and the armor and
            // leggings copy the whole body pose.
            this.body.f_102808_.m_171331_().forEach(ModelPart::m_233569_);
            KingChoreo.applyTo(this.body, solve, true, false);
            this.body.f_102809_.m_104315_(this.body.f_102808_);
            this.body.m_102872_(armor);
            this.body.m_102872_(legs);

            Vec3 position = ThroneShadowMotion.origin(Vec3.f_82478_, yaw);
            stack.m_85836_();
            try {
                // Lowers the figure by sink so it climbs out of the ground as buildUp rises.
                stack.m_85837_(position.f_82479_, -sink, position.f_82481_);
                stack.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
                float size = sourceScale * 3F * scale;
                // Negating X and Y turns the model's Y-down space into world space; with
                // sourceScale 1 and no vanish, size is 3, growing to 3.18 at full vanish.
                stack.m_85841_(-size, -size, size);
                // Move the model origin down to the feet.
                stack.m_85837_(0D, -1.501D, 0D);
                // Depth-only pass first, then the colored pass over it, then the enlarged ember shell.
                depthOnly = true;
                draw(king, stack, solve, alpha, false);
                // Flushing here draws the depth at once, so the colored pass is depth-tested
                // against it and only the nearest surface of overlapping parts gets tinted, rather
                // than parts stacking their alpha.
                buffers.m_109911_();
                depthOnly = false;
                draw(king, stack, solve, alpha, false);
                buffers.m_109911_();
                // Undoes the feet offset, enlarges by 1.08 about the feet anchor and then
                // reapplies the offset, so the ember shell grows outward and upward while staying
                // on the same ground point.
                stack.m_85837_(0D, 1.501D, 0D);
                stack.m_85841_(1.08F, 1.08F, 1.08F);
                stack.m_85837_(0D, -1.501D, 0D);
                draw(king, stack, solve, alpha, true);
                buffers.m_109911_();
            } finally {
                // Pops the pose pushed above even if a draw throws.
                stack.m_85849_();
            }
        } finally {
            // Flushes anything still pending, which also covers the early return and exceptions.
            buffers.m_109911_();
        }
    }

    /**
     * Renders skin, armor and leggings with one tint, then the greatsword; in ember mode the
     * colors turn bright orange and the weapon is skipped, so the shell covers only the body.
     */
    private void draw(
        NewKingBossEntity king,
        PoseStack stack,
        KingChoreo.Solve solve,
        float alpha,
        boolean ember
    ) {
        float red = ember ? 0.95F : RED;
        float green = ember ? 0.22F : GREEN;
        float blue = ember ? 0.05F : BLUE;
        // For example, a fade alpha of 0.5 gives 0.37 for the dark passes and 0.21 for the ember
        // shell.
        alpha *= ember ? EMBER_ALPHA : ALPHA;
        body.m_7695_(stack, buffers.m_6299_(material(SKIN, ember)),
            LIGHT, OverlayTexture.f_118083_, red, green, blue, alpha);
        armor.m_7695_(stack, buffers.m_6299_(material(ARMOR, ember)),
            LIGHT, OverlayTexture.f_118083_, red, green, blue, alpha);
        legs.m_7695_(stack, buffers.m_6299_(material(LEGS, ember)),
            LIGHT, OverlayTexture.f_118083_, red, green, blue, alpha);
        if (ember) return;
        // The weapon renderer gets this one wrapper around the block-atlas buffer for every render
        // type it asks for, so the weapon takes the shadow material and tint whatever type it
        // requests; in the depth pass material() returns the depth variant.
        Tint tint = new Tint(buffers.m_6299_(material(InventoryMenu.f_39692_, ember)), red, green, blue, alpha);
        KingWeaponLayer.renderSolved(king, solve, stack, type -> tint, LIGHT);
    }

    /**
     * Draws the ground warning for the strike footprint and the landing corridor.
     */
    private void warning(PoseStack stack, float yaw, float scale, float age) {
        AABB footprint = ThroneShadowMotion.groundBounds(scale);
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        Matrix4f matrix = stack.m_85850_().m_252922_();
        float minX = (float) footprint.f_82288_;
        float maxX = (float) footprint.f_82291_;
        float minZ = (float) footprint.f_82290_;
        float maxZ = (float) footprint.f_82293_;
        // life's argument runs from 0 at age 20 to 1 at age 34, the window in which render() draws
        // the warning; the rectangle, the corridor and the seams all brighten with it.
        float life = (float) RoyalDuelMove.smooth((age - 20F) / 14F);
        // The near edge is the one closer to the origin; the rectangle fades toward the far edge.
        boolean nearMinZ = Math.abs(minZ) < Math.abs(maxZ);
        float nearZ = nearMinZ ? minZ : maxZ;
        float farZ = nearMinZ ? maxZ : minZ;
        VertexConsumer ground = buffers.m_6299_(Material.GROUND);
        // Rectangle alpha goes from 0.45 to 0.80 at the near edge and from 0.12 to 0.37 at the far
        // edge; the quad's corners alternate near and far, so the gradient runs along Z.
        float rectangleNear = 0.45F + 0.35F * life;
        float rectangleFar = 0.12F + 0.25F * life;
        ground.m_252986_(matrix, minX, 0.025F, nearZ).m_85950_(0.03F, 0.006F, 0.008F, rectangleNear).m_5752_();
        ground.m_252986_(matrix, minX, 0.025F, farZ).m_85950_(0.03F, 0.006F, 0.008F, rectangleFar).m_5752_();
        ground.m_252986_(matrix, maxX, 0.025F, farZ).m_85950_(0.03F, 0.006F, 0.008F, rectangleFar).m_5752_();
        ground.m_252986_(matrix, maxX, 0.025F, nearZ).m_85950_(0.03F, 0.006F, 0.008F, rectangleNear).m_5752_();

        double[] landed = ThroneShadowMotion.landing(scale);
        float corridor = (float) ThroneShadowMotion.CLEAVE_HALF;
        float landingX = (float) landed[0];
        // The corridor never starts nearer than the footprint's far edge: with farZ 6 and a
        // landing Z of 4, it starts at 6, and it always ends at Z 18.
        float landingNearZ = Math.max(farZ, (float) landed[1]);
        float landingFarZ = 18F;
        float landingNear = 0.10F + 0.24F * life;
        float landingFar = 0.04F + 0.14F * life;
        ground.m_252986_(matrix, landingX - corridor, 0.025F, landingNearZ).m_85950_(0.03F, 0.006F, 0.008F, landingNear).m_5752_();
        ground.m_252986_(matrix, landingX - corridor, 0.025F, landingFarZ).m_85950_(0.03F, 0.006F, 0.008F, landingFar).m_5752_();
        ground.m_252986_(matrix, landingX + corridor, 0.025F, landingFarZ).m_85950_(0.03F, 0.006F, 0.008F, landingFar).m_5752_();
        ground.m_252986_(matrix, landingX + corridor, 0.025F, landingNearZ).m_85950_(0.03F, 0.006F, 0.008F, landingNear).m_5752_();
        // Flushes the ground quads before the seams, so the seams, 0.005 higher, draw on top of
        // them.
        buffers.m_109911_();

        VertexConsumer seam = buffers.m_6299_(Material.SEAM);
        float width = 0.09F;
        // Brightness rises with the square of life: 0.25 at 0, 0.4375 at 0.5, and 1 at 1.
        float brightness = 0.25F + 0.75F * life * life;
        // A 0.18-wide strip along each side edge of the footprint, fading to 30% toward the far
        // edge.
        for (float x : new float[] { minX, maxX }) {
            seam.m_252986_(matrix, x - width, 0.03F, nearZ).m_85950_(1F, 0.32F, 0.06F, brightness).m_5752_();
            seam.m_252986_(matrix, x - width, 0.03F, farZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.3F).m_5752_();
            seam.m_252986_(matrix, x + width, 0.03F, farZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.3F).m_5752_();
            seam.m_252986_(matrix, x + width, 0.03F, nearZ).m_85950_(1F, 0.32F, 0.06F, brightness).m_5752_();
        }
        // Matching strips along both corridor edges, fading from 60% to 25% of the brightness.
        for (float x : new float[] { landingX - corridor, landingX + corridor }) {
            seam.m_252986_(matrix, x - width, 0.03F, landingNearZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.6F).m_5752_();
            seam.m_252986_(matrix, x - width, 0.03F, landingFarZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.25F).m_5752_();
            seam.m_252986_(matrix, x + width, 0.03F, landingFarZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.25F).m_5752_();
            seam.m_252986_(matrix, x + width, 0.03F, landingNearZ).m_85950_(1F, 0.32F, 0.06F, brightness * 0.6F).m_5752_();
        }
        // Seam across the far end of the landing corridor.
        seam.m_252986_(matrix, landingX - corridor, 0.03F, landingFarZ - width).m_85950_(1F, 0.32F, 0.06F, brightness * 0.35F).m_5752_();
        seam.m_252986_(matrix, landingX - corridor, 0.03F, landingFarZ + width).m_85950_(1F, 0.32F, 0.06F, brightness * 0.35F).m_5752_();
        seam.m_252986_(matrix, landingX + corridor, 0.03F, landingFarZ + width).m_85950_(1F, 0.32F, 0.06F, brightness * 0.35F).m_5752_();
        seam.m_252986_(matrix, landingX + corridor, 0.03F, landingFarZ - width).m_85950_(1F, 0.32F, 0.06F, brightness * 0.35F).m_5752_();
        buffers.m_109911_();
        // Pops the rotation pushed at the start of this method.
        stack.m_85849_();
    }

    /**
     * During the depth pass every texture, ember or not, maps to its depth variant.
     */
    private RenderType material(ResourceLocation texture, boolean ember) {
        return depthOnly ? Material.depth(texture) : Material.of(texture, ember);
    }

    /**
     * Forwards every vertex call to out and scales integer colors by r, g, b and a with
     * truncation, so red 255 with r 0.05 becomes 12.
     */
    private record Tint(
        VertexConsumer out, float r, float g, float b, float a
    ) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            out.m_6122_((int) (red * r), (int) (green * g), (int) (blue * b), (int) (alpha * a));
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        /**
         * Default colors are scaled the same way, so a renderer that sets a fixed color is still
         * tinted.
         */
        @Override public void m_7404_(int red, int green, int blue, int alpha) {
            out.m_7404_((int) (red * r), (int) (green * g), (int) (blue * b), (int) (alpha * a));
        }
        @Override public void m_141991_() { out.m_141991_(); }
    }

    /**
     * Extends RenderType so its protected shard constants can be used unqualified; the constructor
     * only mirrors RenderType's, and the render types come from the static factories.
     */
    private static final class Material extends RenderType {
        /**
         * One cache per variant, keyed by texture, so each texture's render type is built once and
         * then reused.
         */
        private static final Map<ResourceLocation, RenderType> DARK = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> EMBER = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> DEPTH = new HashMap<>();

        /**
         * Differs from the color variants by its write-mask shard, by setting no transparency and
         * by not sorting on upload.
         */
        static RenderType depth(ResourceLocation texture) {
            return DEPTH.computeIfAbsent(texture, id -> RenderType.m_173215_(
                "throne_shadow_depth", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(f_173113_)
                    .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                    .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110116_).m_110691_(false)));
        }

        /**
         * Dark and ember differ in shader, transparency shard and name; only ember sends its
         * output to the bloom target and adds the FRONT_CULL layering.
         */
        static RenderType of(ResourceLocation texture, boolean ember) {
            return (ember ? EMBER : DARK).computeIfAbsent(texture, id -> {
                var state = RenderType.CompositeState.m_110628_()
                    .m_173292_(ember ? f_173104_ : f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                    .m_110671_(f_110152_).m_110677_(f_110154_)
                    .m_110685_(ember ? f_110136_ : f_110139_)
                    .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_);
                if (ember) state.m_110675_(Bloom.output()).m_110669_(FRONT_CULL);
                return RenderType.m_173215_("throne_shadow_" + (ember ? "ember" : "dark"), DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 65536, false, true, state.m_110691_(false));
            });
        }

        /**
         * Setup enables culling with front faces culled, so only the back-facing side of the
         * enlarged shell draws; clear sets the cull face back to back.
         */
        private static final RenderStateShard.LayeringStateShard FRONT_CULL =
            new RenderStateShard.LayeringStateShard("throne_shadow_front_cull",
                () -> { RenderSystem.enableCull(); GL11.glCullFace(GL11.GL_FRONT); },
                () -> GL11.glCullFace(GL11.GL_BACK));

        /**
         * Untextured position-color quads sent to the bloom target so the seams glow; 256 is the
         * buffer size.
         */
        static final RenderType SEAM = RenderType.m_173215_(
            "throne_shadow_seam", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_)
                .m_110685_(f_110136_).m_110661_(f_110110_).m_110675_(Bloom.output())
                .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));

        /**
         * Same vertex format as the seams, but drawn to the normal target with a different
         * transparency shard.
         */
        static final RenderType GROUND = RenderType.m_173215_(
            "throne_shadow_ground", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_)
                .m_110685_(f_110139_).m_110661_(f_110110_)
                .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));

        private Material(String name, VertexFormat format,
            VertexFormat.Mode mode, int buffer, boolean crumbles, boolean sort,
            Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbles, sort, setup, clear);
        }
    }
}
