// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float speed;
    private float lastHurt;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    @Nullable
    private InteractionHand usedItemHand;
    private boolean effectsDirty = true;
    protected boolean fallFlying;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected int f_20922_;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public float f_20920_;
    public float f_20921_;
    @Nullable
    protected Player f_20888_;
    protected int f_20889_;
    protected boolean f_20890_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    protected boolean f_20899_;
    protected int f_20891_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // Minecraft has no such fallback: the map is built only from the registered supplier, so a
        // living type with no registered attributes fails once its attributes are read.
        this.attributes = new AttributeMap(supplier != null ? supplier : standInSupplier());
        this.health = this.m_21233_();
        this.f_20885_ = this.m_146908_();
    }

    /** Used for living types that no one registered attributes for: every attribute at its default. */
    private static AttributeSupplier standInSupplier() {
        return m_21183_().m_22268_(Attributes.f_22279_, 0.25D).m_22266_(Attributes.f_22277_).m_22266_(Attributes.f_22281_).m_22266_(Attributes.f_22282_)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22266_(Attributes.f_22280_)
                .m_22266_(Attributes.f_22287_).m_22266_(Attributes.f_22288_).m_22265_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        AttributeSupplier.Builder builder = AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
        // Forge adds its own living attributes here once its registry has filled.
        if (ForgeMod.ENTITY_GRAVITY.isPresent()) {
            // Forge also adds its swim speed, nametag distance and step height attributes to this
            // builder.
            builder.m_22266_(ForgeMod.ENTITY_GRAVITY.get());
        }
        return builder;
    }

    // ---- health -----------------------------------------------------------------------------------

    public float m_21223_() {
        return this.health;
    }

    public void m_21153_(float health) {
        this.health = Mth.m_14036_(health, 0.0F, this.m_21233_());
    }

    public final float m_21233_() {
        return (float) this.m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        amount = event.getAmount();
        if (amount <= 0.0F) {
            return;
        }
        float current = this.m_21223_();
        if (current > 0.0F) {
            this.m_21153_(current + amount);
        }
    }

    @Nullable
    public DamageSource m_21225_() {
        if (this.m_9236_().m_46467_() - this.lastDamageStamp > 40L) {
            this.lastDamageSource = null;
        }
        return this.lastDamageSource;
    }

    public float m_264297_() {
        return 0.0F;
    }

    public boolean m_5789_() {
        return !this.m_5833_() && this.m_6084_();
    }

    public boolean m_6549_(EntityType<?> type) {
        return true;
    }

    public boolean m_6162_() {
        return false;
    }

    public float m_6134_() {
        return this.m_6162_() ? 0.5F : 1.0F;
    }

    public float m_21324_(float partialTick) {
        float delta = this.f_20921_ - this.f_20920_;
        if (delta < 0.0F) {
            ++delta;
        }
        return this.f_20920_ + delta * partialTick;
    }

    public void m_6598_(@Nullable Player player) {
        this.f_20888_ = player;
        this.f_20889_ = 100;
    }

    /**
     * This body is empty here; Minecraft broadcasts an entity event for the slot so that watching
     * clients show the item breaking.
     */
    public void m_21166_(EquipmentSlot slot) {
    }

    public void m_21190_(InteractionHand hand) {
        this.m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean m_21224_() {
        return this.m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !this.m_213877_() && this.m_21223_() > 0.0F;
    }

    public float m_6103_() {
        return this.absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public int m_21230_() {
        return Mth.m_14107_(this.m_21133_(Attributes.f_22284_));
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public boolean m_21222_() {
        return this.m_6336_() == MobType.f_21641_;
    }

    public CombatTracker m_21231_() {
        return this.combatTracker;
    }

    // ---- attributes -------------------------------------------------------------------------------

    public AttributeMap m_21204_() {
        return this.attributes;
    }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return this.attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return this.attributes.m_22181_(attribute);
    }

    public double m_21172_(Attribute attribute) {
        return this.attributes.m_22185_(attribute);
    }

    public float m_6113_() {
        return this.speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    // ---- effects ----------------------------------------------------------------------------------

    public boolean m_21023_(MobEffect effect) {
        return this.activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return this.activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return this.activeEffects.values();
    }

    public final boolean m_7292_(MobEffectInstance effect) {
        return this.m_147207_(effect, null);
    }

    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        if (!this.m_7301_(effect)) {
            return false;
        }
        MobEffectInstance old = this.activeEffects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            this.activeEffects.put(effect.m_19544_(), effect);
            this.m_142540_(effect, source);
            return true;
        }
        if (old.m_19558_(effect)) {
            this.m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        }
        if (this.m_6336_() == MobType.f_21641_) {
            MobEffect type = effect.m_19544_();
            return type != MobEffects.f_19605_ && type != MobEffects.f_19614_;
        }
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, this.activeEffects.get(effect)))) {
            return false;
        }
        MobEffectInstance removed = this.m_6234_(effect);
        if (removed != null) {
            this.m_7285_(removed);
            return true;
        }
        return false;
    }

    @Nullable
    public MobEffectInstance m_6234_(@Nullable MobEffect effect) {
        return this.activeEffects.remove(effect);
    }

    public boolean m_21219_() {
        boolean any = false;
        // This also runs on the logical client, whereas Minecraft returns false there and removes
        // nothing.
        for (MobEffect effect : new ArrayList<>(this.activeEffects.keySet())) {
            any |= this.m_21195_(effect);
        }
        return any;
    }

    protected void m_142540_(MobEffectInstance effect, @Nullable Entity source) {
        this.effectsDirty = true;
        if (!this.m_9236_().f_46443_) {
            effect.m_19544_().m_6385_(this, this.m_21204_(), effect.m_19564_());
        }
    }

    protected void m_141973_(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        this.effectsDirty = true;
        if (reapply && !this.m_9236_().f_46443_) {
            MobEffect type = effect.m_19544_();
            type.m_6386_(this, this.m_21204_(), effect.m_19564_());
            type.m_6385_(this, this.m_21204_(), effect.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance effect) {
        this.effectsDirty = true;
        if (!this.m_9236_().f_46443_) {
            effect.m_19544_().m_6386_(this, this.m_21204_(), effect.m_19564_());
        }
    }

    protected void m_21217_() {
        Iterator<MobEffect> it = this.activeEffects.keySet().iterator();
        try {
            while (it.hasNext()) {
                MobEffect type = it.next();
                MobEffectInstance effect = this.activeEffects.get(type);
                // Minecraft also calls m_141973_ when the remaining duration is a multiple of 600
                // and spawns effect particles; this stub does neither.
                if (!effect.m_19552_(this, () -> this.m_141973_(effect, true, null))) {
                    if (!this.m_9236_().f_46443_ && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect))) {
                        it.remove();
                        this.m_7285_(effect);
                    }
                }
            }
        } catch (java.util.ConcurrentModificationException changedWhileTicking) {
            // an effect tick added or removed effects; the next tick sees the new set
        }
        // Minecraft changes these flags only on the server, but here the client sets them too.
        if (this.effectsDirty) {
            this.m_6842_(this.m_21023_(MobEffects.f_19609_));
            this.m_146915_(this.m_21023_(MobEffects.f_19619_));
            this.effectsDirty = false;
        }
    }

    // ---- equipment --------------------------------------------------------------------------------

    public ItemStack m_6844_(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // This method is abstract in Minecraft, so each subclass stores its own equipment; here
        // one map serves every living entity, and null becomes the empty stack.
        this.equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                armor.add(this.m_6844_(slot));
            }
        }
        return armor;
    }

    public ItemStack m_21205_() {
        return this.m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return this.m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.m_6844_(EquipmentSlot.MAINHAND) : this.m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm m_5737_() {
        // This answer is fixed, while in Minecraft the method is abstract: mobs answer from their
        // left-handed flag and players from their options.
        return HumanoidArm.RIGHT;
    }

    /** Compares each slot with what it held last tick; fires LivingEquipmentChangeEvent and moves attribute modifiers. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = this.lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = this.m_6844_(slot);
            if (!ItemStack.m_41728_(now, before)) {
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                if (!before.m_41619_()) {
                    this.m_21204_().m_22161_(before.m_41638_(slot));
                }
                if (!now.m_41619_()) {
                    this.m_21204_().m_22178_(now.m_41638_(slot));
                }
                // No packet goes to watching clients, whereas Minecraft broadcasts every changed
                // slot from the server.
                this.lastEquipment.put(slot, now.m_41777_());
            }
        }
    }

    /** getLastHandItem: what the hand slot held when equipment changes were last looked for. */
    private ItemStack m_21244_(EquipmentSlot slot) {
        return this.lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    // ---- using items and swinging -----------------------------------------------------------------

    public void m_6674_(InteractionHand hand) {
        this.m_21011_(hand, false);
    }

    /** Ticks a swing takes: haste shortens it, mining fatigue draws it out. */
    private int m_21304_() {
        if (this.m_21023_(MobEffects.f_19598_)) {
            return 6 - (1 + this.m_21124_(MobEffects.f_19598_).m_19564_());
        }
        if (this.m_21023_(MobEffects.f_19599_)) {
            return 6 + (1 + this.m_21124_(MobEffects.f_19599_).m_19564_()) * 2;
        }
        return 6;
    }

    public void m_21011_(InteractionHand hand, boolean broadcast) {
        // The second argument is ignored and nothing is sent; Minecraft broadcasts the swing from
        // the server, and Forge first lets the held item's onEntitySwing cancel it.
        if (!this.f_20911_ || this.f_20913_ >= this.m_21304_() / 2 || this.f_20913_ < 0) {
            this.f_20913_ = -1;
            this.f_20911_ = true;
            this.f_20912_ = hand;
        }
    }

    protected void m_21203_() {
        int duration = this.m_21304_();
        if (this.f_20911_) {
            ++this.f_20913_;
            if (this.f_20913_ >= duration) {
                this.f_20913_ = 0;
                this.f_20911_ = false;
            }
        } else {
            this.f_20913_ = 0;
        }
        this.f_20921_ = (float) this.f_20913_ / duration;
    }

    public boolean m_6117_() {
        return !this.useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return this.useItem;
    }

    public int m_21212_() {
        return this.useItemRemaining;
    }

    public int m_21252_() {
        return this.m_6117_() ? this.useItem.m_41779_() - this.m_21212_() : 0;
    }

    public InteractionHand m_7655_() {
        return this.usedItemHand == null ? InteractionHand.MAIN_HAND : this.usedItemHand;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = this.m_21120_(hand);
        if (!stack.m_41619_() && !this.m_6117_()) {
            // Forge's onItemUseStart: a cancelled Start refuses the use; its duration replaces the item's.
            LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
            int duration = MinecraftForge.EVENT_BUS.post(start) ? -1 : start.getDuration();
            if (duration <= 0) {
                return;
            }
            this.useItem = stack;
            this.useItemRemaining = duration;
            this.usedItemHand = hand;
        }
    }

    public void m_21253_() {
        // Forge's onUseItemStop: a cancelled Stop skips the item's releaseUsing.
        if (!this.useItem.m_41619_() && !MinecraftForge.EVENT_BUS.post(
                new LivingEntityUseItemEvent.Stop(this, this.useItem, this.m_21212_()))) {
            this.useItem.m_41674_(this.m_9236_(), this, this.m_21212_());
        }
        this.m_5810_();
    }

    /**
     * Forge's version first calls the used item's onStopUsing, which this stub skips.
     */
    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
        this.usedItemHand = null;
    }

    private void updatingUsingItem() {
        if (this.m_6117_()) {
            // The stack is matched by identity here; Minecraft keeps the use going while the hand
            // holds the same item and adopts that current stack as the used one.
            if (this.m_21120_(this.m_7655_()) == this.useItem) {
                // Forge's onItemUseTick: a cancelled Tick, or a duration set to 0 or less, ends the use.
                LivingEntityUseItemEvent.Tick tick = new LivingEntityUseItemEvent.Tick(this, this.useItem, this.m_21212_());
                this.useItemRemaining = MinecraftForge.EVENT_BUS.post(tick) ? -1 : tick.getDuration();
                if (this.useItemRemaining <= 0) {
                    this.m_5810_();
                    return;
                }
                this.useItem.m_41731_(this.m_9236_(), this, this.m_21212_());
                // Minecraft does not complete items that act on release at this point.
                if (--this.useItemRemaining == 0 && !this.m_9236_().f_46443_) {
                    // Forge's onItemUseFinish: the Finish event sees the stack as it was and may change the result.
                    ItemStack used = this.useItem.m_41777_();
                    LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, used, this.m_21212_(),
                            this.useItem.m_41671_(this.m_9236_(), this));
                    MinecraftForge.EVENT_BUS.post(finish);
                    if (finish.getResultStack() != this.useItem) {
                        this.m_21008_(this.m_7655_(), finish.getResultStack());
                    }
                    this.m_5810_();
                }
            } else {
                this.m_5810_();
            }
        }
    }

    /**
     * This always returns false, so m_21275_ never reports a block and the shield branch of
     * m_6469_ never runs; Minecraft answers true once a blocking item has been in use for five
     * ticks.
     */
    public boolean m_21254_() {
        return false;
    }

    public boolean m_21275_(DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow && arrow.m_36796_() > 0) {
            return false;
        }
        if (!source.m_269533_(DamageTypeTags.f_268490_) && this.m_21254_()) {
            Vec3 from = source.m_7270_();
            if (from != null) {
                Vec3 view = this.m_20252_(1.0F);
                Vec3 towards = from.m_82505_(this.m_20182_()).m_82541_();
                towards = new Vec3(towards.f_82479_, 0.0D, towards.f_82481_);
                return towards.m_82526_(view) < 0.0D;
            }
        }
        return false;
    }

    /**
     * This always returns false; Minecraft checks whether the block at the entity's feet is
     * climbable, such as a ladder.
     */
    public boolean m_6147_() {
        return false;
    }

    public boolean m_21255_() {
        return this.fallFlying;
    }

    public boolean m_21209_() {
        return false;
    }

    public boolean m_5803_() {
        return false;
    }

    public boolean m_6128_() {
        return false;
    }

    // ---- hurt path --------------------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!ForgeHooks.onLivingAttack(this, source, amount)) {
            return false;
        }
        if (this.m_6673_(source)) {
            return false;
        }
        if (this.m_9236_().f_46443_) {
            return false;
        }
        if (this.m_21224_()) {
            return false;
        }
        if (source.m_269533_(DamageTypeTags.f_268745_) && this.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        boolean blocked = false;
        if (amount > 0.0F && this.m_21275_(source)) {
            net.minecraftforge.event.entity.living.ShieldBlockEvent shield = new net.minecraftforge.event.entity.living.ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(shield)) {
                if (shield.shieldTakesDamage()) {
                    this.m_7909_(amount);
                }
                amount -= shield.getBlockedDamage();
                if (!source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() instanceof LivingEntity attacker) {
                    this.m_6728_(attacker);
                }
                blocked = true;
            }
        }
        this.f_267362_.m_267771_(1.5F);
        // Minecraft records the source only when a shield did not absorb the whole hit; here every
        // hit that gets this far is recorded.
        this.lastDamageSource = source;
        this.lastDamageStamp = this.m_9236_().m_46467_();
        boolean fresh = true;
        // Minecraft lets sources tagged to bypass the cooldown skip this branch; here every source
        // goes through it.
        if (this.f_19802_ > 10.0F) {
            if (amount <= this.lastHurt) {
                return false;
            }
            this.m_6475_(source, amount - this.lastHurt);
            this.lastHurt = amount;
            fresh = false;
        } else {
            this.lastHurt = amount;
            this.f_19802_ = 20;
            this.m_6475_(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = this.f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268530_)) {
                this.m_6703_(living);
            }
            if (attacker instanceof Player player) {
                this.f_20889_ = 100;
                this.f_20888_ = player;
            }
        }
        if (fresh) {
            if (!blocked) {
                this.m_5834_();
            }
            if (attacker != null && !source.m_269533_(DamageTypeTags.f_268524_)) {
                double dx = attacker.m_20185_() - this.m_20185_();
                double dz = attacker.m_20189_() - this.m_20189_();
                while (dx * dx + dz * dz < 1.0E-4D) {
                    dx = (Math.random() - Math.random()) * 0.01D;
                    dz = (Math.random() - Math.random()) * 0.01D;
                }
                this.m_147240_(0.4F, dx, dz);
            }
        }
        // Minecraft first tries a totem of undying and plays the death sound, or plays the hurt
        // sound when the entity lives; neither happens here.
        if (this.m_21224_()) {
            this.m_6667_(source);
        }
        if (attacker instanceof LivingEntity living) {
            living.m_21335_(this);
        }
        return !blocked || amount > 0.0F;
    }

    /** hurtCurrentlyUsedShield: only a player's shield wears. */
    protected void m_7909_(float damage) {
    }

    /** blockUsingShield: the attacker is pushed back from the blocker. */
    protected void m_6728_(LivingEntity attacker) {
        attacker.m_147240_(0.5D, this.m_20185_() - attacker.m_20185_(), this.m_20189_() - attacker.m_20189_());
    }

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
            this.m_21231_().m_289194_(source, afterAbsorption);
            this.m_21153_(this.m_21223_() - afterAbsorption);
        }
    }

    protected float m_21161_(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypeTags.f_268490_)) {
            // Minecraft also wears down the worn armour here before reducing the damage.
            amount = CombatRules.m_19272_(amount, this.m_21230_(), (float) this.m_21133_(Attributes.f_22285_));
        }
        return amount;
    }

    protected float m_6515_(DamageSource source, float amount) {
        // Minecraft goes on to subtract protection enchantments on worn armour; this stub stops
        // after resistance.
        if (this.m_21023_(MobEffects.f_19606_) && !source.m_269533_(DamageTypeTags.f_268630_)) {
            int resistance = (this.m_21124_(MobEffects.f_19606_).m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - resistance) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - this.m_21133_(Attributes.f_22278_);
        if (strength > 0.0D) {
            this.f_19812_ = true;
            Vec3 motion = this.m_20184_();
            Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
            this.m_20334_(motion.f_82479_ / 2.0D - push.f_82479_, this.m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                    motion.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    public void m_6667_(DamageSource source) {
        if (ForgeHooks.onLivingDeath(this, source)) {
            return;
        }
        if (!this.m_213877_() && !this.f_20890_) {
            Entity killer = source.m_7639_();
            LivingEntity credit = this.m_21232_();
            if (credit != null) {
                credit.m_5993_(this, 0, source);
            }
            if (this.m_5803_()) {
                this.m_5796_();
            }
            this.f_20890_ = true;
            // Minecraft drops loot only when the killer's killedEntity hook allows it, and it
            // broadcasts the death to clients; here loot drops on every server-side death.
            if (!this.m_9236_().f_46443_) {
                this.m_6668_(source);
            }
            this.m_20124_(Pose.DYING);
            if (killer instanceof LivingEntity living) {
                living.m_21335_(this);
            }
        }
    }

    public void m_5796_() {
    }

    public void m_5993_(Entity killed, int score, DamageSource source) {
    }

    /**
     * dropAllDeathLoot as Forge runs it: the looting level asked of LootingLevelEvent, the drops captured, then
     * LivingDropsEvent; what it leaves uncancelled falls into the level.
     */
    protected void m_6668_(DamageSource source) {
        int looting = source.m_7639_() instanceof LivingEntity killer ? net.minecraft.world.item.enchantment.EnchantmentHelper.m_44930_(killer) : 0;
        net.minecraftforge.event.entity.living.LootingLevelEvent lootingEvent = new net.minecraftforge.event.entity.living.LootingLevelEvent(this, source, looting);
        MinecraftForge.EVENT_BUS.post(lootingEvent);
        looting = lootingEvent.getLootingLevel();
        this.captureDrops(new java.util.ArrayList<>());
        boolean playerHit = this.f_20889_ > 0;
        // Only the custom loot runs; Minecraft also rolls the loot table when the doMobLoot rule
        // allows, and it drops equipment and experience.
        this.m_7472_(source, looting, playerHit);
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = this.captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, looting, playerHit))) {
            drops.forEach(this.m_9236_()::m_7967_);
        }
    }

    protected void m_7472_(DamageSource source, int looting, boolean playerHit) {
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 20 && !this.m_9236_().m_5776_() && !this.m_213877_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6074_() {
        this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        net.minecraftforge.event.entity.living.LivingFallEvent event = new net.minecraftforge.event.entity.living.LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        int damage = this.m_5639_(event.getDistance(), event.getDamageMultiplier());
        if (damage > 0) {
            this.m_6469_(source, damage);
            return true;
        }
        return false;
    }

    protected int m_5639_(float distance, float multiplier) {
        MobEffectInstance jump = this.m_21124_(MobEffects.f_19603_);
        float reduce = jump == null ? 0.0F : jump.m_19564_() + 1;
        // Minecraft first returns 0 for entity types tagged as immune to fall damage.
        return Mth.m_14167_((distance - 3.0F - reduce) * multiplier);
    }

    @Nullable
    public LivingEntity m_21188_() {
        return this.lastHurtByMob;
    }

    public int m_21213_() {
        return this.lastHurtByMobTimestamp;
    }

    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    @Nullable
    public LivingEntity m_21214_() {
        return this.lastHurtMob;
    }

    public void m_21335_(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = this.f_19797_;
    }

    @Nullable
    public LivingEntity m_21232_() {
        if (this.f_20888_ != null) {
            return this.f_20888_;
        }
        return this.lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        return target.m_6097_();
    }

    public boolean m_142582_(Entity other) {
        // No blocks are tested here, only the level and the distance; Minecraft also needs a ray
        // between the two eye positions to pass without hitting a block collider.
        return other.m_9236_() == this.m_9236_() && other.m_146892_().m_82557_(this.m_146892_()) <= 128.0D * 128.0D;
    }

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        return 1.0F;
    }

    public void m_269138_(DamageSource source) {
        this.f_267362_.m_267771_(1.5F);
        this.f_19802_ = 20;
        this.f_20917_ = 10;
        this.f_20916_ = this.f_20917_;
    }

    // ---- ticking and movement ---------------------------------------------------------------------

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        this.updatingUsingItem();
        if (!this.m_9236_().f_46443_) {
            this.detectEquipmentUpdates();
        }
        // Minecraft skips this step once the entity has been removed during the tick.
        this.m_8107_();
        this.f_20884_ = this.f_20883_;
        if (this.m_21224_()) {
            this.f_20883_ = this.m_146908_();
        }
    }

    @Override
    public void m_6075_() {
        this.f_20920_ = this.f_20921_;
        super.m_6075_();
        if (this.m_6084_()) {
            // Air spent (one a tick, respiration may spare it) and refilled (four a tick), as Forge's breathing hook takes them.
            int air = this.m_20146_();
            int respiration = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44836_(net.minecraft.world.item.enchantment.Enchantments.f_44970_, this);
            int spent = respiration > 0 && this.f_19796_.m_188503_(respiration + 1) > 0 ? 0 : 1;
            ForgeHooks.onLivingBreathe(this, spent, Math.min(air + 4, this.m_6062_()) - air);
        }
        // Minecraft puts this threshold 64 below the level's own lowest build height, so it
        // follows the dimension; here it is the same for every level.
        if (this.m_6084_() && this.m_20186_() < -64.0D - 64.0D) {
            this.m_6469_(this.m_269291_().m_269341_(), 4.0F);
        }
        if (this.f_20916_ > 0) {
            --this.f_20916_;
        }
        if (this.m_21224_()) {
            this.m_6153_();
        }
        if (this.f_20889_ > 0) {
            --this.f_20889_;
        } else {
            this.f_20888_ = null;
        }
        if (this.lastHurtMob != null && !this.lastHurtMob.m_6084_()) {
            this.lastHurtMob = null;
        }
        if (this.lastHurtByMob != null) {
            if (!this.lastHurtByMob.m_6084_() || this.f_19797_ - this.lastHurtByMobTimestamp > 100) {
                this.m_6703_(null);
            }
        }
        this.m_21217_();
        this.f_20886_ = this.f_20885_;
        this.f_20884_ = this.f_20883_;
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    public void m_8107_() {
        if (this.f_20891_ > 0) {
            --this.f_20891_;
        }
        Vec3 motion = this.m_20184_();
        double mx = Math.abs(motion.f_82479_) < 0.003D ? 0.0D : motion.f_82479_;
        double my = Math.abs(motion.f_82480_) < 0.003D ? 0.0D : motion.f_82480_;
        double mz = Math.abs(motion.f_82481_) < 0.003D ? 0.0D : motion.f_82481_;
        this.m_20334_(mx, my, mz);
        if (this.m_21224_()) {
            this.f_20899_ = false;
            this.f_20900_ = 0.0F;
            this.f_20902_ = 0.0F;
        } else if (this.m_6142_()) {
            this.m_6140_();
        }
        if (this.f_20899_ && this.m_20096_() && this.f_20891_ == 0) {
            this.m_6135_();
            this.f_20891_ = 10;
        }
        this.f_20900_ *= 0.98F;
        this.f_20902_ *= 0.98F;
        this.m_7023_(new Vec3(this.f_20900_, this.f_20901_, this.f_20902_));
        this.m_21203_();
    }

    public boolean m_6142_() {
        return !this.m_9236_().f_46443_;
    }

    protected void m_6140_() {
    }

    public void m_7023_(Vec3 input) {
        if (!this.m_6142_()) {
            return;
        }
        AttributeInstance gravityAttribute = ForgeMod.ENTITY_GRAVITY.isPresent() ? this.m_21051_(ForgeMod.ENTITY_GRAVITY.get()) : null;
        double gravity = this.m_20068_() ? 0.0D : gravityAttribute != null ? gravityAttribute.m_22135_() : 0.08D;
        if (this.m_21023_(MobEffects.f_19591_) && this.m_20184_().f_82480_ <= 0.0D) {
            gravity = Math.min(gravity, 0.01D);
        }
        // Minecraft multiplies 0.91 by the friction of the block below, which gives 0.546 only for
        // ordinary blocks, and it uses separate paths in water, in lava and while gliding.
        float friction = this.m_20096_() ? 0.546F : 0.91F;
        float moveSpeed = this.m_20096_() ? this.m_6113_() * 0.21600002F / (0.6F * 0.6F * 0.6F) * 0.6F : 0.02F;
        this.m_19920_(moveSpeed, input);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 motion = this.m_20184_();
        double my = motion.f_82480_;
        MobEffectInstance levitation = this.m_21124_(MobEffects.f_19620_);
        if (levitation != null) {
            my += (0.05D * (levitation.m_19564_() + 1) - my) * 0.2D;
        } else {
            my -= gravity;
        }
        this.m_20334_(motion.f_82479_ * friction, my * 0.98D, motion.f_82481_ * friction);
    }

    public void m_19920_(float amount, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7D) {
            return;
        }
        Vec3 scaled = (length > 1.0D ? input.m_82541_() : input).m_82490_(amount);
        float sin = Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F));
        float cos = Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F));
        this.m_20256_(this.m_20184_().m_82520_(scaled.f_82479_ * cos - scaled.f_82481_ * sin, scaled.f_82480_,
                scaled.f_82481_ * cos + scaled.f_82479_ * sin));
    }

    protected float m_6118_() {
        return 0.42F;
    }

    protected void m_6135_() {
        double jump = this.m_6118_();
        MobEffectInstance boost = this.m_21124_(MobEffects.f_19603_);
        if (boost != null) {
            jump += 0.1F * (boost.m_19564_() + 1);
        }
        Vec3 motion = this.m_20184_();
        // Minecraft adds a forward push of 0.2 along the facing when the entity is sprinting.
        this.m_20334_(motion.f_82479_, jump, motion.f_82481_);
        this.f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    protected void m_7324_(Entity entity) {
        entity.m_7334_(this);
    }

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    @Override
    public float m_6080_() {
        return this.f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return this.m_6084_() && !this.m_5833_();
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    // ---- saving -----------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128376_("HurtTime", (short) this.f_20916_);
        tag.m_128405_("HurtByTimestamp", this.lastHurtByMobTimestamp);
        tag.m_128376_("DeathTime", (short) this.f_20919_);
        tag.m_128350_("AbsorptionAmount", this.m_6103_());
        tag.m_128365_("Attributes", this.m_21204_().m_22180_());
        if (!this.activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : this.activeEffects.values()) {
                effects.add(effect.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("ActiveEffects", effects);
        }
        // Minecraft's LivingEntity saves no equipment lists, leaving them to subclasses such as
        // Mob, but it writes FallFlying, the sleeping position and the brain here, which this stub
        // omits.
        ListTag armor = new ListTag();
        ListTag hands = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            CompoundTag item = new CompoundTag();
            ItemStack stack = this.equipment.getOrDefault(slot, ItemStack.f_41583_);
            if (!stack.m_41619_()) {
                stack.m_41739_(item);
            }
            (slot.m_20743_() == EquipmentSlot.Type.ARMOR ? armor : hands).add(item);
        }
        tag.m_128365_("ArmorItems", armor);
        tag.m_128365_("HandItems", hands);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.m_7911_(tag.m_128457_("AbsorptionAmount"));
        // Minecraft reads attributes only on the server.
        if (tag.m_128425_("Attributes", 9)) {
            this.m_21204_().m_22168_(tag.m_128437_("Attributes", 10));
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (effect != null) {
                    this.activeEffects.put(effect.m_19544_(), effect);
                }
            }
        }
        if (tag.m_128425_("Health", 99)) {
            this.m_21153_(tag.m_128457_("Health"));
        }
        this.f_20916_ = tag.m_128448_("HurtTime");
        this.f_20919_ = tag.m_128448_("DeathTime");
        this.lastHurtByMobTimestamp = tag.m_128451_("HurtByTimestamp");
        loadSlots(tag.m_128437_("ArmorItems", 10), EquipmentSlot.Type.ARMOR);
        loadSlots(tag.m_128437_("HandItems", 10), EquipmentSlot.Type.HAND);
    }

    private void loadSlots(ListTag list, EquipmentSlot.Type type) {
        int i = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == type && i < list.size()) {
                CompoundTag item = list.m_128728_(i++);
                if (!item.m_128456_()) {
                    this.equipment.put(slot, ItemStack.m_41712_(item));
                }
            }
        }
    }
}
