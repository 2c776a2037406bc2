/*
 * Tracks per-player runtime state for a bow and turns its events into marks, teleport windows,
 * volleys and chain hits, with visual packets sent to clients. State lives in static maps keyed by
 * player UUID: marks with tick countdowns and appearance profiles, teleport timers, return anchors
 * and volley locks. onArrowHit opens a teleport window and may mark the struck entity, and
 * onServerTick counts marks and timers down, prunes locks, resends mark visuals and expires
 * anchors. fireVolley only fires after setVolleyLock has stored a lock that still passes
 * VolleyLock.valid. Logout clears one player's entries, and server stop clears them all.
 */
package com.example.mymod.Superlight;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightVisualPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SuperlightBowHandler {
    /**
     * Squared so it can be compared with squared distances without a root: 50 * 50 = 2500, a
     * 50-block reach.
     */
    private static final double MAX_TARGET_DISTANCE_SQR = 50.0 * 50.0;
    /**
     * 5 * 20 = 100 ticks, the lifetime of a ReturnState and the duration sent with its anchor.
     */
    private static final int RETURN_WINDOW_TICKS = 5 * 20;
    /**
     * Countdown started in onArrowHit; when it reaches zero onServerTick calls
     * SuperLightBowItem.clearTeleportData.
     */
    private static final int PASSAGE_WINDOW_TICKS = 40;
    /**
     * 200 ticks; also the upper clamp for the duration sent by sendMarkSync.
     */
    public static final int MARK_DURATION_TICKS = 10 * 20;
    private static final double IMPERIAL_VOLLEY_RADIUS = 16.0;
    /**
     * Owner UUID to marked entity UUID. An entry here goes with entries in markDurations and
     * markProfiles, and every path that removes one removes all three.
     */
    public static final Map<UUID, UUID> markedTargets = new HashMap<>();
    /**
     * Owner UUID to remaining ticks of the teleport window opened by the last bow arrow impact.
     */
    private static final Map<UUID, Integer> teleportTimers = new HashMap<>();
    /**
     * Owner UUID to remaining mark ticks. onServerTick counts it down and drops the whole mark at
     * zero.
     */
    public static final Map<UUID, Integer> markDurations = new HashMap<>();
    /**
     * Owner UUID to the appearance profile used for that mark's visuals.
     */
    private static final Map<UUID, Integer> markProfiles = new HashMap<>();
    /**
     * At most one pending return anchor per player. setMark, tryReturn, refreshAttunement and the
     * tick expiry remove it.
     */
    private static final Map<UUID, ReturnState> returnStates = new HashMap<>();
    /**
     * Holds locks made by setVolleyLock. A lock is removed by fireVolley, by the tick prune once
     * valid() fails, or by the clear paths.
     */
    private static final Map<UUID, VolleyLock> volleyLocks = new HashMap<>();

    /**
     * Snapshot of where and how the player was facing when a return became available, plus the
     * game time after which tryReturn refuses it.
     */
    private record ReturnState(
            ResourceKey<net.minecraft.world.level.Level> dimension,
            Vec3 position,
            float yaw,
            float pitch,
            long expiresAt,
            int visualProfile
    ) {
    }

    /**
     * Conditions captured when the lock starts, so valid() can tell whether the player still holds
     * the same bow in the same slot and level.
     */
    private record VolleyLock(
            ServerPlayer player,
            ServerLevel level,
            int slot,
            long started,
            int power
    ) {
        /**
         * Fails as soon as any one thing differs from when the lock started: the player, the
         * level, the selected slot, the held item, or the enchantment level stored as power. It
         * also fails once SuperlightLockWindow rejects the elapsed ticks.
         */
        boolean valid() {
            ItemStack stack = this.player.m_21205_();
            return this.player.m_6084_()
                    && !this.player.m_213877_()
                    && this.player.m_284548_() == this.level
                    && this.player.m_150109_().f_35977_ == this.slot
                    && stack.m_150930_(MyMod.SUPER_LIGHT.get())
                    && stack.getEnchantmentLevel(Enchantments.f_44988_) == this.power
                    && SuperlightLockWindow.accepts(this.level.m_46467_() - this.started);
        }

        /**
         * The arrow count depends on ticks held since started and on power, both passed to
         * SuperlightLockWindow.
         */
        int earnedArrows() {
            return SuperlightLockWindow.earnedArrows(this.level.m_46467_() - this.started, this.power);
        }
    }

    /**
     * A call with active false, a non-bow held stack or a player failing m_6084_ drops the lock.
     * Otherwise any existing lock is replaced, which restarts the timing at the current game time.
     */
    public static void setVolleyLock(ServerPlayer player, boolean active) {
        ItemStack stack = player.m_21205_();
        if (!active || !stack.m_150930_(MyMod.SUPER_LIGHT.get()) || !player.m_6084_()) {
            volleyLocks.remove(player.m_20148_());
            return;
        }
        ServerLevel level = player.m_284548_();
        volleyLocks.put(player.m_20148_(), new VolleyLock(
                player,
                level,
                player.m_150109_().f_35977_,
                level.m_46467_(),
                stack.getEnchantmentLevel(Enchantments.f_44988_)
        ));
    }

    public static void setMark(Player player, LivingEntity target) {
        // Uses the profile read from the stack returned by m_21205_.
        setMark(player, target, SuperlightAppearanceResolver.visualProfile(player.m_21205_()));
    }

    public static void setMark(Player player, LivingEntity target, int visualProfile) {
        // An invalid profile falls back to pack(0, 0, 0, 0) so clients never receive it.
        int profile = SuperlightAppearanceResolver.validProfile(visualProfile)
                ? visualProfile : SuperlightAppearanceResolver.pack(0, 0, 0, 0);
        // Replacing an existing entry retargets the mark and resets its countdown to the full 200
        // ticks.
        markedTargets.put(player.m_20148_(), target.m_20148_());
        markDurations.put(player.m_20148_(), MARK_DURATION_TICKS);
        markProfiles.put(player.m_20148_(), profile);
        // Marks and return anchors do not coexist: any pending return is dropped, its anchor
        // visual is cleared with reason 1, and tryReturn also refuses while a mark exists.
        if (returnStates.remove(player.m_20148_()) != null && player instanceof ServerPlayer sp)
            sendAnchorClear(sp, 1);
        if (player instanceof ServerPlayer sp)
            sendMarkSync(sp, target, profile, MARK_DURATION_TICKS);
    }

    public static void clearMark(Player player) {
        clearMark(player, 0);
    }

    /**
     * Removes the three mark entries and sends the clear packet even when no mark existed.
     */
    public static void clearMark(Player player, int reason) {
        markedTargets.remove(player.m_20148_());
        markDurations.remove(player.m_20148_());
        markProfiles.remove(player.m_20148_());
        sendMarkClear(player, reason);
    }

    /**
     * Returns null when no mark is recorded, when the entity is not found, or when it is not a
     * LivingEntity.
     */
    public static LivingEntity getMarkedTarget(Player player) {
        if (!markedTargets.containsKey(player.m_20148_()))
            return null;
        UUID targetId = markedTargets.get(player.m_20148_());
        Level level = player.m_9236_();
        // On a client level there is no lookup by UUID, so entities within 256 blocks of the
        // player's box are scanned for a matching UUID.
        if (level.f_46443_) {
            for (Entity e : level.m_45933_(player, player.m_20191_().m_82400_(256.0)))
                if (e.m_20148_().equals(targetId) && e instanceof LivingEntity living)
                    return living;
            return null;
        }
        Entity entity = ((ServerLevel) level).m_8791_(targetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    @SubscribeEvent
    public static void onArrowHit(ProjectileImpactEvent event) {
        // Only arrows owned by a Player and carrying the "mymod:from_superlight_bow" flag are
        // handled.
        if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow.m_19749_() instanceof Player player))
            return;
        if (!arrow.getPersistentData().m_128471_("mymod:from_superlight_bow"))
            return;
        if (player.m_9236_().f_46443_)
            return;
        HitResult result = event.getRayTraceResult();
        // Hits on the shooter's own legion members are turned into SKIP_ENTITY and nothing else
        // happens: no teleport window and no mark.
        if (result instanceof EntityHitResult hit && hit.m_82443_() instanceof LivingEntity target
                && LegionRelations.isOwnedLegionMember(player, target)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        // Any other impact, entity or block, opens a 40-tick teleport window at the hit location
        // and shows its anchor only to the shooter.
        SuperLightBowItem.setCanTeleport(player, result.m_82450_());
        teleportTimers.put(player.m_20148_(), PASSAGE_WINDOW_TICKS);
        if (player instanceof ServerPlayer sp)
            sendAnchor(sp, 0, SuperLightBowItem.landingPoint(result.m_82450_()), PASSAGE_WINDOW_TICKS,
                    arrow.getPersistentData().m_128451_("mymod:superlight_appearance_profile"));
        // Only the first hit while no mark resolves marks a target. Later hits do not retarget
        // until the mark expires, is cleared, or its entity cannot be found.
        if (result.m_6662_() == HitResult.Type.ENTITY && ((EntityHitResult) result).m_82443_() instanceof LivingEntity target && getMarkedTarget(player) == null) {
            setMark(player, target, arrow.getPersistentData().m_128451_("mymod:superlight_appearance_profile"));
        }
        // The arrow is always ended here once a non-legion impact is handled.
        arrow.m_146870_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each counter drops once per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        // Locks that fail valid() are pruned each tick, so fireVolley sees only locks that have
        // stayed valid.
        volleyLocks.values().removeIf(lock -> !lock.valid());
        // Iterates a copy of the keys because expired entries are removed from the map inside the
        // loop.
        for (UUID playerId : new ArrayList<>(markDurations.keySet())) {
            int remaining = markDurations.get(playerId) - 1;
            // A mark set to 200 reaches 0 on the 200th tick and is removed together with its
            // target and profile. The clear packet goes out only if the owner is online.
            if (remaining <= 0) {
                markedTargets.remove(playerId);
                markDurations.remove(playerId);
                markProfiles.remove(playerId);
                ServerPlayer owner = event.getServer().m_6846_().m_11259_(playerId);
                if (owner != null)
                    sendMarkClear(owner, 0);
            } else
                markDurations.put(playerId, remaining);
        }
        syncMarkEffects(event);
        if (event.phase == TickEvent.Phase.END && !teleportTimers.isEmpty()) {
            // The teleport countdown works the same way: 40 ticks, then the bow's teleport data is
            // cleared for an online player.
            for (UUID playerId : new ArrayList<>(teleportTimers.keySet())) {
                int remaining = teleportTimers.get(playerId) - 1;
                if (remaining <= 0) {
                    teleportTimers.remove(playerId);
                    ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
                    if (player != null)
                        SuperLightBowItem.clearTeleportData(player);
                } else
                    teleportTimers.put(playerId, remaining);
            }
        }
        if (!returnStates.isEmpty()) {
            // Uses the game time of the level from m_129783_. A state is removed once expiresAt is
            // strictly older than that time.
            long now = event.getServer().m_129783_().m_46467_();
            returnStates.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        }
    }

    private static void syncMarkEffects(TickEvent.ServerTickEvent event) {
        // Resync mark visuals only every 8 ticks
        if ((event.getServer().m_129783_().m_46467_() & 7L) != 0L)
            return;
        // Marks whose owner is offline, or whose target is missing or fails m_6084_, are skipped.
        // They stay in the maps until the countdown removes them.
        for (var entry : new ArrayList<>(markedTargets.entrySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null)
                continue;
            Entity entity = player.m_284548_().m_8791_(entry.getValue());
            if (entity instanceof LivingEntity target && target.m_6084_())
                sendMarkSync(player, target,
                        markProfiles.getOrDefault(entry.getKey(), SuperlightAppearanceResolver.pack(0, 0, 0, 0)),
                markDurations.getOrDefault(entry.getKey(), 0));
        }
    }

    /**
     * Kind 0 packet, sent around the target's position to a radius of 96. Because * binds tighter
     * than ^, the long field is the player's low UUID bits XOR (entity id * 2654435761). The
     * duration is clamped to 0..200.
     */
    private static void sendMarkSync(ServerPlayer player, LivingEntity target, int profile, int duration) {
        ModMessages.sendToAllAround(
                new SuperlightVisualPacket(0, player.m_20148_(),
                        target.m_19879_(), target.m_20182_(), target.m_20182_(), profile,
                        player.m_20148_().getLeastSignificantBits() ^ target.m_19879_() * 2654435761L,
                        Math.max(0, Math.min(MARK_DURATION_TICKS, duration))),
                player.m_9236_().m_46472_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), 96.0);
    }

    /**
     * Kind 1 packet centred on the owner. It has no target id (-1) and carries the reason in its
     * last field. Non-server players send nothing.
     */
    private static void sendMarkClear(Player player, int reason) {
        if (player instanceof ServerPlayer sp)
            ModMessages.sendToAllAround(
                    new SuperlightVisualPacket(1, sp.m_20148_(), -1,
                            sp.m_20182_(), sp.m_20182_(), 0, sp.m_9236_().m_46467_(), reason),
                    sp.m_9236_().m_46472_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 96.0);
    }

    public static void sendShotEffect(ServerPlayer player, LivingEntity target, boolean marked, int profile) {
        // Starts the beam 0.45 along the look vector from the value returned by m_146892_, shifted
        // down 0.28, and ends it at the target's mid-height.
        Vec3 origin = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45)).m_82492_(0.0, 0.28, 0.0);
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        var packet = new SuperlightVisualPacket(5, player.m_20148_(), target.m_19879_(), origin, targetPos, profile,
                player.m_9236_().m_46467_() * 31L + target.m_19879_(), marked ? 1 : 0);
        ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 128.0);
        // 9216 is 96 squared. When the target is more than 96 blocks from the shooter, the same
        // packet is also sent around the target to a radius of 64, so viewers near either end see
        // it.
        if (targetPos.m_82557_(player.m_20182_()) > 9216.0)
            ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(), targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 64.0);
    }

    /**
     * Kind 6 packet sent only to the owner. Duration goes in the long field and kind in the last
     * field: 0 for the arrow landing window, 1 for the return anchor.
     */
    private static void sendAnchor(ServerPlayer player, int kind, Vec3 position, int duration, int profile) {
        int safeProfile = SuperlightAppearanceResolver.validProfile(profile) ? profile
                : SuperlightAppearanceResolver.pack(0, 0, 0, 0);
        ModMessages.sendToPlayer(new SuperlightVisualPacket(
                6, player.m_20148_(), -1, position,
                position, safeProfile, duration, kind), player);
    }

    /**
     * Kind 7 packet that removes the owner's anchor visual; reason 1 is used when a return anchor
     * is dropped.
     */
    private static void sendAnchorClear(ServerPlayer player, int reason) {
        ModMessages.sendToPlayer(new SuperlightVisualPacket(
                7, player.m_20148_(), -1,
                player.m_20182_(), player.m_20182_(), 0, 0L, reason), player);
    }

    public static void fireVolley(ServerPlayer player, Map<Integer, Integer> markedCounts) {
        // Removes the lock before checking it, so one lock yields at most one volley even when the
        // checks fail.
        VolleyLock lock = volleyLocks.remove(player.m_20148_());
        if (lock == null || lock.player != player || !lock.valid())
            return;
        int totalArrows = lock.earnedArrows();
        if (totalArrows == 0)
            return;
        Level level = lock.level;
        // Base 5 plus attunement bonus plus 0.5 per level of the stored-as-power enchantment. For
        // example, level 4 with attunements 3 and 5 gives 5 + 2 + 2 = 9.
        float baseDamage = 5.0f + attunementDamageBonus(player);
        ItemStack source = player.m_21205_();
        // Falls back to the stack returned by m_21206_ when the first stack is not the bow. If
        // neither is the bow, the enchantment bonus is skipped.
        if (source.m_41720_() != MyMod.SUPER_LIGHT.get())
            source = player.m_21206_();
        if (source.m_41720_() == MyMod.SUPER_LIGHT.get()) {
            int powerLevel = source.getEnchantmentLevel(Enchantments.f_44988_);
            if (powerLevel > 0)
                baseDamage += powerLevel * 0.5f;
        }
        final float volleyDamage = baseDamage;
        float speedMulti = SuperLightBowItem.projectileSpeedMultiplier(player);
        final int volleyVisualProfile = SuperlightAppearanceResolver.visualProfile(source);
        List<LivingEntity> volleyTargets = new ArrayList<>();
        int assigned = 0;
        // Hands out arrows in the map's iteration order, capped by what is left. With 5 earned and
        // counts {A: 3, B: 4} in that order, A gets 3 and B gets 2. Invalid or missing targets get
        // none, and their share stays available for later entries.
        for (var entry : markedCounts.entrySet()) {
            if (assigned >= totalArrows)
                break;
            int volleyArrowCount = Math.min(entry.getValue(), totalArrows - assigned);
            if (volleyArrowCount < 1)
                continue;
            Entity target = level.m_6815_(entry.getKey());
            if (!isValidVolleyTarget(player, target))
                continue;
            LivingEntity living = (LivingEntity) target;
            for (int i = 0; i < volleyArrowCount; i++)
                volleyTargets.add(living);
            assigned += volleyArrowCount;
        }
        // Each arrow is scheduled with its index as delay, so arrows leave one step apart and the
        // sound pitch rises by 0.1 per arrow.
        for (int start = 0; start < volleyTargets.size(); start++) {
            final int delay = start;
            UUID targetId = volleyTargets.get(start).m_20148_();
            DelayedTaskScheduler.scheduleActivePlayerTask(player, delay, delayedPlayer -> {
                Entity delayed = delayedPlayer.m_284548_().m_8791_(targetId);
                // The target is looked up again and rechecked when the task runs, because it may
                // have died, moved away or left sight.
                if (!(delayed instanceof LivingEntity target) || !isValidVolleyTarget(delayedPlayer, target))
                    return;
                // Spawns into the level captured in the lock, not the delayed player's current
                // level.
                spawnSingleLightArrow(delayedPlayer, target, level, volleyDamage, speedMulti, false, 0.0f, 0, false, volleyVisualProfile);
                level.m_5594_(null, delayedPlayer.m_20183_(), SoundEvents.f_11687_,
                        SoundSource.PLAYERS, 0.5f, 1.2f + delay * 0.1f);
            });
        }
    }

    /**
     * Needs CombatTargetingService.canHarm, squared distance of at most 2500 (50 blocks) and a
     * true m_142582_ check from the player.
     */
    private static boolean isValidVolleyTarget(ServerPlayer player, Entity entity) {
        return entity instanceof LivingEntity target && CombatTargetingService.canHarm(player, target)
                && target.m_20280_(player) <= MAX_TARGET_DISTANCE_SQR
                && player.m_142582_(target);
    }

    /**
     * Clears only this class's maps. The bow's teleport data is cleared separately, as onLogout
     * does.
     */
    public static void clearRuntimeData(UUID playerId) {
        volleyLocks.remove(playerId);
        markedTargets.remove(playerId);
        teleportTimers.remove(playerId);
        markDurations.remove(playerId);
        markProfiles.remove(playerId);
        returnStates.remove(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SuperLightBowItem.clearTeleportData(event.getEntity());
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Online players' teleport data is cleared before the maps are emptied, so nothing carries
        // into the next server start.
        event.getServer().m_6846_().m_11314_().forEach(SuperLightBowItem::clearTeleportData);
        markedTargets.clear();
        teleportTimers.clear();
        markDurations.clear();
        markProfiles.clear();
        returnStates.clear();
        volleyLocks.clear();
    }

    private static void spawnSingleLightArrow(ServerPlayer player, LivingEntity target, Level level, float damage, float speedMultiplier, boolean delayedChain, float chainDamage, int chainPunchLevel, boolean venomChainEnabled, int visualProfile) {
        LightArrowEntity arrow = new LightArrowEntity((EntityType) ModEntityTypes.LIGHT_ARROW.get(), level);
        // Randomises the spawn point around the player: x moves by up to 0.4 either way, and
        // offsetZ adds half the player height plus up to 0.25 either way to the Y coordinate. A
        // value of 0.75 from m_188500_ gives offsetX 0.2.
        double offsetX = (player.m_217043_().m_188500_() - 0.5) * 0.8;
        double offsetZ = player.m_20206_() / 2.0f + (player.m_217043_().m_188500_() - 0.5) * 0.5;
        arrow.m_6034_(player.m_20185_() + offsetX, player.m_20186_() + offsetZ, player.m_20189_());
        arrow.m_5602_((Entity) player);
        arrow.setTarget(target);
        arrow.setDamage(damage);
        arrow.setSpeedMultiplier(speedMultiplier);
        arrow.setAppearanceProfile(visualProfile);
        // Only arrows from fireImperialVolley carry a delayed chain configuration.
        if (delayedChain)
            arrow.configureDelayedChain(chainDamage, chainPunchLevel, venomChainEnabled);
        level.m_7967_((Entity) arrow);
    }

    /**
     * Chain damage: 7 plus attunement bonus, plus 0.5 per level and a flat 0.5 when the level is
     * positive. Level 5 without attunements gives 7 + 2.5 + 0.5 = 10.
     */
    public static float superlightDamage(Player player, ItemStack source) {
        float damage = 7.0f + attunementDamageBonus(player);
        int powerLevel = source.getEnchantmentLevel(Enchantments.f_44988_);
        if (powerLevel > 0)
            damage += powerLevel * 0.5f + 0.5f;
        return damage;
    }

    public static void performChainAttack(Player player, LivingEntity primaryTarget, float primaryDamage, ItemStack source, boolean saveDamage) {
        // Does nothing on a client level, for a target failing m_6084_ or for the caster's own
        // legion member.
        if (player.m_9236_().f_46443_ || !primaryTarget.m_6084_()
                || LegionRelations.isOwnedLegionMember(player, primaryTarget))
            return;
        // Punch strength comes from the level of enchantment f_44989_ on the source stack.
        performChainAttack(player, primaryTarget, primaryDamage, source.getEnchantmentLevel(Enchantments.f_44989_), saveDamage,
                SuperlightAppearanceResolver.visualProfile(source));
    }

    private static void performChainAttack(Player player, LivingEntity primaryTarget, float primaryDamage, int punchLevel, boolean saveDamage, int visualProfile) {
        if (player instanceof ServerPlayer serverPlayer)
            TrainingGroundManager.recordCast(serverPlayer, "superlight.chain");
        List<LivingEntity> hitTargets = new ArrayList<>();
        hitTargets.add(primaryTarget);
        float damage = primaryDamage;
        // If the primary hit is refused or deals no damage, no chain follows.
        if (!dealDamageAndEffects(player, (Entity) player, primaryTarget, damage, punchLevel)) return;
        LivingEntity lastHit = primaryTarget;
        // Up to four jumps. Each picks the nearest valid unhit entity within 4 blocks of the last
        // one hit and stops early when none is found or a sanctuary check fails.
        for (int i = 0; i < 4; i++) {
            LivingEntity from = lastHit;
            List<LivingEntity> potentialTargets = player.m_9236_().m_6443_(LivingEntity.class, from.m_20191_().m_82400_(4.0), t -> isChainTarget(player, t) && !hitTargets.contains(t));
            Optional<LivingEntity> nearestTarget = potentialTargets.stream().min(Comparator.comparingDouble(t -> t.m_20280_((Entity) from)));
            if (nearestTarget.isEmpty()) break;
            LivingEntity nextTarget = nearestTarget.get();
            if (!DoriaSanctuaryRules.checkEntities(player, from, nextTarget).allowed())
                break;
            Vec3 lastPos = from.m_20182_().m_82520_(0.0, from.m_20206_() * 0.5, 0.0);
            Vec3 currentPos = nextTarget.m_20182_().m_82520_(0.0, nextTarget.m_20206_() * 0.5, 0.0);
            // Kind 2 packet drawing the arc between the two mid-heights, with the jump index in
            // its last field.
            ModMessages.sendToAllAround(
                    new SuperlightVisualPacket(2, player.m_20148_(),
                            nextTarget.m_19879_(), lastPos, currentPos, visualProfile,
                            player.m_9236_().m_46467_() * 7L + i * 31L + nextTarget.m_19879_(), i),
                    player.m_9236_().m_46472_(), from.m_20185_(), from.m_20186_(), from.m_20189_(), 64.0);
            // Unless saveDamage is set, each jump deals 70% of the previous one: 10, 7, 4.9, 3.43,
            // 2.401.
            if (!saveDamage)
                damage *= 0.7f;
            // A jump that fails to hurt ends the chain, and that entity is not added to
            // hitTargets.
            if (!dealDamageAndEffects(player, from, nextTarget, damage, punchLevel))
                break;
            hitTargets.add(nextTarget);
            lastHit = nextTarget;
        }
    }

    private static boolean dealDamageAndEffects(Player caster, Entity source, LivingEntity target, float damage, int punchLevel) {
        // Returns false, with no damage, knockback or sound, when the sanctuary rules refuse the
        // pair.
        if (!DoriaSanctuaryRules.checkEntities(caster, source, target).allowed())
            return false;
        boolean hurt;
        if (caster instanceof ServerPlayer serverPlayer) {
            // The scope is opened around the damage call and closed by try-with-resources even if
            // the call throws.
            try (TrainingDamageContext.Scope scope = TrainingDamageContext.push(serverPlayer, "superlight.chain")) {
                hurt = target.m_6469_(caster.m_269291_().m_269418_((Entity) null, (Entity) caster), damage);
            }
        } else {
            hurt = target.m_6469_(caster.m_269291_().m_269418_((Entity) null, (Entity) caster), damage);
        }
        if (!hurt)
            return false;
        if (punchLevel > 0) {
            // Knockback points away from the caster with horizontal strength punchLevel * 0.6, so
            // level 2 gives 1.2, plus a fixed 0.1 upward.
            Vec3 pushDirection = caster.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(-punchLevel * 0.6);
            target.m_5997_(pushDirection.f_82479_, 0.1, pushDirection.f_82481_);
        }
        caster.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7f, 1.8f);
        return true;
    }

    private static boolean isChainTarget(Player caster, LivingEntity target) {
        // Dead entities, the caster and owned legion members are excluded first.
        if (!target.m_6084_() || target == caster || LegionRelations.isOwnedLegionMember(caster, target))
            return false;
        // Other players qualify only when the caster is a server player whose server reports
        // m_129799_ as true and m_7099_ accepts that player.
        if (target instanceof Player otherPlayer)
            return caster instanceof ServerPlayer serverPlayer
                    && serverPlayer.m_20194_() != null
                    && serverPlayer.m_20194_().m_129799_() && serverPlayer.m_7099_(otherPlayer);
        // Any other entity qualifies only if it implements Enemy or is an EnderDragon.
        return target instanceof Enemy || target instanceof EnderDragon;
    }

    public static void activateTeleportAttunements(ServerPlayer player, ItemStack source, Vec3 landing) {
        // Only attunement 6 enables the return anchor and the follow-up volley.
        if (!SuperLightBowItem.hasAttunement(player, 6))
            return;
        long expiresAt = player.m_9236_().m_46467_() + RETURN_WINDOW_TICKS;
        int visualProfile = SuperlightAppearanceResolver.visualProfile(source);
        // Stores the landing point and current facing for tryReturn, replacing any earlier anchor.
        returnStates.put(player.m_20148_(), new ReturnState(player.m_9236_().m_46472_(),
                landing, player.m_146908_(), player.m_146909_(), expiresAt, visualProfile));
        player.m_5661_(Component.m_237115_("message.fantasyweapons.superlight.return_ready"), true);
        sendAnchor(player, 1, landing, RETURN_WINDOW_TICKS, visualProfile);
        // The anchor still applies without a server, but the follow-up volley is not scheduled.
        if (player.m_20194_() == null)
            return;
        ItemStack snapshot = source.m_41777_();
        // After a delay of 5 the volley fires only if the player still has attunement 6 at that
        // point.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 5L, delayedPlayer -> {
            if (SuperLightBowItem.hasAttunement(delayedPlayer, 6))
                fireImperialVolley(delayedPlayer, snapshot);
        });
    }

    private static void fireImperialVolley(ServerPlayer player, ItemStack source) {
        // Picks at most the 8 nearest chain targets within 16 blocks, sorted by squared distance
        // from the player.
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(IMPERIAL_VOLLEY_RADIUS), t -> isChainTarget(player, t)).stream().sorted(Comparator.comparingDouble(player::m_20280_)).limit(8L).toList();
        if (targets.isEmpty())
            return;
        // Same base formula as fireVolley: 5 plus attunement bonus plus 0.5 per level.
        float volleyDamage = 5.0f + attunementDamageBonus(player);
        int powerLevel = source.getEnchantmentLevel(Enchantments.f_44988_);
        if (powerLevel > 0)
            volleyDamage += powerLevel * 0.5f;
        // Each arrow carries a delayed chain using the superlightDamage value, the f_44989_ level
        // and attunement 1 as its venom flag.
        float chainDamage = superlightDamage(player, source);
        int chainPunchLevel = source.getEnchantmentLevel(Enchantments.f_44989_);
        boolean venomChainEnabled = SuperLightBowItem.hasAttunement(player, 1);
        float speedMultiplier = SuperLightBowItem.projectileSpeedMultiplier(player);
        int visualProfile = SuperlightAppearanceResolver.visualProfile(source);
        for (LivingEntity target : targets) {
            // Targets refused by the sanctuary rules get no arrow, but the volley sound still
            // plays once.
            if (!DoriaSanctuaryRules.checkEntities(player, (Entity) player, target).allowed())
                continue;
            spawnSingleLightArrow(player, target, player.m_9236_(), volleyDamage, speedMultiplier, true, chainDamage, chainPunchLevel, venomChainEnabled, visualProfile);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0f, 1.6f);
    }

    public static void scheduleDelayedChain(ServerPlayer player, LivingEntity firstTarget, float damage, int punchLevel, boolean venomChainEnabled, int visualProfile) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID targetId = firstTarget.m_20148_();
        ResourceKey<Level> dimension = firstTarget.m_9236_().m_46472_();
        // After a delay of 10 the chain runs only if the target's dimension still resolves, the
        // player is in that same level, and the target still passes m_6084_.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 10L, delayedPlayer -> {
            ServerLevel level = server.m_129880_(dimension);
            if (level == null || delayedPlayer.m_9236_() != level)
                return;
            Entity target = level.m_8791_(targetId);
            if (target instanceof LivingEntity living && living.m_6084_())
                performChainAttack(delayedPlayer, living, damage, punchLevel, venomChainEnabled, visualProfile);
        });
    }

    public static boolean tryReturn(ServerPlayer player) {
        // The state is removed first, so a refused return also uses up the anchor.
        ReturnState state = returnStates.remove(player.m_20148_());
        // Refused without attunement 6, after expiresAt, from another dimension, or while a mark
        // resolves to an entity.
        if (state == null || !SuperLightBowItem.hasAttunement(player, 6)
                || state.expiresAt() < player.m_9236_().m_46467_()
                || !player.m_9236_().m_46472_().equals(state.dimension())
                || getMarkedTarget(player) != null)
            return false;
        Vec3 previous = player.m_20182_();
        // Moves the player back to the stored position and restores the stored yaw and pitch.
        player.m_6021_(
                state.position().f_82479_,
                state.position().f_82480_,
                state.position().f_82481_);
        player.m_146922_(state.yaw());
        player.m_146926_(state.pitch());
        // Sends a kind 3 packet from the pre-teleport position to the anchor.
        sendTeleportEffect(player, previous, state.position(), state.visualProfile(), 1);
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11852_,
                SoundSource.PLAYERS,
                1.0f,
                1.35f);
        return true;
    }

    /**
     * Sends around the destination to a radius of 96. When the two points are more than 96 blocks
     * apart (9216 squared), the packet also goes around the start to a radius of 64.
     */
    public static void sendTeleportEffect(ServerPlayer player, Vec3 previous, Vec3 next, int profile, int kind) {
        var packet = new SuperlightVisualPacket(3, player.m_20148_(), -1,
                previous, next, profile, player.m_9236_().m_46467_(), kind);
        ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(), next.f_82479_, next.f_82480_, next.f_82481_, 96.0);
        if (previous.m_82557_(next) > 9216.0)
            ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(), previous.f_82479_, previous.f_82480_, previous.f_82481_, 64.0);
    }

    public static void refreshAttunement(ServerPlayer player) {
        // Drops a pending return once attunement 6 is gone, and clears the anchor visual only if
        // one existed.
        if (!SuperLightBowItem.hasAttunement(player, 6) && returnStates.remove(player.m_20148_()) != null)
            sendAnchorClear(player, 1);
    }

    /**
     * Attunements 3 and 5 add 1 each, so the bonus is 0, 1 or 2.
     */
    private static float attunementDamageBonus(Player player) {
        float bonus = 0.0f;
        if (SuperLightBowItem.hasAttunement(player, 3))
            bonus += 1.0f;
        if (SuperLightBowItem.hasAttunement(player, 5))
            bonus += 1.0f;
        return bonus;
    }
}
