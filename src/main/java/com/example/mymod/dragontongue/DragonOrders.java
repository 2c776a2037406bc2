package com.example.mymod.dragontongue;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server-side bookkeeping for the orders players have laid down or lent.
 *
 * An owner holds one of each order at a time — giving it again replaces it —
 * except bearer orders, which are one per kind per bearer.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonOrders {

    private DragonOrders() {}

    /** One laid down or worn order in the world. */
    private static final class Standing {
        final DragonOrder order;
        final UUID owner;
        /** The entity the order was laid on. */
        final UUID bearer;
        final ResourceKey<Level> dimension;
        final Vec3 at;
        /** Where the owner stood when the order was laid. */
        final Vec3 from;
        int energy;
        /** Booked outside the owner's 100-point reserve. */
        boolean free;
        final long ends;
        /** entity id → game time it may next be touched; key -1 holds the order's own cooldown. */
        final Map<Integer, Long> spared = new HashMap<>();
        /** Players who have been sent this standing's placement. */
        final Set<UUID> seen = new HashSet<>();

        Standing(DragonOrder order, ServerPlayer owner, LivingEntity bearer, Vec3 at, Vec3 from, long ends) {
            this.order = order;
            this.owner = owner.m_20148_();
            this.bearer = bearer.m_20148_();
            // The dimension is the owner's, not the bearer's. The tick ends the order once the
            // owner leaves it.
            this.dimension = owner.m_9236_().m_46472_();
            this.at = at;
            this.from = from;
            this.energy = order.energy;
            this.ends = ends;
        }

        /**
         * A missing entry, or a time already past, means the entity is not spared.
         */
        boolean spares(Entity entity, long now) {
            Long until = spared.get(entity.m_19879_());
            return until != null && now < until;
        }
    }

    private static final List<Standing> STANDING = new ArrayList<>();

    /** Set while Self-Rend deals its extra damage, so that damage does not set it off again. */
    private static boolean cutting;

    // ── Booking ─────────────────────────────────────────────────────────────────────

    /** The points of the owner's 100 taken by their booked orders. */
    public static int reserved(ServerPlayer owner) {
        // The cost is worked out fresh from each order's reserve on every call, so it follows the
        // owner's present state. Free orders add nothing.
        int sum = 0;
        for (Standing standing : STANDING) {
            if (!standing.owner.equals(owner.m_20148_())) continue;
            if (standing.free) continue;
            sum += DragonCasting.cost(owner, standing.order.reserve);
        }
        return sum;
    }

    /**
     * A friendly living thing the player's look is resting on.
     *
     * A block in the way cuts the look short.
     */
    @Nullable
    static LivingEntity friend(ServerPlayer player) {
        // The look reaches 32 blocks. Blocks that collide cut it short; fluids do not.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 far = eye.m_82549_(look.m_82490_(32.0));

        BlockHitResult block =
                player.m_9236_().m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) far = block.m_82450_();

        AABB box = player.m_20191_().m_82369_(look.m_82490_(32.0)).m_82400_(1.5);
        // Only players and owned creatures the player counts as friendly qualify. Each one's box
        // is grown by 0.45 for the hit test.
        EntityHitResult hit = ProjectileUtil.m_150175_(player.m_9236_(), player, eye, far, box,
                candidate -> candidate instanceof LivingEntity && candidate.m_6084_() && !candidate.m_5833_()
                        && (candidate instanceof Player || candidate instanceof OwnableEntity)
                        && CombatTargetingService.isFriendly(player, (LivingEntity) candidate), 0.45f);
        return hit == null ? null : hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private static Standing find(UUID owner, DragonOrder order, @Nullable UUID bearer) {
        for (Standing standing : STANDING) {
            if (!standing.owner.equals(owner) || standing.order != order) continue;
            if (bearer != null && !standing.bearer.equals(bearer)) continue;
            return standing;
        }
        return null;
    }

    /** The outcome of laying an order. */
    public enum Laid { LAID, NO_PLACE, NO_ROOM }

    /** Whether the order is already standing on this bearer or still fits in the player's 100. */
    static boolean room(ServerPlayer player, DragonOrder order, LivingEntity bearer) {
        // Giving an order again on the same bearer needs no more room, since it replaces the one
        // standing.
        if (find(player.m_20148_(), order, bearer.m_20148_()) != null) return true;
        return reserved(player) + DragonCasting.cost(player, order.reserve) <= 100.0F;
    }

    /** Lay an order, booked against the player's 100. */
    static Laid lay(ServerPlayer player, DragonOrder order, LivingEntity bearer, Vec3[] at) {
        return lay(player, order, bearer, at, false);
    }

    /**
     * {@code free} books the order outside the player's 100, so the reserve has no
     * say in it.
     */
    static Laid lay(ServerPlayer player, DragonOrder order, LivingEntity bearer, Vec3[] at, boolean free) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        // A placed order goes on the ground the player is looking at, not on the bearer.
        Vec3 spot;
        if (order.kind == DragonOrder.Kind.PLACE) {
            spot = DragonCasting.ground(player);
            if (spot == null) return Laid.NO_PLACE;
            if (order == DragonOrder.EARTH_REND) {
                // The rift always ends 11 blocks from the player, in the direction of the
                // chosen ground, or straight ahead if that is right at their feet.
                Vec3 heading = spot.m_82546_(player.m_20182_());
                // Flattening keeps the rift at the player's height whatever ground was picked.
                // Example: player at (0, 64, 0) and ground at (3, 60, 4) give heading (0.6, 0,
                // 0.8), so the rift ends at (6.6, 64, 8.8).
                heading = new Vec3(heading.f_82479_, 0, heading.f_82481_);
                // Below 0.01 squared, the ground is less than 0.1 blocks away sideways, too close
                // to give a direction.
                if (heading.m_82556_() < 0.01) {
                    heading = Vec3.m_82498_(0, player.m_146908_());
                } else {
                    heading = heading.m_82541_();
                }
                spot = player.m_20182_().m_82549_(heading.m_82490_(11.0));
            }
        } else if (order.kind == DragonOrder.Kind.WORLD) {
            // Not in dungeons, nor in dimensions that are not natural.
            if (DungeonDimensions.isDungeon(level) || !level.m_6042_().natural()) return Laid.NO_PLACE;
            spot = bearer.m_20182_();
        } else {
            spot = bearer.m_20182_();
        }
        // at is an out-parameter. It is filled before the room check, so callers get the spot even
        // when NO_ROOM comes back.
        at[0] = spot;

        // Bearer orders are matched per bearer. Every other kind is matched whatever it was laid
        // on, so there is one per owner.
        Standing existing = find(player.m_20148_(), order, order.kind == DragonOrder.Kind.BEARER ? bearer.m_20148_() : null);
        if (existing != null) {
            // A placed order given again is moved to the new ground.
            if (order.kind == DragonOrder.Kind.PLACE) {
                // The old standing is removed before the room check below, so its own reserve does
                // not count against the new one. If NO_ROOM follows, the old one stays removed.
                end(player.f_8924_, existing, true);
            } else if (order.timed()) {
                // A timed order given again starts over.
                end(player.f_8924_, existing, true);
            } else {
                // An untimed order given again is only refilled. It keeps its ground, end time and
                // free mark, and the room check is not made again.
                existing.energy = order.energy;
                sync(player);
                return Laid.LAID;
            }
        }
        if (!free && reserved(player) + DragonCasting.cost(player, order.reserve) > 100.0F) return Laid.NO_ROOM;

        // A timed order lives as many ticks as its energy. Any other order lapses after 12000
        // ticks, which is ten minutes at 20 ticks a second.
        long life = order.timed() ? order.energy : 12000L;
        Standing placed = new Standing(order, player, bearer, spot, player.m_20182_(), now + life);
        placed.free = free;
        STANDING.add(placed);

        if (order == DragonOrder.SKY_HALT && (level.m_46471_() || level.m_46470_())) {
            // Clears rain and thunder at once and keeps the sky clear for 6000 ticks.
            level.m_8606_(6000, 0, false, false);
        }
        // The rift's start is the same player position stored as from. The closeRift and caved
        // calls find it by that point.
        if (order == DragonOrder.EARTH_REND) DragonCasting.openRift(player, player.m_20182_(), spot, 0.9, now + life);

        sync(player);
        borne(level, bearer.m_20148_());
        return Laid.LAID;
    }

    /** Lift one off; false if there was nothing to lift. */
    static boolean dismiss(ServerPlayer player, DragonOrder order, @Nullable LivingEntity bearer) {
        // With no bearer given, a bearer order is looked for on the player themselves first, then
        // on anyone.
        Standing standing = find(player.m_20148_(), order,
                bearer == null ? (order.kind == DragonOrder.Kind.BEARER ? player.m_20148_() : null) : bearer.m_20148_());
        if (standing == null && bearer == null) standing = find(player.m_20148_(), order, null);
        if (standing == null) return false;
        end(player.f_8924_, standing, true);
        sync(player);
        // Lifting Earth-Return sends the player home by it.
        if (standing.order == DragonOrder.EARTH_RETURN) DragonReturns.home(player, standing.at);
        return true;
    }

    private static void end(MinecraftServer server, Standing standing, boolean remove) {
        // remove is false when the caller has already taken the standing out through an iterator.
        // A second removal there would break the loop.
        if (remove) STANDING.remove(standing);
        ServerLevel level = server.m_129880_(standing.dimension);
        // With the dimension unloaded, nobody is told, the rift is not closed and the bearer's
        // list is not resent.
        if (level == null) return;

        // The second argument marks the event's kind as used in this class: 0 for a spend, 1 for
        // an end, 2 for a placement.
        DragonPackets.OrderEvent event = new DragonPackets.OrderEvent(standing.order.ordinal(),
                1, -1, standing.at.f_82479_, standing.at.f_82480_, standing.at.f_82481_);
        ModMessages.sendToAllAround(event, standing.dimension, standing.at.f_82479_, standing.at.f_82480_, standing.at.f_82481_, 96.0);
        // Players who saw it but are now out of range are told directly.
        for (UUID id : standing.seen) {
            ServerPlayer seen = server.m_6846_().m_11259_(id);
            if (seen == null || seen.m_9236_() != level) continue;
            // 9216 is 96 squared. Players inside 96 blocks already got the broadcast above, so
            // only farther ones are sent it here.
            if (seen.m_20182_().m_82557_(standing.at) < 9216.0) continue;
            ModMessages.sendToPlayer(event, seen);
        }
        if (standing.order == DragonOrder.EARTH_REND) DragonCasting.closeRift(standing.owner, standing.from);
        borne(level, standing.bearer);
    }

    /** Tell everyone watching {@code bearer} which carried orders ride on them now. */
    private static void borne(ServerLevel level, UUID bearer) {
        Entity entity = level.m_8791_(bearer);
        // A bearer not loaded in this level gets no update.
        if (entity == null) return;
        DragonPackets.Borne packet = new DragonPackets.Borne(entity.m_19879_(), borneBy(bearer));
        if (entity instanceof ServerPlayer self) {
            ModMessages.sendToTrackingAndSelf(packet, self);
            // A player bearer is also told what others have lent them.
            lent(self);
        } else {
            ModMessages.sendToTrackingEntity(packet, entity);
        }
    }

    private static boolean carried(DragonOrder order) {
        return order.kind == DragonOrder.Kind.BEARER || order.kind == DragonOrder.Kind.AURA;
    }

    /** The ordinals of the carried orders riding on this bearer. */
    private static int[] borneBy(UUID bearer) {
        return STANDING.stream()
                .filter(standing -> standing.bearer.equals(bearer) && carried(standing.order))
                .mapToInt(standing -> standing.order.ordinal()).toArray();
    }

    /** Tell a player which carried orders other players have laid on them. */
    private static void lent(ServerPlayer bearer) {
        // Orders a player laid on themselves are left out. An owner who is offline is sent as -1.
        List<Standing> borrowed = STANDING.stream()
                .filter(standing -> standing.bearer.equals(bearer.m_20148_()))
                .filter(standing -> !standing.owner.equals(standing.bearer))
                .filter(standing -> carried(standing.order))
                .toList();

        int[] orders = new int[borrowed.size()];
        int[] energies = new int[borrowed.size()];
        int[] owners = new int[borrowed.size()];
        for (int i = 0; i < borrowed.size(); i++) {
            Standing standing = borrowed.get(i);
            orders[i] = standing.order.ordinal();
            energies[i] = standing.energy;
            ServerPlayer owner = bearer.f_8924_.m_6846_().m_11259_(standing.owner);
            owners[i] = owner == null ? -1 : owner.m_19879_();
        }
        ModMessages.sendToPlayer(new DragonPackets.Lent(orders, energies, owners), bearer);
    }

    /** A player starts tracking an entity: send them what it carries. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (STANDING.isEmpty() || !(event.getEntity() instanceof ServerPlayer watcher)) return;

        int[] carriedOrders = borneBy(event.getTarget().m_20148_());
        // An entity carrying nothing sends no packet, so the watcher keeps whatever list it had.
        if (carriedOrders.length <= 0) return;
        ModMessages.sendToPlayer(new DragonPackets.Borne(event.getTarget().m_19879_(), carriedOrders), watcher);
    }

    /** The owner's Earth Rend opened from {@code from} has caved in; drain it so the tick ends it. */
    static void caved(UUID owner, Vec3 from) {
        for (Standing standing : STANDING) {
            if (standing.order != DragonOrder.EARTH_REND || !standing.owner.equals(owner)) continue;
            // Matched by the rift's start within 0.1 blocks. Energy 0 lets the next tick end it.
            if (standing.from.m_82557_(from) < 0.01) standing.energy = 0;
        }
    }

    /**
     * Tell players near a placed order where it is.
     *
     * Checked repeatedly so that players who come near later are told too; each
     * player is sent a given order once.
     */
    private static void show(ServerLevel level, Standing standing) {
        if (standing.order.kind != DragonOrder.Kind.PLACE) return;
        for (ServerPlayer player : level.m_6907_()) {
            // 80 squared. Players beyond 80 blocks are not told until they come near.
            if (player.m_20182_().m_82557_(standing.at) > 80 * 80) continue;
            // add is false for a player already told, so each is sent the placement once.
            if (!standing.seen.add(player.m_20148_())) continue;
            ModMessages.sendToPlayer(new DragonPackets.OrderEvent(standing.order.ordinal(),
                    2, -1, standing.at.f_82479_, standing.at.f_82480_, standing.at.f_82481_,
                    standing.from.f_82479_, standing.from.f_82480_, standing.from.f_82481_), player);
        }
    }

    // ── Sync and the tick ───────────────────────────────────────────────────────────

    /** Send the owner their standing orders, and refresh what each other bearer was lent. */
    private static void sync(ServerPlayer owner) {
        List<Standing> mine = STANDING.stream().filter(s -> s.owner.equals(owner.m_20148_())).toList();
        int[] orders = new int[mine.size()];
        int[] energies = new int[mine.size()];
        int[] bearers = new int[mine.size()];
        for (int i = 0; i < mine.size(); i++) {
            Standing standing = mine.get(i);
            // Bit 8 marks a free order.
            orders[i] = standing.order.ordinal()
                    | (standing.free ? 256 : 0);
            energies[i] = standing.energy;
            // -1 when the bearer is not loaded in the owner's level.
            Entity entity = owner.m_284548_().m_8791_(standing.bearer);
            bearers[i] = entity == null ? -1 : entity.m_19879_();
        }
        ModMessages.sendToPlayer(new DragonPackets.Orders(orders, energies, bearers), owner);
        // The bearer may not be the owner, and is exactly who must be told they are lent.
        for (Standing standing : mine) {
            // Only other players who carry the order need their lent list refreshed.
            if (standing.bearer.equals(standing.owner)) continue;
            ServerPlayer bearer = owner.f_8924_.m_6846_().m_11259_(standing.bearer);
            if (bearer != null) lent(bearer);
        }
    }

    private static void spend(MinecraftServer server, Standing standing, @Nullable Entity reached, Vec3 at, int n) {
        // Energy drops even when no packet can be sent. n of 0 only shows the effect, without a
        // drain.
        standing.energy -= n;
        ServerLevel level = server.m_129880_(standing.dimension);
        if (level == null) return;
        ModMessages.sendToAllAround(new DragonPackets.OrderEvent(standing.order.ordinal(),
                0, reached == null ? -1 : reached.m_19879_(), at.f_82479_, at.f_82480_, at.f_82481_),
                standing.dimension, at.f_82479_, at.f_82480_, at.f_82481_, 64.0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at its end. With no orders standing there is nothing to do.
        if (event.phase != TickEvent.Phase.END || STANDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        List<ServerPlayer> owners = new ArrayList<>();

        var it = STANDING.iterator();
        while (it.hasNext()) {
            Standing standing = it.next();
            ServerPlayer owner = server.m_6846_().m_11259_(standing.owner);
            // end is called with remove false because the iterator has already removed the
            // standing.
            if (owner == null || !owner.m_6084_() || owner.m_9236_().m_46472_() != standing.dimension) {
                // The owner is gone, dead or elsewhere: the order lapses.
                it.remove();
                end(server, standing, false);
                // Owners are gathered first so each is synced once per tick, however many of their
                // orders changed.
                if (owner != null && !owners.contains(owner)) owners.add(owner);
                continue;
            }

            ServerLevel level = owner.m_284548_();
            long now = level.m_46467_();
            int before = standing.energy;

            // The bearer is looked up only in the owner's level. If it is unloaded or in another
            // dimension it is null, and the order ends below. This holds for every kind, placed
            // ones included.
            LivingEntity bearer = standing.bearer.equals(standing.owner) ? owner
                    : level.m_8791_(standing.bearer) instanceof LivingEntity living ? living : null;
            // watch runs before the end check, so an order acts in the tick it runs out. Energy
            // spent to 0 here ends it in that same tick.
            if (bearer != null && bearer.m_6084_()) watch(server, level, owner, bearer, standing, now);
            // show skips non-placed orders itself. Checking every 20 ticks lets players who come
            // near later still be told.
            if (now % 20 == 0) show(level, standing);

            if (standing.energy <= 0 || now >= standing.ends || bearer == null || !bearer.m_6084_()) {
                it.remove();
                end(server, standing, false);
                if (!owners.contains(owner)) owners.add(owner);
            } else if (standing.energy != before && !owners.contains(owner)) {
                owners.add(owner);
            }
        }
        // Owners whose orders changed or ended get a fresh list.
        owners.forEach(DragonOrders::sync);
    }

    // ── The orders themselves, written out ──────────────────────────────────────────

    private static List<LivingEntity> foes(ServerPlayer owner, Vec3 around, double reach, double inflate) {
        return DragonCasting.around(owner, around, reach, inflate);
    }

    /** Whether a thing off the ground is flying rather than simply falling. */
    private static boolean flies(LivingEntity entity) {
        // Anything on the ground counts as not flying, whatever kind it is.
        if (entity.m_20096_()) return false;
        return entity instanceof FlyingMob
                || entity instanceof FlyingAnimal
                || entity.m_21255_()
                || entity.m_20068_()
                || (entity instanceof Mob mob
                    && mob.m_21573_() instanceof FlyingPathNavigation);
    }

    private static void watch(MinecraftServer server, ServerLevel level, ServerPlayer owner,
                              LivingEntity bearer, Standing standing, long now) {
        switch (standing.order) {
            case SELF_BURN -> { /* Answered in hurt. */ }

            case ALL_HALT -> {
                // Halts foes around the owner.
                if (now % 2 != 0) return;
                for (LivingEntity foe : foes(owner, owner.m_20182_(), 3.0, 3.0)) {
                    if (standing.energy <= 0) break;
                    if (standing.spares(foe, now)) continue;
                    DragonCasting.halt(foe, 30);
                    // The same foe is halted again only after 200 ticks.
                    standing.spared.put(foe.m_19879_(), now + 10 * 20L);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case ALL_RETURN -> {
                if (now % 2 != 0) return;
                // Centred on the bearer, unlike the other All orders, which centre on the owner.
                for (LivingEntity foe : foes(owner, bearer.m_20182_(), 4.0, 3.0)) {
                    if (standing.energy <= 0) break;
                    if (standing.spares(foe, now)) continue;
                    // The cooldown is set before the attempt. A foe that could not be sent back
                    // still waits 60 ticks, and only a success drains energy.
                    standing.spared.put(foe.m_19879_(), now + 3 * 20L);
                    if (DragonReturns.back(owner, foe, 60, 0.0f, "dragon_tongue.order.all_return"))
                        spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case ALL_BURN -> {
                if (now % 5 != 0) return;
                for (LivingEntity foe : foes(owner, owner.m_20182_(), 4.0, 3.0)) {
                    if (standing.energy <= 0) break;
                    // Burning foes are skipped, so energy goes only to new fires.
                    if (foe.m_6060_()) continue;
                    if (standing.spares(foe, now)) continue;
                    foe.m_20254_(5);
                    standing.spared.put(foe.m_19879_(), now + 5 * 20L);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case ALL_HUSH -> {
                if (now % 40 != 0) return;
                for (LivingEntity foe : foes(owner, owner.m_20182_(), 6.0, 4.0)) {
                    if (standing.energy <= 0) break;
                    // There is no cooldown here. Every mob with a target drains 1 on each 40-tick
                    // pulse.
                    if (!(foe instanceof Mob mob) || mob.m_5448_() == null) continue;
                    DragonCasting.hush(level, foe, 40);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case ALL_FALL -> {
                // Brings flying foes near the owner down.
                if (now % 5 != 0) return;
                for (LivingEntity foe : foes(owner, owner.m_20182_(), 8.0, 12.0)) {
                    if (standing.energy <= 0) break;
                    if (!flies(foe)) continue;
                    if (standing.spares(foe, now)) continue;
                    DragonCasting.fall(owner, foe, 4.0f, DragonSentence.ALL_FALL);
                    standing.spared.put(foe.m_19879_(), now + 60L);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case EARTH_BURN -> {
                if (now % 10 != 0) return;
                // Drains once per pulse while anything stands in it.
                List<LivingEntity> inside = foes(owner, standing.at, 3.0, 3.0);
                // No energy check in the loop: every foe inside is burned each pulse, and the
                // whole pulse costs 1.
                for (LivingEntity foe : inside) {
                    UnifiedDamageService.deal(owner, foe, DragonCasting.magic(owner), 2.0f,
                            "dragon_tongue.order.earth_burn", false);
                    foe.m_20254_(2);
                }
                if (!inside.isEmpty()) standing.energy--;
            }

            case EARTH_HALT -> {
                if (now % 2 != 0) return;
                for (LivingEntity foe : foes(owner, standing.at, 3.0, 3.0)) {
                    if (standing.energy <= 0) break;
                    if (standing.spares(foe, now)) continue;
                    DragonCasting.halt(foe, 60);
                    // A halted foe is spared for 400 ticks, so one crossing costs 1.
                    standing.spared.put(foe.m_19879_(), now + 400L);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case EARTH_REND -> {
                if (now % 2 != 0) return;
                Vec3 from = standing.from;
                Vec3 to = standing.at;
                Vec3 along = to.m_82546_(from);
                double length = along.m_82553_();
                // Keeps the division below from going by zero when the ends coincide.
                if (length < 0.1) return;
                along = along.m_82490_(1.0 / length);
                Vec3 mid = from.m_82549_(along.m_82490_(length * 0.5));
                // The search circle covers the whole rift from its middle: for length 11 it
                // reaches 6.5 blocks, which is half the length plus 1.
                for (LivingEntity foe : foes(owner, mid, length * 0.5 + 1.0, 3.0)) {
                    if (standing.energy <= 0) break;
                    if (standing.spares(foe, now)) continue;
                    Vec3 to2 = foe.m_20182_().m_82546_(from);
                    // As laid, from and at share a height, so along is flat: p is how far the foe
                    // is along the rift from its start, and d how far off its line, both in the XZ
                    // plane. For an 11-block rift, p must fall between 0.5 and 11, and a foe 0.6
                    // wide is hit within 0.9 + 0.3 = 1.2 of the line.
                    double p = to2.f_82479_ * along.f_82479_ + to2.f_82481_ * along.f_82481_;
                    double d = Math.abs(to2.f_82479_ * along.f_82481_ - to2.f_82481_ * along.f_82479_);
                    // Only those inside the rift's strip are hit.
                    if (p < 0.5) continue;
                    if (p > length) continue;
                    if (d > 0.9 + foe.m_20205_() * 0.5) continue;
                    UnifiedDamageService.deal(owner, foe, DragonCasting.magic(owner),
                            9.0f, "dragon_tongue.order.earth_rend", false);
                    // Lifts the foe at 0.75 and keeps 30% of its sideways speed. hurtMarked sends
                    // the new motion to clients.
                    foe.m_20334_(foe.m_20184_().f_82479_ * 0.3, 0.75, foe.m_20184_().f_82481_ * 0.3);
                    foe.f_19864_ = true;
                    standing.spared.put(foe.m_19879_(), now + 40L);
                    spend(server, standing, foe, foe.m_20182_(), 1);
                }
            }

            case EARTH_FALL -> {
                if (now % 5 != 0) return;

                List<LivingEntity> inside = foes(owner, standing.at, 3.0, 12.0);
                // Both effects last 12 ticks and are renewed every 5 ticks while the foe stays
                // inside. They stop soon after it leaves.
                for (LivingEntity foe : inside) {
                    // Slowed and unable to jump while inside.
                    foe.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 12, 3, false, false, true));
                    foe.m_7292_(new MobEffectInstance(
                            MobEffects.f_19603_, 12, 128, false, false, false));
                    // Anything flying is brought down.
                    if (flies(foe) && !standing.spares(foe, now)) {
                        DragonCasting.fall(owner, foe, 4.0f, DragonSentence.ALL_FALL);
                        standing.spared.put(foe.m_19879_(), now + 60L);
                        // Shows the strike without draining. Each occupied pulse costs a flat 5
                        // instead.
                        spend(server, standing, foe, foe.m_20182_(), 0);
                    }
                }
                // Energy may go below zero here. The tick ends the order at any value of 0 or
                // less.
                if (!inside.isEmpty()) standing.energy -= 5;
            }

            case EARTH_WARD -> {
                // Blasts whatever steps on it; key -1 holds the cooldown between blasts.
                Long open = standing.spared.get(-1);
                // After a blast, nothing more fires for 40 ticks.
                if (now % 2 != 0 || open != null && now < open) return;
                // Blasts only when a foe is within 2.5 blocks of the ward.
                if (foes(owner, standing.at, 2.5, 3.0).isEmpty()) return;
                DragonWards.blast(owner, standing.at, 14.0f,
                        3.5f, "dragon_tongue.order.earth_ward");
                standing.spared.put(-1, now + 40L);
                spend(server, standing, null, standing.at, 1);
            }

            case SKY_WARD -> {
                // Strikes whoever is caught at most once every 30 ticks.
                if (now % 30 != 0) return;
                LivingEntity caught = DragonWards.under(owner, standing.at, 8.0);
                if (caught == null) return;
                UnifiedDamageService.deal(owner, caught, DragonCasting.magic(owner),
                        6.0f, "dragon_tongue.order.sky_ward", false);
                spend(server, standing, caught, caught.m_20182_().m_82520_(0, caught.m_20206_() * 0.5, 0), 1);
            }

            case SKY_REND -> {
                // Nothing to sweep — it is spent from the hit instead, in {@link #hurt}.
            }

            case SKY_BURN -> {
                if (now % 40 != 0) return;
                List<LivingEntity> around = foes(owner, standing.at, 7.0, 6.0);
                if (around.isEmpty()) return;
                // Strikes one foe in the area, picked at random.
                LivingEntity chosen = around.get(level.f_46441_.m_188503_(around.size()));
                DragonCasting.strike(owner, DragonSentence.SKY_BURN, chosen.m_20182_(),
                        10, 1.6f);
                spend(server, standing, null, chosen.m_20182_(), 1);
            }

            case SKY_HALT -> {
                // Every 100 ticks, any rain that started again is cleared.
                if (now % 100 == 0 && (level.m_46471_() || level.m_46470_()))
                    level.m_8606_(6000, 0, false, false);
                // Energy is set to the ticks left, at least 1, so it is the end time, not energy,
                // that ends the order. Example: 1500 ticks before the end, the energy reads 1500.
                if (now % 200 == 0) standing.energy = (int) Math.max(1, standing.ends - now);
            }

            case SELF_HALT -> {
                // Keeps the bearer under Resistance.
                if (now % 40 == 0) {
                    MobEffectInstance resistance = bearer.m_21124_(MobEffects.f_19606_);
                    // Checked every 40 ticks, so the 70-tick mark renews Resistance before it runs
                    // out. With 69 ticks left, the next check still finds 29. A stronger
                    // Resistance is left alone.
                    if (resistance == null || resistance.m_19564_() == 0 && resistance.m_19557_() < 70) {
                        bearer.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, true, false, true));
                    }
                }
                // Energy shows the time left.
                if (now % 200 == 0) standing.energy = (int) Math.max(1, standing.ends - now);
            }

            case COMERS_HALT, COMERS_BURN, COMERS_FALL, COMERS_WARD -> {
                // Projectiles coming at the owner.
                for (Projectile arrow : DragonCasting.comers(owner, 3.5)) {
                    if (standing.energy <= 0) break;
                    if (standing.spares(arrow, now)) continue;
                    // A projectile is handled once. The next 200 ticks skip it even if it is still
                    // coming.
                    standing.spared.put(arrow.m_19879_(), now + 10 * 20L);
                    switch (standing.order) {
                        case COMERS_HALT -> DragonCasting.hold(arrow, now + 30L, false);
                        case COMERS_BURN -> {
                            // Also burns whoever shot it.
                            DragonCasting.hold(arrow, now + 4L, true);
                            if (arrow.m_19749_() instanceof LivingEntity shooter && shooter != owner
                                    && CombatTargetingService.canHarm(owner, shooter)) {
                                shooter.m_20254_(5);
                                UnifiedDamageService.deal(owner, shooter, DragonCasting.magic(owner),
                                        4.0f, "dragon_tongue.order.comers_burn", false);
                                // Marks the shooter without draining. The projectile's own spend
                                // below is the one that costs 1.
                                spend(server, standing, shooter, shooter.m_20182_(), 0);
                            }
                        }
                        case COMERS_WARD -> DragonWards.turn(owner, arrow);
                        default -> {
                            // Fall: straight down.
                            arrow.m_20334_(0, -1.6, 0);
                            arrow.f_19864_ = true;
                        }
                    }
                    spend(server, standing, arrow, arrow.m_20182_(), 1);
                }
                return;
            }
        }
    }

    // ── Reactions ───────────────────────────────────────────────────────────────────

    private static List<Standing> borne(LivingEntity bearer, DragonOrder order) {
        // Orders already at 0 energy are skipped. A new list is returned, so callers may change
        // the standings while walking it.
        List<Standing> found = new ArrayList<>();
        for (Standing standing : STANDING) {
            if (standing.order != order) continue;
            if (!standing.bearer.equals(bearer.m_20148_())) continue;
            if (standing.energy <= 0) continue;
            found.add(standing);
        }
        return found;
    }

    @Nullable
    private static ServerPlayer owner(MinecraftServer server, Standing standing) {
        return server.m_6846_().m_11259_(standing.owner);
    }

    /** Something was hurt. The bearer may have done it, or been done to. */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (STANDING.isEmpty()) return;
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getAmount() <= 0.0f) return;

        LivingEntity entity = event.getEntity();
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;
        Entity cause = event.getSource().m_7640_();
        LivingEntity struck = event.getSource().m_7639_() instanceof LivingEntity who ? who : null;

        // A direct hit: the attacker is also the direct cause.
        boolean melee = struck != null && cause == struck;
        long now = entity.m_9236_().m_46467_();

        if (melee) {
            // Self-Burn sets the attacker alight and hurts them.
            for (Standing standing : borne(entity, DragonOrder.SELF_BURN)) {
                ServerPlayer owner = owner(server, standing);
                // An owner who hits the bearer is not burned by their own order.
                if (owner == null || struck == owner) continue;
                struck.m_20254_(6);
                UnifiedDamageService.deal(owner, struck, DragonCasting.magic(owner),
                        4.0f, "dragon_tongue.order.self_burn", false);
                spend(server, standing, struck, struck.m_20182_(), 1);
            }
        }

        // The cutting check keeps Self-Rend's extra damage from breaking Self-Hush or adding
        // another Self-Rend to itself.
        if (struck != null && !cutting) {
            // Attacking breaks the attacker's own Self-Hush.
            for (Standing standing : borne(struck, DragonOrder.SELF_HUSH)) standing.energy = 0;

            if (melee) for (Standing standing : borne(struck, DragonOrder.SELF_REND)) {
                ServerPlayer owner = owner(server, standing);
                if (owner == null) continue;
                // Adds 40% of the blow as further damage.
                cutting = true;
                try {
                    UnifiedDamageService.deal(owner, entity, DragonCasting.magic(owner),
                            event.getAmount() * 0.4f, "dragon_tongue.order.self_rend", true);
                } finally {
                    cutting = false;
                }
                spend(server, standing, entity, entity.m_20182_(), 1);
            }
        }

        // Sky-Rend strikes whoever hurts its owner, or a friendly player, near it.
        if (struck == null || !struck.m_6084_()) return;
        // Loops over a copy so that changes made to STANDING by the calls inside do not break the
        // loop.
        for (Standing standing : new ArrayList<>(STANDING)) {
            if (standing.order != DragonOrder.SKY_REND || standing.energy <= 0) continue;
            if (standing.dimension != entity.m_9236_().m_46472_()) continue;
            ServerPlayer owner = owner(server, standing);
            if (owner == null || struck == owner) continue;
            if (standing.spares(struck, now)) continue;
            boolean mine = entity == owner;
            boolean ally = entity instanceof Player && CombatTargetingService.isFriendly(owner, entity);
            if (!mine && !ally) continue;
            if (!CombatTargetingService.canHarm(owner, struck)) continue;
            // Only within 24 blocks of where it was laid.
            if (struck.m_20182_().m_82557_(standing.at) > 24 * 24) continue;
            // The same attacker is struck at most once every 30 ticks.
            standing.spared.put(struck.m_19879_(), now + 30L);
            DragonCasting.strike(owner, DragonSentence.SKY_REND, struck.m_20182_(),
                    9, 2.5f);
            spend(server, standing, null, struck.m_20182_(), 1);
        }
    }

    /** Self-Halt keeps its bearer from being knocked back. */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (STANDING.isEmpty() || event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity().m_20194_() == null) return;
        // The whole knockback is cancelled, not reduced.
        if (!borne(event.getEntity(), DragonOrder.SELF_HALT).isEmpty()) event.setCanceled(true);
    }

    /** The bearer landed. With Self-Fall they take no fall damage and hurt everything around them instead. */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (STANDING.isEmpty() || event.getEntity().m_9236_().f_46443_) return;
        // Falls shorter than 3.5 blocks keep their usual damage and set nothing off.
        if (event.getDistance() < 3.5f) return;

        LivingEntity entity = event.getEntity();
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;

        for (Standing standing : borne(entity, DragonOrder.SELF_FALL)) {
            ServerPlayer owner = owner(server, standing);
            if (owner == null) continue;

            // Example: a 10-block fall deals 12, and any fall of about 16.7 blocks or more deals
            // the cap of 20.
            float damage = Math.min(20.0f, event.getDistance() * 1.2f);
            // A multiplier of 0 cancels the bearer's own fall damage.
            event.setDamageMultiplier(0.0f);
            for (LivingEntity caught : foes(owner, entity.m_20182_(), 4.0, 3.0)) {
                if (caught == entity) continue;
                UnifiedDamageService.deal(owner, caught, DragonCasting.magic(owner), damage,
                        "dragon_tongue.order.self_fall", false);
                caught.m_20256_(caught.m_20184_().m_82520_(0, 0.45, 0));
                caught.f_19864_ = true;
            }
            spend(server, standing, entity, entity.m_20182_(), 1);
            // Only the first Self-Fall on the bearer acts and is spent.
            return;
        }
    }

    /** Self-Hush keeps mobs from choosing its bearer as a target. */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (STANDING.isEmpty() || event.getNewTarget() == null) return;
        if (event.getEntity().m_9236_().f_46443_) return;

        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) return;
        long now = event.getEntity().m_9236_().m_46467_();

        for (Standing standing : borne(event.getNewTarget(), DragonOrder.SELF_HUSH)) {
            // The target change is cancelled even when the cooldown below keeps the order from
            // draining.
            event.setCanceled(true);
            // Each mob drains it at most once per 100 ticks.
            if (standing.spares(event.getEntity(), now)) return;
            standing.spared.put(event.getEntity().m_19879_(), now + 100L);
            spend(server, standing, event.getEntity(), event.getEntity().m_20182_(), 1);
            return;
        }
    }

    /** The bearer died. Every order riding on them ends with them. */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (STANDING.isEmpty() || event.getEntity().m_9236_().f_46443_) return;
        // Only the energy is zeroed. The tick then removes these standings and sends their end.
        for (Standing standing : STANDING) {
            if (standing.bearer.equals(event.getEntity().m_20148_()))
                standing.energy = 0;
        }
    }

    /** A player's orders end when they log out. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MinecraftServer server = event.getEntity().m_20194_();
        // Iterator, so standings can be removed while looping.
        var mine = STANDING.iterator();
        while (mine.hasNext()) {
            Standing standing = mine.next();
            if (!standing.owner.equals(event.getEntity().m_20148_())) continue;
            mine.remove();
            // Without a server, the standings are dropped without any end notice.
            if (server != null) end(server, standing, false);
        }
    }
}
