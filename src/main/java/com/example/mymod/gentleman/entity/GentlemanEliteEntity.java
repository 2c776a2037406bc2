/*
 * Runs a wither skeleton elite that picks at most one ability on each 10-tick check, in this
 * order: meteor, then thrust, then leap. Each ability has its own game-time gate that dress()
 * sets. Meteor and leap are handed to DungeonMeteorFallAbility and BlazingSunLeapHandler. The
 * thrust is a self-run state machine driven by thrustAge through windup, dash and recovery. busy()
 * combines the three abilities and blocks both new choices and melee hits while one runs. Its
 * death is reported to GentlemanManager before normal death handling.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A wither skeleton elite of the Gentleman fight, armed with the Blazing Sun: it casts meteors, thrusts and leaps at
 * hostile targets. */
public class GentlemanEliteEntity extends WitherSkeleton {
    /**
     * Game times at which each ability may next be tried; dress() gives them their first values.
     */
    private long nextMeteor;
    private long nextThrust;
    private long nextLeap;
    /**
     * -1 means no thrust is running; otherwise it holds the number of ticks since startThrust.
     */
    private int thrustAge = -1;
    private boolean meteorForced;
    private net.minecraft.world.phys.Vec3 thrustDirection;
    /**
     * UUIDs already hit in the current thrust, so the dash hits each victim once; startThrust
     * clears it.
     */
    private final java.util.Set<java.util.UUID> thrustHits = new java.util.HashSet<>();
    public static final String KNIGHT_KEY = "fantasyweapons:gentleman_knight";
    /**
     * One thrust lasts 16 + 7 + 12 = 35 ticks. For the first 10 windup ticks the aim follows the
     * target; it is fixed for the last 6.
     */
    private static final int THRUST_WINDUP = 16; private static final int THRUST_LOCK = 10;
    private static final int THRUST_DASH = 7; private static final int THRUST_RECOVER = 12;

