// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Holds mob state as plain fields and runs a reduced server AI step, in which sensing, the two
 * goal selectors, navigation and the move, look and jump controls tick in that order.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected int f_21364_;
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    @Nullable
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean leftHanded;
    private boolean baby;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = this.m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected void m_8099_() {
    }

    // ---- AI ---------------------------------------------------------------------------------------

    public PathNavigation m_21573_() {
        return this.f_21344_;
    }

    public LookControl m_21563_() {
        return this.f_21365_;
    }

    public MoveControl m_21566_() {
        return this.f_21342_;
    }

    public JumpControl m_21569_() {
        return this.f_21343_;
    }

    public Sensing m_21574_() {
        return this.sensing;
    }

    @Nullable
    public LivingEntity m_5448_() {
        return this.target;
    }

    public void m_6710_(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        this.target = event.getNewTarget();
    }

    public boolean m_21525_() {
        return this.noAi;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** isEffectiveAi: a mob without AI neither thinks nor moves by itself. */
    @Override
    public boolean m_6142_() {
        return super.m_6142_() && !this.noAi;
    }

    public boolean m_5912_() {
        return this.aggressive;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void m_21559_(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    @Override
    public HumanoidArm m_5737_() {
        return this.leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        this.dropChances.put(slot, chance);
    }

    /**
     * The flag is stored here and read back by m_6162_; in the game this setter on Mob does
     * nothing.
     */
    public void m_6863_(boolean baby) {
        this.baby = baby;
    }

    @Override
    public boolean m_6162_() {
        return this.baby;
    }

    protected boolean m_21527_() {
        return false;
    }

    public boolean m_21523_() {
        return false;
    }

    public int m_213860_() {
        return this.f_21364_;
    }

    public boolean m_6573_(Player player) {
        return !this.m_21523_();
    }

    public boolean m_6785_(double distanceSq) {
        return true;
    }

    public boolean m_6149_() {
        return this.m_20159_();
    }

    protected boolean m_6125_() {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }

    public int m_8132_() {
        return 40;
    }

    public void m_21391_(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        double dy = entity instanceof LivingEntity living ? living.m_20188_() - this.m_20188_()
                : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D - this.m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (net.minecraft.util.Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
        float pitch = (float) (-(net.minecraft.util.Mth.m_14136_(dy, horizontal) * (180F / (float) Math.PI)));
        this.m_146926_(this.rotlerp(this.m_146909_(), pitch, maxXRotIncrease));
        this.m_146922_(this.rotlerp(this.m_146908_(), yaw, maxYRotIncrease));
    }

    private float rotlerp(float current, float wanted, float max) {
        float delta = net.minecraft.util.Mth.m_14177_(wanted - current);
        if (delta > max) {
            delta = max;
        }
        if (delta < -max) {
            delta = -max;
        }
        return current + delta;
    }

    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    public void m_21570_(float xxa) {
        this.f_20900_ = xxa;
    }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        this.m_21564_(speed);
    }

    @Override
    protected void m_6140_() {
        if (this.noAi) {
            return;
        }
        this.sensing.m_26789_();
        // Goals are looked at every other tick (by the server's tick and the mob's id); in between only the running
        // goals that ask for it are ticked.
        net.minecraft.server.MinecraftServer server = this.m_9236_().m_7654_();
        int parity = (server == null ? 0 : server.m_129921_()) + this.m_19879_();
        if (parity % 2 != 0 && this.f_19797_ > 1) {
            this.f_21346_.m_186081_(false);
            this.f_21345_.m_186081_(false);
        } else {
            this.f_21346_.m_25373_();
            this.f_21345_.m_25373_();
        }
        this.f_21344_.m_7638_();
        this.m_8024_();
        this.f_21342_.m_8126_();
        this.f_21365_.m_8128_();
        this.f_21343_.m_8124_();
    }

    protected void m_8024_() {
    }

    public boolean m_7327_(Entity target) {
        // Damage comes from the attribute alone, unlike the game, which also adds enchantment
        // damage bonuses and sets the target on fire for fire aspect.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float knockback = this.m_21204_().m_22171_(Attributes.f_22282_) ? (float) this.m_21133_(Attributes.f_22282_) : 0.0F;
        boolean hurt = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hurt) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.m_147240_(knockback * 0.5F, net.minecraft.util.Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F)),
                        -net.minecraft.util.Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F)));
                this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            this.m_21335_(target);
        }
        return hurt;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Leads and name tags are not handled here, unlike the game, which checks them before
        // calling m_6071_.
        if (!this.m_6084_()) {
            return InteractionResult.PASS;
        }
        return this.m_6071_(player, hand);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean playerHit) {
        // Only stacks whose drop chance is above 1 are dropped, unlike the game, which also rolls
        // lower chances, adjusted by looting, when a player made the kill.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            float chance = this.dropChances.getOrDefault(slot, 0.085F);
            if (!stack.m_41619_() && chance > 1.0F) {
                this.m_19983_(stack);
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only four flags are written, unlike the game, which also saves equipment, drop chances
        // and leash data.
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        tag.m_128379_("LeftHanded", this.leftHanded);
        if (this.noAi) {
            tag.m_128379_("NoAI", true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.leftHanded = tag.m_128471_("LeftHanded");
        this.noAi = tag.m_128471_("NoAI");
    }
}
