// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.AbstractSkeleton (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    private final RangedBowAttackGoal<AbstractSkeleton> bowGoal = new RangedBowAttackGoal<>(this, 1.0D, 20, 15.0F);
    private final MeleeAttackGoal meleeGoal = new MeleeAttackGoal(this, 1.2D, false);

    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
        this.m_32164_();
    }

    public static AttributeSupplier.Builder m_32166_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25D);
    }

    @Override
    protected void m_8099_() {
        // Lacks Minecraft's sun-shelter, wolf-avoidance and turtle-targeting goals.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    public void m_32164_() {
        if (this.m_9236_() == null || this.m_9236_().f_46443_ || this.bowGoal == null) {
            return;
        }
        this.f_21345_.m_25363_(this.meleeGoal);
        this.f_21345_.m_25363_(this.bowGoal);
        // Reads the main hand only, where Minecraft picks whichever hand holds the bow.
        ItemStack weapon = this.m_21120_(InteractionHand.MAIN_HAND);
        if (weapon.m_41720_() instanceof BowItem) {
            // Always 20 ticks, where Minecraft uses 40 unless the difficulty is hard.
            this.bowGoal.m_25797_(this.m_6056_());
            this.f_21345_.m_25352_(4, this.bowGoal);
        } else {
            this.f_21345_.m_25352_(4, this.meleeGoal);
        }
    }

    public int m_6056_() {
        return 20;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        super.m_8061_(slot, stack);
        if (slot == EquipmentSlot.MAINHAND) {
            this.m_32164_();
        }
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        AbstractArrow arrow = this.m_7932_(this.m_21120_(InteractionHand.MAIN_HAND), power);
        double dx = target.m_20185_() - this.m_20185_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        double dz = target.m_20189_() - this.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        arrow.m_6686_(dx, dy + horizontal * 0.2F, dz, 1.6F, 14 - this.m_9236_().m_46791_().m_19028_() * 4);
        // No shooting sound plays here, unlike Minecraft.
        this.m_9236_().m_7967_(arrow);
    }

    protected AbstractArrow m_7932_(ItemStack arrowStack, float power) {
        Arrow arrow = new Arrow(this.m_9236_(), this);
        // Ignores the arrow stack, so tipped-arrow effects and bow enchantments never apply as in
        // Minecraft, and the random spread differs too.
        arrow.m_36781_(power * 2.0F + this.f_19796_.m_216328_(0.0D, 0.25D) + this.m_9236_().m_46791_().m_19028_() * 0.11F);
        return arrow;
    }
}