    public GentlemanEliteEntity(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder m_32166_() {
        return AbstractSkeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.ELITE_HEALTH)
                .m_22268_(Attributes.f_22284_, GentlemanRules.ELITE_ARMOR)
                .m_22268_(Attributes.f_22285_, GentlemanRules.ELITE_TOUGHNESS)
                .m_22268_(Attributes.f_22281_, GentlemanRules.ELITE_DAMAGE)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22278_, 0.5)
                .m_22268_(Attributes.f_22277_, 72.0);
    }

    /** Records this elite's knight, equips its cosmetic gear and schedules the first ability timings. */
    public void dress(java.util.UUID knight, long now) {
        // The knight's UUID goes into persistent data, so knight() can still find it after a
        // reload.
        getPersistentData().m_128362_(KNIGHT_KEY, knight);
        m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, cosmetic(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42728_)));
        m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST, cosmetic(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42481_)));
        m_8061_(net.minecraft.world.entity.EquipmentSlot.LEGS, cosmetic(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42482_)));
        m_8061_(net.minecraft.world.entity.EquipmentSlot.FEET, cosmetic(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42483_)));
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, cosmetic(new net.minecraft.world.item.ItemStack(com.example.mymod.MyMod.BLAZING_SUN.get())));
        m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, cosmetic(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42740_)));
        nextMeteor = now + GentlemanRules.ELITE_FIRST_METEOR; nextThrust = now + 60; nextLeap = now + 100; // 20 s, 3 s, 5 s
    }

    /** Strips the stack's attribute modifiers and makes it unbreakable, so the gear is purely visual. */
    private static net.minecraft.world.item.ItemStack cosmetic(net.minecraft.world.item.ItemStack stack) {
        stack.m_41784_().m_128365_("AttributeModifiers", new net.minecraft.nbt.ListTag());
        stack.m_41784_().m_128379_("Unbreakable", true);
        return stack;
    }

    /** An ability owns his movement while it runs. */
    public boolean busy() {
        // True while the elite's own thrust runs or while either handler reports this elite as
        // active.
        return thrustAge >= 0 || DungeonMeteorFallAbility.isActive(this) || BlazingSunLeapHandler.isActive(this);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) { return; }
        // A running thrust takes over the whole step and returns, so no other ability can start
        // during it.
        if (thrustAge >= 0) { tickThrust(level); return; }
        if (busy() || f_19797_ % 10 != 0) { return; } // abilities are checked every 10 ticks
        long time = level.m_46467_();
        java.util.UUID attempt = attempt();
        // Without an attempt id no ability runs, since meteor and leap both need it.
        if (attempt == null) { return; }
        // Meteor: rare, aimed at his knight first, otherwise at his target.
        net.minecraft.world.entity.LivingEntity knight = knight(level);
        LivingEntity target = m_5448_();
        // meteorForced is cleared even when no aim is found or the start fails. In that case
        // nextMeteor stays where it was, and the next 10-tick check rolls again.
        if (time >= nextMeteor && (meteorForced || m_217043_().m_188501_() < GentlemanRules.ELITE_METEOR_CHANCE)) {
            meteorForced = false;
            // The knight comes first if it is within meteor range; otherwise the target is used if
            // it is within range. If neither is in range, no meteor is cast.
            var aim = knight != null && m_20270_(knight) <= GentlemanRules.ELITE_METEOR_RANGE ? knight
                    : target != null && m_20270_(target) <= GentlemanRules.ELITE_METEOR_RANGE ? target : null;
            if (aim != null && com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility.startInContext(
                    new com.example.mymod.gentleman.GentlemanMeteorContext(attempt, level), this, aim)) {
                nextMeteor = time + GentlemanRules.ELITE_METEOR_COOLDOWN; // 40 s
                return;
            }
        }
        // Thrust at mid range, leap at long range.
        if (target instanceof Player player && time >= nextThrust && hostile(player)) {
            double range = m_20270_(player);
            if (range >= 3.5 && range <= 10.0 && m_142582_(player)) {
                startThrust(level, player);
                nextThrust = time + GentlemanRules.ELITE_THRUST_COOLDOWN; // 8 s
                return;
            }
        }
        // A leap needs 7 to 18 blocks; its victims are filtered by canHarm and its landing point
        // is passed through clampToField.
        if (target instanceof Player player && time >= nextLeap && hostile(player)) {
            double range = m_20270_(player);
            if (range >= 7.0 && range <= 18.0 && BlazingSunLeapHandler.tryStartDungeon(this, player, attempt,
                    (source, victim) -> canHarm(victim), this::clampToField)) {
                nextLeap = time + GentlemanRules.ELITE_LEAP_COOLDOWN; // 12 s
                nextMeteor = Math.max(nextMeteor, time + GentlemanRules.ELITE_SKILL_GAP); // no meteor within 5 s of a leap
            }
        }
    }

    // ---------- The thrust: 16-tick windup, 7-tick dash, 12-tick recovery ----------

    private void startThrust(ServerLevel level, LivingEntity target) {
        // Resets the hit set and aims the thrust along the flat direction to the target.
        thrustAge = 0; thrustHits.clear();
        thrustDirection = horizontal(target.m_20182_().m_82546_(m_20182_()));
        m_21573_().m_26573_();
        level.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_12516_,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.6f, 0.6f);
    }

    private void tickThrust(ServerLevel level) {
        // age is the value before the increment, so the first tick sees 0.
        int age = thrustAge++;
        m_21573_().m_26573_();
        net.minecraft.world.entity.LivingEntity target = m_5448_();
        if (age < THRUST_LOCK && target != null) {
            thrustDirection = horizontal(target.m_20182_().m_82546_(m_20182_()));
        }
        face(thrustDirection);
        if (age < THRUST_WINDUP) {
            // Horizontal velocity is zeroed while vertical velocity is kept, so the elite still
            // falls.
            m_20334_(0, m_20184_().f_82480_, 0); // planted during the windup
            // On every other tick, 8 points along the thrust reach are marked; the particle type
            // changes once age reaches THRUST_LOCK, which shows that the aim is now fixed.
            if (age % 2 == 0) {
                double length = GentlemanRules.ELITE_THRUST_REACH;
                for (int i = 1; i <= 8; ++i) {
                    net.minecraft.world.phys.Vec3 point = m_20182_().m_82549_(thrustDirection.m_82490_(length * i / 8.0));
                    level.m_8767_(age >= THRUST_LOCK ? net.minecraft.core.particles.ParticleTypes.f_123744_
                            : net.minecraft.core.particles.ParticleTypes.f_123762_,
                            point.f_82479_, point.f_82480_ + 0.15, point.f_82481_, 1, 0.05, 0, 0.05, 0);
                }
            }
            // The sound plays on the last windup tick, age 15, just before the dash.
            if (age == THRUST_WINDUP - 1) {
                level.m_5594_(null, m_20183_(), net.minecraft.sounds.SoundEvents.f_12520_,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.8f, 0.7f);
            }
            return;
        }
        if (age < THRUST_WINDUP + THRUST_DASH) {
            // A step of reach / 7 per tick covers the full reach over the 7 dash ticks.
            double speed = GentlemanRules.ELITE_THRUST_REACH / THRUST_DASH;
            net.minecraft.world.phys.Vec3 before = m_20182_();
            m_6478_(net.minecraft.world.entity.MoverType.SELF, thrustDirection.m_82490_(speed));
            this.f_19864_ = true;
            m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            // The bounding box is grown by 0.9 horizontally and 0.3 vertically, then stretched
            // back to the position before this tick's move, so the lane covers the whole step.
            net.minecraft.world.phys.AABB lane = m_20191_().m_82377_(0.9, 0.3, 0.9).m_82369_(before.m_82546_(m_20182_()));
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, lane,
                    e -> !(e instanceof GentlemanKnightEntity) && canHarm(e) && !thrustHits.contains(e.m_20148_()))) { // never hits a knight
                thrustHits.add(victim.m_20148_());
                victim.f_19802_ = 0; // ignore invulnerability frames
                victim.m_6469_(m_269291_().m_269333_(this), 10.0f);
                // The sideways vector is perpendicular to the thrust and flipped toward the
                // victim's side, so each victim is thrown out of the lane with a small push
                // forward.
                net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                        -thrustDirection.f_82481_, 0, thrustDirection.f_82479_);
                if (side.m_82526_(victim.m_20182_().m_82546_(m_20182_())) < 0) { side = side.m_82490_(-1); }
                victim.m_5997_(side.f_82479_ * 1.1 + thrustDirection.f_82479_ * 0.3, 0.35, side.f_82481_ * 1.1 + thrustDirection.f_82481_ * 0.3);
                victim.f_19864_ = true;
            }
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_, m_20185_(), m_20186_() + 1.0, m_20189_(), 6, 0.3, 0.4, 0.3, 0.02);
            // If the elite ends more than 0.5 blocks from where a free move would have put it
            // (squared 0.25), it counts as blocked and skips to recovery, which starts at age 23.
            if (m_20182_().m_82557_(before.m_82549_(thrustDirection.m_82490_(speed))) > 0.25) {
                thrustAge = THRUST_WINDUP + THRUST_DASH; // wedged: recover in place
            }
            return;
        }
        // Recovery keeps the elite in place; the thrust ends on the tick where age reaches 35.
        m_20334_(0, m_20184_().f_82480_, 0);
        if (age >= THRUST_WINDUP + THRUST_DASH + THRUST_RECOVER) { thrustAge = -1; }
    }

    /** The next meteor check skips the random roll; the meteor cooldown still applies. */
    public void forceMeteor() { meteorForced = true; }

    /** Reports the fall to the manager once, on the server, before the normal death handling. */
    @Override public void m_6667_(net.minecraft.world.damagesource.DamageSource damageSource) {
        // Reports only on the server, and only while the elite is neither removed nor already
        // flagged by f_20890_.
        if (!m_9236_().f_46443_ && !m_213877_() && !f_20890_) { GentlemanManager.eliteFell(this); }
        super.m_6667_(damageSource);
    }

    /** Cancels a running thrust. */
    public void interrupt() {
        // The thrust cooldown set at start is kept, so an interrupted thrust still has to wait for
        // it.
        thrustAge = -1;
    }

    /** Alive, not a spectator, not a creative player, and hostile to this elite. */
    private boolean canHarm(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_5833_()
                && !(entity instanceof Player player && player.m_7500_()) && hostile(entity);
    }

    private boolean hostile(net.minecraft.world.entity.Entity entity) {
        // Hostility comes entirely from DungeonAffiliations.relation; any other relation counts as
        // not hostile.
        return com.example.mymod.dungeon.DungeonAffiliations.relation(this, entity)
                == DungeonFaction.Relation.HOSTILE;
    }

    private net.minecraft.world.phys.Vec3 clampToField(net.minecraft.world.phys.Vec3 point) {
        java.util.UUID attempt = attempt();
        // Without an attempt id the point is returned unchanged.
        return attempt == null ? point : com.example.mymod.gentleman.GentlemanMeteorContext.clampToField(m_9236_(), attempt, point);
    }

    private java.util.UUID attempt() {
        // Returns null when the attempt key is absent, which stops all ability checks in m_8024_.
        return getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }

    private net.minecraft.world.entity.LivingEntity knight(ServerLevel level) {
        if (!getPersistentData().m_128403_(KNIGHT_KEY)) { return null; }
        // Returns null when the knight is unknown, cannot be found, is not a LivingEntity or is
        // dead.
        return level.m_8791_(getPersistentData().m_128342_(KNIGHT_KEY)) instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_()
                ? living : null;
    }

    private void face(net.minecraft.world.phys.Vec3 direction) {
        // Yaw is atan2(z, x) in degrees minus 90; for the direction (0, 0, 1), atan2 gives 90 and
        // the yaw is 0. The same yaw is applied to all three rotations.
        float yaw = (float) (net.minecraft.util.Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0f;
        m_146922_(yaw); m_5616_(yaw); m_5618_(yaw);
    }

    private static net.minecraft.world.phys.Vec3 horizontal(net.minecraft.world.phys.Vec3 vector) {
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(vector.f_82479_, 0, vector.f_82481_);
        // A near-zero flat vector (squared length below 1e-4) falls back to +Z, so it is never
        // normalized at zero length.
        return flat.m_82556_() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : flat.m_82541_();
    }

    // No melee hits while an ability is running.
    @Override public boolean m_7327_(net.minecraft.world.entity.Entity entity) {
        return !busy() && super.m_7327_(entity);
    }
    /**
     * Both overrides return false for any input.
     */
    protected boolean m_8028_() { return false; }
    public boolean m_6785_(double distance) { return false; }
}
