/*
 * Tracks piano note projectiles on the server from launch to cleanup. launch builds a flight,
 * stores it in LIVE under its shot number and sends a shot packet. The static tick steps each
 * flight along the path PianoCharge computes from origin, heading and elapsed ticks, sweeping it
 * against blocks and living entities. When a note stops, a WHOLE note explodes and may freeze
 * nearby non-player mobs as holds, which later ticks release and push away. finish removes the
 * flight from LIVE, ends its DungeonPersistentEffects registration (whose callback is
 * finish(true)) and lifts any remaining freezes.
 */
package com.example.mymod.piano;

import com.example.mymod.Divine.authority.AuthorityFreeze;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.kingarmor.boss.SuperArmor;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

final class PianoNoteFlight {
    /**
     * Broadcast radius in blocks: players within 64 of the note, compared squared as 4096, receive
     * its packets.
     */
    static final double VIEW_DISTANCE = 64;

    /**
     * Tiny offset that keeps a stopped point just in front of a surface and widens boxes so
     * touching counts as overlap.
     */
    private static final double CONTACT_MARGIN = 1.0e-6;
    // Diagnostic logging, on whenever FW_PIANO_FLOW_CHECK is set.
    private static final boolean TELL = System.getenv("FW_PIANO_FLOW_CHECK") != null;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * All flights not yet finished, keyed by shot; finish removes an entry only if it still maps
     * to that same flight.
     */
    private static final Map<Integer, PianoNoteFlight> LIVE = new HashMap<>();
    private static int nextShot;

    /**
     * Pre-increment makes the first shot number 1; the number ties shot and burst packets to one
     * note on clients.
     */
    private final int shot = ++nextShot;
    private final ServerPlayer owner;
    private final ServerLevel level;
    private final DungeonPersistentEffects.Registration registration;
    private final PianoCharge.Kind kind;
    /**
     * Per-flight key passed to AuthorityFreeze.hold and release, so releasing undoes only this
     * flight's holds.
     */
    private final UUID freeze = UUID.randomUUID();
    private final ItemStack weapon;
    private final double baseDamage;
    private final Vec3 direction;
    private final PianoCharge.Point origin;
    private final PianoCharge.Point heading;
    private final PianoCharge.Point side;
    private final long launched;
    private final Set<UUID> pierced = new HashSet<>();
    /**
     * Insertion order is kept, so fermata lists in packets follow the order in which the explosion
     * froze targets.
     */
    private final Map<LivingEntity, Hold> holds = new LinkedHashMap<>();
    private Vec3 position;
    /**
     * True until stopAt runs; after that each tick only counts down holds.
     */
    private boolean flying = true;

    private PianoNoteFlight(ServerPlayer owner, PianoCharge.Kind kind, Vec3 position, Vec3 direction) {
        this.owner = owner;
        this.level = owner.m_284548_();
        this.kind = kind;
        // The held item is copied and base damage read once here, so every later hit uses the
        // weapon as it was at launch.
        this.weapon = owner.m_21205_().m_41777_();
        this.baseDamage = owner.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(owner, owner.m_21205_());
        this.position = position;
        this.direction = direction;
        this.origin = point(position);
        this.heading = point(direction);
        this.side = PianoCharge.side(heading);
        this.launched = level.m_46467_();
        this.registration = DungeonPersistentEffects.register(owner, () -> finish(true));
    }

    /**
     * The start is probed one block ahead of the eye and 0.15 lower; if a block lies in that short
     * path, the note starts just before the hit point and stops at once.
     */
    static void launch(ServerPlayer owner, PianoCharge.Kind kind, Vec3 eye, Vec3 direction) {
        Vec3 normalized = direction.m_82541_();
        Vec3 probeTip = eye.m_82549_(normalized.m_82490_(1)).m_82520_(0, -0.15, 0);
        BlockHitResult cover = clip(owner.m_284548_(), owner, eye, probeTip);
        boolean protectedStart = cover.m_6662_() != HitResult.Type.MISS;
        // The lerp toward the eye by CONTACT_MARGIN leaves the start a hair in front of the block
        // face rather than inside it.
        Vec3 start = protectedStart ? cover.m_82450_().m_165921_(eye, CONTACT_MARGIN) : probeTip;
        PianoNoteFlight flight = new PianoNoteFlight(owner, kind, start, normalized);
        LIVE.put(flight.shot, flight);
        TrainingGroundManager.recordCast(owner, kind.damageName());
        flight.broadcast(new PianoPackets.NoteShot(owner.m_19879_(), flight.shot, kind.ordinal(),
                start.f_82479_, start.f_82480_, start.f_82481_,
                normalized.f_82479_, normalized.f_82480_, normalized.f_82481_));
        // The shot packet goes out first, so clients receive the shot and then the stop burst for
        // the same note.
        if (protectedStart) {
            flight.stopAt(start);
        }
    }

