package com.example.mymod.mount;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.flight.GravityHoldManager;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

/**
 * A tamed {@link AbstractHorse} bound to a single owner. Its health, rest time
 * and riding distance are kept in the owner's {@link MountRoster}; the entity
 * itself is removed whenever the owner is gone or too far away.
 *
 * <p>The mount kinds differ only in the numbers {@link MountKind} feeds
 * {@link #applyKind()} and a few per-kind flags.
 */
public class MountEntity extends AbstractHorse {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(MountEntity.class, EntityDataSerializers.f_135041_);

    /** The current errand, synced to clients as a single byte. */
    private static final EntityDataAccessor<Byte> ERRAND =
            SynchedEntityData.m_135353_(MountEntity.class, EntityDataSerializers.f_135027_);

    /** Not doing anything. */
    public static final byte NONE = 0;
    /** Walking to the owner. */
    public static final byte ARRIVE = 1;
    /** Walking away from the owner to be put away. */
    public static final byte LEAVE = 2;
    /** Struck down: running off, then removed. */
    public static final byte RETREAT = 3;

    /** Five minutes at 20 tps: how long a driven-off mount cannot be called. */
    public static final int REST_TICKS = 20 * 60 * 5;

    /** Further than this from a non-riding owner and the mount goes home. */
    private static final double STRAY = 64.0;

    private final MountKind kind;
    /** Ticks since the current {@link #errand()} began. */
    private int errandTicks;
    /** Whether the owner mounts up automatically on arrival. */
    private boolean vault;
    /**
     * Destination of LEAVE and RETREAT, used to repath; null for ARRIVE.
     */
    private Vec3 away;

    /** Last tick's position while being ridden, used to count distance ridden. */
    private Vec3 lastRidden;
    /** The health value the roster last received; see {@link #writeHealth}. */
    private float writtenHealth = -1F;
    /** Set once the removal has been handled, so the removal hook does not write again. */
    private boolean released;
    /** Ticks since the mount last stood on the ground or in water. */
    private int airborne;

    public MountEntity(EntityType<? extends MountEntity> type, Level level, MountKind kind) {
        super(type, level);
        this.kind = kind;
        this.m_30651_(true);              // tamed
        this.m_21530_();                  // never despawns
        this.f_21364_ = 0;                // drops no experience
        applyKind();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Horse defaults; per-kind values are applied in applyKind().
        return AbstractHorse.m_30627_();
    }

    private void applyKind() {
        this.m_21051_(Attributes.f_22276_).m_22100_(kind.maxHealth);
        this.m_21051_(Attributes.f_22279_).m_22100_(kind.speed);
        this.m_21051_(Attributes.f_22288_).m_22100_(kind.jump);
        this.m_21051_(Attributes.f_22284_).m_22100_(kind.armor);
        this.m_21051_(Attributes.f_22278_).m_22100_(kind.knockbackResistance);
        // Health is set after the per-kind maximum is in place, so it is measured against that
        // maximum.
        this.m_21153_(kind.maxHealth);
    }

    public MountKind kind() {
        return kind;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(ERRAND, NONE);
    }

    @Nullable
    public UUID owner() {
        return this.f_19804_.m_135370_(OWNER).orElse(null);
    }

    /** What this mount is doing on its owner's behalf right now — {@link #NONE} most of the time. */
    public byte errand() {
        return this.f_19804_.m_135370_(ERRAND);
    }

    /**
     * Bind a freshly-built mount to its owner: the synced owner, the vanilla
     * owner UUID, and the health the roster last remembered, capped at the
     * maximum.
     */
    void bind(ServerPlayer owner, float health) {
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        this.m_30586_(owner.m_20148_());
        this.m_21153_(Math.min(health, this.m_21233_()));
        // Matching writtenHealth to the loaded value keeps the first tick from writing it straight
        // back.
        this.writtenHealth = this.m_21223_();
    }

    // --- goals ----------------------------------------------------------

    /** Only floating and looking around; movement is driven by the errands. */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_7509_() {
        // no extra horse behaviour goals
    }

    // --- horse behaviour overrides --------------------------------------

    @Override
    public boolean m_6254_() {
        return true;
    }

    @Override
    public boolean m_6741_() {
        return false;
    }

