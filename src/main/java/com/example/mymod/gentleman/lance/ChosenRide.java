/*
 * Runs a scripted mounted attack on the server. begin summons a steed bound to the player, stows
 * the player's own mount if they were riding it, seats the player and registers an action lock.
 * tick then advances a stage machine once per tick, timing each stage from stageStart. The stages
 * are an OPEN spin, repeated AIM, LEAP and RUNOUT hops toward foes, a CIRCLE pause after each set
 * where input can chain more hops or end early, and a KICK that dismounts the player. next sets up
 * each stage as it is entered, so landing, height and from are written there (via chooseLanding)
 * before leap and land read them, and end tears everything down.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Mounted skill: an opening spin sweep, chained leaps at foes with circling between, then a closing kick. */
final class ChosenRide implements LanceSkill {
  /**
   * Ordinal order matters outside the stage logic, because describe reports stage.ordinal() to the
   * HUD.
   */
  enum Stage { OPEN, AIM, LEAP, RUNOUT, CIRCLE, KICK, DONE }

  /**
   * Lock id used both by the lock source's id() and by the ActionLockManager.remove calls in begin
   * and end.
   */
  static final String LOCK = "fantasyweapons:we_can_change_everything.ride";
  /**
   * Animation playback rate given to steed.act when the leap starts.
   */
  private static final float LEAP_RATE = 1.1666666F;
  private static final float KICK_RATE = 2.4166667F;

  private final UUID steedId;
  private final int slot;
  private final float openYaw;
  private Stage stage = Stage.OPEN;
  /**
   * Tick at which the current stage was entered; tick derives every per-stage timer t from it, and
   * next resets it.
   */
  private long stageStart;
  /**
   * Count of finished hops, incremented at the end of each RUNOUT and compared against the set
   * size and the maximum.
   */
  private int jumps;

  private Vec3 from;
  private Vec3 landing;
  /**
   * Peak of the leap arc above the straight line from start to landing, chosen by chooseLanding.
   */
  private double height;
  private Vec3 circleCentre;
  private double circleAngle;
  private boolean releasing;
  private boolean done;
  /**
   * The player's own mount that was stowed while this skill runs; non-null means it still has to
   * be handed back through giveBack.
   */
  private MountKind lent;
  /**
   * Base damage that the sweep, slam and kick scale by their multipliers; it is refreshed whenever
   * a CIRCLE is chained into another hop.
   */
  private double panel;

  private ChosenRide(UUID steedId, int slot, long now, float openYaw, double panel) {
    this.steedId = steedId; this.slot = slot; stageStart = now; this.openYaw = openYaw; this.panel = panel;
  }

  static ChosenRide begin(ServerPlayer player, long now) {
    // A player riding their own rarest steed may start the skill, and that mount is lent out
    // below, while riding anything else blocks it.
    boolean lentOwn = MountService.ridingOwn(player, MountKind.RAREST_STEED);
    if (player.m_20159_() && !lentOwn) return null;
    if (player.m_5803_() || player.m_21255_()) return null;
    ServerLevel level = player.m_284548_();

    // The steed is created and bound before the own mount is lent, so a failed creation leaves the
    // player's mount untouched.
    ChosenSteedEntity steed = ModEntityTypes.CHOSEN_STEED.get().m_20615_(level);
    if (steed == null) return null;
    steed.bindTo(player);
    steed.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.f_20883_, 0);
    steed.m_5618_(player.f_20883_); steed.m_5616_(player.f_20883_);
    steed.ridden();

