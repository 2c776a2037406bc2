/*
 * Draws mob-based people with a player-shaped model, choosing a wide or slim model and a skin from
 * the number the supplied person function returns for each entity. Before each render it swaps the
 * active model and marks whether that number belongs to a MOON variant, which the model reads as
 * praying. The nested model resets every part each frame, then lays soldier motion, kneeling or a
 * wounded slump over the standard player animation, copying each limb's pose onto its overlay
 * part. Held-item, cavalry-rider and champion-standard layers draw on top.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.unsetting.UnsettingPeople;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.Items;

public final class UnsettingPersonRenderer<T extends Mob> extends MobRenderer<T, PlayerModel<T>> {
   /**
    * Built once when the class loads; toUnmodifiableMap throws if two variants share a number, so
    * numbers must be unique across all kinds. Each variant maps to a path from its id, e.g. id
    * knight gives textures/entity/unsetting/knight.png.
    */
   private static final Map<Integer, ResourceLocation> SKINS = UnsettingPeople.KINDS.stream().flatMap((kind) -> {
      return kind.variants().stream();
   }).collect(Collectors.toUnmodifiableMap(UnsettingPeople.Variant::number, (variant) -> {
      return new ResourceLocation("fantasyweapons", "textures/entity/unsetting/" + variant.id() + ".png");
   }));
   /**
    * Fallback skin for numbers with no variant, so the texture lookup never returns null.
    */
   private static final ResourceLocation MISSING = new ResourceLocation("fantasyweapons", "textures/entity/unsetting/missing_person.png");
   private final PlayerModel<T> wide;
   private final PlayerModel<T> slim;
   private final ToIntFunction<T> person;

   public UnsettingPersonRenderer(EntityRendererProvider.Context context, ToIntFunction<T> person, float shadowRadius) {
      // The wide player layer becomes the starting model and is kept in wide so render can switch
      // back after a slim entity.
      super(context, new UnsettingPersonRenderer.PersonModel(context.m_174023_(ModelLayers.f_171162_), false), shadowRadius);
      this.person = person;
      this.wide = (PlayerModel)this.f_115290_;
      // Both models are PersonModel because render casts whichever one is active to set praying.
      this.slim = new UnsettingPersonRenderer.PersonModel(context.m_174023_(ModelLayers.f_171166_), true);
      this.m_115326_(new ItemInHandLayer(this, context.m_234598_()));
      this.m_115326_(new CavalryRiders.Layer(this));
      this.m_115326_(new ChampionStandardLayer(this, context));
   }

   public void m_7392_(T entity, float yaw, float a, PoseStack stack, MultiBufferSource buf, int light) {
      // The superclass draws whichever model is active, and that field is shared across entities,
      // so every render call must choose it again before super runs.
      this.f_115290_ = UnsettingPeople.variant(this.person.applyAsInt(entity)).slim() ? this.slim : this.wide;
      // Praying is true only when the number equals some MOON variant's number; it is visible only
      // while kneeling.
      int person = this.person.applyAsInt(entity);
      ((UnsettingPersonRenderer.PersonModel)this.f_115290_).praying = UnsettingPeople.MOON.variants().stream().anyMatch((moon) -> {
         return moon.number() == person;
      });
      super.m_7392_(entity, yaw, a, stack, buf, light);
   }

   protected void m_7523_(T ent, PoseStack stack, float bob, float yaw, float a) {
      // A dying soldier skips the default death rotation: the body is turned to face yaw and
      // SoldierMotion.tip applies its own tilt instead.
      if (ent.f_20919_ > 0 && SoldierMotion.soldier(ent)) {
         stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
         SoldierMotion.tip(ent, stack, a);
      } else {
         super.m_7523_(ent, stack, bob, yaw, a);
      }

   }

   protected void m_7546_(T entity, PoseStack stack, float partial) {
      // Draws the model at 15/16 of its size on every axis.
      stack.m_85841_(0.9375F, 0.9375F, 0.9375F);
   }

   public ResourceLocation m_5478_(T ent) {
      return SKINS.getOrDefault(this.person.applyAsInt(ent), MISSING);
   }

   private static final class PersonModel<T extends Mob> extends PlayerModel<T> {
      /**
       * Set from the entity in the preparation step, which runs before the animation step reads
       * them.
       */
      private boolean kneeling;
      private boolean praying;
      private boolean wounded;

      private PersonModel(ModelPart root, boolean slim) {
         super(root, slim);
      }

      public void m_6973_(T ent, float swing, float speed, float age, float yaw, float pitch) {
         // Every part, overlays included, returns to its default pose first, so the offsets kneel
         // adds to y and z don't pile up frame after frame.
         ModelPart[] parts = {this.f_102808_, this.f_102809_, this.f_102810_, this.f_103378_, this.f_102811_, this.f_102812_, this.f_103375_, this.f_103374_, this.f_102813_, this.f_102814_, this.f_103377_, this.f_103376_};
         for (ModelPart part : parts) {
            part.m_233569_();
         }

         // Soldier motion applies only when neither kneeling nor wounded; it clears the attack
         // swing and scales leg speed by SoldierMotion.legs.
         boolean soldier = !this.kneeling && !this.wounded && SoldierMotion.soldier(ent);
         if (soldier) {
            this.f_102608_ = 0.0F;
            speed *= SoldierMotion.legs(ent);
         }

         // Kneeling passes zero swing and speed so the base walk animation leaves the legs still.
         super.m_6973_(ent, this.kneeling ? 0.0F : swing, this.kneeling ? 0.0F : speed, age, yaw, pitch);
         if (soldier && !CavalryRiders.solves().containsKey(ent)) {
            SoldierMotion.pose(this, ent, age, speed);
            // Overlays copy their limbs after the custom pose; otherwise they would keep the base
            // pose.
            this.f_103378_.m_104315_(this.f_102810_);
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103374_.m_104315_(this.f_102812_);
            this.f_103377_.m_104315_(this.f_102813_);
            this.f_103376_.m_104315_(this.f_102814_);
         }

         if (this.kneeling && !CavalryRiders.solves().containsKey(ent)) {
            this.kneel(age);
         }

         // Runs last, so these angles override both earlier poses; they are radians, e.g. 0.18
         // tilts the head about 10 degrees.
         if (this.wounded) {
            this.f_102808_.f_104203_ = 0.18F;
            this.f_102808_.f_104205_ = -0.12F;
            this.f_102811_.f_104203_ = -0.3F;
            this.f_102811_.f_104205_ = 0.28F;
            this.f_102812_.f_104203_ = -0.65F;
            this.f_102812_.f_104205_ = -0.15F;
            this.f_102813_.f_104203_ = 0.15F;
            this.f_102814_.f_104203_ = -0.12F;
            this.f_102809_.m_104315_(this.f_102808_);
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103374_.m_104315_(this.f_102812_);
            this.f_103377_.m_104315_(this.f_102813_);
            this.f_103376_.m_104315_(this.f_102814_);
         }

      }

      /**
       * Adds to the reset positions, so it depends on the reset at the start of the animation
       * step; a lift of 7 moves head, body, arms and legs down 7 model units, since y grows
       * downward.
       */
      private void kneel(float age) {
         // Lowers the whole body so the knees rest on the ground
         float lift = 7.0F;
         ModelPart[] parts = {this.f_102808_, this.f_102810_, this.f_102811_, this.f_102812_};
         for (ModelPart part : parts) {
            part.f_104201_ += lift;
         }

         this.f_102813_.f_104201_ += lift;
         this.f_102814_.f_104201_ += lift;

         this.f_102810_.f_104203_ = this.praying ? 0.05F : 0.35F;
         this.f_102813_.f_104203_ = -1.14F;
         this.f_102813_.f_104204_ = 0.12F;
         this.f_102814_.f_104203_ = 1.05F;
         this.f_102814_.f_104202_ += 1.5F;
         // Praying raises both arms forward and turns them inward while the head bobs up to 0.03
         // radians on a sine of age; otherwise the head drops and the arms hang.
         if (this.praying) {
            this.f_102808_.f_104203_ = -0.45F + 0.03F * (float)Math.sin(age * 0.05F);
            this.f_102811_.f_104203_ = -1.05F;
            this.f_102811_.f_104204_ = -0.42F;
            this.f_102812_.f_104203_ = -1.05F;
            this.f_102812_.f_104204_ = 0.42F;
         } else {
            this.f_102808_.f_104203_ = 0.55F;
            this.f_102810_.f_104202_ -= 1.0F;
            this.f_102811_.f_104203_ = -0.35F;
            this.f_102811_.f_104202_ -= 2.0F;
            this.f_102812_.f_104203_ = 0.25F;
            this.f_102812_.f_104205_ = -0.15F;
         }

         this.f_102809_.m_104315_(this.f_102808_);
         this.f_103378_.m_104315_(this.f_102810_);
         this.f_103375_.m_104315_(this.f_102811_);
         this.f_103374_.m_104315_(this.f_102812_);
         this.f_103377_.m_104315_(this.f_102813_);
         this.f_103376_.m_104315_(this.f_102814_);
      }

      public void m_6839_(T ent, float swing, float speed, float a) {
         // Arm poses are cleared each frame so the bow pose lasts only while its condition holds.
         this.f_102816_ = HumanoidModel.ArmPose.EMPTY;
         this.f_102815_ = HumanoidModel.ArmPose.EMPTY;
         // Kneeling needs the entity crouching with no LegionArts art performing; the model's
         // crouch flag is then forced off.
         this.kneeling = ent.m_6047_() && LegionArts.performing(ent) == null;
         this.wounded = ent.m_20089_() == Pose.SLEEPING;
         this.f_102817_ = false;
         // An aggressive mob holding a bow in its main hand gets the bow pose on its main arm, so
         // a left-handed archer draws with the left arm.
         if (ent.m_21205_().m_150930_(Items.f_42411_) && ent.m_5912_()) {
            if (ent.m_5737_() == HumanoidArm.RIGHT) {
               this.f_102816_ = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else {
               this.f_102815_ = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
         }

         super.m_6839_(ent, swing, speed, a);
      }
   }
}
