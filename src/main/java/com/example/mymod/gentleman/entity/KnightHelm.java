package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * The knight raises his helm: ranged damage is deflected while it is up, and
 * enough melee breaks it into a stagger.
 */
final class KnightHelm extends KnightSkillBase {

  // Facts

  /** Tick at which the helm is raised. */
  static final int RAISE = 8;
  /** Last tick on which the helm is raised. */
  static final int LAST = 78;

  /** Melee hits that break the helm. */
  static final int BREAK_HITS = 3;
  /** Melee damage that breaks the helm. */
  static final float BREAK_DAMAGE = 30.0f;

  /** Farther than this, an attacker counts as ranged. */
  static final double MELEE_REACH = 6.0;

  // State

  private final long start;

  /**
   * Counted only while raised and only for non-ranged hits. Either threshold breaks the helm.
   */
  private int hits;
  private float melee;

  /** The stagger that takes over once the helm breaks. */
  private KnightStagger broken;

  KnightHelm(final GentlemanKnightEntity entity, final long start) {
    super(entity);
    this.start = start;
    entity.m_21573_().m_26573_();
    entity.setMove(KnightMove.HELM);
    final var level = entity.m_9236_();
    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(),
      entity.m_20189_(),
      SoundEvents.f_11676_, SoundSource.HOSTILE, 2.0F, 0.5F);
    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(),
      entity.m_20189_(),
      SoundEvents.f_11700_, SoundSource.HOSTILE, 1.5F, 1.6F);
  }

  /** Whether the helm is raised at the given tick. */
  boolean raised(final long now) {
    // Raised from tick 8 to tick 78 inclusive, and never after a break.
    return this.broken == null && (now - this.start) >= RAISE
      && (now - this.start) <= LAST;
  }

  @Override
  public void tick(final ServerLevel level) {
    final var now = level.m_46467_();
    this.knight.m_21573_().m_26573_();

    // Once broken, the stagger drives the ticks, and the helm ends only when the stagger does.
    if (this.broken != null) {
      this.broken.tick(level);
      if (this.broken.done()) {
        this.done = true;
      }
      return;
    }

    // The skill ends at tick 80, two ticks after the helm stops being raised.
    if ((now - this.start) >= 80L) {
      this.knight.setMove(KnightMove.NONE);
      this.done = true;
    }
  }

  // Response

  /**
   * Ranged damage is deflected while the helm is raised; melee counts
   * towards breaking it.
   */
  @Override
  public float incoming(final DamageSource source, final float amount,
    final long now) {
    if (this.broken != null) {
      return this.broken.incoming(source, amount, now);
    }
    // Outside the raised window, hits take full damage and do not count towards breaking.
    if (!this.raised(now)) {
      return 1.0F;
    }
    final var level = (ServerLevel) this.knight.m_9236_();

    if (ranged(source, this.knight)) {
      level.m_6263_(null, this.knight.m_20185_(), this.knight.m_20186_() + 2.0,
        this.knight.m_20189_(),
        SoundEvents.f_11669_, SoundSource.HOSTILE, 0.6F, 1.9F);
      level.m_8767_(ParticleTypes.f_175829_, this.knight.m_20185_(),
        this.knight.m_20186_() + 3.2, this.knight.m_20189_(), 8, 0.6, 0.3, 0.6,
        0.1);
      // A zero factor deflects ranged damage entirely.
      return 0.0F;
    }


    this.hits++;
    this.melee += amount;
    level.m_6263_(null, this.knight.m_20185_(), this.knight.m_20186_() + 2.0,
      this.knight.m_20189_(),
      SoundEvents.f_12346_, SoundSource.HOSTILE, 1.2F, 0.7F);

    // Two hits of 12 total 24 and do not break it, but a third hit does. A single 30 breaks it at
    // once.
    if (this.hits >= BREAK_HITS || this.melee >= BREAK_DAMAGE) {
      level.m_6263_(null, this.knight.m_20185_(), this.knight.m_20186_() + 2.0,
        this.knight.m_20189_(),
        SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.6F);
      level.m_8767_(ParticleTypes.f_123747_, this.knight.m_20185_(),
        this.knight.m_20186_() + 3.0, this.knight.m_20189_(), 1, 0, 0, 0, 0);
      level.m_8767_(ParticleTypes.f_175828_, this.knight.m_20185_(),
        this.knight.m_20186_() + 3.0, this.knight.m_20189_(), 30, 0.8, 0.4, 0.8,
        0.2);
      // The breaking hit itself still takes full damage. Later hits go to the stagger.
      this.broken = new KnightStagger(this.knight, now,
        40, 1.25F);
    }
    return 1.0F;
  }

  /**
   * Whether the damage counts as ranged: a projectile, a direct entity other
   * than the attacker, no attacker, or an attacker beyond melee reach.
   */
  static boolean ranged(final DamageSource source, final Entity by) {
    final var owner = source.m_7639_();
    final var direct = source.m_7640_();
    // With no attacker at all, the damage also counts as ranged.
    return source.m_269533_(DamageTypeTags.f_268524_)
      || (direct != null && direct != owner) || owner == null
      || owner.m_20270_(by) > MELEE_REACH; // entity.distanceTo is actually Euclidean
  }

  /** Whether the helm has been broken. */
  boolean broke() {
    return this.broken != null;
  }

  @Override
  public void abort() {
    // Unlike the normal end, abort does not wait for a stagger in progress.
    this.knight.setMove(KnightMove.NONE);
    this.done = true;
  }
}
