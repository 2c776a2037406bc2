/*
 * Swaps the held-item rendering for the meteor spear and glaive whenever MeteorVfxRenderer reports
 * either one for an entity. For third person, install waits until a qualifying entity first
 * renders, then patches that armed LivingEntityRenderer by replacing its ItemInHandLayer entries
 * with HeldLayer wrappers. Each wrapper hands the call back to the wrapped layer unless replace()
 * holds. For first person, hand cancels the hand events and draws the glaive, the spear and
 * PlayerRenderer passes on rotated stacks itself. Both paths use replace() as the gate and draw
 * through MeteorVfxRenderer.heldGlaive and held.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the meteor spear and glaive in place of the held item, both in the
 * third-person item layer and in first person.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorHeldSpearRenderer {

    /**
     * Renderers already patched. The set is backed by a WeakHashMap, so an entry lasts only while
     * its renderer is still reachable elsewhere. add() returning false is what stops a renderer
     * from being patched a second time.
     */
    private static final Set<LivingEntityRenderer<?, ?>> INSTALLED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Resolved once at class load; if layerField throws, the class fails to initialise.
     */
    private static final Field LAYERS = layerField();

    /**
     * Finds the layer list by type rather than by name. It scans LivingEntityRenderer's own
     * declared fields and requires exactly one of List type. It fails fast on zero, or on two or
     * more, so a patch never lands on the wrong list.
     */
    private static Field layerField() {
        Field found = null;
        for (Field field : LivingEntityRenderer.class.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                if (found != null) throw new IllegalStateException("Ambiguous living renderer layer lists");
                found = field;
            }
        }
        if (found == null) throw new IllegalStateException("Missing living renderer layers");
        found.setAccessible(true);
        return found;
    }

    @SubscribeEvent
    public static void install(RenderLivingEvent.Pre<?, ?> event) {
        // Early exit for entities that show neither the spear nor a glaive, so ordinary entities
        // never trigger patching.
        if (!MeteorVfxRenderer.isHolding(event.getEntity())
                && MeteorVfxRenderer.glaive(event.getEntity(), event.getPartialTick()) == null) return;
        LivingEntityRenderer<?, ?> renderer = event.getRenderer();
        // The ArmedModel test runs before add(). A renderer without an armed model is therefore
        // never recorded and is simply rechecked on later frames, while a renderer already in
        // INSTALLED stops here.
        if (!(renderer.m_7200_() instanceof ArmedModel) || !INSTALLED.add(renderer)) return;
        try {
            // The list is edited in place with set(), which keeps its size and the position of
            // every other layer.
            List<RenderLayer<?, ?>> layers = (List<RenderLayer<?, ?>>) LAYERS.get(renderer);
            for (int i = 0; i < layers.size(); i++) {
                RenderLayer<?, ?> layer = layers.get(i);
                // Every ItemInHandLayer in the list is wrapped, not only the first, and each
                // wrapper keeps the original layer to fall back on.
                if (layer instanceof ItemInHandLayer<?, ?>) {
                    layers.set(i, new HeldLayer<>(
                            (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer,
                            (RenderLayer<LivingEntity, EntityModel<LivingEntity>>) layer));
                }
            }
        } catch (IllegalAccessException invariant) {
            throw new IllegalStateException("Cannot attach meteor held spear renderer", invariant);
        }
    }

    /**
     * Shared gate for both paths. It is true when the entity holds the spear or has a glaive, and
     * neither m_20145_ nor m_6117_ is true. The glaive check passes 0 as the partial tick because
     * only null versus non-null is used here.
     */
    private static boolean replace(LivingEntity entity) {
        return (MeteorVfxRenderer.isHolding(entity)
                || MeteorVfxRenderer.glaive(entity, 0.0F) != null)
                && !entity.m_20145_() && !entity.m_6117_();
    }

    /**
     * A NewKingBossEntity takes its arm from its own m_5737_(); every other entity carries the
     * spear on the left.
     */
    private static HumanoidArm spearArm(LivingEntity entity) {
        return entity instanceof NewKingBossEntity
                ? entity.m_5737_() : HumanoidArm.LEFT;
    }

    /**
     * Replaces the first-person hands with the glaive and spear while either
     * is active for the local player.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both the player and the level must exist, because the code below reads the level's time
        // and the player's state.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !replace(minecraft.f_91074_)) return;
        // Cancelling happens for every hand event once replace() holds, so the off-hand pass is
        // suppressed and draws nothing. All custom drawing happens on the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        var stack = event.getPoseStack();
        // Animation clock for the effect renderers: the level's m_46467_ value plus the partial
        // tick.
        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        float[] activeVisual = MeteorVfxRenderer.glaive(
                minecraft.f_91074_, event.getPartialTick());
        // Null when the player's renderer is not a PlayerRenderer. The PlayerRenderer draws below
        // are then skipped, but the weapons still render.
        PlayerRenderer riderRenderer =
                minecraft.m_91290_().m_114382_(minecraft.f_91074_)
                        instanceof PlayerRenderer player ? player : null;
        if (activeVisual != null) {
            // The first-person glaive pose is sampled from the player's f_19797_ plus the partial
            // tick, not from the level clock used for the effects.
            MeteorGlaive.First first = MeteorGlaive.first(activeVisual,
                    minecraft.f_91074_.f_19797_ + event.getPartialTick(),
                    MeteorRiders.rearing(minecraft.f_91074_, event.getPartialTick()));
            // The PlayerRenderer pass runs only once the glaive's scale passes 0.5. The stack
            // moves to the glaive position, and local +Y is rotated onto a fixed axis whose height
            // follows first.y(). The 0.375/-0.66 offset then places the drawn part relative to
            // that pivot.
            if (riderRenderer != null && first.scale() > 0.5F) {
                org.joml.Vector3f axis = new org.joml.Vector3f(
                        -0.38F, first.y() + 1.5F, -0.6F).normalize();
                stack.m_85836_();
                stack.m_252880_(first.x(), first.y(), first.z());
                stack.m_252781_(new Quaternionf().rotationTo(
                        0.0F, 1.0F, 0.0F, axis.x, axis.y, axis.z));
                stack.m_85837_(0.375, -0.66, 0.0);
                riderRenderer.m_117770_(stack, event.getMultiBufferSource(),
                        event.getPackedLight(), minecraft.f_91074_);
                stack.m_85849_();
            }
            stack.m_85836_();
            stack.m_252880_(first.x(), first.y(), first.z());
            // The local spear extends downward; flip it before applying the yaw.
            stack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            stack.m_252781_(Axis.f_252436_.m_252977_(
                    180.0F + net.minecraft.util.Mth.m_14177_(first.yaw())));
            // The glaive gets a uniform 0.62 scale. It is drawn with a Pose built from first's
            // tilt, roll, heat, scale, sweep and chop, with zeros in the remaining slots.
            stack.m_85841_(0.62F, 0.62F, 0.62F);
            MeteorVfxRenderer.heldGlaive(stack, event.getMultiBufferSource(), time,
                    new MeteorGlaive.Pose(0.0F, 0.0F, 0.0F, first.tilt(), 0.0F,
                            first.roll(), first.heat(), first.scale(), first.sweep(),
                            first.chop()));
            stack.m_85849_();
            // Only a BufferSource can be flushed here; other MultiBufferSource types are not
            // flushed by this code.
            if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
                // Flush the blended layers explicitly.
                source.m_109912_(RenderType.m_269166_());
                source.m_109912_(RenderType.m_110502_());
            }
        }
        // The spear part runs only while the spear is held, so a glaive alone ends here.
        if (!MeteorVfxRenderer.isHolding(minecraft.f_91074_)) return;

        // The value -1 places the spear and the PlayerRenderer pass on the negative-x side of the
        // view.
        int direction = -1;
        float preThrow = MeteorVfxRenderer.preThrowAge(minecraft.f_91074_,
                event.getPartialTick());
        // castingBloom is 0 while preThrowAge is negative, otherwise smoothProgress over 7.0. It
        // raises the hand pivot by 0.3 per unit, lifts the arm axis and swings the spear by -112
        // degrees per unit, so at 0.5 the spear swings -56 degrees.
        float castingBloom = preThrow < 0.0F ? 0.0F : (float)
                MeteorVfxMotion.smoothProgress(preThrow, 7.0);
        if (riderRenderer != null) {
            org.joml.Vector3f axis = new org.joml.Vector3f(
                    0.38F, 1.1F + 0.3F * castingBloom, -0.6F).normalize();
            stack.m_85836_();
            // The arm pivot is the same hand point the spear uses, including the 0.3 *
            // castingBloom rise, so the arm and spear climb together.
            stack.m_85837_(direction * 0.52, -0.4 + 0.3 * castingBloom, -0.78);
            stack.m_252781_(new Quaternionf().rotationTo(
                    0.0F, 1.0F, 0.0F, axis.x, axis.y, axis.z));
            stack.m_85837_(-0.375, -0.66, 0.0);
            riderRenderer.m_117813_(stack, event.getMultiBufferSource(),
                    event.getPackedLight(), minecraft.f_91074_);
            stack.m_85849_();
        }
        stack.m_85836_();
        // Outer save, so the bloom rotation wraps the spear's own offset and scale below. The last
        // of the two closing restores ends it.
        if (castingBloom > 0.0F) {
            // Raise the spear around the hand while the cast builds.
            stack.m_85837_(direction * 0.52, -0.4 + 0.3 * castingBloom, -0.78);
            stack.m_252781_(Axis.f_252529_.m_252977_(-112.0F * castingBloom));
            // Moves back by the pivot's x and z, but by a fixed 0.4 in y. The result is a rotation
            // about the pivot followed by a 0.3 * castingBloom shift along the rotated y axis.
            stack.m_85837_(-direction * 0.52, 0.4, 0.78);
        }
        stack.m_85836_();
        stack.m_85837_(direction * 0.52, -0.4, -0.78);
        // The spear is drawn at 0.7 scale at the resting hand point. The two restores that follow
        // close this save and the bloom save.
        stack.m_85841_(0.7F, 0.7F, 0.7F);
        MeteorVfxRenderer.held(stack, event.getMultiBufferSource(), time, true, 0.0F);
        stack.m_85849_();
        stack.m_85849_();
    }

    /**
     * Stands in for each ItemInHandLayer. When replace() is false it forwards the call unchanged
     * to the wrapped layer, so entities without the meteor gear render as before.
     */
    private static final class HeldLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {

        private final RenderLayer<T, M> original;

        HeldLayer(LivingEntityRenderer<T, M> renderer, RenderLayer<T, M> original) {
            super(renderer);
            this.original = original;
        }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, T entity,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float ageInTicks, float yaw, float pitch) {
            if (!replace(entity)) {
                original.m_6494_(stack, buffers, light, entity, limbSwing, limbSwingAmount,
                        partialTick, ageInTicks, yaw, pitch);
                return;
            }

            // install only wraps layers of renderers whose m_7200_() is an ArmedModel, which this
            // cast relies on.
            ArmedModel owner = (ArmedModel) m_117386_();
            stack.m_85836_();
            // When the model's f_102610_ flag is set, everything is shifted up 0.75 and halved.
            // This happens before the grips are taken, so both weapons shrink with the model.
            if (m_117386_().f_102610_) {
                stack.m_85837_(0.0, 0.75, 0.0);
                stack.m_85841_(0.5F, 0.5F, 0.5F);
            }

            float[] activeGlaive = MeteorVfxRenderer.glaive(entity, partialTick);
            if (activeGlaive != null) {
                // The glaive is anchored to the right grip whichever arm the spear uses, and its
                // pose is sampled from ageInTicks.
                Vector3f rightGrip = grip(owner, stack, HumanoidArm.RIGHT);
                MeteorGlaive.Pose pose = MeteorGlaive.sample(activeGlaive, ageInTicks,
                        MeteorRiders.rearing(entity, partialTick));
                stack.m_85836_();
                stack.m_252880_(rightGrip.x, rightGrip.y, rightGrip.z);
                stack.m_252781_(Axis.f_252436_.m_252977_(pose.yaw()));
                MeteorVfxRenderer.heldGlaive(stack, buffers,
                        entity.m_9236_().m_46467_() + partialTick, pose);
                stack.m_85849_();
            }

            if (MeteorVfxRenderer.isHolding(entity)) {
                Vector3f grip = grip(owner, stack, spearArm(entity));
                stack.m_85836_();
                stack.m_252880_(grip.x, grip.y, grip.z);
                float preThrow = MeteorVfxRenderer.preThrowFocus(entity, partialTick);
                float preThrowAge = MeteorVfxRenderer.preThrowAge(entity, partialTick);
                // Null for NewKingBossEntity, so bosses never take the aimed branch and only get
                // the small tilt when preThrow is positive.
                Vec3 bossAim = entity instanceof NewKingBossEntity
                        ? null : MeteorVfxRenderer.aim(entity);
                if (preThrow > 0.0F && preThrowAge >= 0.0F && bossAim != null) {
                    Vec3 bodyCenter = entity.m_20299_(partialTick);
                    Vec3 toGround = bossAim.m_82546_(bodyCenter);
                    double flat = Math.sqrt(toGround.f_82479_ * toGround.f_82479_
                            + toGround.f_82481_ * toGround.f_82481_);
                    // Yaw toward the aim point relative to the body. It is atan2(z, x) in degrees,
                    // minus 90, minus the body rotation interpolated from f_20884_ to f_20883_,
                    // then wrapped. Under 0.5 horizontal distance it falls back to 0. Example: an
                    // aim 2 along +x with body rotation 0 gives -90.
                    float worldYaw = flat < 0.5 ? 0.0F : Mth.m_14177_(
                            (float) (Mth.m_14136_(toGround.f_82481_, toGround.f_82479_)
                                    * 57.2957763671875) - 90.0F
                                    - net.minecraft.util.Mth.m_14189_(partialTick,
                                            entity.f_20884_, entity.f_20883_));
                    // Pitch toward the aim, with flat floored at 0.5. Example: 2 below and 2
                    // across gives 45, so the tilt below is clamp(90 + 45, 60, 165) = 135 degrees,
                    // times progress.
                    float worldPitch = (float) Math.toDegrees(Math.atan2(
                            -toGround.f_82480_, Math.max(0.5, flat)));
                    // Every offset and angle in this branch is scaled by progress, and the final
                    // 1.35 lift moves the spear along its rotated axis.
                    float progress = (float) MeteorVfxMotion.smoothProgress(
                            preThrowAge, 7.0);
                    stack.m_85837_(0.0, -0.12 * progress, -0.18 * progress);
                    stack.m_252781_(Axis.f_252436_.m_252977_(worldYaw * progress));
                    stack.m_252781_(Axis.f_252529_.m_252977_(
                            Mth.m_14036_(90.0F + worldPitch, 60.0F, 165.0F) * progress));
                    stack.m_85837_(0.0, 1.35 * progress, 0.0);
                } else if (preThrow > 0.0F) {
                    // Without an aim point, the spear only dips and tilts by 12 degrees per unit
                    // of preThrow.
                    stack.m_85837_(0.0, -0.12 * preThrow, -0.18 * preThrow);
                    stack.m_252781_(Axis.f_252529_.m_252977_(12.0F * preThrow));
                }
                MeteorVfxRenderer.held(stack, buffers,
                        entity.m_9236_().m_46467_() + partialTick, false, preThrow);
                stack.m_85849_();
            }

            stack.m_85849_();
        }

        /** Convert vanilla's model-space item transform into this render pass. */
        private Vector3f grip(ArmedModel owner, PoseStack stack, HumanoidArm arm) {
            stack.m_85836_();
            // Returns the grip point in the stack's current frame. It copies the matrix from
            // before the arm transform, then applies the model's m_6002_ for the arm plus a
            // ±0.0625 x and 0.6 y offset. Multiplying the inverse of the copy by the result and
            // transforming the origin leaves only the relative translation, and the save/restore
            // pair leaves the caller's stack unchanged.
            Matrix4f world = new Matrix4f(stack.m_85850_().m_252922_());
            owner.m_6002_(arm, stack);
            stack.m_85837_(arm == HumanoidArm.LEFT ? -0.0625 : 0.0625, 0.6, 0.0);
            Vector3f result = new Matrix4f(world).invert()
                    .mul(stack.m_85850_().m_252922_())
                    .transformPosition(new Vector3f());
            stack.m_85849_();
            return result;
        }
    }
}
