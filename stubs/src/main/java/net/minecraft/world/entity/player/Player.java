// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    @javax.annotation.Nullable
    private Component displayName;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    private final ItemCooldowns cooldowns = this.m_7478_();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        // Without a profile id the random UUID stays; Minecraft's derives an offline UUID from the
        // name.
        if (profile.getId() != null) {
            this.f_19820_ = profile.getId();
        }
        this.f_36095_ = new InventoryMenu(this.inventory, !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        AttributeSupplier.Builder builder = LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1F)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
        // Forge's reach attributes, once its registry has filled.
        if (net.minecraftforge.common.ForgeMod.BLOCK_REACH.isPresent()) {
            builder.m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get());
        }
        if (net.minecraftforge.common.ForgeMod.ENTITY_REACH.isPresent()) {
            builder.m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
        }
        return builder;
    }

    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    public Inventory m_150109_() {
        return this.inventory;
    }

    public Abilities m_150110_() {
        return this.abilities;
    }

    public void m_6885_() {
    }

    public FoodData m_36324_() {
        return this.f_36097_;
    }

    /** createItemCooldowns */
    protected ItemCooldowns m_7478_() {
        return new ItemCooldowns();
    }

    public ItemCooldowns m_36335_() {
        return this.cooldowns;
    }

    /**
     * Fixed false; Minecraft's Player leaves this abstract.
     */
    public boolean m_5833_() {
        return false;
    }

    public boolean m_7500_() {
        return this.abilities.f_35937_;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(this.gameProfile.getName());
    }

    /** Forge: asks PlayerEvent.NameFormat again for the name shown for this player. */
    public void refreshDisplayName() {
        this.displayName = null;
    }

    @Override
    public Component m_5446_() {
        if (this.displayName == null) {
            net.minecraftforge.event.entity.player.PlayerEvent.NameFormat event =
                    new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, this.m_7755_());
            MinecraftForge.EVENT_BUS.post(event);
            this.displayName = event.getDisplayname();
        }
        // Returns the event's name bare; Minecraft's adds team formatting and hover and click
        // events.
        return this.displayName;
    }

    @Override
    public String m_6302_() {
        return this.gameProfile.getName();
    }

    @Override
    public void m_213846_(Component message) {
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    // ---- ticking ----------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Unlike Minecraft's, this tick skips sleep, the experience pickup delay, the cloak and
        // the turtle helmet.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        ++this.f_20922_;
        this.f_19794_ = this.m_5833_();
        if (this.m_5833_()) {
            this.m_6853_(false);
        }
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.f_36097_.m_38710_(this);
            if (this.f_36096_ != null && !this.f_36096_.m_6875_(this)) {
                this.m_6915_();
                this.f_36096_ = this.f_36095_;
            }
        }
        this.cooldowns.m_41518_();
        this.m_7594_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** updatePlayerPose: a standing player crouches while his shift key is down (unless flying), and stands up when it is let go. */
    protected void m_7594_() {
        // Minecraft's also picks fall-flying, sleeping, swimming and spin-attack poses and checks
        // that the pose fits.
        if (this.m_20089_() == Pose.STANDING || this.m_20089_() == Pose.CROUCHING) {
            this.m_20124_(this.m_6144_() && !this.abilities.f_35935_ ? Pose.CROUCHING : Pose.STANDING);
        }
    }

    @Override
    public void m_8107_() {
        // Minecraft's also regenerates in Peaceful and handles shoulder entities; not here.
        this.inventory.m_36068_();
        super.m_8107_();
        this.m_7910_((float) this.m_21133_(Attributes.f_22279_)); // his walking speed, from his movement-speed attribute
        if (this.m_21223_() > 0.0F && !this.m_5833_()) {
            // he touches what is around him (his vehicle's box too): items, arrows, and one experience orb a tick
            net.minecraft.world.phys.AABB around = this.m_20159_() && !this.m_20202_().m_213877_()
                    ? this.m_20191_().m_82367_(this.m_20202_().m_20191_()).m_82377_(1.0D, 0.0D, 1.0D)
                    : this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D);
            java.util.List<net.minecraft.world.entity.Entity> orbs = new java.util.ArrayList<>();
            for (net.minecraft.world.entity.Entity entity : this.m_9236_().m_45933_(this, around)) {
                if (entity.m_6095_() == EntityType.f_20570_) {
                    orbs.add(entity);
                } else if (!entity.m_213877_()) {
                    entity.m_6123_(this);
                }
            }
            if (!orbs.isEmpty()) {
                orbs.get(this.f_19796_.m_188503_(orbs.size())).m_6123_(this);
            }
        }
    }

    /** rideTick: on the server a rider holding shift gets off (and lets go of shift); otherwise he rides along. */
    @Override
    public void m_6083_() {
        if (!this.m_9236_().f_46443_ && this.m_6144_() && this.m_20159_()) {
            this.m_8127_();
            this.m_20260_(false);
            return;
        }
        super.m_6083_();
    }

    /** A flying player (creative or spectator) keeps its height: no gravity, vertical motion damped, no fall distance. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) {
        // Minecraft's also steers a swimming player by his look and ends fall flying while flying;
        // not here.
        if (this.abilities.f_35935_ && !this.m_20159_()) {
            double my = this.m_20184_().f_82480_;
            super.m_7023_(input);
            net.minecraft.world.phys.Vec3 motion = this.m_20184_();
            this.m_20334_(motion.f_82479_, my * 0.6D, motion.f_82481_);
            this.f_19789_ = 0.0F;
        } else {
            super.m_7023_(input);
        }
    }

    @Override
    public boolean m_6142_() {
        return true;
    }

    // ---- equipment --------------------------------------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return this.inventory.m_36056_();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return this.inventory.f_35976_.get(0);
        }
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? this.inventory.f_35975_.get(slot.m_20749_()) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Minecraft's also hands the old and new stacks to its equip handling (equip sound); here
        // the slot is only set.
        if (slot == EquipmentSlot.MAINHAND) {
            this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            this.inventory.f_35976_.set(0, stack);
        } else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
            this.inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return this.inventory.f_35975_;
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        // Forge's Minecraft posts ItemTossEvent and throws the item toward the look; not here.
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) {
            item.m_32052_(this.m_20148_());
        }
        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_7967_(item);
        }
        return item;
    }

    /** interactOn: Forge's EntityInteract first (cancelled: its result), then the entity's own interaction, then the held item's on a living target. */
    public net.minecraft.world.InteractionResult m_36157_(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        // A spectator just gets PASS; Minecraft's first opens a target's menu.
        if (this.m_5833_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionResult cancelled = ForgeHooks.onInteractEntity(this, target, hand);
        if (cancelled != null) {
            return cancelled;
        }
        ItemStack held = this.m_21120_(hand);
        ItemStack before = held.m_41777_();
        net.minecraft.world.InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) {
            if (this.abilities.f_35937_ && held == this.m_21120_(hand) && held.m_41613_() < before.m_41613_()) {
                held.m_41764_(before.m_41613_());
            }
            return result;
        }
        if (!held.m_41619_() && target instanceof LivingEntity living) {
            result = (this.abilities.f_35937_ ? before : held).m_41647_(this, living, hand);
            if (result.m_19077_()) {
                if (held.m_41619_() && !this.abilities.f_35937_) {
                    this.m_21008_(hand, ItemStack.f_41583_);
                }
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public HumanoidArm m_5737_() {
        return this.mainArm;
    }

    @Override
    public boolean m_21254_() {
        return this.m_6117_() && this.m_21211_().m_41780_() == net.minecraft.world.item.UseAnim.BLOCK;
    }

    public ItemStack m_6298_(ItemStack weapon) {
        if (!(weapon.m_41720_() instanceof net.minecraft.world.item.ProjectileWeaponItem projectileWeapon)) {
            return ItemStack.f_41583_;
        }
        java.util.function.Predicate<ItemStack> supported = projectileWeapon.m_6442_();
        ItemStack held = net.minecraft.world.item.ProjectileWeaponItem.m_43010_(this, projectileWeapon.m_6437_());
        if (!held.m_41619_()) {
            return held;
        }
        for (int i = 0; i < this.inventory.m_6643_(); ++i) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (supported.test(stack)) {
                return stack;
            }
        }
        // Forge's Minecraft passes the result through LivingGetProjectileEvent; not here.
        return this.abilities.f_35937_ ? new ItemStack(net.minecraft.world.item.Items.f_42412_) : ItemStack.f_41583_;
    }

    public void m_5706_(net.minecraft.world.entity.Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) {
            return;
        }
        if (!target.m_6097_() || target.m_7313_(this)) {
            return;
        }
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float strength = this.m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        // Minecraft's also adds enchantment damage, sweeping and Fire Aspect, and denies criticals
        // when climbing, in water, blinded or sprinting.
        boolean critical = strength > 0.9F && this.f_19789_ > 0.0F && !this.m_20096_() && !this.m_20159_() && target instanceof LivingEntity;
        net.minecraftforge.event.entity.player.CriticalHitEvent hit =
                new net.minecraftforge.event.entity.player.CriticalHitEvent(this, target, 1.5F, critical);
        MinecraftForge.EVENT_BUS.post(hit);
        if (hit.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW
                || critical && hit.getResult() == net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            damage *= hit.getDamageModifier();
        }
        this.m_36334_();
        if (target.m_6469_(this.m_269291_().m_269075_(this), damage)) {
            if (strength > 0.9F && target instanceof LivingEntity living) {
                // Any strong hit knocks back 0.4 here; Minecraft's knocks back only for a sprint
                // or Knockback enchantment, 0.5 per point.
                living.m_147240_(0.4F, net.minecraft.util.Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F)),
                        -net.minecraft.util.Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F)));
            }
            this.m_21335_(target);
            // The weapon's hurtEnemy for a living target (a part stands for its parent); a stack it breaks leaves the hand.
            ItemStack weapon = this.m_21205_();
            net.minecraft.world.entity.Entity struck = target instanceof net.minecraftforge.entity.PartEntity<?> part ? part.getParent() : target;
            if (!this.m_9236_().f_46443_ && !weapon.m_41619_() && struck instanceof LivingEntity struckLiving) {
                weapon.m_41640_(struckLiving, this);
                if (weapon.m_41619_()) {
                    this.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                }
            }
            this.m_36399_(0.1F);
        }
    }

    public void m_6915_() {
        this.f_36096_ = this.f_36095_;
    }

    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void m_36320_() {
        this.fallFlying = true;
    }

    public void m_36321_() {
        this.fallFlying = false;
    }

    public void m_36384_(boolean guaranteed) {
        // The argument is ignored and disabling is certain; Minecraft's chance is 0.25 plus 0.05
        // per Efficiency level, plus 0.75 when the argument is true.
        if (this.m_6117_()) {
            this.cooldowns.m_41524_(this.m_21211_().m_41720_(), 100);
            this.m_5810_();
        }
    }

    /** hurtCurrentlyUsedShield: a hit of 3 or more wears the raised shield by 1 + the hit; a broken one leaves the hand. */
    @Override
    protected void m_7909_(float damage) {
        ItemStack shield = this.m_21211_();
        if (!shield.canPerformAction(net.minecraftforge.common.ToolActions.SHIELD_BLOCK)) {
            return;
        }
        this.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(shield.m_41720_()));
        if (damage >= 3.0F) {
            net.minecraft.world.InteractionHand hand = this.m_7655_();
            shield.m_41622_(1 + net.minecraft.util.Mth.m_14143_(damage), this, p -> p.m_21190_(hand));
            if (shield.m_41619_()) {
                this.m_21008_(hand, ItemStack.f_41583_);
                this.m_5810_();
            }
        }
    }

    public void m_36246_(net.minecraft.stats.Stat<?> stat) {
    }

    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
        return this.enderChest;
    }

    public float m_36333_() {
        return (float) (1.0D / this.m_21133_(Attributes.f_22283_) * 20.0D);
    }

    public float m_36403_(float partialTick) {
        return net.minecraft.util.Mth.m_14036_((this.f_20922_ + partialTick) / this.m_36333_(), 0.0F, 1.0F);
    }

    public void m_36334_() {
        this.f_20922_ = 0;
    }

    public boolean m_7099_(Player other) {
        net.minecraft.world.scores.Team team = this.m_5647_();
        net.minecraft.world.scores.Team otherTeam = other.m_5647_();
        return team == null || !team.m_83536_(otherTeam) || team.m_6260_();
    }

    // ---- damage -----------------------------------------------------------------------------------

    @Override
    public boolean m_6673_(DamageSource source) {
        // No game-rule checks; Minecraft's spares drowning, fall, fire and freezing damage when
        // the matching rule is off.
        return super.m_6673_(source) || this.abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!ForgeHooks.onPlayerAttack(this, source, amount)) {
            return false;
        }
        if (this.m_6673_(source)) {
            return false;
        }
        if (this.abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return false;
        }
        // No difficulty scaling here; Minecraft's turns scaling damage 6 into 0 in Peaceful, min(6
        // / 2 + 1, 6) = 4 in Easy and 9 in Hard.
        return amount == 0.0F ? false : super.m_6469_(source, amount);
    }

    /** actuallyHurt as a player takes it: as a living entity's, and the damage dealt costs food exhaustion. */
    @Override
    protected void m_6475_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return;
        }
        amount = ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0.0F) {
            return;
        }
        amount = this.m_21161_(source, amount);
        amount = this.m_6515_(source, amount);
        float afterAbsorption = Math.max(amount - this.m_6103_(), 0.0F);
        this.m_7911_(this.m_6103_() - (amount - afterAbsorption));
        afterAbsorption = ForgeHooks.onLivingDamage(this, source, afterAbsorption);
        if (afterAbsorption != 0.0F) {
            this.m_36399_(source.m_269150_().m_203334_().f_268472_());
            this.m_21231_().m_289194_(source, afterAbsorption);
            this.m_21153_(this.m_21223_() - afterAbsorption);
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return true;
    }

    public void m_36399_(float exhaustion) {
        if (!this.abilities.f_35934_ && !this.m_9236_().f_46443_) {
            this.f_36097_.m_38703_(exhaustion);
        }
    }

    public void m_6756_(int points) {
        // Negative points are not handled: progress may go below 0 without losing levels, and the
        // total is not clamped at 0 as in Minecraft.
        this.f_36079_ += points;
        this.f_36080_ += (float) points / this.m_36323_();
        while (this.f_36080_ >= 1.0F) {
            this.f_36080_ = (this.f_36080_ - 1.0F) * this.m_36323_();
            ++this.f_36078_;
            this.f_36080_ /= this.m_36323_();
        }
    }

    public int m_36323_() {
        if (this.f_36078_ >= 30) {
            return 112 + (this.f_36078_ - 30) * 9;
        }
        return this.f_36078_ >= 15 ? 37 + (this.f_36078_ - 15) * 5 : 7 + this.f_36078_ * 2;
    }

    // ---- saving -----------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Minecraft's also writes EnderItems, Score, XpSeed, SleepTimer and shoulder entities;
        // here the ender chest is not saved.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128405_("XpLevel", this.f_36078_);
        tag.m_128350_("XpP", this.f_36080_);
        tag.m_128405_("XpTotal", this.f_36079_);
        this.f_36097_.m_38719_(tag);
        this.abilities.m_35945_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inventory.m_36035_(tag.m_128437_("Inventory", 10));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.f_36097_.m_38715_(tag);
        this.abilities.m_35950_(tag);
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE
    }
}
