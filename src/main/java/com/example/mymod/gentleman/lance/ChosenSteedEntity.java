package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.entity.GentlemanSteedEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The mount summoned for the chosen ride. It is driven entirely by the lance
 * skill and removes itself once its rider is gone, after a time limit, or when
 * loaded from save.
 */
public class ChosenSteedEntity extends GentlemanSteedEntity {
  /** Per-action playback rate, synced to clients. */
  private static final EntityDataAccessor<Float> RATE =
      SynchedEntityData.m_135353_(ChosenSteedEntity.class, EntityDataSerializers.f_135029_);
  /** Game time the fade started, 0 while not fading. */
  private static final EntityDataAccessor<Long> FADE =
      SynchedEntityData.m_135353_(ChosenSteedEntity.class, EntityDataSerializers.f_244073_);

  /**
   * This is not written by m_7380_, and a loaded steed is removed anyway.
   */
  private UUID rider;

  public ChosenSteedEntity(EntityType<? extends ChosenSteedEntity> type, Level level) {
    super(type, level);
    setLook(Look.BLESSED);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(RATE, 1F);
    f_19804_.m_135372_(FADE, 0L);
  }

  public void bindTo(Player p) { rider = p.m_20148_(); }
  public UUID boundTo() { return rider; }

  /** Start an action at the given playback rate. */
  public void act(int action, float rate) {
    // actionSeconds scales every action by RATE, so a rate stays in force until the next act call.
    f_19804_.m_135381_(RATE, rate);
    setAction(action);
  }

  @Override
  public float actionSeconds(float base) { return super.actionSeconds(base) * f_19804_.m_135370_(RATE); }

  /** Start fading out from the current game time. */
  public void fade() { f_19804_.m_135381_(FADE, m_9236_().m_46467_()); }

  /** 0..1 fade progress over ten ticks, including the current partial tick. */
  public float fading(float partial) {
    long at = f_19804_.m_135370_(FADE);
    // 0 means not fading. For example, 5 ticks in with partial 0.5 gives 0.55, and the value is
    // capped at 1.
    return at == 0L ? 0F : Math.min(1F, (m_9236_().m_46467_() - at + partial) / 10F);
  }

  /** No eased turning: on the client body and yaw follow the head, on the server body and head follow the yaw. */
  protected float m_5632_(float amount, float max) {
    if (m_9236_().f_46443_) {
      f_20883_ = f_20885_;
      m_146922_(f_20885_);
    } else {
      f_20883_ = m_146908_();
      f_20885_ = m_146908_();
    }
    // Returns max unchanged while the facing is copied outright rather than eased.
    return max;
  }

  /** Snap yaw, body and head to a direction on this tick (no ease). */
  public void faceNow(Vec3 dir) {
    // A near-zero horizontal direction leaves the facing as it is.
    if (dir.m_165925_() < 1.0E-6D) return;
    // For example, direction (0, 0, 1) gives 0 and (1, 0, 0) gives -90.
    float y = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90D);
    m_146922_(y); f_19859_ = y; f_20883_ = y; f_20885_ = y;
  }

  /** Seat the rider, lifting players a little higher. */
  @Override
  protected void m_19956_(Entity passenger, Entity.MoveFunction place) {
    double lift = passenger instanceof Player ? PLAYER_SEAT_LIFT : 0D;
    place.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_() + lift,
        m_20189_());
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (!m_9236_().f_46443_) {
      // Server only: the steed removes itself when it has no rider id, when f_19797_ passes 1800,
      // or when m_46003_ finds no such rider.
      if (rider == null || f_19797_ > 1800 || m_9236_().m_46003_(rider) == null) {
        m_146870_();
      }
    }
  }

  public boolean shouldRiderSit() { return true; }

  @Override
  public void m_7380_(CompoundTag tag) { super.m_7380_(tag); }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // A steed read from saved data discards itself right away, so a ride never survives a reload.
    m_146870_();
  }

  public boolean m_142391_() { return false; }
  public Vec3 feet() { return m_20182_(); }

  /** Extra seat height for player passengers. */
  static final double PLAYER_SEAT_LIFT = 0.38D;
}
