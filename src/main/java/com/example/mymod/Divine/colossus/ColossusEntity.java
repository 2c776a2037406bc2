/*
 * A multipart body of 250 ColossusPart boxes, bound by a MotherColossus cast either to a caster
 * or, in wild mode, to a radiant colossus id. follow places the part boxes from a gait pose and
 * rebuilds their union, which within and rayDistance query. Damage enters through hit, which
 * checks acceptsFrom against the caster's side and queues the hit in ColossusDamage by tick,
 * attacker and type. settleDamage applies the queue later, reports the remaining fraction to the
 * cast, and ends the body through acceptDeath. On the server, an entity without a cast removes
 * itself when ticked.
 */
package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.authority.MotherColossus;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.TrueDamageService;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

public final class ColossusEntity extends LivingEntity {
    public static volatile int clientRidden = -1;

    /**
     * Synced number of the binding entity: the caster's m_19879_ value, or the radiant colossus id
     * in wild mode. It starts at -1, as registered in m_8097_.
     */
    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.m_135353_(ColossusEntity.class,
            EntityDataSerializers.f_135028_);

    /**
     * The array length also sets how many consecutive numbers the constructor reserves.
     */
    private final ColossusPart[] parts = new ColossusPart[250];
    private final ColossusDamage<Impact> damage = new ColossusDamage<>();
    private MotherColossus cast;
    /**
     * Set once acceptDeath succeeds; after that, hit, settleDamage and acceptDeath refuse further
     * work.
     */
    private boolean ending;
    /**
     * Union of all part boxes from the last follow call; null until then.
     */
    private AABB bodyBounds;