    @Override
    public boolean m_7482_() {
        return false;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_7848_(Animal other) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_7559_() {
        return false;
    }

    @Override
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public void m_213583_(Player player) {
    }

    // --- riding: owner only ---------------------------------------------

    /** Only the synced owner may ride, and only one rider at a time. */
    @Override
    protected boolean m_7310_(Entity player) {
        // No passengers yet, and the rider must be the synced owner; an ownerless mount cannot be
        // ridden.
        return this.m_20197_().isEmpty()
                && player instanceof Player p
                && p.m_20148_().equals(owner());
    }

    /**
     * The owner mounts up on interaction, which also cancels any pending
     * errand, unless the mount is leaving or retreating.
     */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Both sides take this branch and return the same result; only the server clears the
        // errand and seats the player.
        if (player.m_20148_().equals(owner()) && !this.m_20160_()
                && errand() != LEAVE && errand() != RETREAT) {
            if (!this.m_9236_().f_46443_) {
                this.errandTicks = 0;
                this.f_19804_.m_135381_(ERRAND, NONE);
                this.m_21573_().m_26573_();
                this.m_6835_(player);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    // --- combat ---------------------------------------------------------

    @Override
    public boolean m_5825_() {
        return kind.fireproof || super.m_5825_();
    }

    /** Fall damage is halved. */
    @Override
    protected int m_5639_(float fallDamageMultiplier, float multiplier) {
        return Mth.m_14167_(super.m_5639_(fallDamageMultiplier, multiplier) * 0.5F);
    }

    @Override
    public double m_6048_() {
        return kind == MountKind.RAREST_STEED ? 1.32D : super.m_6048_();
    }

    // --- sounds ---------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11971_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11978_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11975_;
    }

    @Override
    protected SoundEvent m_7872_() {
        return SoundEvents.f_11976_;
    }

    @Override
    protected SoundEvent m_7871_() {
        return SoundEvents.f_11972_;
    }

    @Override
    protected void m_5877_(SoundType type) {
        super.m_5877_(type);
        if (this.f_19796_.m_188503_(10) == 0) {
            this.m_5496_(SoundEvents.f_11974_, type.m_56773_() * 0.6F, type.m_56774_());
        }
    }

    // --- taking damage --------------------------------------------------

    /**
     * A leaving or retreating mount takes no damage. Otherwise its owner cannot
     * hurt it, and neither can any player that {@link CombatTargetingService}
     * says may not harm it.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Checked on both sides; other damage sources are not filtered by owner.
        if (errand() == LEAVE || errand() == RETREAT) return false;
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer p) {
            if (p.m_20148_().equals(owner()) || !CombatTargetingService.canHarm(p, this)) {
                return false;
            }
        }
        return super.m_6469_(source, amount);
    }

    /**
     * A mount dropped to zero health does not die: it is set back to one
     * health, marked as resting in the roster for {@link #REST_TICKS}, and runs
     * away from its attacker before being removed.
     */
    @Override
    protected void m_6475_(DamageSource source, float amount) {
        super.m_6475_(source, amount);
        // Only the server handles defeat, and only when health reached zero.
        if (this.m_9236_().f_46443_ || this.m_21223_() > 0F) return;

        // Health goes back to 1 after the damage, so the mount never dies.
        this.m_21153_(1F);

        ServerPlayer owner = ownerPlayer();
        if (owner != null) {
            MountRoster r = MountRoster.of(owner);
            // Rest runs on level game time: hit at game time 1000, it may be called again at 7000.
            r.rest(kind, this.m_9236_().m_46467_() + REST_TICKS);
            r.setHealth(kind, 1F);
            MountService.sync(owner);
            owner.m_5661_(Component.m_237110_("message.fantasyweapons.mount.driven_off",
                    Component.m_237115_(kind.nameKey())), true);
        }

        this.m_20153_();
        this.m_5496_(SoundEvents.f_11972_, 1F, 0.9F);
        this.m_247525_();
        // Run directly away from the attacker (or the owner), on the horizontal plane.
        Entity attacker = source.m_7639_() != null ? source.m_7639_() : owner;
        // With neither an attacker nor an owner, the mount runs in its facing direction.
        Vec3 away = attacker == null
                ? Vec3.m_82498_(0F, this.m_146908_())
                : this.m_20182_().m_82546_(attacker.m_20182_()).m_82542_(1D, 0D, 1D);
        // A near-zero offset, as when the attacker stands on the mount, has no usable direction,
        // so +x is used.
        if (away.m_82556_() < 1.0E-4D) away = new Vec3(1D, 0D, 0D);
        // Target is 28 blocks out: with the attacker 3 blocks east, the mount runs to a point 28
        // blocks west.
        this.startErrand(RETREAT, this.m_20182_().m_82549_(away.m_82541_().m_82490_(28D)));
    }

    // --- summoning and dismissing ---------------------------------------

    /** Walk to the owner; if {@code vault} is set, the owner mounts up on arrival. */
    void arrive(boolean vault) {
        this.vault = vault;
        startErrand(ARRIVE, null);
    }

    /**
     * Drop any rider and walk away from the owner until out of sight or far
     * enough, then go home.
     */
    public void dismiss() {
        ServerPlayer owner = ownerPlayer();
        this.m_20153_();

        Vec3 anchor = owner != null ? owner.m_20182_() : this.m_20182_();
        Vec3 away = this.m_20182_().m_82546_(anchor).m_82542_(1D, 0D, 1D);
        // 2.25 is 1.5 squared, so this applies within 1.5 blocks horizontally of the owner.
        if (away.m_82556_() < 2.25D && owner != null) {
            // Standing right on the owner: head opposite to where the owner is looking.
            away = owner.m_20252_(1F).m_82542_(-1D, 0D, -1D);
        }
        // With no owner the anchor is the mount itself, so the offset is always zero and the
        // facing direction is used.
        if (away.m_82556_() < 1.0E-4D) away = Vec3.m_82498_(0F, this.m_146908_());
        // Walks 30 blocks out at the slow leaving speed.
        startErrand(LEAVE, this.m_20182_().m_82549_(away.m_82541_().m_82490_(30D)));
    }

    /** Set the synced errand, reset its timer and start walking to {@code away} if given. */
    private void startErrand(byte to, @Nullable Vec3 away) {
        this.f_19804_.m_135381_(ERRAND, to);
        this.errandTicks = 0;
        // ARRIVE passes null, and tickArrive paths to the owner instead.
        this.away = away;
        if (away != null) {
            // Leaving walks slowly; retreating runs.
            this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_,
                    to == LEAVE ? 0.55D : 1D);
        }
    }

    @Nullable
    private ServerPlayer ownerPlayer() {
        UUID id = owner();
        // Null on a side without a server, or while the owner is offline.
        return id != null && this.m_9236_().m_7654_() != null
                ? this.m_9236_().m_7654_().m_6846_().m_11259_(id) : null;
    }

    // --- ticking --------------------------------------------------------

    /** Ticks since the mount last stood on the ground or in water. */
    public int airborneTicks() {
        return airborne;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted on both sides, before the server-only early return.
        airborne = this.m_20096_() || this.m_20069_() ? 0 : airborne + 1;
        if (this.m_9236_().f_46443_ || this.m_213877_()) return;

        ServerPlayer owner = ownerPlayer();
        // Owner offline, in another level or dead: the mount is removed, and the removal hook
        // writes its health.
        if (owner == null || owner.m_9236_() != this.m_9236_() || !owner.m_6084_()) {
            goHome();
            return;
        }

        // Counted before dispatch, so an errand's first tick sees 1 and tickArrive repaths on
        // ticks 1, 6, 11 and so on.
        errandTicks++;
        switch (errand()) {
            case ARRIVE -> tickArrive(owner);
            case LEAVE, RETREAT -> tickAway(owner);
            default -> tickStay(owner);
        }

        // Only write to the roster once health has moved by half a point.
        if (Math.abs(this.m_21223_() - writtenHealth) >= 0.5F && errand() != RETREAT) {
            // Skipped while retreating, so the roster keeps the 1 health written on defeat until
            // the rest ends and restores full health.
            writeHealth(owner);
        }
    }

    private void tickArrive(ServerPlayer owner) {
        double dist = this.m_20270_(owner);
        if (errandTicks % 5 == 1) {
            this.m_21573_().m_5624_(owner, 1.0D);
        }

        // Arrived within 2.6 blocks, or gave up after 140 ticks (7 seconds).
        if (dist < 2.6D || errandTicks > 140) {
            if (dist >= 2.6D) {
                // Timed out before reaching the owner: teleport next to them.
                Vec3 spot = MountService.nearSpot(owner, this);
                // With no spot found, the mount stays where it is, but the errand still ends.
                if (spot != null) {
                    this.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, this.m_146908_(), 0F);
                }
            }
            this.m_21573_().m_26573_();
            this.f_19804_.m_135381_(ERRAND, NONE);

            if (vault && !owner.m_20159_() && !owner.m_5833_()
                    && !GravityHoldManager.isHeld(owner)) {
                owner.m_20329_(this);
            } else {
                this.m_21563_().m_24960_(owner, 30F, 30F);
                this.m_5496_(SoundEvents.f_11971_, 0.8F, 1F);
            }
        }
    }

