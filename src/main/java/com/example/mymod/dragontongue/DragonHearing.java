/*
 * Runs a channeled beam ability on the server for each caster. start() stores a Channel under the
 * caster's UUID, registers it with DungeonPersistentEffects and ActionLockManager, applies the
 * SPEED modifier and broadcasts its state. tick() must run every server tick: it ends channels
 * that stop being current or reach their end time, pauses and resumes them as
 * DragonCasting.holding changes, and otherwise calls pulse. pulse traces one beam, or five when
 * overcast, and records contacts that deal damage, apply word effects, can fork to nearby targets
 * and can start a Descent that tickDescents advances. The static CHANNELS and DESCENTS maps hold
 * all shared state, and the Forge handlers update watchers and clean up on death and server stop.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.glaive.GlaiveMotion;
import com.example.mymod.glaive.GlaiveSuspension;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side All Hear channel: short beams that hit living targets and fork between them. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonHearing {
  /**
   * Serves both as the damage key passed to DragonVerses.hit and as the name of the SPEED
   * modifier.
   */
  private static final String DAMAGE = "dragon_tongue.all_hear";
  private static final UUID SPEED_ID = UUID.fromString("6c0581ac-dda7-4f7b-bb83-07c3b33aa63d");
  /**
   * MULTIPLY_TOTAL with -.35 scales the attribute's final value by 1 - 0.35 = 0.65, and the fixed
   * SPEED_ID lets finish and stopped remove it by id alone.
   */
  private static final AttributeModifier SPEED = new AttributeModifier(SPEED_ID, DAMAGE, -.35,
      AttributeModifier.Operation.MULTIPLY_TOTAL);
  /**
   * Keyed by caster UUID; a channel counts as current only while it is the value stored under its
   * caster's UUID.
   */
  private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
  /**
   * Keyed by the target entity, so each target has at most one descent at a time.
   */
  private static final Map<LivingEntity, Descent> DESCENTS = new HashMap<>();
  private static final double DESCENT_STEP = 3;
  /**
   * A descent ends at most 120 units of m_46467_ time after it begins.
   */
  private static final int MAX_DESCENT_TICKS = 120;

  private DragonHearing() {}

  private static final class Descent {
    final Channel channel;
    final LivingEntity target;
    final long expires;
    DungeonPersistentEffects.Registration registration;
    Descent(Channel channel, LivingEntity target, long now) {
      this.channel = channel;
      this.target = target;
      expires = now + MAX_DESCENT_TICKS;
    }
  }

  public static boolean forcingDescent(LivingEntity target) { return DESCENTS.containsKey(target); }

  /**
   * Does nothing for a target that is already descending, so the first channel to start a descent
   * keeps it.
   */
  private static void startDescent(Channel channel, LivingEntity target, long now) {
    if (forcingDescent(target)) return;
    Descent descent = new Descent(channel, target, now);
    DESCENTS.put(target, descent);
    // Lets DungeonPersistentEffects end this descent early through stopDescent.
    descent.registration = DungeonPersistentEffects.register(channel.caster, () -> stopDescent(descent));
    DragonCasting.pressDown(target);
  }

  private static void stopDescent(Descent descent) {
    // The two-argument remove succeeds only for this exact descent, so a repeated stop does not
    // finish the registration twice.
    if (DESCENTS.remove(descent.target, descent)) descent.registration.finish();
  }

  private static void tickDescents(MinecraftServer server) {
    // Iterates over a copy because stopDescent removes entries from DESCENTS during the loop.
    for (Descent descent : List.copyOf(DESCENTS.values())) {
      Channel channel = descent.channel;
      if (channel.caster.f_8924_ != server) continue;
      LivingEntity target = descent.target;
      // Ends the descent when its time runs out, the caster fails m_6084_, caster or target leaves
      // the channel's level, the target can no longer be harmed, or target.m_20072_() is true.
      if (channel.level.m_46467_() >= descent.expires || !channel.caster.m_6084_()
          || channel.caster.m_9236_() != channel.level || target.m_9236_() != channel.level
          || !CombatTargetingService.canHarm(channel.caster, target) || target.m_20072_()) {
        stopDescent(descent);
        continue;
      }
      Vec3 origin = target.m_20182_();
      // While m_20096_ is false, the target moves by as much of a (0, -3, 0) step as
      // GlaiveMotion.clip allows, and its velocity is then set to Vec3.f_82478_.
      if (!target.m_20096_()) {
        Vec3 fall = GlaiveMotion.clip(target, origin, new Vec3(0, -DESCENT_STEP, 0));
        target.m_6478_(MoverType.SELF, fall);
        target.m_20256_(Vec3.f_82478_);
        target.f_19812_ = true;
        // A player target whose position changed is sent its new position and rotation through its
        // f_8906_ connection.
        if (target instanceof ServerPlayer player && !origin.equals(target.m_20182_())) {
          player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
              player.m_146908_(), player.m_146909_());
        }
      }
      Vec3 feet = target.m_20182_();
      // Probes 0.02 downward: if the clip allows the full step, y is about -0.02 and the descent
      // goes on, while a result above -0.019 (for example 0) counts as landed and sends Landed to
      // players within 64.
      if (GlaiveMotion.clip(target, feet, new Vec3(0, -.02, 0)).f_82480_ > -.019) {
        ModMessages.sendToAllAround(new DragonHearPackets.Landed(channel.level.m_46472_().m_135782_(),
            target.m_20185_(), target.m_20186_(), target.m_20189_()), channel.level.m_46472_(),
            target.m_20185_(), target.m_20186_(), target.m_20189_(), 64);
        stopDescent(descent);
      }
    }
  }

  /**
   * forward is the unit direction from from to to, and length is the distance between them.
   */
  private record Beam(Vec3 from, Vec3 to, Vec3 forward, double length) {
    Beam(Vec3 from, Vec3 to) { this(from, to, to.m_82546_(from).m_82541_(), from.m_82554_(to)); }
    /**
     * Projects p onto the beam. For a beam from (0,0,0) to (10,0,0), the point (5,1,0) projects to
     * along = 5, with a squared offset of 1, so it is reached when the radius is at least 1. Beams
     * shorter than 1.0E-4 never reach anything.
     */
    boolean reaches(Vec3 p) {
      if (length < 1.0E-4) return false;
      Vec3 offset = p.m_82546_(from);
      double along = offset.m_82526_(forward);
      return along >= 0 && along <= length
          && offset.m_82546_(forward.m_82490_(along)).m_82556_()
              <= DragonVerse.ALL_HEAR.radius * DragonVerse.ALL_HEAR.radius;
    }
  }

  /**
   * Per-entity record for a channel: next holds, for each beam index, the earliest time that beam
   * may hit again, and words counts overcast hits for the final decree.
   */
  private static final class Heard {
    final int entityId;
    final long[] next;
    int words;
    Heard(int id, int beams) { entityId = id; next = new long[beams]; }
  }

  private static final class Channel implements ActionLockSource {
    final ServerPlayer caster;
    final ServerLevel level;
    final long start;
    long emissionStart;
    final long ends;
    final boolean overcast;
    final List<Integer> written;
    final int burn, rend, hush, fall, halt;
    final Map<UUID, Heard> heard = new LinkedHashMap<>();
    DungeonPersistentEffects.Registration registration;
    boolean paused;
    long pausedAt;

    Channel(ServerPlayer caster, List<DragonWord> words, boolean overcast, long start) {
      this.caster = caster;
      this.level = caster.m_284548_();
      this.start = start;
      this.emissionStart = start;
      // A channel lasts 160 units of m_46467_ time, and pausing does not push this end time back.
      ends = start + 160L;
      this.overcast = overcast;
      // written keeps the ordinals of the words as cast for packets, while the five effect counts
      // come from the list that overcast may have changed.
      written = words.stream().map(Enum::ordinal).toList();
      List<DragonWord> effective = overcast ? DragonVerse.ALL_HEAR.overcast(words) : words;
      burn = DragonVerse.count(effective, DragonWord.BURN);
      rend = DragonVerse.count(effective, DragonWord.REND);
      hush = DragonVerse.count(effective, DragonWord.HUSH);
      fall = DragonVerse.count(effective, DragonWord.FALL);
      halt = DragonVerse.count(effective, DragonWord.HALT);
    }
    @Override public String id() { return ActionLockIds.DRAGON_ALL_HEAR; }
    @Override public int priority() { return 200; }
    @Override public boolean isActive(ServerPlayer player) { return DragonCasting.holding(player); }
    @Override
    public boolean isStillValid(ServerPlayer player) {
      return player == caster && current() && level.m_46467_() < ends;
    }
    boolean current() {
      return caster.m_6084_() && !caster.m_5833_() && caster.m_9236_() == level
          && CHANNELS.get(caster.m_20148_()) == this;
    }
    /**
     * Stage values used here are 0 for started or active, 1 for paused, 2 for resumed and 3 for
     * ended.
     */
    DragonHearPackets.State state(int stage, long now) {
      return new DragonHearPackets.State(level.m_46472_().m_135782_(), caster.m_19879_(),
          start, now, emissionStart, stage, overcast, written);
    }
  }

  static boolean channeling(ServerPlayer player) {
    Channel channel = CHANNELS.get(player.m_20148_());
    return channel != null && channel.isStillValid(player) && channel.isActive(player);
  }

  /**
   * The channel is put into CHANNELS before the modifier and lock are applied, so that finish can
   * find it and tear it down; reconcile runs after register so the new lock takes effect at once.
   */
  static void start(ServerPlayer player, List<DragonWord> words, boolean overcast, long now) {
    Channel channel = new Channel(player, words, overcast, now);
    CHANNELS.put(player.m_20148_(), channel);
    channel.registration = DungeonPersistentEffects.register(player, () -> finish(channel, false));
    player.m_21051_(Attributes.f_22279_).m_22118_(SPEED);
    ActionLockManager.register(player, channel);
    ActionLockManager.reconcile(player);
    DragonCasting.writing(player, false);
    ModMessages.sendToTrackingAndSelf(channel.state(0, now), player);
  }

  static void tick(MinecraftServer server) {
    for (Channel channel : List.copyOf(CHANNELS.values())) {
      ServerPlayer player = channel.caster;
      if (player.f_8924_ != server) continue;
      long now = channel.level.m_46467_();
      if (!channel.current()) { finish(channel, false); continue; }
      if (now >= channel.ends) { finish(channel, true); continue; }
      // A pause records pausedAt, and a resume moves emissionStart to now; each change is
      // broadcast once, as stage 1 or 2.
      boolean paused = !channel.isActive(player);
      if (paused != channel.paused) {
        channel.paused = paused;
        if (paused) channel.pausedAt = now;
        else channel.emissionStart = now;
        ModMessages.sendToTrackingAndSelf(channel.state(paused ? 1 : 2, now), player);
      }
      if (!paused) pulse(channel, now);
    }
    // Descents are advanced after all channels, including those started by this tick's pulses.
    if (!DESCENTS.isEmpty()) tickDescents(server);
  }

  /**
   * Returns the first block-collider hit between from and to, ignoring fluids, or to itself when
   * nothing is hit.
   */
  private static Vec3 clip(ServerPlayer player, Vec3 from, Vec3 to) {
    return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, player)).m_82450_();
  }

  /**
   * The target is visible when the clip ends within a squared distance of 1.0E-6 of it, meaning
   * nothing blocked the segment.
   */
  private static boolean visible(ServerPlayer player, Vec3 eye, Vec3 target) {
    return clip(player, eye, target).m_82557_(target) < 1.0E-6;
  }

  private static void pulse(Channel channel, long now) {
    ServerPlayer player = channel.caster;
    Vec3 eye = player.m_146892_(), look = player.m_20154_();
    // Every beam aims at this point: 20 blocks along the look direction, or the first block hit
    // before that.
    Vec3 hitScan = clip(player, eye, eye.m_82549_(look.m_82490_(20)));
    int count = channel.overcast ? 5 : 1;
    List<Beam> beams = new ArrayList<>(count);
    AABB box = new AABB(eye, hitScan);
    // first and its cross product with look span the plane of the overcast ring.
    Vec3 first = player.m_20289_(1.0F), up = look.m_82537_(first);
    for (int i = 0; i < count; i++) {
      Vec3 from = eye;
      if (channel.overcast) {
        // Overcast beams start on a ring around the eye line.
        double angle = 2 * Math.PI * i / count;
        from = clip(player, eye, eye.m_82549_(look.m_82490_(1)
            .m_82549_(first.m_82490_(Math.cos(angle) * 1.75))
            .m_82549_(up.m_82490_(Math.sin(angle) * 1.75))));
      }
      beams.add(new Beam(from, channel.overcast ? clip(player, from, hitScan) : hitScan));
      // One box is grown to cover every beam and then widened by the radius, so entities are found
      // with a single query.
      box = box.m_82367_(new AABB(from, hitScan));
    }
    List<LivingEntity> primary = channel.level.m_6443_(LivingEntity.class,
        box.m_82400_(DragonVerse.ALL_HEAR.radius), entity -> CombatTargetingService.canHarm(player, entity));
    if (primary.isEmpty()) return;
    List<DragonHearPackets.Contact> batch = new ArrayList<>();
    // Stops early if the caster stops being current during the pulse, for example after a hit.
    for (int i = 0; i < count && channel.current(); i++) {
      Beam beam = beams.get(i);
      List<LivingEntity> forked = new ArrayList<>();
      for (LivingEntity entity : primary) {
        // Entities are tested at their bounding-box centre. A fork is queued only after a
        // successful contact and when rend > 0, and it runs once the beam's primary pass is done.
        if (beam.reaches(entity.m_20191_().m_82399_())
            && contact(channel, entity, i, beam.from(), -1, now, batch) && channel.rend > 0)
          forked.add(entity);
      }
      for (LivingEntity entity : forked) branch(channel, entity, i, now, batch);
    }
    // Contacts are sent in chunks of 48: 100 contacts give packets starting at 0, 48 and 96,
    // holding 48, 48 and 4.
    for (int i = 0; i < batch.size() && channel.current(); i += 48)
      ModMessages.sendToTrackingAndSelf(new DragonHearPackets.Hits(channel.level.m_46472_().m_135782_(),
          player.m_19879_(), channel.start, now, batch(batch, i)), player);
  }

  private static void branch(Channel channel, LivingEntity source, int beam, long now,
      List<DragonHearPackets.Contact> out) {
    Vec3 center = source.m_20191_().m_82399_();
    // Candidates lie within 3 blocks (a squared distance of 9 or less) of the source's centre,
    // sorted by distance and then by entity id, so the order is stable.
    AABB box = new AABB(center, center).m_82400_(3);
    List<LivingEntity> near = channel.level.m_6443_(LivingEntity.class, box,
        entity -> entity != source && CombatTargetingService.canHarm(channel.caster, entity)
            && entity.m_20191_().m_82399_().m_82557_(center) <= 9);
    near.sort(Comparator.comparingDouble((LivingEntity entity) ->
        entity.m_20191_().m_82399_().m_82557_(center)).thenComparingInt(Entity::m_19879_));
    int left = channel.rend;
    for (LivingEntity entity : near) {
      // left drops only on a successful contact, so at most rend forks land; forks pass the
      // source's id as parent and do not fork again.
      if (contact(channel, entity, beam, center, source.m_19879_(), now, out) && --left == 0) return;
    }
  }

  private static boolean contact(Channel channel, LivingEntity entity, int beam, Vec3 from,
      int parent, long now, List<DragonHearPackets.Contact> out) {
    Heard previous = channel.heard.get(entity.m_20148_());
    // A stored record whose entity id differs from the entity's current id is treated as a new
    // entity.
    if (previous != null && previous.entityId != entity.m_19879_()) previous = null;
    // Per-beam cooldown: a hit by beam 2 at time 100 sets next[2] to 104, which blocks beam 2
    // until 104 while other beams stay free.
    if (previous != null && now < previous.next[beam]) return false;
    if (!channel.current() || !channel.isActive(channel.caster) || entity.m_9236_() != channel.level
        || !CombatTargetingService.canHarm(channel.caster, entity)
        || !visible(channel.caster, from, entity.m_20191_().m_82399_())) return false;
    Heard heard = previous != null ? previous : new Heard(entity.m_19879_(), channel.overcast ? 5 : 1);
    if (previous == null) channel.heard.put(entity.m_20148_(), heard);
    // The cooldown is set before the hit, so it still applies when DragonVerses.hit returns false.
    heard.next[beam] = now + 4;
    // Primary contacts (parent -1) use 1.5, and forked contacts use 0.75.
    if (!DragonVerses.hit(channel.caster, entity, parent < 0 ? 1.5F : .75F, DAMAGE, true)) return false;
    if (channel.overcast) heard.words++;
    if (entity.m_6084_()) {
      if (channel.burn > 0) DragonCasting.ignite(entity, 1 + channel.burn);
      if (channel.halt > 0) DragonCasting.halt(entity, 8 * channel.halt);
      if (channel.hush > 0) DragonCasting.hush(channel.level, entity, 20 * channel.hush);
      // Fall drags airborne or suspended targets down until they land.
      if (channel.fall > 0 && channel.current()
          && (!entity.m_20096_() || GlaiveSuspension.isHeld(entity))) {
        startDescent(channel, entity, now);
      }
    }
    // Each contact carries the entity's running word count, which stays 0 outside overcast.
    out.add(new DragonHearPackets.Contact(entity.m_19879_(), beam, parent, heard.words));
    return true;
  }

  private static void finish(Channel channel, boolean expired) {
    ServerPlayer player = channel.caster;
    // The two-argument remove makes finish run only once per channel, and not at all for a channel
    // no longer stored.
    if (!CHANNELS.remove(player.m_20148_(), channel)) return;
    channel.registration.finish();
    player.m_21051_(Attributes.f_22279_).m_22120_(SPEED_ID);
    ActionLockManager.remove(player, channel.id());
    // Only an overcast channel that reached its end time gets the decree and a mute lasting 200
    // units.
    if (expired && channel.overcast) {
      decree(channel);
      if (player.m_6084_() && player.m_9236_() == channel.level)
        DragonCasting.mute(player, channel.level.m_46467_() + 200L);
    }
    if (player.m_9236_() == channel.level && !player.m_213877_())
      ModMessages.sendToTrackingAndSelf(channel.state(3, channel.level.m_46467_()), player);
  }

  private static void decree(Channel channel) {
    ServerPlayer caster = channel.caster;
    long now = channel.level.m_46467_();
    Map<ServerPlayer, List<DragonHearPackets.Judgment>> audiences = new LinkedHashMap<>();
    double range = 64 * 64;
    // The caster and every player within 64 blocks (a squared distance of 4096) get an entry, even
    // an empty one, so each still gets a verdict.
    for (ServerPlayer player : channel.level.m_6907_()) {
      if (player == caster || player.m_20280_(caster) <= range)
        audiences.put(player, new ArrayList<>());
    }
    channel.heard.forEach((uuid, heard) -> {
      // Skips entities with no words, entities no longer found by UUID, those whose id changed and
      // those that can no longer be harmed.
      if (heard.words == 0 || !(channel.level.m_8791_(uuid) instanceof LivingEntity entity)
          || entity.m_19879_() != heard.entityId || !CombatTargetingService.canHarm(caster, entity))
        return;
      var judged = new DragonHearPackets.Judgment(entity.m_19879_(), heard.words,
          entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_20205_(), entity.m_20206_());
      for (ServerPlayer player : channel.level.m_6907_()) {
        // Players near a judged entity are added as well, even when they are far from the caster.
        if (player == caster || player.m_20280_(entity) <= range)
          audiences.computeIfAbsent(player, ignored -> new ArrayList<>()).add(judged);
      }
      // Decree damage is 0.6 per word, so 5 words deal 3.0.
      DragonVerses.hit(caster, entity, heard.words * .6F, DAMAGE, true);
    });
    audiences.forEach((player, judgments) -> {
      // Math.max(1, ...) sends one empty verdict to each audience member who has no judgments.
      for (int i = 0; i < Math.max(1, judgments.size()); i += 48)
        ModMessages.sendToPlayer(new DragonHearPackets.Verdict(channel.level.m_46472_().m_135782_(),
            caster.m_19879_(), channel.start, now, batch(judgments, i)), player);
    });
  }

  private static <T> List<T> batch(List<T> values, int start) {
    // Copies at most 48 values starting at start.
    return List.copyOf(values.subList(start, Math.min(values.size(), start + 48)));
  }

  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    Channel channel = CHANNELS.get(event.getTarget().m_20148_());
    if (channel == null || !(event.getEntity() instanceof ServerPlayer watcher)
        || !channel.isStillValid(channel.caster) || watcher.m_9236_() != channel.level) return;
    boolean active = channel.isActive(channel.caster);
    long now = channel.level.m_46467_();
    // A new watcher gets stage 0 or 1; a paused channel reports pausedAt as its time.
    ModMessages.sendToPlayer(channel.state(active ? 0 : 1, !active && channel.paused
        ? channel.pausedAt : now), watcher);
  }

  @SubscribeEvent
  public static void untracking(PlayerEvent.StopTracking event) {
    Channel channel = CHANNELS.get(event.getTarget().m_20148_());
    // Tells a watcher who stops tracking the caster that the channel ended for them.
    if (channel != null && event.getEntity() instanceof ServerPlayer watcher)
      ModMessages.sendToPlayer(channel.state(3, channel.level.m_46467_()), watcher);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void death(LivingDeathEvent event) {
    Channel channel = CHANNELS.get(event.getEntity().m_20148_());
    // Finishes the channel only when the dying entity is its caster.
    if (channel != null && channel.caster == event.getEntity()) finish(channel, false);
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    // Descents and channels of the stopped server are dropped directly; for channels, only the
    // SPEED modifier is removed.
    for (Descent descent : List.copyOf(DESCENTS.values())) {
      if (descent.channel.caster.f_8924_ == event.getServer()) stopDescent(descent);
    }
    CHANNELS.values().removeIf(channel -> {
      if (channel.caster.f_8924_ != event.getServer()) return false;
      channel.caster.m_21051_(Attributes.f_22279_).m_22120_(SPEED_ID);
      return true;
    });
  }
}