    MountKind lent = lentOwn ? MountService.lend(player, MountKind.RAREST_STEED) : null;
    // If the spawn is refused, the lent mount is returned at the player's position so it is not
    // lost.
    if (!level.m_7967_(steed)) {
      if (lent != null) MountService.giveBack(player, lent, player.m_20182_(), player.f_20883_);
      return null;
    }
    // Captures the currently selected hotbar slot, which the lock keeps selected for the whole
    // ride.
    ChosenRide ride = new ChosenRide(steed.m_20148_(), player.m_150109_().f_35977_, now,
        player.f_20883_, LanceCombat.panel(player));
    ride.lent = lent;
    // The lock is registered before the player is seated, so a failed mount must undo the lent
    // mount, the steed and the lock together.
    ActionLockManager.register(player, ride.lock());
    if (!player.m_7998_(steed, true)) {
      if (lent != null) MountService.giveBack(player, lent, steed.m_20182_(), steed.m_146908_());
      steed.m_146870_(); ActionLockManager.remove(player, LOCK); return null;
    }
    // The gain is applied only once the player is actually riding, so every failed start above
    // leaves it unchanged.
    LanceCombat.setChosen(player, LanceRules.chosenAfterGain(LanceCombat.chosen(player)));

    steed.act(2, 1.3F);
    LanceCombat.visual(player, LanceAction.RIDE_MOUNT);
    level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.4D, player.m_20189_(), 30, 0.8D, 0.8D, 0.8D, 0.06D);
    level.m_8767_(ParticleTypes.f_276452_, player.m_20185_(), player.m_20186_() + 1.6D, player.m_20189_(), 40, 1.2D, 0.8D, 1.2D, 0.04D);
    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11972_, SoundSource.PLAYERS, 1.6F, 1.1F);
    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.PLAYERS, 1.0F, 1.2F);
    return ride;
  }

  /**
   * The lock holds at priority 120 while the player is alive and the ride is not done, so setting
   * done drops it even before end removes it.
   */
  private ActionLockSource lock() {
    return new ActionLockSource() {
      @Override public String id() { return LOCK; }
      @Override public int priority() { return 120; }
      @Override public int lockedHotbarSlot(ServerPlayer p) { return slot; }
      @Override public boolean isStillValid(ServerPlayer p) { return p.m_6084_() && !done; }
    };
  }

  boolean releasing() { return releasing; }

  @Override public int id() { return 1; }

  private ChosenSteedEntity steed(ServerLevel level) {
    // Returns null when the id is missing, not this steed type, or no longer alive, which tick and
    // input treat as the ride being over.
    return level.m_8791_(steedId) instanceof ChosenSteedEntity s && s.m_6084_() ? s : null;
  }

  @Override
  public void tick(ServerPlayer player, LanceState state, long now) {
    ServerLevel level = player.m_284548_();
    ChosenSteedEntity steed = steed(level);
    // Outside KICK the player must still be riding this steed, otherwise the ride ends; KICK is
    // exempt because next dismounts the player when entering it.
    if (steed == null || (stage != Stage.KICK && player.m_20202_() != steed)) { done = true; return; }
    int t = (int) (now - stageStart);
    // Fall distance is zeroed every tick for both the steed and the player, so the leaps never
    // cause fall damage.
    steed.f_19789_ = 0; player.f_19789_ = 0;

    switch (stage) {
      case OPEN -> {
        // Smoothstep eases one full turn over 12 ticks: at t=6, x=0.5 gives 0.5, so yaw is
        // openYaw+180; from t=12 on it stays at openYaw+360.
        float yaw = openYaw + 360F * (float) smooth(Math.min(1D, t / 12D));
        steed.flyTo(steed.m_20182_(), new Vec3(-Mth.m_14031_(yaw * 0.017453292F), 0, Mth.m_14089_(yaw * 0.017453292F)));
        if (t == LanceRules.RIDE_SWEEP_HIT) sweep(player, steed);
        if (t >= LanceRules.RIDE_OPEN) next(player, steed, Stage.AIM, now);
      }
      case AIM -> {
        steed.runToward(landing, 0.36D, 45F);
        if (t >= LanceRules.RIDE_AIM) next(player, steed, Stage.LEAP, now);
      }
      case LEAP -> leap(player, steed, t, now);
      case RUNOUT -> {
        // Coasts toward a point 4 blocks ahead while slowing linearly: speed 0.5 at t=0 falls to
        // 0.5*(1-0.7)=0.15 at t=RIDE_RUNOUT.
        steed.runToward(steed.m_20182_().m_82549_(steed.heading().m_82490_(4D)), 0.5D * (1D - 0.7D * t / LanceRules.RIDE_RUNOUT), 10F);
        if (t >= LanceRules.RIDE_RUNOUT) {
          jumps++;
          // The maximum check comes first, so the last hop always kicks. With an illustrative set
          // size of 2 and a maximum of 6, hops 1, 3 and 5 aim again, hops 2 and 4 circle, and hop
          // 6 kicks.
          if (jumps >= LanceRules.RIDE_MAX_JUMPS) next(player, steed, Stage.KICK, now);
          else if (jumps % LanceRules.RIDE_JUMPS_PER_SET == 0) next(player, steed, Stage.CIRCLE, now);
          else next(player, steed, Stage.AIM, now);
        }
      }
      case CIRCLE -> {
        // Advances 0.11 rad per tick, so one full lap takes about 57 ticks (2π/0.11).
        circleAngle += 0.11D;
        Vec3 point = circleCentre.m_82520_(Math.cos(circleAngle) * LanceRules.RIDE_CIRCLE_RADIUS, 0, Math.sin(circleAngle) * LanceRules.RIDE_CIRCLE_RADIUS);
        steed.runToward(point, 0.20D, 14F);
        // If no input arrives during the wait, the ride closes with the kick.
        if (t >= LanceRules.RIDE_CIRCLE_WAIT) next(player, steed, Stage.KICK, now);
      }
      case KICK -> {
        if (t == LanceRules.RIDE_KICK_HIT) kick(player, steed);
        // Only a steed that will not be swapped back for the player's own mount fades out before
        // it is removed.
        if (t == 15 && lent == null) steed.fade();
        // With a lent mount, the player's mount reappears at the steed's position and yaw, and the
        // steed vanishes without the burst of particles.
        if (t >= LanceRules.RIDE_KICK && lent != null) {
          MountService.giveBack(player, lent, steed.m_20182_(), steed.m_146908_());
          steed.m_146870_(); done = true; lent = null;
        } else if (t >= LanceRules.RIDE_KICK) {
          level.m_8767_(ParticleTypes.f_276452_, steed.m_20185_(), steed.m_20186_() + 1.2D, steed.m_20189_(), 30, 0.9D, 0.9D, 1.2D, 0.03D);
          level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.2D, steed.m_20189_(), 16, 0.7D, 0.8D, 1.0D, 0.04D);
          steed.m_146870_(); done = true;
        }
      }
      default -> { }
    }
  }

  private void next(ServerPlayer player, ChosenSteedEntity steed, Stage to, long now) {
    stage = to; stageStart = now;
    ServerLevel level = player.m_284548_();
    switch (to) {
      case AIM -> {
        chooseLanding(player, steed);
        steed.act(2, 1.3F);
        LanceCombat.visual(player, LanceAction.RIDE_CARRY);
      }
      case LEAP -> {
        from = steed.m_20182_();
        steed.act(4, LEAP_RATE);
        LanceCombat.visual(player, LanceAction.RIDE_RAISE, 0, landing);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11979_, SoundSource.PLAYERS, 1.4F, 0.9F);
      }
      case RUNOUT -> steed.act(2, 1.3F);
      case CIRCLE -> {
        // Horizontal perpendicular of the heading. The centre is placed RIDE_CIRCLE_RADIUS away on
        // the opposite side, so the steed starts on the circle, and atan2 gives its starting angle
        // on it.
        Vec3 right = new Vec3(-steed.heading().f_82481_, 0, steed.heading().f_82479_);
        circleCentre = steed.m_20182_().m_82546_(right.m_82490_(LanceRules.RIDE_CIRCLE_RADIUS));
        circleAngle = Math.atan2(steed.m_20189_() - circleCentre.f_82481_, steed.m_20185_() - circleCentre.f_82479_);
        steed.act(1, 1.0F);
        LanceCombat.visual(player, LanceAction.RIDE_CARRY);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11974_, SoundSource.PLAYERS, 1.2F, 0.9F);
      }
      case KICK -> {
        // Entering KICK drops the aim and unseats the player; this is why tick stops requiring the
        // player to be riding in this stage.
        steed.clearAim(); dismount(player, steed);
        steed.act(3, KICK_RATE);
        LanceCombat.visual(player, LanceAction.RIDE_KICK);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11972_, SoundSource.PLAYERS, 1.8F, 1F);
      }
      default -> { }
    }
  }

  private void chooseLanding(ServerPlayer player, ChosenSteedEntity steed) {
    ServerLevel level = player.m_284548_();
    Vec3 eye = player.m_146892_();
    Vec3 look = player.m_20154_();
    LivingEntity target = null;
    // The best angle starts at the cone limit, so only foes inside the cone can be picked, and the
    // smallest angle to the look direction wins.
    double bestAngle = LanceRules.RIDE_TARGET_CONE_DEGREES;
    double range = LanceRules.RIDE_TARGET_RANGE;
    for (LivingEntity suspect : level.m_6443_(LivingEntity.class,
        player.m_20191_().m_82400_(range), candidate -> LanceCombat.enemy(player, candidate))) {
      Vec3 to = suspect.m_20191_().m_82399_().m_82546_(eye);
      double distance = to.m_82553_();
      // Foes closer than 1.2 blocks are skipped, as are those beyond range, since the query box
      // reaches further than range at its corners.
      if (distance > range || distance < 1.2D) continue;
      // The dot product is clamped to [-1,1] so rounding cannot push acos out of its domain and
      // return NaN.
      double angle = Math.toDegrees(Math.acos(Mth.m_14008_(look.m_82526_(to.m_82490_(1D / distance)), -1D, 1D)));
      if (angle < bestAngle && player.m_142582_(suspect)) { bestAngle = angle; target = suspect; }
    }
    Vec3 flat = LanceCombat.flatLook(player);
    // With no target, the aim is a point RIDE_FREE_DISTANCE ahead along the flat look direction.
    Vec3 aim = target != null ? target.m_20182_() : steed.m_20182_().m_82549_(flat.m_82490_(LanceRules.RIDE_FREE_DISTANCE));
    Vec3 here = steed.m_20182_();
    Vec3 ground = LanceGround.stand(level, aim.f_82479_, aim.f_82481_, target != null ? target.m_20186_() : here.f_82480_, 4, 8);
    if (ground == null) ground = new Vec3(aim.f_82479_, here.f_82480_, aim.f_82481_);
    landing = null;
    // Tries the full distance first and then 80%, 60% and 40% of the way. At each distance it
    // tries the needed arc height and then 2 and 4 blocks higher, keeping the first arc that is
    // clear.
    for (double trim : new double[] {1D, 0.8D, 0.6D, 0.4D}) {
      Vec3 candidate = trim == 1D ? ground : LanceGround.stand(level,
          here.f_82479_ + (ground.f_82479_ - here.f_82479_) * trim, here.f_82481_ + (ground.f_82481_ - here.f_82481_) * trim,
          here.f_82480_ + (ground.f_82480_ - here.f_82480_) * trim, 3, 6);
      if (candidate == null) continue;
      double needed = LanceRules.leapHeight(candidate.m_82554_(here));
      for (double alt : new double[] {needed, needed + 2D, needed + 4D}) {
        if (LanceGround.arcClear(level, here, candidate, alt)) { landing = candidate; height = alt; break; }
      }
      if (landing != null) break;
    }
    // If no arc is clear, the steed lands where it stands, making a 1.6-block hop in place.
    if (landing == null) { landing = here; height = 1.6D; }
    steed.aim(landing);
    level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11972_, SoundSource.PLAYERS, 1F, 1.2F);
  }

  private void leap(ServerPlayer player, ChosenSteedEntity steed, int t, long now) {
    int pull = LanceRules.RIDE_LIFT, land = LanceRules.RIDE_TOUCHDOWN;
    Vec3 toward = landing.m_82546_(from);
    if (t > pull && t <= land) {
      // f runs from just above 0 to exactly 1 at touchdown. The 4·h·f·(1−f) term adds height h at
      // f=0.5 and is zero at both ends, so the steed lands exactly on landing.
      double f = (double) (t - pull) / (land - pull);
      double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * f + 4D * height * f * (1D - f);
      steed.flyTo(new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * f, y,
          from.f_82481_ + (landing.f_82481_ - from.f_82481_) * f), Vec3.f_82478_);
      steed.faceNow(toward);
      if (t == land) land(player, steed);
    } else if (t < pull) {
      steed.steer(toward, 60F);
    } else if (t == pull) {
      steed.faceNow(toward);
    }
    // The slam visual is sent 4 ticks before touchdown.
    if (t == land - 4) LanceCombat.visual(player, LanceAction.RIDE_SLAM, 0, landing);
    // RUNOUT begins one tick after touchdown, so land() has already run.
    if (t >= land + 1) next(player, steed, Stage.RUNOUT, now);
  }

  private void sweep(ServerPlayer player, ChosenSteedEntity steed) {
    for (LivingEntity foe : LanceCombat.around(player, steed.m_20182_(), LanceRules.RIDE_SWEEP_RADIUS, 2D, 4D)) {
      if (LanceCombat.strike(player, foe, panel * LanceRules.RIDE_SWEEP_MULT, "ride.sweep")) LanceCombat.throwFrom(foe, steed.m_20182_(), LanceRules.RIDE_SWEEP_KNOCKBACK, 0.10D);
    }
    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.1F, 0.7F);
    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11674_, SoundSource.PLAYERS, 1F, 1F);
  }

  private void land(ServerPlayer player, ChosenSteedEntity steed) {
    ServerLevel level = player.m_284548_();
    steed.clearAim();
    Vec3 at = landing;
    for (LivingEntity foe : LanceCombat.around(player, at, LanceRules.RIDE_LAND_RADIUS, 2D, 3.5D)) {
      if (LanceCombat.strike(player, foe, panel * LanceRules.RIDE_LAND_MULT, "ride.slam")) LanceCombat.throwFrom(foe, at, LanceRules.RIDE_LAND_KNOCKBACK, 0.35D);
    }
    BlockState under = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5D, at.f_82481_));
    if (!under.m_60795_()) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
        at.f_82479_, at.f_82480_ + 0.1D, at.f_82481_, 60, 1.8D, 0.1D, 1.8D, 0.25D);
    level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3D, at.f_82481_, 2, 1.2D, 0.1D, 1.2D, 0D);
    level.m_8767_(ParticleTypes.f_276452_, at.f_82479_, at.f_82480_ + 0.8D, at.f_82481_, 36, 1.8D, 0.6D, 1.8D, 0.05D);
    level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.4D, at.f_82481_, 20, 1.6D, 0.2D, 1.6D, 0.08D);
    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11980_, SoundSource.PLAYERS, 2.2F, 0.7F);
    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 1.25F);
  }

  private void kick(ServerPlayer player, ChosenSteedEntity steed) {
    ServerLevel level = player.m_284548_();
    Vec3 at = steed.m_20182_();
    for (LivingEntity foe : LanceCombat.around(player, at, LanceRules.RIDE_KICK_RADIUS, 2D, 3.5D)) {
      if (LanceCombat.strike(player, foe, panel * LanceRules.RIDE_KICK_MULT, "ride.kick")) LanceCombat.throwFrom(foe, at, LanceRules.RIDE_KICK_KNOCKBACK, 0.30D);
    }
    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.2D, at.f_82481_, 24, 1.4D, 0.1D, 1.4D, 0.08D);
    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11980_, SoundSource.PLAYERS, 2F, 0.9F);
  }

  private void dismount(ServerPlayer player, ChosenSteedEntity steed) {
    if (player.m_20202_() != steed) return;
    // The flag is raised only around stopRiding so code reacting to the dismount can tell through
    // releasing() that this skill caused it; the finally block clears it even if stopRiding
    // throws.
    releasing = true;
    try { player.m_8127_(); } finally { releasing = false; }
    // The opposite perpendicular to the one CIRCLE uses; the player is set down 1.5 blocks to that
    // side, or stays where stopRiding left them if no standing spot is found.
    Vec3 right = new Vec3(steed.heading().f_82481_, 0, -steed.heading().f_82479_);
    Vec3 spot = steed.m_20182_().m_82549_(right.m_82490_(1.5D));
    Vec3 fixed = LanceGround.stand(player.m_284548_(), spot.f_82479_, spot.f_82481_, steed.m_20186_(), 2, 3);
    if (fixed != null) player.m_6021_(fixed.f_82479_, fixed.f_82480_, fixed.f_82481_);
    player.f_19789_ = 0;
  }

  @Override
  public void input(ServerPlayer player, LanceState state, int button, long now) {
    // Input counts only during CIRCLE: button 0 chains another hop if jumps remain, button 4 kicks
    // at once, and other buttons are ignored.
    if (stage != Stage.CIRCLE) return;
    ChosenSteedEntity steed = steed(player.m_284548_());
    if (steed == null) return;
    if (button == 0 && jumps < LanceRules.RIDE_MAX_JUMPS) {
      panel = LanceCombat.panel(player);
      next(player, steed, Stage.AIM, now);
    } else if (button == 4) {
      next(player, steed, Stage.KICK, now);
    }
  }

  @Override public boolean done() { return done; }

  @Override
  public void end(ServerPlayer player, LanceState state, boolean aborted) {
    // done is set first so the lock's isStillValid fails even if the cleanup below stops partway.
    done = true;
    ChosenSteedEntity steed = steed(player.m_284548_());
    // After a completed KICK the steed is already removed, so steed() returns null and the lent
    // mount, already cleared there, is not returned twice.
    if (steed != null) { dismount(player, steed); steed.m_146870_(); }
    if (lent != null) {
      MountService.giveBack(player, lent, steed != null ? steed.m_20182_() : player.m_20182_(),
          steed != null ? steed.m_146908_() : player.f_20883_);
      lent = null;
    }
    ActionLockManager.remove(player, LOCK);
    // Keeps fall protection for 40 ticks after the ride, because the player may be left mid-air by
    // a leap.
    state.fallSafeUntil = LanceCombat.now(player) + 40L;
    LanceCombat.cooldown(player, LanceRules.RIDE_COOLDOWN);
    LanceCombat.visual(player, LanceAction.NONE);
  }

  @Override
  public void describe(LanceSkill.Hud hud, long now) {
    hud.stage = stage.ordinal();
    hud.jumps = jumps;
    // Ticks left before CIRCLE times out into the kick, floored at 0; every other stage reports 0.
    hud.remaining = stage == Stage.CIRCLE ? (int) Math.max(0L, stageStart + LanceRules.RIDE_CIRCLE_WAIT - now) : 0;
  }

  /**
   * Smoothstep 3x²−2x³ after clamping x to [0,1]; it gives 0 at 0, 0.5 at 0.5 and 1 at 1, with a
   * flat slope at both ends.
   */
  private static double smooth(double x) { x = Mth.m_14008_(x, 0D, 1D); return x * x * (3D - 2D * x); }
}