    public ColossusEntity(EntityType<? extends ColossusEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
        m_20225_(true);
        // Parts must exist before the next line, so that the m_20234_ override numbers them.
        for (int i = 0; i < parts.length; i++) parts[i] = new ColossusPart(this);
        // Reserves parts.length + 1 numbers from f_19843_ and takes the first. If the counter
        // reads 100, it becomes 351, the body gets 101 and the parts get 102 to 351.
        m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
        m_21153_(m_21233_());
    }

    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, ColossusDamage.MAX_HEALTH)
                .m_22268_(Attributes.f_22278_, 1);
    }

    @Override
    public double m_21133_(Attribute attribute) {
        // Attribute f_22276_ is pinned to ColossusDamage.MAX_HEALTH whatever the attribute map
        // holds, matching attributes().
        return attribute == Attributes.f_22276_ ? ColossusDamage.MAX_HEALTH
                : super.m_21133_(attribute);
    }

    /**
     * bind or bindWild must run before the first tick on the server, because m_8119_ removes an
     * entity whose cast is still null.
     */
    public void bind(MotherColossus source, ServerPlayer caster) {
        cast = source;
        f_19804_.m_135381_(CASTER, caster.m_19879_());
        CombatOwner.assign(this, caster);
        m_21153_(m_21233_());
    }

    public void bindWild(MotherColossus source, int radiantColossusId) {
        cast = source;
        f_19804_.m_135381_(CASTER, radiantColossusId);
        m_21153_(m_21233_());
    }

    public int casterId() { return f_19804_.m_135370_(CASTER); }
    public MotherColossus cast() { return cast; }
    public ServerPlayer caster() { return cast == null ? null : cast.caster(); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(CASTER, -1); }

    @Override public void m_20234_(int id) {
        super.m_20234_(id);
        // Skips calls that arrive before the parts field is set, which Java allows from the
        // superclass constructor. Otherwise part i takes the body's number plus i + 1.
        if (parts == null) return;
        for (int i = 0; i < parts.length; i++) if (parts[i] != null) parts[i].m_20234_(id + i + 1);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public ColossusPart[] getParts() { return parts; }

    public void follow(ColossusGait.Pose pose) {
        // Bounds restart at the infinities, so the placer's min and max reflect only this pose's
        // boxes.
        bounds[0] = bounds[1] = bounds[2] = Double.POSITIVE_INFINITY;
        bounds[3] = bounds[4] = bounds[5] = Double.NEGATIVE_INFINITY;
        // ColossusHitboxes.place reports boxes through placer, which both moves the part and
        // widens bounds.
        ColossusHitboxes.place(pose, placer);
        bodyBounds = new AABB(bounds[0], bounds[1], bounds[2],
                bounds[3], bounds[4], bounds[5]);
        m_146884_(pose.centre);
        m_20011_(bodyBounds);
        m_20256_(Vec3.f_82478_);
    }

    private final double[] bounds = new double[6];
    private final ColossusHitboxes.Sink placer = (part, x0, y0, z0, x1, y1, z1) -> {
        parts[part].place(x0, y0, z0, x1, y1, z1);
        if (x0 < bounds[0]) bounds[0] = x0;
        if (y0 < bounds[1]) bounds[1] = y0;
        if (z0 < bounds[2]) bounds[2] = z0;
        if (x1 > bounds[3]) bounds[3] = x1;
        if (y1 > bounds[4]) bounds[4] = y1;
        if (z1 > bounds[5]) bounds[5] = z1;
    };

    /**
     * Uses the superclass box until follow first sets bodyBounds.
     */
    @Override protected AABB m_142242_() { return bodyBounds == null ? super.m_142242_() : bodyBounds; }

    public boolean within(Vec3 point, double radius) {
        // Compares with radius squared, so m_272282_ is treated as a squared distance; returns on
        // the first part in range.
        for (ColossusPart part : parts) if (part.m_20191_().m_272282_(point) <= radius * radius) return true;
        return false;
    }

    public double rayDistance(Vec3 from, Vec3 to) {
        double result = Double.POSITIVE_INFINITY;
        for (ColossusPart part : parts) {
            AABB box = part.m_20191_();
            // A start point inside a box counts as 0. Otherwise the clip point's m_82557_ distance
            // from the start is used. A missed box gives infinity, which is also the result when
            // no box is hit.
            result = Math.min(result, box.m_82390_(from) ? 0
                    : box.m_82371_(from, to).map(from::m_82557_).orElse(Double.POSITIVE_INFINITY));
        }
        return result;
    }

    public boolean accepts(DamageSource source) {
        // Damage in tag f_268738_ skips the ownership checks. Otherwise the check uses m_7639_,
        // falling back to m_7640_ when that is null.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return true;
        return acceptsFrom(source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
    }

    public boolean acceptsFrom(Entity entity) {
        // Wild mode follows only one projectile-owner hop and refuses sources whose m_20202_ is a
        // ColossusSeatEntity.
        if (cast != null && cast.wild()) {
            Entity source = entity instanceof Projectile projectile && projectile.m_19749_() != null
                    ? projectile.m_19749_() : entity;
            return source != null && !(source.m_20202_() instanceof ColossusSeatEntity);
        }
        ServerPlayer caster = caster();
        if (caster == null || caster.m_213877_()) return false;
        HashSet<Entity> seen = new HashSet<>();
        // Follows projectiles and owned entities to their owners until a player or an unowned
        // entity decides. seen stops a cycle; a chain that ends in null or repeats returns false.
        while (entity != null && seen.add(entity)) {
            if (entity instanceof ServerPlayer player)
                return CombatTargetingService.canHarm(player, caster);
            if (entity instanceof Projectile projectile) {
                entity = projectile.m_19749_();
                continue;
            }
            Optional<UUID> owner = CombatOwner.ownerId(entity);
            if (owner.isPresent()) {
                Level level = m_9236_();
                // Owners are looked up by UUID only on a ServerLevel; anywhere else the chain ends
                // in null.
                entity = level instanceof ServerLevel server ? server.m_8791_(owner.get()) : null;
            } else return entity instanceof LivingEntity target
                    && (target instanceof Enemy || BossTargetRules.isBoss(target))
                    && CombatTargetingService.canHarm(caster, target);
        }
        return false;
    }

    @Override public boolean m_6469_(DamageSource source, float amount) { return hit(source, amount, m_20182_()); }

    public boolean hit(DamageSource source, float amount, Vec3 at) {
        // !(amount > 0) also rejects NaN. Hits are also refused while ending, when m_6084_ is
        // false or m_213877_ is true, or when accepts refuses the source.
        if (!(amount > 0) || !Float.isFinite(amount) || m_9236_().f_46443_
                || ending || !m_6084_() || m_213877_() || !accepts(source)) return false;
        // Wild bodies keep no damage of their own. A hit with an attacker goes to cast.hurt with
        // the raw amount and 1.0 where settleDamage passes the remaining fraction, and it still
        // reports success.
        if (cast != null && cast.wild()) {
            if (source.m_7639_() != null) cast.hurt(1.0F, at, source.m_7639_(), amount);
            return true;
        }
        if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || !(event.getAmount() > 0) || m_213877_() || ending) return false;
        // For true damage, listeners cannot push the amount below
        // RawDamageAbsorption.trueDamageFloor.
        float resolved = TrueDamageService.isTrueDamage(source)
                ? Math.max(event.getAmount(), RawDamageAbsorption.trueDamageFloor(event, amount))
                : event.getAmount();
        Entity attacker = source.m_7639_();
        // Keyed by game tick, attacker UUID (null if none) and the damage type key, or the message
        // id when there is none. offer compares the raw amount, so the hit with the higher raw
        // amount is kept together with its own resolved value.
        return damage.offer(m_9236_().m_46467_(), attacker == null ? null : attacker.m_20148_(),
                source.m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse(source.m_19385_()),
                amount, new Impact(source, at, resolved));
    }

    /**
     * drain empties the buffer even when the loop stops early, so hits after a killing blow are
     * discarded.
     */
    public void settleDamage() {
        Impact bestHit = null;
        DamageSource death = null;
        float bestAmount = 0;
        for (ColossusDamage.Hit<Impact> group : damage.drain()) {
            if (ending || m_213877_() || !m_6084_()) break;
            Impact impact = group.data();
            // Each buffered hit still goes through ForgeHooks.onLivingDamage; a non-positive or
            // non-finite result skips it.
            float resolved = ForgeHooks.onLivingDamage(this, impact.source, impact.resolved);
            if (!(resolved > 0) || !Float.isFinite(resolved)) continue;
            float before = m_21223_();
            m_21231_().m_289194_(impact.source, resolved);
            if (impact.source.m_7639_() instanceof LivingEntity living) m_6703_(living);
            m_21153_(Math.max(0, before - resolved));
            // The applied amount is read back after the set, so overkill counts only what was
            // left: a 500 hit with 400 remaining applies 400.
            float applied = before - m_21223_();
            // The cast is told about the hit that applied most. With 400 left, hits of 300 then
            // 500 apply 300 and 100, so the 300 hit is reported.
            if (applied > bestAmount) {
                bestAmount = applied;
                bestHit = impact;
            }
            if (m_21223_() <= 0) {
                death = impact.source;
                break;
            }
        }
        boolean killed = death != null && acceptDeath(death);
        // The cast is told of the best hit, with the remaining fraction, before defeated runs,
        // even when that hit was fatal.
        if (cast != null && bestHit != null)
            cast.hurt(m_21223_() / m_21233_(), bestHit.at,
                    bestHit.source.m_7639_(), bestAmount);
        if (killed && cast != null) cast.defeated();
    }

    @Override public void m_6667_(DamageSource source) {
        // Deaths through m_6667_ pass the same acceptDeath gate, so cast.defeated runs at most
        // once.
        if (acceptDeath(source) && cast != null) cast.defeated();
    }

    private boolean acceptDeath(DamageSource source) {
        if (ending || m_9236_().f_46443_) return false;
        // onLivingDeath returns true when a listener cancels the death. The value read by m_21223_
        // is then raised to 1 if it is at or below zero, and ending stays false.
        if (ForgeHooks.onLivingDeath(this, source)) {
            if (m_21223_() <= 0) m_21153_(1);
            return false;
        }
        // Sets ending and returns true in one step, so later calls see it.
        return ending = true;
    }

    @Override public void m_8119_() { if (!m_9236_().f_46443_ && cast == null) m_146870_(); }
    public void frozen(boolean value) { if (cast != null) cast.freeze(value); }
    @Override public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Only on the server is the cast told through entityRemoved.
        if (!m_9236_().f_46443_ && cast != null) cast.entityRemoved();
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Sneaking players pass. The client reports SUCCESS without asking the cast; the server
        // leaves boarding to cast.board and fails when there is no cast.
        if (player.m_6144_()) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer server && cast != null && cast.board(server)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6128_() { return true; }
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_7337_(Entity entity) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity passenger) { }
    @Override public void m_5997_(double x, double y, double z) { }
    @Override public boolean isPushedByFluid(FluidType type) { return false; }
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) { }
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_20223_(CompoundTag tag) { return false; }
    @Override public boolean m_20086_(CompoundTag tag) { return false; }
    @Override public void m_7378_(CompoundTag tag) { m_146870_(); }
    @Override public void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    /**
     * Data kept for each hit until settlement: its source, the point it landed and the
     * event-adjusted amount.
     */
    private record Impact(DamageSource source, Vec3 at, float resolved) {}

    @Mod.EventBusSubscriber(modid = "fantasyweapons",
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent event) {
            // Registers attributes() for the MOTHER_COLOSSUS entity type on the mod bus.
            event.put(ModEntityTypes.MOTHER_COLOSSUS.get(), ColossusEntity.attributes().m_22265_());
        }
    }
}