    static void tick(MinecraftServer server) {
        if (LIVE.isEmpty()) {
            return;
        }
        for (PianoNoteFlight flight : List.copyOf(LIVE.values())) {
            // Only flights of this server with an active registration are stepped; the copy lets
            // finish remove entries while looping.
            if (flight.level.m_7654_() == server && flight.registration.active()) {
                flight.tick();
            }
        }
    }

    private void tick() {
        // A dead, spectating or disconnected owner, or one who changed level, ends the flight and
        // tells clients to clear it.
        if (!owner.m_6084_() || owner.m_5833_() || owner.m_9232_() || owner.m_9236_() != level) {
            finish(true);
            return;
        }
        long time = level.m_46467_();
        if (flying) {
            // No flight step is taken on the launch tick itself.
            if (time > launched) {
                // Elapsed time is counted from launch, not the last tick, because
                // PianoCharge.position places the note absolutely from origin and heading.
                advance(time - launched);
            }
        } else {
            tickHolds(time);
        }
    }

    /**
     * Moves from the current position toward this tick's path point, stopping at the first block,
     * hitting entities in contact order.
     */
    private void advance(long elapsed) {
        PianoCharge.Point aim = PianoCharge.position(kind, origin, heading, elapsed);
        Vec3 to = new Vec3(aim.x(), aim.y(), aim.z());
        double stop = firstBlock(to);
        boolean blocked = Double.isFinite(stop);
        // Zero means the note is already touching a block at its current position, so it stops
        // without moving.
        if (stop == 0) {
            stopAt(position);
            return;
        }
        Vec3 reached = blocked ? position.m_165921_(to, stop) : to;
        // The box is grown by radius plus half span so any entity the note's width could touch
        // along the step is a candidate.
        AABB sweepBounds = new AABB(position, reached).m_82400_(kind.radius + kind.halfSpan() + CONTACT_MARGIN);
        PianoCharge.Point start = point(position);
        PianoCharge.Point finish = point(reached);
        List<Contact> contacts = new ArrayList<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, sweepBounds, this::canHit)) {
            if (pierced.contains(target.m_20148_())) {
                continue;
            }
            double contact = PianoCharge.firstContact(kind, start, finish, side, box(target.m_20191_()));
            // When a block ends the step, contacts at or past the block (fraction at least 1 minus
            // the margin) are dropped.
            if (Double.isFinite(contact) && (!blocked || contact < 1 - CONTACT_MARGIN)) {
                contacts.add(new Contact(target, contact));
            }
        }
        // Sorted by distance along the step, with entity id breaking ties, so the hit order does
        // not depend on the lookup order.
        contacts.sort(Comparator.comparingDouble(Contact::fraction)
                .thenComparingInt(contact -> contact.target.m_19879_()));
        for (Contact contact : contacts) {
            LivingEntity target = contact.target;
            Vec3 impact = position.m_165921_(reached, contact.fraction);
            // Rechecked because earlier hits in this loop can change a target, and a block between
            // the impact point and the target's center cancels the hit.
            if (!canHit(target) || !visible(impact, target)) {
                continue;
            }
            // A WHOLE note deals no contact damage; it stops here and its explosion in stopAt does
            // the damage.
            if (kind == PianoCharge.Kind.WHOLE) {
                stopAt(impact);
                return;
            }
            // Marked before damage so a target is hit at most once per flight, even if later steps
            // sweep it again.
            pierced.add(target.m_20148_());
            if (damage(target, kind.damage) && registration.active()
                    && target.m_6084_() && !AuthorityFreeze.frozen(target)) {
                PianoComboService.push(target, kind.push, kind.lift, horizontal(direction));
            }
            // Checked after the hit because the registration can end while this step runs; an
            // inactive registration means the flight is over.
            if (!registration.active()) {
                return;
            }
            // A QUARTER note stops at its first hit, while other kinds keep piercing.
            if (kind == PianoCharge.Kind.QUARTER) {
                stopAt(impact);
                return;
            }
        }
        position = reached;
        // Stops after hitting a block or once the path distance for this elapsed time reaches the
        // kind's range.
        if (blocked || PianoCharge.distance(kind, elapsed) >= kind.range) {
            stopAt(position);
        }
    }

    // Fraction of the step to the first block hit, or infinity when the path is clear.
    // Every kind but EIGHTHS also sweeps its full width against nearby collision boxes.
    private double firstBlock(Vec3 to) {
        BlockHitResult cover = clip(level, owner, position, to);
        double segment = position.m_82554_(to);
        // Example: a 2-block step with a ray hit 0.5 blocks away gives 0.25; a zero-length step
        // with a hit gives 0.
        double block = cover.m_6662_() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY
                : (segment == 0 ? 0 : Math.min(1, position.m_82554_(cover.m_82450_()) / segment));
        if (kind == PianoCharge.Kind.EIGHTHS || block == 0) {
            return block;
        }
        AABB bounds = new AABB(position, to).m_82400_(kind.radius + CONTACT_MARGIN);
        // The lower corner goes one block down so shapes rising from the block under the bounds
        // into them are also tested.
        BlockPos minimum = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_).m_7495_();
        BlockPos maximum = BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_);
        CollisionContext context = CollisionContext.m_82750_(owner);
        PianoCharge.Point start = point(position);
        PianoCharge.Point finish = point(to);
        for (BlockPos pos : BlockPos.m_121940_(minimum, maximum)) {
            if (!level.m_46805_(pos)) {
                continue;
            }
            VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, context);
            if (shape.m_83281_()) {
                continue;
            }
            for (AABB boxAABB : shape.m_83299_()) {
                AABB world = boxAABB.m_82338_(pos);
                if (!world.m_82381_(bounds)) {
                    continue;
                }
                // Uses the same width-aware contact test as for entities, keeping the earliest
                // fraction, and exits early on 0.
                block = Math.min(block, PianoCharge.firstContact(kind, start, finish, side, box(world)));
                if (block == 0) {
                    return 0;
                }
            }
        }
        return block;
    }

    private static BlockHitResult clip(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
    }

    private boolean canHit(LivingEntity target) {
        return target.m_9236_() == level && CombatTargetingService.canHarmIncludingNeutral(owner, target);
    }

    /**
     * True when a collider ray from the given point to the target's box center meets no block.
     */
    private boolean visible(Vec3 impact, LivingEntity target) {
        return clip(level, owner, impact, target.m_20191_().m_82399_())
                .m_6662_() == HitResult.Type.MISS;
    }

    private boolean damage(LivingEntity target, float multiplier) {
        return PianoComboService.damage(owner, target, weapon, baseDamage, multiplier, kind.damageName());
    }

    /**
     * Ends flight at the given point; an explosion may end the registration, in which case nothing
     * is broadcast.
     */
    private void stopAt(Vec3 reached) {
        if (TELL) {
            LOGGER.info("PIANO CHECK note {} stops {} out, {} above the wielder's feet (from {} along {})",
                    kind, String.format("%.2f", reached.m_82554_(owner.m_146892_())),
                    String.format("%.2f", reached.f_82480_ - owner.m_20186_()), origin, heading);
        }
        position = reached;
        // Only WHOLE notes explode; the longest freeze they cause becomes the burst's fermata
        // length and the radio pause.
        int fermataTicks = kind == PianoCharge.Kind.WHOLE ? explode(position) : 0;
        if (!registration.active()) {
            return;
        }
        flying = false;
        PianoService.pauseRadio(owner, fermataTicks);
        // Each hold reports its remaining ticks, its end time minus the current game time.
        List<PianoPackets.Fermata> fermatas = holds.entrySet().stream()
                .map(hold -> new PianoPackets.Fermata(hold.getKey().m_19879_(),
                        (int) (hold.getValue().until - level.m_46467_()))).toList();
        broadcast(new PianoPackets.NoteBurst(owner.m_19879_(), shot, kind.ordinal(), position.f_82479_,
                position.f_82480_, position.f_82481_, fermataTicks, fermatas, false));
        // With no holds there is nothing left to tick, so the flight ends without a clearing
        // packet.
        if (holds.isEmpty()) {
            finish(false);
        }
    }

    /**
     * Damages targets within 4.5 blocks of the center, scaled by blastDamage(distance), then slows
     * players, freezes eligible mobs or pushes the rest outward.
     */
    private int explode(Vec3 center) {
        int fermataTicks = 0;
        double radius = 4.5;
        AABB bounds = new AABB(center, center).m_82400_(radius + CONTACT_MARGIN);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, this::canHit)) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(center);
            double distance = offset.m_82553_();
            if (distance > radius || !canHit(target) || !visible(center, target)) {
                continue;
            }
            // Eligibility is read before damage and checked again afterwards, so a mob is frozen
            // only if it qualifies both before and after the hit.
            boolean stopControlled = !(target instanceof Player) && canFreeze(target);
            // Velocity is saved so a frozen mob's knockback from the hit can be reverted.
            Vec3 before = target.m_20184_();
            boolean alive = damage(target, PianoCharge.blastDamage(distance));
            if (!registration.active()) {
                break;
            }
            if (!alive || !canHit(target)) {
                continue;
            }
            if (target instanceof Player) {
                applyPlayerSlow(target);
            } else if (stopControlled && canFreeze(target)) {
                int ticks = PianoCharge.fermataTicks(BossTargetRules.isBoss(target));
                target.m_20256_(before); // undo the knockback the damage just applied
                // The hold ends at now plus the freeze ticks and stores the flat direction away
                // from the blast for the release push.
                holds.put(target, new Hold(level.m_46467_() + ticks, horizontal(offset)));
                AuthorityFreeze.hold(target, freeze);
                if (TELL) {
                    LOGGER.info("PIANO CHECK fermata {} {}", target.m_19879_(), ticks);
                }
                fermataTicks = Math.max(fermataTicks, ticks);
                continue;
            }
            if (!AuthorityFreeze.frozen(target)) {
                PianoComboService.push(target, kind.push, kind.lift, horizontal(offset));
            }
        }
        return fermataTicks;
    }

    // Entities already frozen, in super armor, or carrying a player are never held.
    private static boolean canFreeze(LivingEntity target) {
        return !AuthorityFreeze.frozen(target) && !SuperArmor.active(target) && !carriesPlayer(target);
    }

    /**
     * Recurses through passengers, so a mount carrying a player anywhere in its stack counts.
     */
    private static boolean carriesPlayer(Entity entity) {
        return entity instanceof Player || entity.m_20197_().stream().anyMatch(PianoNoteFlight::carriesPlayer);
    }

    /**
     * Gives Slowness amplifier 3 for 20 ticks unless one of amplifier 3 or higher is already
     * present.
     */
    private static void applyPlayerSlow(LivingEntity target) {
        MobEffectInstance current = target.m_21124_(MobEffects.f_19597_);
        if (current != null && current.m_19564_() >= 3) {
            return; // keep an equal or stronger slow already in place
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 3));
    }

    /**
     * Releases each hold once its time is up, or early when the target can no longer be hit or
     * carries a player.
     */
    private void tickHolds(long time) {
        var iterator = holds.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity target = entry.getKey();
            Hold hold = entry.getValue();
            boolean units = canHit(target) && !carriesPlayer(target);
            if (units && time < hold.until) {
                continue;
            }
            // Released in both cases; the outward push applies only to a valid target whose freeze
            // release reported success.
            boolean released = AuthorityFreeze.release(target, freeze);
            iterator.remove();
            if (units && released) {
                PianoComboService.push(target, kind.push, kind.lift, hold.away);
            }
        }
        if (holds.isEmpty()) {
            finish(false);
        }
    }

    /**
     * True asks clients to clear the note and any fermatas; a clear is sent only while still
     * flying or holding targets.
     */
    private void finish(boolean clientMustClear) {
        // Removing under both key and value makes repeated calls harmless: only the first one does
        // the cleanup.
        if (!LIVE.remove(shot, this)) {
            return;
        }
        registration.finish();
        List<PianoPackets.Fermata> fermatas = holds.keySet().stream()
                .map(target -> new PianoPackets.Fermata(target.m_19879_(), 0)).toList();
        for (LivingEntity target : holds.keySet()) {
            AuthorityFreeze.release(target, freeze);
        }
        holds.clear();
        if (clientMustClear && (flying || !fermatas.isEmpty())) {
            broadcast(new PianoPackets.NoteBurst(owner.m_19879_(), shot, kind.ordinal(),
                    position.f_82479_, position.f_82480_, position.f_82481_, 0, fermatas, true));
        }
    }

    /**
     * Ends every flight of this owner with a clearing packet.
     */
    static void clear(ServerPlayer owner) {
        if (LIVE.isEmpty()) {
            return;
        }
        for (PianoNoteFlight flight : List.copyOf(LIVE.values())) {
            if (flight.owner != owner) {
                continue;
            }
            flight.finish(true);
        }
    }

    /**
     * Ends this server's flights without sending packets.
     */
    static void stop(MinecraftServer server) {
        // Only flights belonging to the stopping server are finished.
        for (PianoNoteFlight flight : List.copyOf(LIVE.values())) {
            if (flight.level.m_7654_() != server) {
                continue;
            }
            flight.finish(false);
        }
    }

    private <M> void broadcast(M message) {
        double maximumDistance = VIEW_DISTANCE * VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            // The owner always receives the message, other players only within VIEW_DISTANCE, and
            // disconnected players never.
            if (!player.m_9232_() && (player == owner || player.m_20238_(position) <= maximumDistance)) {
                ModMessages.sendToPlayer(message, player);
            }
        }
    }

    /**
     * Drops the vertical part so pushes act only sideways.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.f_82479_, 0, vector.f_82481_);
    }

    private static PianoCharge.Point point(Vec3 vector) {
        return new PianoCharge.Point(vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    private static PianoCharge.Box box(AABB box) {
        return new PianoCharge.Box(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_,
                box.f_82293_);
    }

    /**
     * A frozen target's release time in game ticks and its release push direction.
     */
    private record Hold(long until, Vec3 away) {
    }

    /**
     * A target and the fraction of the current step where the note first touches it.
     */
    private record Contact(LivingEntity target, double fraction) {
    }
}
