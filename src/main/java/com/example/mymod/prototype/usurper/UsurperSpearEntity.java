/*
 * Drives a spear projectile that a UsurperEntity throws along a fixed arc. hurl checks the king,
 * builds a UsurperSpearRules.Flight, sizes health by nearby participants and spawns the spear. On
 * the server, each update snaps the spear to its curve, lands it once to pin and hurt one player,
 * and removes it on lifetime end, king loss or zero health. Damage and effects count only when
 * they come from a player that passes the alliance and dungeon checks; dotOwner credits later
 * damage that has no source entity. Spawn data carries the flight so the client can draw the same
 * path.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.combat.ControlEscapeRules;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.kingarmor.boss.RoyalSpearPin;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.network.NetworkHooks;

public final class UsurperSpearEntity extends LivingEntity implements Enemy, IEntityAdditionalSpawnData {
    /**
     * Health lives in the synced HEALTH value, capped by MAX, because the health getter and setter
     * are overridden below; PINNED holds the UUID of the player this spear currently pins.
     */
    private static final EntityDataAccessor<Float> MAX = SynchedEntityData.m_135353_(UsurperSpearEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.m_135353_(UsurperSpearEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Optional<UUID>> PINNED = SynchedEntityData.m_135353_(UsurperSpearEntity.class, EntityDataSerializers.f_135041_);
    /**
     * LIFETIME caps the spear's age, measured in the same units as flight.ticks; PIN_LIMIT is
     * added to the level time to give the expiry passed to RoyalSpearPin.applyOwned.
     */
    private static final int LIFETIME = 240, PIN_LIMIT = 200;
    private UsurperSpearRules.Flight flight;
    /**
     * kingId is looked up again on each update through king(); dotOwner is the last player
     * credited with a hit or effect, so later damage with no source entity can still be checked.
     */
    private UUID kingId, dotOwner;
    /**
     * appliedLanding makes land run only once; ending is set by shatter and crashed, and blocks
     * further damage and a second shatter.
     */
    private boolean appliedLanding, ending;

    public UsurperSpearEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
        f_19811_ = true;
    }
    public static AttributeSupplier.Builder createAttributes() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22278_, 1.0D); }
    /**
     * These defaults of 20 match createAttributes, and hurl overwrites them.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(MAX, 20f); f_19804_.m_135372_(HEALTH, 20f); f_19804_.m_135372_(PINNED, Optional.empty()); }

    /**
     * Throws unless the king is in this level and passes the m_6084_ and m_213877_ checks. Health
     * is healthFor(count of participants who pass the m_5833_ test and the 4096 distance bound): 3
     * such players give 60, and none gives 20. MAX is set before m_21153_ because the setter
     * clamps to maxHealth.
     */
    public static UsurperSpearEntity hurl(ServerLevel level, UsurperEntity king, Vec3 from, Vec3 landAt, int ticks, double arc) {
        if (king.m_9236_() != level || !king.m_6084_() || king.m_213877_()) throw new IllegalArgumentException("Absent King");
        var flight = new UsurperSpearRules.Flight(from, landAt, ticks, arc, level.m_46467_());
        var spear = ModEntityTypes.USURPER_SPEAR.get().m_20615_(level);
        if (spear == null) throw new IllegalStateException("Cannot create pinning spear");
        spear.flight = flight; spear.kingId = king.m_20148_();
        String owner = "fantasyweapons:unsetting_owner";
        if (king.getPersistentData().m_128403_(owner)) spear.getPersistentData().m_128362_(owner, king.getPersistentData().m_128342_(owner));
        float max = healthFor((int) king.participants().stream().filter(player -> !player.m_5833_() && player.m_20280_(king) <= 4096.0).count()); spear.f_19804_.m_135381_(MAX, max); spear.m_21051_(Attributes.f_22276_).m_22100_(max); spear.m_21153_(max); spear.m_146884_(from); level.m_7967_(spear); return spear;
    }
    public static float healthFor(int participants) { return UsurperSpearRules.healthFor(participants); }
    public float health() { return m_21223_(); } public float maxHealth() { return f_19804_.m_135370_(MAX); } public Optional<UUID> pinned() { return f_19804_.m_135370_(PINNED); }
    /**
     * Counts as landed once its age reaches flight.ticks; landedFor returns 100 when there is no
     * flight.
     */
    public boolean landed() { return flight != null && age(0f) >= flight.ticks(); }
    public double landedFor(float partial) { return flight == null ? 100.0 : age(partial) - flight.ticks(); }
    public Vec3 flightPosition(float partial) { return flight == null ? m_20182_() : flight.position(age(partial)); }
    public Vec3 flightDirection(float partial) { return flight == null ? new Vec3(0.0, -1.0, 0.0) : flight.direction(age(partial)); }
    /**
     * Needs a non-null flight, which every caller checks first; the partial fraction lets the
     * client place the spear between updates.
     */
    private double age(float partial) { return (double) m_9236_().m_46467_() + partial - flight.startTick(); }
    @Override public float m_21223_() { return f_19804_.m_135370_(HEALTH); }
    /**
     * Clamps to the range 0 to MAX, so with MAX 60 a value of 75 becomes 60; NaN or an infinite
     * value becomes 0, which makes the next server update shatter the spear.
     */
    @Override public void m_21153_(float value) { f_19804_.m_135381_(HEALTH, Float.isFinite(value) ? Math.max(0f, Math.min(maxHealth(), value)) : 0f); }
    /**
     * Zeroes motion and snaps the spear to its curve on both sides. Only the server then removes
     * it at LIFETIME or when the king is gone, lands it once, clears PINNED if that player is
     * offline or no longer held by this spear, and shatters it at zero health.
     */
    @Override public void m_8119_() {
        super.m_8119_(); m_20256_(Vec3.f_82478_);
        if (m_213877_() || flight == null) return; m_146884_(flightPosition(0f));
        if (!(m_9236_() instanceof ServerLevel s)) return; if (age(0f) >= LIFETIME) { crashed(); return; }
        UsurperEntity king = king(); if (king == null) { crashed(); return; }
        if (landed() && !appliedLanding) { appliedLanding=true; land(s,king); }
        pinned().ifPresent(id -> { ServerPlayer p=s.m_7654_().m_6846_().m_11259_(id); if (p==null || !RoyalSpearPin.ownedBy(p,m_20148_())) f_19804_.m_135381_(PINNED, Optional.empty()); });
        if (health()<=0f) shatter();
    }
    private void land(ServerLevel s, UsurperEntity king) {
        // Candidates must be alive, in neither the m_7500_ nor the m_5833_ state, not resisting
        // pins, not allied with the king either way, not blocked by dungeon affiliation, and
        // allowed by the sanctuary check.
        var hit = UsurperSpearRules.pinTarget(flight.landAt(), king.participants().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).filter(LivingEntity::m_6084_).filter(p->!p.m_7500_() && !p.m_5833_()).filter(p->!ControlEscapeRules.resistsPin(p))
                .filter(p->!king.m_7307_(p) && !p.m_7307_(king) && !DungeonAffiliations.blocksAttack(king,p)).filter(p->DoriaSanctuaryRules.checkEntities(king,king,p).allowed())
                .map(p->new UsurperSpearRules.Candidate(p.m_20148_(),p.m_20182_())).toList());
        // PINNED is set and 4 damage is dealt only if applyOwned accepts the pin; the sounds and
        // particles below play whether or not anyone was hit.
        hit.ifPresent(id -> { ServerPlayer p=s.m_7654_().m_6846_().m_11259_(id); if (p!=null && RoyalSpearPin.applyOwned(p,m_20148_(),s.m_46467_()+PIN_LIMIT)) { f_19804_.m_135381_(PINNED,Optional.of(id)); UnifiedDamageService.deal(king,p,king.m_269291_().m_269333_(king),4f,"usurper.spear",true); } });
        Vec3 p=flight.landAt(); s.m_6263_(null,p.f_82479_,p.f_82480_,p.f_82481_,SoundEvents.f_12515_,SoundSource.HOSTILE,2f,0.5f); s.m_6263_(null,p.f_82479_,p.f_82480_,p.f_82481_,SoundEvents.f_11668_,SoundSource.HOSTILE,1.2f,0.6f); s.m_6263_(null,p.f_82479_,p.f_82480_,p.f_82481_,SoundEvents.f_11913_,SoundSource.HOSTILE,1f,1.3f);
        // Samples the block half a unit below the landing point for debris particles, and skips
        // them when that block fails m_60795_.
        BlockState state=s.m_8055_(BlockPos.m_274561_(p.f_82479_,p.f_82480_-0.5,p.f_82481_)); if(!state.m_60795_()) s.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,state),p.f_82479_,p.f_82480_+0.2,p.f_82481_,40,0.6,0.3,0.6,0.25);
        s.m_8767_(ParticleTypes.f_123813_,p.f_82479_,p.f_82480_+0.4,p.f_82481_,1,0,0,0,0); s.m_8767_(ParticleTypes.f_123797_,p.f_82479_,p.f_82480_+0.5,p.f_82481_,20,0.4,0.4,0.4,0.5);
    }
    /**
     * Returns null on the client, when the UUID does not resolve to a UsurperEntity, or when the
     * king fails the m_6084_ or m_213877_ check.
     */
    @Nullable private UsurperEntity king() { return kingId!=null && m_9236_() instanceof ServerLevel s && s.m_8791_(kingId) instanceof UsurperEntity k && k.m_6084_() && !k.m_213877_() ? k : null; }
    /**
     * Resolves the responsible entity first, so a player's projectile counts as that player; it
     * needs a live king and repeats the alliance and dungeon checks used in land.
     */
    private boolean fromPlayer(@Nullable Entity d){ Entity e=DoriaSanctuaryRules.responsibleEntity(d); UsurperEntity k=king(); return k!=null && e instanceof ServerPlayer p && !p.m_5833_() && !k.m_7307_(p) && !p.m_7307_(k) && !DungeonAffiliations.blocksAttack(k,p); }
    /**
     * Rejects client calls, a shattering spear, and non-finite or non-positive amounts. A hit with
     * an attacker must come from a qualifying player and records that player as dotOwner; a hit
     * with no attacker counts only if the stored dotOwner still qualifies. f_19802_ is zeroed
     * before and after the base call, so every accepted hit reaches it with the same zeroed value.
     */
    @Override public boolean m_6469_(DamageSource source,float amount){ if(m_9236_().f_46443_||ending||!m_6084_()||!Float.isFinite(amount)||amount<=0f)return false; Entity attacker=source.m_7639_()!=null?source.m_7639_():source.m_7640_(); if(attacker!=null){ if(!fromPlayer(attacker))return false; dotOwner=DoriaSanctuaryRules.responsibleEntity(attacker).m_20148_(); } else if(!(m_9236_() instanceof ServerLevel s)||dotOwner==null||!fromPlayer(s.m_8791_(dotOwner)))return false; f_19802_=0; boolean ok=super.m_6469_(source,amount); f_19802_=0; return ok; }
    /**
     * On the server an effect is applied only when fromPlayer accepts its source, and that
     * source's responsible player becomes dotOwner; on the client the call goes straight to the
     * base method.
     */
    @Override public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source){ if(!m_9236_().f_46443_){ if(!fromPlayer(source))return false; dotOwner=DoriaSanctuaryRules.responsibleEntity(source).m_20148_(); } return super.m_147207_(effect,source); }
    @Override public void m_6667_(DamageSource source){ shatter(); }
    /**
     * The ending flag keeps the sound and particles from playing twice when both the update and
     * the death path reach this.
     */
    private void shatter(){ if(!(m_9236_() instanceof ServerLevel s)||ending)return; ending=true; s.m_6263_(null,m_20185_(),m_20186_(),m_20189_(),SoundEvents.f_11983_,SoundSource.HOSTILE,1f,0.65f); s.m_8767_(ParticleTypes.f_123797_,m_20185_(),m_20186_()+1.0,m_20189_(),12,0.25,0.8,0.25,0.12); m_146870_(); }
    /**
     * Removes the spear with no effects, and only on the server.
     */
    public void crashed(){ if(!m_9236_().f_46443_){ ending=true; m_146870_(); } }
    /**
     * Releases the pin on the player before the base removal runs, so a pin never outlives its
     * spear, whatever the reason for removal.
     */
    @Override public void m_142687_(RemovalReason reason){ if(m_9236_() instanceof ServerLevel s) { pinned().ifPresent(id->{ServerPlayer p=s.m_7654_().m_6846_().m_11259_(id); if(p!=null)RoyalSpearPin.release(p,m_20148_());}); f_19804_.m_135381_(PINNED,Optional.empty()); } super.m_142687_(reason); }
    /**
     * Movement, pushing, knockback and equipment are no-ops, so only the flight curve places the
     * spear. Reading a saved CompoundTag removes the spear, since the flight and kingId travel
     * only in spawn data.
     */
    @Override public void m_7023_(Vec3 input){} @Override public void m_6478_(MoverType type,Vec3 delta){} @Override public void m_147240_(double a,double b,double c){} @Override public void m_5997_(double x,double y,double z){} @Override public void m_7334_(Entity entity){} @Override public boolean m_6094_(){return false;} @Override public boolean m_5829_(){return false;} @Override public boolean m_6087_(){return m_6084_()&&!m_213877_();} @Override public boolean isPushedByFluid(FluidType type){return false;} @Override public boolean m_142535_(float fall,float multiplier,DamageSource source){return false;} @Override public Iterable<ItemStack> m_6168_(){return List.of();} @Override public ItemStack m_6844_(EquipmentSlot slot){return ItemStack.f_41583_;} @Override public void m_8061_(EquipmentSlot slot,ItemStack stack){} @Override public HumanoidArm m_5737_(){return HumanoidArm.RIGHT;} @Override public boolean m_142391_(){return false;} @Override public void m_7378_(CompoundTag tag){ m_146870_(); }
    @Override public void m_6453_(double x,double y,double z,float a,float b,int step,boolean relative){} @Override public void m_6001_(double x,double y,double z){} @Override public Packet<ClientGamePacketListener> m_5654_(){ return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Needs a non-null flight. The write order must match readSpawnData field for field.
     */
    @Override public void writeSpawnData(FriendlyByteBuf b){ b.m_130077_(kingId); write(b,flight.from()); write(b,flight.landAt()); b.m_130130_(flight.ticks()); b.writeDouble(flight.arc()); b.writeLong(flight.startTick()); b.writeFloat(maxHealth()); b.writeFloat(health()); }
    /**
     * Java evaluates constructor arguments left to right, so from is read before landAt. MAX is
     * set before health so the clamp uses the sent maximum, and the previous-position fields are
     * set equal to the current coordinates.
     */
    @Override public void readSpawnData(FriendlyByteBuf b){ kingId=b.m_130259_(); flight=new UsurperSpearRules.Flight(read(b),read(b),b.m_130242_(),b.readDouble(),b.readLong()); f_19804_.m_135381_(MAX,b.readFloat()); m_21153_(b.readFloat()); m_146884_(flightPosition(0f)); f_19854_=f_19790_=m_20185_(); f_19855_=f_19791_=m_20186_(); f_19856_=f_19792_=m_20189_(); }
    private static void write(FriendlyByteBuf b,Vec3 v){ b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); } private static Vec3 read(FriendlyByteBuf b){ return new Vec3(b.readDouble(),b.readDouble(),b.readDouble()); }
}
