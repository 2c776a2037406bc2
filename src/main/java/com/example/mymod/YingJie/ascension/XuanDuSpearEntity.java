/*
 * Server-side spear projectile thrown by a player, which flies up to 64 blocks from its launch
 * point, pierces and damages living targets along its path, and embeds when it hits a block, a
 * boss or its range limit. The owner's attack, Yuhua multiplier and a copy of the weapon are
 * frozen at spawn, and every later damage figure is computed from them. Each server tick first
 * checks that the owner can still sustain the spear, then registers it with
 * YingJieAscensionManager once. While in flight, each tick casts a ray for blocks, collects entity
 * hits up to that block and applies damage. Embedding runs an area impact with knockback, then the
 * spear stays until a 2400-tick expiry. The manager is told when the spear is registered, embeds,
 * impacts and is removed.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class XuanDuSpearEntity extends Projectile {
    /**
     * Synced to clients so rendering can follow the embedded state, qi colour and appearance
     * profile. The server owns these values.
     */
    private static final EntityDataAccessor<Boolean> EMBEDDED = SynchedEntityData.m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> QI_COLOR = SynchedEntityData.m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE = SynchedEntityData.m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135028_);
    private static final String EMBEDDED_KEY = "Embedded";
    private static final String QI_COLOR_KEY = "QiColor";
    private static final String APPEARANCE_PROFILE_KEY = "AppearanceProfile";
    private static final String EXPIRES_AT_KEY = "ExpiresAt";
    private static final String START_X_KEY = "StartX";
    private static final String START_Y_KEY = "StartY";
    private static final String START_Z_KEY = "StartZ";
    private static final String BASE_ATTACK_KEY = "BaseAttack";
    private static final String YUHUA_MULTIPLIER_KEY = "YuhuaMultiplier";
    private static final String WEAPON_KEY = "Weapon";
    private static final String LIFECYCLE_SESSION_KEY = "LifecycleSession";
    private static final String OWNER_EPOCH_KEY = "OwnerEpoch";
    private static final double MAX_DISTANCE = 64.0;

    /**
     * UUIDs of entities already damaged by this spear, whether by a pass-through hit or by the
     * impact. It keeps one target from taking direct damage twice and lets the impact skip targets
     * already pierced. It is not saved, so it starts empty after a reload.
     */
    private final Set<UUID> pierced = new HashSet<>();
    private Vec3 launchPosition = Vec3.f_82478_;
    /**
     * Absolute game time at which an embedded spear removes itself. Zero means no expiry has been
     * set.
     */
    private long expiresAt;
    private float storedBaseAttack;
    private float storedYuhuaMultiplier = 1F;

    private ItemStack weaponSnapshot = ItemStack.f_41583_;
    private UUID lifecycleSession;
    private long ownerEpoch;
    private boolean registered;

    public XuanDuSpearEntity(EntityType<? extends XuanDuSpearEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    public XuanDuSpearEntity(Level level, ServerPlayer player, ItemStack weapon, Vec3 start, Vec3 velocity) {
        this(ModEntityTypes.XUAN_DU_SPEAR.get(), level);
        m_5602_(player);
        m_146884_(start);
        launchPosition = start;
        m_20256_(velocity);
        // Flat base damage, built from the player's attack attribute plus
        // PlayerAttackDamageService's flat bonus for this weapon. Later changes to the player or
        // the weapon do not affect it.
        storedBaseAttack = (float) player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, weapon);
        storedYuhuaMultiplier = YingJieHelper.getYuhuaDamageMultiplier(player);
        // A copy, so enchantments read later reflect the weapon as it was when thrown.
        weaponSnapshot = weapon.m_41777_();
        f_19804_.m_135381_(APPEARANCE_PROFILE, YingJieAppearanceResolver.visualProfile(weapon));
        // The session and epoch captured here are what isSpearLifecycleValid later compares
        // against, so a spear from an outdated session or epoch is discarded on its next tick.
        lifecycleSession = YingJieAscensionManager.currentSpearSession();
        ownerEpoch = YingJieAscensionManager.currentSpearEpoch(player.m_20148_());
        // isYingJie in YingJieDamage recognises damage whose direct entity carries this flag.
        getPersistentData().m_128379_("mymod:from_ying_jie", true);
        updateRotation(velocity);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(EMBEDDED, false);
        f_19804_.m_135372_(QI_COLOR, -1);
        // Defaults apply until the server sets real values. A QI_COLOR of -1 is the value before
        // any colour is assigned.
        f_19804_.m_135372_(APPEARANCE_PROFILE, 585);
    }

    public boolean isEmbedded() { return f_19804_.m_135370_(EMBEDDED); }
    public int getQiColor() { return f_19804_.m_135370_(QI_COLOR); }
    public void setQiColor(int color) { f_19804_.m_135381_(QI_COLOR, color); }
    /**
     * Both the getter and the setter pass values through sanitizeProfile, so synced, saved and
     * loaded profiles stay within what the resolver accepts.
     */
    public int getAppearanceProfile() { return YingJieAppearanceResolver.sanitizeProfile(f_19804_.m_135370_(APPEARANCE_PROFILE)); }
    public void setAppearanceProfile(int profile) { f_19804_.m_135381_(APPEARANCE_PROFILE, YingJieAppearanceResolver.sanitizeProfile(profile)); }
    public UUID getAppearanceInstanceId() { return YingJieAppearanceResolver.instanceId(weaponSnapshot); }

    /**
     * @param target the entity the threat is measured against; null skips the enchantment bonus.
     */
    public float guardianThreatDamage(LivingEntity target) {
        // Example: base 10 with multiplier 1.5 gives 15. Results are clamped to at least 0.
        if (target == null) return Math.max(0F, storedBaseAttack * storedYuhuaMultiplier);
        float raw = storedBaseAttack + EnchantmentHelper.m_44833_(weaponSnapshot, target.m_6336_());
        return Math.max(0F, raw * storedYuhuaMultiplier);
    }

    /**
     * Example: a call at game time 1000 sets the expiry to 3400.
     */
    public void resetLifetime(long gameTime) { expiresAt = gameTime + 2400L; }

    /**
     * Places the spear at a point in an embedded state without running an impact or notifying
     * onSpearEmbedded. This differs from embed, which does both.
     */
    public void plant(ServerPlayer player, Vec3 point) {
        m_5602_(player);
        launchPosition = point;
        f_19804_.m_135381_(EMBEDDED, true);
        m_20256_(Vec3.f_82478_);
        m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
        // A straight-down vector gives pitch atan2(-1, 0), which is -90 degrees, and yaw 0.
        updateRotation(new Vec3(0, -1, 0));
        resetLifetime(m_9236_().m_46467_());
    }

    public UUID ownerId() { Entity owner = m_19749_(); return owner == null ? null : owner.m_20148_(); }
    /** Returns the owner session that authorized this projectile. */
    UUID lifecycleSession() { return lifecycleSession; }
    /** Returns the owner epoch frozen when the projectile was spawned. */
    long ownerEpoch() { return ownerEpoch; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything after this line runs only on the server. Clients just follow the synced data
        // and position.
        if (m_9236_().m_5776_()) return;

        // The spear only persists while its owner can still sustain it.
        if (!(m_19749_() instanceof ServerPlayer player)
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_9236_() != m_9236_()
                || YingJieAscension.isSealed(player)
                || !YingJieAscension.hasAttunement(player, 3)
                || !YingJieAscensionManager.isSpearLifecycleValid(player, this)) {
            // Removal goes through the overridden remove method, which reports the spear to the
            // manager.
            m_146870_();
            return;
        }
        // This runs only after validation passes. Spears loaded from a save therefore register on
        // their first valid tick.
        registerWithManager();

        if (isEmbedded()) {
            m_20256_(Vec3.f_82478_);
            // An expiry of 0 never triggers, so an embedded spear without a set lifetime stays
            // until the owner checks fail.
            if (expiresAt > 0L && m_9236_().m_46467_() >= expiresAt) m_146870_();
            return;
        }

        Vec3 start = m_20182_();
        Vec3 velocity = m_20184_();
        // Remaining range is measured as a straight line from launchPosition. Example: 60 blocks
        // out with a velocity length of 6 leaves 4, so this tick reaches the limit and the segment
        // is cut to 4 blocks.
        double remaining = MAX_DISTANCE - launchPosition.m_82554_(start);
        if (remaining <= 0.0001D) {
            embed(player, start);
            return;
        }

        boolean reaches = velocity.m_82553_() >= remaining;
        Vec3 raw = reaches ? start.m_82549_(velocity.m_82541_().m_82490_(remaining)) : start.m_82549_(velocity);
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(start, raw, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The flight segment ends at the first block collision or, if there is none, at the capped
        // endpoint.
        Vec3 stopBlock = block.m_6662_() == HitResult.Type.MISS ? raw : block.m_82450_();
        double blockDistance = start.m_82554_(stopBlock);

        record Hit(LivingEntity entity, double distance, Vec3 point) {}
        List<Hit> hits = collectHits(player, start, stopBlock).stream()
                .map(target -> {
                    // Targets are inflated by 0.45 on each side, as in collectHits. The box centre
                    // is used only if the clip finds no intersection.
                    Vec3 point = target.m_20191_()
                            .m_82400_(0.45D)
                            .m_82371_(start, stopBlock)
                            .orElse(target.m_20191_().m_82399_());
                    return new Hit(target, start.m_82554_(point), point);
                })
                .filter(hit -> hit.distance() <= blockDistance + 0.0001D)
                .toList();

        Vec3 stop = stopBlock;
        boolean boss = false;
        // Hits are ordered by distance from the start to each entity's box centre, as sorted in
        // collectHits, so the nearest boss ends the pass.
        for (Hit hit : hits) {
            if (!DoriaSanctuaryRules.checkEntities(player, this, hit.entity()).allowed()) {
                // A sanctuary refusal on any target removes the spear entirely. Targets earlier in
                // the list have already been damaged.
                m_146870_();
                return;
            }
            if (hit.entity() instanceof ServerPlayer targetPlayer
                    && TianshuGuardianService.tryInterceptTargetedProjectile(targetPlayer, this)) {
                // When the target player's guardian intercepts, the tick ends before any position
                // update or embedding.
                return;
            }
            damage(player, hit.entity());
            // Bosses stop the spear instead of being pierced.
            if (YingJieAscension.isBoss(hit.entity())) {
                boss = true;
                // The spear stops at the boss's hit point, so entities further along take no
                // damage this tick.
                stop = hit.point();
                break;
            }
        }

        m_6034_(stop.f_82479_, stop.f_82480_, stop.f_82481_);
        updateRotation(velocity);
        // The spear embeds on a boss, a block hit or reaching maximum range. Otherwise it keeps
        // flying next tick from the new position.
        if (boss || block.m_6662_() != HitResult.Type.MISS || reaches) embed(player, stop);
    }

    private List<LivingEntity> collectHits(ServerPlayer player, Vec3 start, Vec3 end) {
        // The segment's bounding box is widened by 1 so that entities beside the path are
        // candidates. Only those whose inflated box the segment actually crosses are kept.
        AABB box = new AABB(start, end).m_82400_(1.0D);
        List<LivingEntity> hits = new ArrayList<>(m_9236_().m_6443_(
                LivingEntity.class,
                box,
                target -> !pierced.contains(target.m_20148_())
                        && YingJieTargeting.isValidTarget(player, target, true, false)
                        && target.m_20191_().m_82400_(0.45D).m_82371_(start, end).isPresent()));
        // Sorting uses squared distance, which is enough for ordering and avoids square roots.
        hits.sort(Comparator.comparingDouble(target -> start.m_82557_(target.m_20191_().m_82399_())));
        return hits;
    }

    private void damage(ServerPlayer player, LivingEntity target) {
        // Repeats the sanctuary check so the method refuses disallowed targets on its own.
        if (!DoriaSanctuaryRules.checkEntities(player, this, target).allowed()) return;
        // The target is recorded before damage is dealt, so it counts as pierced even if the hurt
        // call does not land.
        pierced.add(target.m_20148_());
        // Example: base 10, an enchantment bonus of 2.5 against this mob type and a multiplier of
        // 1.5 give (10 + 2.5) × 1.5 = 18.75.
        float raw = storedBaseAttack + EnchantmentHelper.m_44833_(weaponSnapshot, target.m_6336_());
        float value = Math.max(0F, raw * storedYuhuaMultiplier);
        // Zeroing the invulnerability timer keeps a recent hit from cancelling this one.
        target.f_19802_ = 0;
        // The training context stays in place only for the hurt call and closes even if the call
        // throws.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.xuandu")) {
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, YingJieDamage.physical(player, this), value);
        }
    }

    private void embed(ServerPlayer player, Vec3 point) {
        // Repeat calls do nothing, so the impact runs at most once per spear.
        if (isEmbedded()) return;
        // If the position is outside a server level or is refused by sanctuary rules, the spear is
        // discarded without an impact.
        if (!(m_9236_() instanceof ServerLevel source) || !DoriaSanctuaryRules.checkPosition(player, this, source, point).allowed()) {
            m_146870_();
            return;
        }
        // The impact runs before EMBEDDED is set, using the pierced set as it stands after the
        // final flight tick.
        impact(player, point);
        f_19804_.m_135381_(EMBEDDED, true);
        m_20256_(Vec3.f_82478_);
        m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
        resetLifetime(m_9236_().m_46467_());
        YingJieAscensionManager.onSpearEmbedded(player, this);
    }

    private void impact(ServerPlayer player, Vec3 center) {
        // The area is a cube reaching 3 blocks from the centre on each axis, not a sphere.
        AABB box = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : m_9236_().m_6443_(
                LivingEntity.class,
                box,
                candidate -> YingJieTargeting.isValidTarget(player, candidate, true, false))) {
            if (!DoriaSanctuaryRules.checkEntities(player, this, target).allowed()) continue;
            // Already-pierced targets take no impact damage but are still knocked back. Example:
            // base 10, bonus 2.5 and multiplier 1.5 give (5 + 2.5) × 1.5 = 11.25.
            if (!pierced.contains(target.m_20148_())) {
                float raw = storedBaseAttack * 0.5F + EnchantmentHelper.m_44833_(weaponSnapshot, target.m_6336_());
                float value = Math.max(0F, raw * storedYuhuaMultiplier);
                target.f_19802_ = 0;
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.xuandu.impact")) {
                    PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, YingJieDamage.physical(player, this), value);
                }
                // Marking the target here means guardianThreatDamage-style recomputation never
                // repeats impact damage on it for this spear.
                pierced.add(target.m_20148_());
            }
            Vec3 push = target.m_20182_().m_82546_(center);
            // A target exactly at the centre has no direction, and normalising a zero vector would
            // fail, so it is not pushed.
            if (push.m_82556_() > 0.00001D) {
                push = push.m_82541_().m_82490_(0.35D);
                // Horizontal push is 0.35 away from the centre, while the upward push is always
                // 0.18.
                target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                // Flags the target's velocity change so the server sends the push to clients.
                target.f_19864_ = true;
            }
        }
        YingJieAscensionManager.onSpearImpact(player, center, getAppearanceProfile());
    }

    private void registerWithManager() {
        // The registered flag is in memory only, so a reloaded spear registers again.
        if (registered || !(m_19749_() instanceof ServerPlayer player)) return;
        registered = true;
        YingJieAscensionManager.registerSpear(player, this);
    }

    private void updateRotation(Vec3 velocity) {
        if (velocity.m_82556_() < 1.0E-8D) return;
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        // Yaw is atan2(x, z) and pitch is atan2(y, horizontal length). The constant converts
        // radians to degrees.
        m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.2957763671875D));
        m_146926_((float) (Mth.m_14136_(velocity.f_82480_, horizontal) * 57.2957763671875D));
        // Previous rotation is set equal to the current one so the first rendered frame does not
        // interpolate from a stale angle.
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(EMBEDDED_KEY, isEmbedded());
        tag.m_128405_(QI_COLOR_KEY, getQiColor());
        tag.m_128405_(APPEARANCE_PROFILE_KEY, getAppearanceProfile());
        tag.m_128356_(EXPIRES_AT_KEY, expiresAt);
        tag.m_128347_(START_X_KEY, launchPosition.f_82479_);
        tag.m_128347_(START_Y_KEY, launchPosition.f_82480_);
        tag.m_128347_(START_Z_KEY, launchPosition.f_82481_);
        tag.m_128350_(BASE_ATTACK_KEY, storedBaseAttack);
        tag.m_128350_(YUHUA_MULTIPLIER_KEY, storedYuhuaMultiplier);
        // An empty weapon and a null session are not written, and loading restores them as empty
        // and null.
        if (!weaponSnapshot.m_41619_()) tag.m_128365_(WEAPON_KEY, weaponSnapshot.m_41739_(new CompoundTag()));
        if (lifecycleSession != null) tag.m_128362_(LIFECYCLE_SESSION_KEY, lifecycleSession);
        tag.m_128356_(OWNER_EPOCH_KEY, ownerEpoch);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(EMBEDDED, tag.m_128471_(EMBEDDED_KEY));
        f_19804_.m_135381_(QI_COLOR, tag.m_128451_(QI_COLOR_KEY));
        f_19804_.m_135381_(APPEARANCE_PROFILE, YingJieAppearanceResolver.sanitizeProfile(tag.m_128451_(APPEARANCE_PROFILE_KEY)));
        expiresAt = tag.m_128454_(EXPIRES_AT_KEY);
        launchPosition = new Vec3(tag.m_128459_(START_X_KEY), tag.m_128459_(START_Y_KEY), tag.m_128459_(START_Z_KEY));
        storedBaseAttack = tag.m_128457_(BASE_ATTACK_KEY);
        // A missing multiplier loads as 1, so such spears deal unscaled base damage.
        storedYuhuaMultiplier = tag.m_128441_(YUHUA_MULTIPLIER_KEY) ? tag.m_128457_(YUHUA_MULTIPLIER_KEY) : 1F;
        weaponSnapshot = tag.m_128441_(WEAPON_KEY) ? ItemStack.m_41712_(tag.m_128469_(WEAPON_KEY)) : ItemStack.f_41583_;
        lifecycleSession = tag.m_128403_(LIFECYCLE_SESSION_KEY) ? tag.m_128342_(LIFECYCLE_SESSION_KEY) : null;
        ownerEpoch = tag.m_128454_(OWNER_EPOCH_KEY);
        // The flag is set again on load so damage recognition does not depend on persisted entity
        // data.
        getPersistentData().m_128379_("mymod:from_ying_jie", true);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The manager is notified only on the server and only while the entity is not yet removed,
        // so repeated removal calls report once.
        if (!m_9236_().m_5776_() && !m_213877_()) {
            YingJieAscensionManager.onSpearRemoved(this);
        }
        super.m_142687_(reason);
    }

    /**
     * Reports false for both queries, so the spear cannot be picked or targeted like a normal
     * entity.
     */
    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_6097_() { return false; }
    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
