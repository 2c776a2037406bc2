/*
 * Draws the knight with a body model built from a JSON rig, then draws five layers over it in the
 * order they are added: inner and outer armor plates and a full-bright glow for the blessed look
 * only, a red mark for the local player being charged, and a star glint at the lance tip. The
 * scale hook multiplies a fixed factor by the entity's body scale and a vanishing factor. The main
 * render call sets the shadow radius, skips drawing once vanished, and passes the dissolve value
 * to the model before drawing. The rotation hook replaces body yaw during a wave or a court sweep.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.client.arena.ArenaKnightFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Gentleman Knight's presentation: body rig, starlight armor plates and glow for the blessed
 * look, a target mark during charges and a glint at the lance tip before heavy strikes.
 */
public final class GentlemanKnightRenderer
        extends MobRenderer<GentlemanKnightEntity, GentlemanKnightModel> {

    /**
     * Classpath path read by RigLoader; the armor rig below is loaded twice, once per name filter.
     */
    private static final String RIG =
            "/assets/fantasyweapons/models/entity/gentleman_knight.json";
    private static final String ARMOR_RIG =
            "/assets/fantasyweapons/models/entity/gentleman_knight_armor.json";
    private static final ResourceLocation WANDERER =
            texture("knight_wanderer");
    private static final ResourceLocation BLESSED =
            texture("knight_blessed");
    private static final ResourceLocation GLOW =
            texture("knight_blessed_glow");
    private static final ResourceLocation STARLIGHT_OUTER =
            new ResourceLocation("fantasyweapons",
                    "textures/models/armor/starlight_layer_1.png");
    private static final ResourceLocation STARLIGHT_INNER =
            new ResourceLocation("fantasyweapons",
                    "textures/models/armor/starlight_layer_2.png");

    /**
     * Uniform base scale, multiplied each frame by body scale and vanishing in the scale hook.
     */
    private static final float SCALE = 1.1F;

    /**
     * Layers are drawn in the order added, so the inner plates go under the outer plates and the
     * glint comes last.
     */
    public GentlemanKnightRenderer(EntityRendererProvider.Context context) {
        super(context,
                new GentlemanKnightModel(RigLoader.load(RIG)), 0.6F);
        // Only rig parts whose names start with "inner" are kept and baked into a part tree for
        // this overlay; the next layer does the same for "outer".
        m_115326_(new PlateLayer(this,
                new Overlay(RigLoader.load(ARMOR_RIG, name -> name.startsWith("inner")).layer()
                        .m_171564_()), STARLIGHT_INNER));
        m_115326_(new PlateLayer(this,
                new Overlay(RigLoader.load(ARMOR_RIG, name -> name.startsWith("outer")).layer()
                        .m_171564_()), STARLIGHT_OUTER));
        m_115326_(new GlowLayer(this));
        // The mark is shown only to the local player the knight is charging at.
        m_115326_(new MarkLayer(this));
        m_115326_(new GlintLayer(this));
    }

    /**
     * For example "knight_wanderer" becomes
     * fantasyweapons:textures/entity/gentleman/knight_wanderer.png.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons",
                "textures/entity/gentleman/" + name + ".png");
    }

    /** Draws an armor {@link Overlay} in the body's current pose, for the blessed look only. */
    private static final class PlateLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        private final Overlay model;
        private final ResourceLocation texture;

        PlateLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent,
                   Overlay model, ResourceLocation texture) {
            super(parent);
            this.model = model;
            this.texture = texture;
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light,
                            GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw,
                            float headPitch) {
            // Plates belong to the blessed look and are hidden while the knight is invisible.
            if (entity.look() != GentlemanKnightEntity.Look.BLESSED || entity.m_20145_()) return;
            // Copies the body's current pose into the overlay first; the overlay's own animation
            // setup is empty, so this is its only source of pose.
            m_117386_().copyPoseTo(model);
            // Overlay coordinates use a white-flash amount of 0, and the tint and alpha are all 1,
            // so the texture is drawn unchanged.
            model.m_7695_(stack,
                    buffers.m_6299_(RenderType.m_110431_(texture)), light,
                    LivingEntityRenderer.m_115338_(entity, 0), 1F, 1F, 1F, 1F);
        }
    }

    /**
     * A bare model around a loaded rig root; it sets up no animation of its own and takes its pose
     * from the body model.
     */
    private static final class Overlay extends HierarchicalModel<GentlemanKnightEntity> {

        private final ModelPart root;

        Overlay(ModelPart root) {
            super(RenderType::m_110431_);
            this.root = root;
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        /**
         * Intentionally empty: all posing comes from the body model through copyPoseTo.
         */
        @Override
        public void m_6973_(GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
        }
    }

    /**
     * A star-shaped glint at the lance tip shortly before a strike lands, and the trigger for the
     * ground light after a heavy strike.
     */
    private static final class GlintLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        /**
         * The glint is off only when FW_KING_GLINT is exactly "0"; if the variable is unset or has
         * any other value, it stays on. The ground-light trigger below does not check this flag.
         */
        private static final boolean ENABLED = !"0".equals(System.getenv("FW_KING_GLINT"));
        /** How long before the hit the glint starts, in ticks. */
        private static final float LEAD = 5F;
        /** How long the glint lasts, in ticks. */
        private static final float LIFE = 2.5F;
        /**
         * Moves whose hit frame comes before tick 10 get no glint, because a 5-tick lead would
         * start before the move does.
         */
        private static final int WINDUP = 10;

        GlintLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light,
                            GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw,
                            float headPitch) {
            KnightMove move = entity.move();
            // Just after a heavy strike hits, hand the lance tip position to the ground light.
            if (move == KnightMove.HEAVY && !entity.m_20145_()) {
                // Ticks since the move's hit frame, smoothed by the partial tick. For example,
                // start 100, game time 120, hitFrom 18 and partialTick 0.5 give 2.5, which is
                // inside the window, so struck is called. It is called on every rendered frame in
                // the 3-tick window.
                float tick = entity.m_9236_().m_46467_() - entity.moveStartTick() + partialTick
                        - move.hitFrom;
                if (tick >= 0 && tick < 3F) {
                    // The push and pop around the lance-tip transform keep it from leaking into
                    // later layers; the tip is the origin transformed by the resulting pose
                    // matrix.
                    stack.m_85836_();
                    m_117386_().lanceTip(stack);
                    Vector3f tip = stack.m_85850_().m_252922_()
                            .transformPosition(new Vector3f());
                    stack.m_85849_();
                    KnightGroundLight.struck(entity, tip);
                }
            }
            // The glint needs the flag, a hit frame of at least WINDUP, and a visible knight.
            if (!ENABLED || move.hitFrom < WINDUP || entity.m_20145_()) return;
            // Time measured from LEAD ticks before the hit. With hitFrom 18 the glint runs from
            // move tick 13 to 15.5.
            float tick = entity.m_9236_().m_46467_() - entity.moveStartTick() + partialTick
                    - (move.hitFrom - LEAD);
            if (tick < 0 || tick >= LIFE) return;
            // Zero at the start, rising to full brightness when (tick/LIFE)^0.6 is 0.5, that is
            // tick ≈ 0.79, then fading back toward zero at LIFE. The exponent makes the rise fast
            // and the fade slower.
            float brightness = (float) Math.sin(Math.PI * Math.pow(tick / LIFE, 0.6));
            if (brightness <= 0.01F) return;
            stack.m_85836_();
            m_117386_().lanceTip(stack);
            Vector3f tip = stack.m_85850_().m_252922_().transformPosition(new Vector3f());
            stack.m_85849_();
            // Keeps only the tip position and drops the stack's rotation and scale, so the star is
            // not turned with the lance.
            Matrix4f mat = new Matrix4f().translation(tip);
            VertexConsumer builder = buffers.m_6299_(RenderType.m_110502_());
            // At full brightness there is a vertical arm reaching 0.9 each way, a horizontal arm
            // reaching 0.75, and a short wide core whose width also scales with brightness.
            spike(builder, mat, 0F, 0.9F * brightness, 0.035F, 0.95F);
            spike(builder, mat, 0.75F * brightness, 0F, 0.035F, 0.8F);
            spike(builder, mat, 0F, 0.16F * brightness, 0.12F * brightness, 1F);
        }

        /** One sliver of the star, opaque at the middle and transparent at both tips. */
        private static void spike(VertexConsumer builder, Matrix4f mat, float x, float y,
                                  float width, float alpha) {
            // A zero-length spike has no direction to build a perpendicular from, so it is skipped
            // instead of dividing by zero.
            float length = (float) Math.sqrt(x * x + y * y);
            if (length <= 0) return;
            // (px, py) is the unit perpendicular scaled by width. For x=0, y=0.9, width 0.035 it
            // is (-0.035, 0), which gives a thin diamond 1.8 tall and 0.07 wide.
            float px = -y / length * width;
            float py = x / length * width;
            // Four vertices in order form one quad: tip, side, opposite tip, other side. The tips
            // have alpha 0 and the sides have the given alpha, so the colour fades toward the
            // points.
            builder.m_252986_(mat, x, y, 0).m_85950_(1F, 0.95F, 0.8F, 0).m_5752_();
            builder.m_252986_(mat, px, py, 0).m_85950_(1F, 0.97F, 0.9F, alpha).m_5752_();
            builder.m_252986_(mat, -x, -y, 0).m_85950_(1F, 0.95F, 0.8F, 0).m_5752_();
            builder.m_252986_(mat, -px, -py, 0).m_85950_(1F, 0.97F, 0.9F, alpha).m_5752_();
        }
    }

    /**
     * A red cross mark at the lance tip, shown while the knight winds up or runs a charge at the
     * local player.
     */
    private static final class MarkLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        MarkLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light,
                            GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw,
                            float headPitch) {
            // Null when no local player exists, for example outside a world.
            LocalPlayer me = Minecraft.m_91087_().f_91074_;
            KnightMove move = entity.move();
            boolean charging = move == KnightMove.CHARGE_WINDUP || move == KnightMove.CHARGE_RUN;
            // The target is compared by entity id, so only the charged player's client draws the
            // mark.
            if (me == null || entity.skillTarget() != me.m_19879_() || !charging) return;
            stack.m_85836_();
            m_117386_().lanceTip(stack);
            // Unlike the glint, this uses the full pose matrix, so the mark turns with the lance.
            Matrix4f mat = stack.m_85850_().m_252922_();
            VertexConsumer builder = buffers.m_6299_(RenderType.m_110502_());
            // Pulse ranges from 0.5 to 1.0, so the outer half-size ranges from 0.275 to 0.55.
            float pulse = 0.75F + 0.25F * (float) Math.sin(ageInTicks * 0.9F);
            // Two nested crosses: a pulsing faint outer one and a brighter inner one.
            for (float half : new float[]{0.55F * pulse, 0.25F}) {
                // Alpha is chosen by size: any half above 0.3 is faint, and the inner 0.25 is
                // bright.
                float alpha = half > 0.3F ? 0.35F : 0.95F;
                float[][] four = {{-half, -half, 0}, {half, -half, 0}, {half, half, 0},
                        {-half, half, 0}};
                // Axis 0 uses the XY square, axis 1 the YZ square, and axis 2 the XZ square, so
                // the mark shows from every side.
                for (int axis = 0; axis < 3; axis++) {
                    float[][] plane = axis == 0 ? four
                            : new float[][]{{0, -half, -half}, {0, -half, half}, {0, half, half},
                                    {0, half, -half}};
                    if (axis == 2) {
                        plane = new float[][]{{-half, 0, -half}, {half, 0, -half}, {half, 0, half},
                                {-half, 0, half}};
                    }
                    // One quad per edge, fading from the centre out to the edge.
                    for (int corner = 0; corner < 4; corner++) {
                        // Each step emits a triangle from the centre to corner a and the edge
                        // midpoint, written as a quad with the centre vertex repeated; the centre
                        // is opaque and the outer points are transparent.
                        float[] a = plane[corner];
                        float[] b = plane[(corner + 1) % 4];
                        builder.m_252986_(mat, 0, 0, 0).m_85950_(1F, 0.12F, 0.1F, alpha).m_5752_();
                        builder.m_252986_(mat, 0, 0, 0).m_85950_(1F, 0.12F, 0.1F, alpha).m_5752_();
                        builder.m_252986_(mat, (a[0] + b[0]) * 0.5F, (a[1] + b[1]) * 0.5F,
                                (a[2] + b[2]) * 0.5F).m_85950_(1F, 0.12F, 0.1F, 0).m_5752_();
                        builder.m_252986_(mat, a[0], a[1], a[2]).m_85950_(1F, 0.12F, 0.1F, 0).m_5752_();
                    }
                }
            }
            // Restores the stack that was pushed before moving to the lance tip.
            stack.m_85849_();
        }
    }

    /** Full-bright glow texture for the blessed look, with a slow breathing brightness. */
    private static final class GlowLayer
            extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        GlowLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light,
                            GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw,
                            float headPitch) {
            // Same visibility rule as the plates.
            if (entity.look() != GentlemanKnightEntity.Look.BLESSED || entity.m_20145_()) return;
            // Breath swings between 0.5 and 1.0 with a period of about 78.5 ticks (2π / 0.08), and
            // scales only the RGB channels.
            float breath = 0.75F + 0.25F * (float) Math.sin(ageInTicks * 0.08F);
            // 0xF000F0 is packed maximum block and sky light, so the glow ignores world lighting;
            // the overlay argument is the default no-overlay value.
            m_117386_().m_7695_(stack,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0,
                    OverlayTexture.f_118083_, breath, breath, breath, 1F);
        }
    }

    @Override
    public ResourceLocation m_5478_(GentlemanKnightEntity entity) {
        return entity.look() == GentlemanKnightEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    @Override
    protected void m_7546_(GentlemanKnightEntity entity, PoseStack stack, float partialTick) {
        // For example 1.1 × body scale 1.0 × vanishing 0.5 gives 0.55.
        float scale = SCALE * entity.bodyScale(partialTick)
                * ArenaKnightFx.vanishing(entity, partialTick);
        stack.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(GentlemanKnightEntity entity, float entityYaw, float partialTick,
                        PoseStack stack, MultiBufferSource buffers, int light) {
        // The shadow radius follows the body scale.
        this.f_114477_ = 0.6F * entity.bodyScale(partialTick);
        // Once fully vanished, skip the draw entirely.
        if (ArenaKnightFx.vanishing(entity, partialTick) <= 0.001F) return;
        // Written into the shared body model every frame before drawing, so each knight draws with
        // its own dissolve value.
        this.m_7200_().dissolve = ArenaKnightFx.dissolve(entity, partialTick);
        super.m_7392_(entity, entityYaw, partialTick, stack, buffers, light);
    }

    @Override
    protected void m_7523_(GentlemanKnightEntity entity, PoseStack stack, float bob, float bodyYaw,
                           float partialTick) {
        // NaN means no wave is steering the yaw, and the incoming body yaw is kept.
        float wave = ArenaKnightFx.waveYaw(entity, partialTick);
        if (!Float.isNaN(wave)) bodyYaw = wave;
        // During a court sweep the body faces along the sweep; before one it eases into a lean.
        if (entity.courtRunning()) {
            float timeline = entity.courtTicks(partialTick);
            // A negative result means no sweep is active at this point in the timeline.
            int sweep = CourtSweep.sweepAt(timeline, entity.courtCount());
            if (sweep >= 0) {
                // Ticks elapsed inside the current sweep, passed to CourtSweep.angle.
                double along = timeline - CourtSweep.sweepStart(sweep);
                bodyYaw = (float) CourtSweep.angle(entity.courtAngle(), sweep, along) - 90F;
            } else {
                // In the 16 ticks before a sweep, turn smoothly back against its direction.
                int lull = CourtSweep.windupAt(timeline, entity.courtCount());
                if (lull >= 0) {
                    // The fraction of the 16-tick lead-in that has passed, capped at 1. For a
                    // sweep starting at 40 and a timeline of 32: (32 - 24) / 16 = 0.5.
                    float into = Math.min(1F,
                            (timeline - (CourtSweep.sweepStart(lull) - 16)) / 16F);
                    // Smoothstep 3t² - 2t³: 0.5 maps to 0.5 and 0.25 maps to about 0.156, so the
                    // turn starts and ends gently.
                    float ease = into * into * (3F - 2F * into);
                    // Starts from the sweep's start angle and leans up to 50 degrees, scaled by
                    // the sweep's direction value, against it as the ease reaches 1.
                    bodyYaw = (float) CourtSweep.startAngle(entity.courtAngle(), lull) - 90F
                            - CourtSweep.direction(entity.courtAngle(), lull) * 50F * ease;
                }
            }
        }
        // The parent applies the rotation with the possibly replaced yaw.
        super.m_7523_(entity, stack, bob, bodyYaw, partialTick);
    }

    /** The body does not tip over sideways on death. */
    @Override
    protected float m_6441_(GentlemanKnightEntity entity) {
        return 0F;
    }
}