    private void tickAway(ServerPlayer owner) {
        // The path is set once in startErrand; it is reissued every 20 ticks, first at tick 20.
        if (errandTicks % 20 == 0 && away != null) {
            this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_,
                    errand() == LEAVE ? 0.55D : 1D);
        }

        double dist = this.m_20270_(owner);
        // True when the mount is well outside the owner's view direction.
        boolean looking = owner.m_20252_(1F)
                .m_82526_(this.m_20182_().m_82546_(owner.m_146892_()).m_82541_()) < 0.25D;
        // Ends the errand past 12 blocks while out of view, past 26 blocks regardless, or after
        // 160 ticks (8 seconds).
        if ((dist > 12D && looking) || dist > 26D || errandTicks > 160) {
            if (errand() == RETREAT) {
                // Health was already written on retreat; skip the removal hook's write.
                released = true;
                this.m_146870_();
            } else {
                goHome();
            }
        }
    }

    /** Idle while summoned; also counts the distance ridden by the owner. */
    private void tickStay(ServerPlayer owner) {
        if (this.m_6688_() == owner) {
            // Either condition throws the owner off and restarts the distance count.
            if (GravityHoldManager.isHeld(owner) || owner.m_150110_().f_35935_) {
                this.m_20153_();
                this.lastRidden = null;
                return;
            }
            Vec3 now = this.m_20182_();
            if (lastRidden != null) {
                double step = now.m_82546_(lastRidden).m_165924_();
                // A jump of 4 blocks or more in one tick is not counted, but lastRidden still
                // moves to the new position.
                if (step < 4D) { // ignore teleports
                    MountRoster r = MountRoster.of(owner);
                    double before = r.ridden(kind);
                    r.addRidden(kind, step);
                    // Sync only every 100 blocks ridden.
                    if ((int) (before / 100.0) != (int) (r.ridden(kind) / 100.0)) {
                        MountService.sync(owner);
                    }
                }
            }
            lastRidden = now;
        } else {
            lastRidden = null;
            // Compared squared: 64 * 64 = 4096.
            if (this.m_20280_(owner) > STRAY * STRAY) {
                goHome();
            }
        }
    }

    /** Store the current health in the owner's roster. */
    private void writeHealth(ServerPlayer owner) {
        MountRoster.of(owner).setHealth(kind, this.m_21223_());
        this.writtenHealth = this.m_21223_();
    }

    /** Remove the mount from the world if it is still there. */
    public void goHome() {
        // Safe to call repeatedly; only the first call removes.
        if (!this.m_213877_()) {
            this.m_146870_();
        }
    }

    /**
     * On removal, write the health back to the roster (unless retreating or
     * already handled) and let {@link MountService} forget this entity.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        // The first server-side removal writes health (unless retreating) and forgets the entity;
        // a removal already marked released only forgets it. Clients do neither.
        if (!this.m_9236_().f_46443_ && !released) {
            this.released = true;
            ServerPlayer owner = ownerPlayer();
            // With the owner offline nothing is written, and the roster keeps the last value it
            // received.
            if (owner != null && errand() != RETREAT) writeHealth(owner);
            MountService.forget(owner(), this);
        } else if (!this.m_9236_().f_46443_) {
            MountService.forget(owner(), this);
        }
        super.m_142687_(reason);
    }
}
