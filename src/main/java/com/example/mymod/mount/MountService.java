/*
 * Summons, recalls, grants and lends each player's mount on the server, and registers the /fwmount
 * admin command. Lasting per-player state is read from and written to MountRoster, ACTIVE maps a
 * player's UUID to the one live mount entity, and WHISTLES holds the game tick at which a pending
 * second whistle note plays. A key press goes through pressed, which either settles the current
 * mount's errand or calls summon. summon looks for a spot with runIn, then nearSpot, both built on
 * ground, and spawns the entity before recording it in ACTIVE. Logout, death, dimension change and
 * server stop send the live mount home, while the tick handlers play delayed whistles and deliver
 * promised mounts.
 */
package com.example.mymod.mount;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.networking.ModMessages;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 坐骑的唤出、收回、授予与 /fwmount 指令。
 *
 * <p>玩家自己的状态（名录 / 生命 / 休息）在 {@link MountRoster} 里。活实体的引用只存在内存里 ——
 * 退出、死亡、换维度、停服一律收回。</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class MountService {

    private MountService() {}

    /** 玩家 → 他此刻在世界里的坐骑实体。 */
    private static final Map<UUID, MountEntity> ACTIVE = new HashMap<>();
    /** 玩家 → 第二声哨音该响的游戏刻。 */
    private static final Map<UUID, Long> WHISTLES = new HashMap<>();

    /**
     * Roster flag set once the rarest steed has arrived, so onPlayerTick does not promise it a
     * second time.
     */
    private static final String RAREST_ARRIVED = "rarest_arrived";

    /**
     * The switch expression has no default, so adding a MountKind constant will not compile until
     * it gets a case here.
     */
    public static EntityType<? extends MountEntity> type(MountKind kind) {
        return switch (kind) {
            case LITTLE_DAISY -> ModEntityTypes.MOUNT_LITTLE_DAISY.get();
            case RAREST_STEED -> ModEntityTypes.MOUNT_RAREST_STEED.get();
        };
    }

    @Nullable
    public static MountEntity active(ServerPlayer player) {
        // A recorded mount whose entity reports removed, or whose level differs from the player's,
        // is dropped from ACTIVE on this read and returned as null, so callers only ever receive a
        // mount they can act on.
        MountEntity e = ACTIVE.get(player.m_20148_());
        // 已移除 / 换了维度，就当它没有——只清引用
        if (e != null && (e.m_213877_() || e.m_9236_() != player.m_9236_())) {
            ACTIVE.remove(player.m_20148_());
            return null;
        }
        return e;
    }

    /** 若记录的仍是这匹，就清掉引用。 */
    static void forget(@Nullable UUID id, MountEntity e) {
        // Compares by identity, so a mount cleaning up after itself cannot erase a newer mount
        // already recorded for the same player; a null id does nothing.
        if (id != null && ACTIVE.get(id) == e) ACTIVE.remove(id);
    }

    // —— 键 ——————————————————————————————————————————————————

    /**
     * 坐骑键。唤 / 收是同一个键；若当下那匹正在办事，先按它的差事处理。
     */
    public static void pressed(ServerPlayer player) {
        // Reading through active clears a stale reference before the errand is checked.
        MountEntity cur = active(player);
        MountKind sel = MountRoster.of(player).selected();

        if (cur != null) {
            // Errands 2 and 3 end the method when the current mount is the selected kind; for any
            // other kind the mount is sent home and control leaves the switch to summon the
            // selection below.
            switch (cur.errand()) {
                case 2 -> {
                    if (cur.kind() == sel) {           // 同一匹：再吹一声，让它赶到
                        whistle(player);
                        // Passes the same flag that the final summon call below receives as its
                        // sprint argument.
                        cur.arrive(player.m_20142_());
                        return;
                    }
                    cur.goHome();
                }
                case 3 -> {
                    if (cur.kind() == sel) {
                        // 同一匹：重新唤出
                        summon(player, sel, false, /*fromArrival*/ false);
                        return;
                    }
                    cur.goHome();   // 要唤别的坐骑，先叫当下这匹回家
                }
                default -> {
                    cur.dismiss();
                    return;                       // 叫回来就到此为止，不再顺手再召唤一次
                }
            }
        }

        // Reached with no live mount, or after one was sent home; a null selection only shows an
        // action-bar message.
        if (sel == null) {
            tell(player, Component.m_237115_("message.fantasyweapons.mount.none"));
            return;
        }
        summon(player, sel, player.m_20142_(), /*fromArrival*/ false);
    }

    // —— 召唤 ——

    /**
     * 唤出坐骑。先找一处能沿地面跑到玩家身边的落点，找不到再就近放下。
     *
     * @param sprint      是否让它一到就奔跑
     * @param fromArrival 首次到来——从更远处跑来，且不吹哨
     */
    public static boolean summon(ServerPlayer player, MountKind kind, boolean sprint, boolean fromArrival) {
        MountRoster roster = MountRoster.of(player);
        MutableComponent daisy = Component.m_237115_(kind.nameKey());

        // Unowned kinds fail without any message, unlike the checks that follow.
        if (!roster.owns(kind)) return false;

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (roster.resting(kind, now)) {
            // Rounds the remaining ticks up to whole seconds: 45 ticks left gives (45 + 19) / 20 =
            // 3 seconds, and Math.max keeps the shown value at least 1.
            long secs = Math.max(1, (roster.restUntil(kind) - now + 19) / 20);
            tell(player, Component.m_237110_("message.fantasyweapons.mount.resting", daisy, secs));
            return false;
        }

        // 地牢维度里不能唤
        if (DungeonDimensions.isDungeon(level)) {
            tell(player, Component.m_237115_("message.fantasyweapons.mount.not_here"));
            return false;
        }

        // —— 骑乘、观战、睡觉、滑翔、飞行、被悬停或已死亡时不能唤 ——
        if (player.m_20159_() || player.m_5833_() || player.m_5803_()
            || player.m_21255_() || player.m_150110_().f_35935_
            || GravityHoldManager.isHeld(player) || !player.m_6084_()) {
            tell(player, Component.m_237115_("message.fantasyweapons.mount.busy"));
            return false;
        }

        MountEntity old = active(player);
        // The old mount is sent home before any spot is searched, so if a later step fails the
        // player is left with no mount.
        if (old != null) old.goHome();           // 一个玩家一头

        MountEntity mount = type(kind).m_20615_(level);
        if (mount == null) return false;

        // An arrival starts 14 blocks away and a normal call 12; runIn also tries 70% of each,
        // that is 9.8 or 8.4.
        Vec3 spot = fromArrival ? runIn(player, mount, 14.0) : runIn(player, mount, 12.0);
        boolean onPath = spot != null;
        // nearSpot does no pathfinding, so onPath stays false and the mount appears in place with
        // particles instead of running in.
        if (spot == null) spot = nearSpot(player, mount);
        if (spot == null) {
            tell(player, Component.m_237110_("message.fantasyweapons.mount.no_room", daisy));
            return false;
        }

        // 朝向：面朝玩家
        Vec3 to = player.m_20182_().m_82546_(spot);
        // Yaw comes from the vector toward the player: with the player 5 blocks along +z, atan2(5,
        // 0) is 90 degrees, and minus 90 gives yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90.0);
        mount.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        mount.m_5616_(yaw);
        // The same yaw is written through both calls and this field, so none of them starts out
        // different.
        mount.f_20883_ = yaw;

        // Binding happens before the entity is added and carries over the stored health; ACTIVE is
        // written only if the add succeeds.
        mount.bind(player, roster.health(kind));
        if (!level.m_7967_(mount)) return false;
        ACTIVE.put(player.m_20148_(), mount);

        // A first arrival comes silently; every other successful summon whistles.
        if (!fromArrival) whistle(player);

        if (onPath) {
            // On a reachable path it runs in, sprinting only when asked and not arriving; without
            // one it appears at the spot and still sprints if asked.
            mount.arrive(sprint && !fromArrival);
            mount.m_5496_(SoundEvents.f_11971_, 1.0f, 1.0f);
        } else {
            // 没有可达路径：就地冒出来
            level.m_8767_(ParticleTypes.f_123796_, spot.f_82479_, spot.f_82480_ + 0.6, spot.f_82481_,
                10, 0.5, 0.3, 0.5, 0.01);
            mount.m_5496_(SoundEvents.f_11971_, 0.8f, 1.0f);
            if (sprint) mount.arrive(true);
        }
        return true;
    }

    /** 吹哨：第一声。 */
    private static void whistle(ServerPlayer player) {
        // Plays the first note at pitch 1.6. The put below overwrites any pending tick, so each
        // player has at most one second note waiting in WHISTLES.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
            SoundEvents.f_12212_.m_203334_(), SoundSource.PLAYERS, 0.9f, 1.6f);
        // 3 tick 后响第二声（见 onServerTick）
        WHISTLES.put(player.m_20148_(), player.m_9236_().m_46467_() + 3);
    }

    // —— 授予 / 对外 ——

    /**
     * 授予。重复授予返回 false；{@code wake} 为真时发通告，否则只点亮成就。
     */
    public static boolean grant(ServerPlayer player, MountKind kind, boolean wake) {
        // A false result from MountRoster.grant means the kind is already owned, and nothing else
        // happens; both branches award the "mount/<id>" advancement, and only wake adds the chat
        // line.
        if (!MountRoster.of(player).grant(kind)) return false;
        if (wake) announce(player, kind); else
            com.example.mymod.YingJie.AdvancementHelper.awardAdvancementPath(
                player, "mount/" + kind.id);
        sync(player);
        return true;
    }

    /** 首次授予时的通告：点亮成就，说一句用哪个键唤它。 */
    private static void announce(ServerPlayer player, MountKind kind) {
        com.example.mymod.YingJie.AdvancementHelper.awardAdvancementPath(
            player, "mount/" + kind.id);
        // The key is a keybind component, so each client shows its own binding, not a fixed key
        // name.
        player.m_213846_(Component.m_237110_("message.fantasyweapons.mount.granted",
            Component.m_237115_(kind.nameKey()).m_130940_(ChatFormatting.GOLD),
            Component.m_237117_("key.fantasyweapons.mount").m_130940_(ChatFormatting.YELLOW)));
    }

    /** 把名录推给该玩家的客户端。 */
    public static void sync(ServerPlayer player) {
        // Sends a full snapshot built by MountStatePacket.of each time, never a partial update.
        ModMessages.sendToPlayer(MountStatePacket.of(player), player);
    }

    // —— 生命周期 ——（换界 / 死亡 / 退出 一律收回）

    private static void tell(ServerPlayer player, Component text) {
        // The true argument sends feedback to the action bar rather than chat.
        player.m_5661_(text, /*actionBar*/ true);
    }

    /** 收回当前坐骑（退出 / 死亡 / 换维度 / 指令）。 */
    private static void recall(ServerPlayer player) {
        // The reference is removed first, so the player is forgotten even when the entity is
        // already gone and goHome is skipped.
        MountEntity e = ACTIVE.remove(player.m_20148_());
        if (e != null && !e.m_213877_()) e.goHome();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout also drops a pending second whistle, because that player can no longer be looked
        // up.
        if (event.getEntity() instanceof ServerPlayer p) { recall(p); WHISTLES.remove(p.m_20148_()); }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login only pushes the roster to the client; no mount is spawned.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) recall(p);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) recall(p);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Iterates over a copy of the values, so changes to ACTIVE during goHome cannot disturb
        // the loop.
        for (MountEntity e : new ArrayList<>(ACTIVE.values())) {
            if (!e.m_213877_()) e.goHome();
        }
        ACTIVE.clear();
        WHISTLES.clear();
    }

    // —— 每服一拍 ——

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of each server tick and returns at once when no whistle is pending.
        if (event.phase != TickEvent.Phase.END || WHISTLES.isEmpty()) return;
        var server = event.getServer();
        Iterator<Map.Entry<UUID, Long>> it = WHISTLES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // Players no longer online are dropped without a note.
            if (p == null) { it.remove(); continue; }
            // Compares against the player's own level time, the clock that whistle used when
            // storing the tick; the second note is higher, at pitch 2.0.
            if (p.m_9236_().m_46467_() >= e.getValue()) {
                p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20188_(), p.m_20189_(),
                    SoundEvents.f_12212_.m_203334_(), SoundSource.PLAYERS, 0.9f, 2.0f);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Passes only when the counter modulo 100 equals 37, once per 100 ticks, so the
        // advancement lookup and entity scan below run rarely.
        if (player.f_19797_ % 100 != 37) return;

        MountRoster roster = MountRoster.of(player);

        // —— 首次通关后，最后一匹坐骑会找上门 ——
        if (!roster.owns(MountKind.RAREST_STEED) && roster.pendingArrival() == null
            && !roster.flag(RAREST_ARRIVED)
            && com.example.mymod.YingJie.AdvancementHelper.hasAdvancementPath(
                player, "boss_battles/gentleman_first_clear")) {
            // A promise is made only when the steed is unowned, nothing else is pending, the
            // arrival flag is unset and the boss advancement is held.
            roster.promise(MountKind.RAREST_STEED);
        }

        // Runs on every such pulse, so a blocked arrival is retried every 100 ticks until it
        // succeeds.
        tickArrival(player, roster);
    }

    /**
     * 待到来的坐骑：只在主世界、玩家活着且没在骑乘、没受伤、附近 16 格没有敌对怪时才到来。
     */
    private static void tickArrival(ServerPlayer player, MountRoster roster) {
        if (roster.pendingArrival() == null) return;
        ServerLevel level = player.m_284548_();

        if (level.m_46472_() != Level.f_46428_) return;   // 不是主世界
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()) return;
        if (player.f_20916_ > 0) return;                  // 刚受过伤
        if (active(player) != null) return;               // 已经有一匹了

        // Any Mob that implements Enemy inside the player's box grown by 16 blocks on each side
        // postpones the arrival.
        if (!level.m_6443_(Mob.class,
                player.m_20191_().m_82400_(16.0), e -> e instanceof Enemy).isEmpty()) return;

        arrive(player, roster.pendingArrival());
    }

    /** 坐骑到来：没有就先授予，唤不出来则撤回这次授予。 */
    public static void arrive(ServerPlayer player, MountKind kind) {
        MountRoster roster = MountRoster.of(player);

        // summon refuses unowned kinds, so ownership is granted first and taken back only if it
        // was granted here.
        boolean wasOwned = roster.owns(kind);
        if (!wasOwned) roster.grant(kind);

        if (!summon(player, kind, /*sprint*/ false, /*fromArrival*/ true)) {
            if (!wasOwned) roster.forget(kind);
            return;
        }

        // The promise is cleared only after a successful summon; on failure it stays for the next
        // pulse.
        roster.clearPending();
        if (kind == MountKind.RAREST_STEED) roster.setFlag(RAREST_ARRIVED);

        player.m_213846_(Component.m_237115_("message.fantasyweapons.mount.arrival." + kind.id)
            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The grant and advancement announcement appear only for a mount that was not owned
        // before.
        if (!wasOwned) announce(player, kind);
        sync(player);
    }

    // —— /fwmount ——

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // The suggestion list is built once, at registration, from every MountKind id.
        List<String> kinds = new ArrayList<>();
        for (MountKind k : MountKind.values()) kinds.add(k.id);

        // Every subcommand sits under a requirement that the source pass the level-2 permission
        // check.
        event.getDispatcher().register(Commands.m_82127_("fwmount")
            .requires(s -> s.m_6761_(2))

            .then(Commands.m_82127_("give")
                .then(Commands.m_82129_("mount", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(kinds, b))
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        MountKind kind = MountKind.byId(StringArgumentType.getString(ctx, "mount")).orElse(null);
                        // An unknown id returns 0 without any message.
                        if (kind == null) return 0;
                        // When the kind is already owned, grant does nothing, but the selection
                        // below still changes.
                        grant(p, kind, true);
                        MountRoster.of(p).select(kind);
                        sync(p);
                        return 1;
                    })))

            .then(Commands.m_82127_("select")
                .then(Commands.m_82129_("mount", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(kinds, b))
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        MountKind kind = MountKind.byId(StringArgumentType.getString(ctx, "mount")).orElse(null);
                        // Selecting requires ownership; otherwise 0 is returned.
                        if (kind == null || !MountRoster.of(p).owns(kind)) return 0;
                        MountRoster.of(p).select(kind);
                        sync(p);
                        return 1;
                    })))

            .then(Commands.m_82127_("arrive")
                .then(Commands.m_82129_("mount", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(kinds, b))
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().m_81375_();
                        MountKind kind = MountKind.byId(StringArgumentType.getString(ctx, "mount")).orElse(null);
                        if (kind == null) return 0;
                        // Recalls any live mount, then arrive grants the kind if needed and runs
                        // it in from afar, clearing any pending promise and setting the flag for
                        // the rarest steed.
                        recall(p);
                        arrive(p, kind);
                        return 1;
                    })))

            .then(Commands.m_82127_("heal")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    MountRoster roster = MountRoster.of(p);
                    for (MountKind kind : roster.ownedKinds()) {
                        // Setting rest to tick 0 ends any rest, and health returns to maxHealth
                        // for every owned kind.
                        roster.rest(kind, 0L);
                        roster.setHealth(kind, kind.maxHealth);
                    }
                    sync(p);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("\u5750\u9a0e\u5df2\u75ca\u7652"), false);
                    return 1;
                }))

            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    MountRoster roster = MountRoster.of(ctx.getSource().m_81375_());
                    StringBuilder b = new StringBuilder("\u5750\u9a0e\uff1a");
                    for (MountKind k : roster.ownedKinds()) {
                        // Each entry reads like "id* 12/20 35m": the star marks the selection, and
                        // health and distance are rounded to whole numbers.
                        b.append(' ').append(k.id).append(k == roster.selected() ? "*" : "")
                            .append(String.format(" %.0f/%.0f", roster.health(k), k.maxHealth))
                            .append(String.format(" %.0fm", roster.ridden(k)));
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_(b.toString()), false);
                    return 1;
                }))

            .then(Commands.m_82127_("reset")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // Recalls before wiping, so the live mount does not outlast its roster entry.
                    recall(p);
                    MountRoster.of(p).reset();
                    sync(p);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("\u5750\u9a0e\u540d\u9304\u5df2\u6e05\u7a7a"), false);
                    return 1;
                })));
    }

    // —— 落点 ——

    /**
     * 从玩家身后跑出来的点：沿 {@code facing+180} 先远后近、两边各偏一点，求沿地面真能跑到玩家脚下的第一处。
     * 最多试 4 次寻路；无一可达则 {@code null}。
     */
    @Nullable
    private static Vec3 runIn(ServerPlayer player, MountEntity mount, double distance) {
        ServerLevel level = player.m_284548_();
        // Points straight behind the player; candidate spots fan out around this direction.
        float backYaw = player.m_146908_() + 180.0f;
        int budget = 4;
        BlockPos origin = player.m_20183_();

        // 两挡距离，每挡试正后方及左右偏 35° / 70°
        for (double dist : new double[]{distance, distance * 0.7}) {
            for (float off : new float[]{0.0f, 35.0f, -35.0f, 70.0f, -70.0f}) {
                Vec3 dir = Vec3.m_82498_(0.0f, backYaw + off);
                Vec3 spot = ground(level, mount, player.m_20182_().m_82549_(dir.m_82490_(dist)), player.m_20186_());
                if (spot == null) continue;
                // The mount is placed at the candidate so the path below is computed from there to
                // the player's block, with accuracy 1.
                mount.m_6027_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                Path p = mount.m_21573_().m_7864_(origin, 1);
                if (p != null && p.m_77403_()) return spot;
                if (--budget == 0) return null;               // 寻路次数用完
            }
        }
        return null;
    }

    /**
     * 就近落点：2.5 / 3.5 格两圈，从身后起绕一圈找第一处站得下的地方。一圈都找不到，返回 {@code null}。
     */
    @Nullable
    static Vec3 nearSpot(ServerPlayer player, MountEntity mount) {
        // Tries 12 candidates, starting behind the player, then the sides, then straight ahead,
        // without pathfinding, and returns the first spot ground accepts.
        ServerLevel level = player.m_284548_();
        for (double dist : new double[]{2.5, 3.5}) {
            for (float off : new float[]{180.0f, 135.0f, -135.0f, 90.0f, -90.0f, 0.0f}) {
                Vec3 dir = Vec3.m_82498_(0.0f, player.m_146908_() + off);
                Vec3 spot = ground(level, mount, player.m_20182_().m_82549_(dir.m_82490_(dist)), player.m_20186_());
                if (spot != null) return spot;
            }
        }
        return null;
    }

    /**
     * (x,z) 上从 baseY+4 向下到 baseY-8，找第一处脚下实心、放得下坐骑身板且不碰液体的脚位；落不下返回 {@code null}。
     */
    @Nullable
    private static Vec3 ground(ServerLevel level, MountEntity mount, Vec3 around, double baseY) {
        // Example: baseY 64.3 gives top 68 and floor 56, so 13 heights are scanned from the
        // highest down.
        int x = (int) Math.floor(around.f_82479_);
        int z = (int) Math.floor(around.f_82481_);
        int top = (int) Math.floor(baseY) + 4;
        int floor = (int) Math.floor(baseY) - 8;

        for (int y = top; y >= floor; y--) {
            BlockPos below = new BlockPos(x, y - 1, z);
            // A block below with an empty collision shape cannot hold the mount, so that height is
            // skipped.
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) continue;   // 底下不实 → 悬空，不落

            Vec3 feet = new Vec3(x + 0.5, y, z + 0.5);
            // The mount's own dimensions are placed at the feet; the box must collide with nothing
            // and contain no liquid.
            AABB at = mount.m_6095_().m_20680_().m_20393_(feet);
            if (level.m_45756_(mount, at) && !level.m_46855_(at)) return feet;
        }
        return null;
    }

    // —— 借出 / 归还 ——

    public static boolean ridingOwn(ServerPlayer player, MountKind kind) {
        // True only when the vehicle is a MountEntity of this kind whose owner UUID equals the
        // player's.
        return player.m_20202_() instanceof MountEntity m
            && m.kind() == kind && player.m_20148_().equals(m.owner());
    }

    /** 玩家骑着自己的这匹时，让他下来并送它回家，返回其种类；否则 {@code null}。 */
    @Nullable
    public static MountKind lend(ServerPlayer player, MountKind kind) {
        if (!ridingOwn(player, kind)) return null;
        MountEntity mount = (MountEntity) player.m_20202_();
        // The player is dismounted before goHome, so the mount leaves without a rider.
        player.m_8127_();
        mount.goHome();
        return kind;
    }

    /** 在给定位置与朝向把这匹放回来（玩家还拥有它、它没在休息、当下也没有别的坐骑时）。 */
    public static void giveBack(ServerPlayer player, MountKind kind, Vec3 at, float yaw) {
        // Each failed condition returns silently; no whistle, no pathing, and ACTIVE stays
        // untouched unless the add below succeeds.
        if (player.m_213877_() || !player.m_6084_() || active(player) != null) return;
        MountRoster roster = MountRoster.of(player);
        if (!roster.owns(kind)) return;
        if (roster.resting(kind, player.m_284548_().m_46467_())) return;

        MountEntity mount = type(kind).m_20615_(player.m_284548_());
        if (mount == null) return;
        mount.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        mount.m_5616_(yaw);
        mount.f_20883_ = yaw;
        mount.bind(player, roster.health(kind));
        if (!player.m_284548_().m_7967_(mount)) return;
        ACTIVE.put(player.m_20148_(), mount);
    }
}
