/*
 * A sword item whose right click either throws a golden spear or, when the stack holds a signpost
 * owned by the player using it, teleports that player beside the marked entity and strikes it.
 * Per-stack state lives in the stack's NBT: a "Unique" marker, radiance, a random instance id, the
 * signpost target, timer and owner, and the length of the last cooldown. The inventory tick
 * creates missing tags, refreshes radiance capacity, expires stale signposts and sends radiance to
 * the client only when it changed. Spear throws, pursuits and signpost expiry all start their
 * cooldown through startCooldown, which records the length so reduceCooldown can later shorten it
 * in proportion.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.GoldenRush.client.GoldenRushPoses;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncRadiancePacket;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class GoldenRushItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:golden_rush";

    public GoldenRushItem(Properties props) {
        super(GoldenRushTier.INSTANCE, 3, -2.0F, props);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(GoldenRushPoses.EXTENSIONS);
    }

    // ══════════════════════════════════════════════════════════════
    // Virtual durability
    // ══════════════════════════════════════════════════════════════

    @Override public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }

    // ══════════════════════════════════════════════════════════════
    // Inventory tick — unique tag + radiance init
    // ══════════════════════════════════════════════════════════════

    @Override
    public void m_6883_(ItemStack itemStack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(itemStack, level, entity, slot, isSelected);
        // Checking for a tag first means the "Unique" marker is read only from a stack that has
        // one; it is written only when missing.
        if (!itemStack.m_41782_() || !itemStack.m_41783_().m_128441_("Unique")) {
            itemStack.m_41784_().m_128359_("Unique", "golden_rush");
        }
        // Radiance is seeded with 0 only when absent, so an existing value survives every tick.
        if (!itemStack.m_41784_().m_128441_("mymod:radiance")) {
            itemStack.m_41784_().m_128405_("mymod:radiance", 0);
        }

        // Refresh dynamic radiance capacity
        if (entity instanceof Player player && !level.f_46443_) {
            // Server side only; the returned flag is kept so the inventory update further down
            // runs only when capacity really moved.
            boolean capacityChanged = RadianceHelper.refreshCapacity(itemStack, player);
            handleSignpostTimer(itemStack, level, player);
            // Sync radiance to the client while selected, only when it changed
            if (isSelected) {
                int cur = RadianceHelper.getRadiance(itemStack);
                int max = RadianceHelper.getMaxRadiance(itemStack);
                UUID instanceId = ensureInstanceId(itemStack);
                // The record's equality covers the instance id, so switching to another Golden
                // Rush with identical numbers still counts as a change and triggers a packet.
                RadianceSnapshot snapshot = new RadianceSnapshot(instanceId, cur, max);
                if (player instanceof ServerPlayer sp) {
                    // The tracker compares against the last snapshot stored for this player under
                    // this channel name.
                    if (PlayerSyncTracker.changed(player.m_20148_(), RADIANCE_SYNC_CHANNEL, snapshot)) {
                        ModMessages.sendToPlayer(new SyncRadiancePacket(instanceId, cur, max), sp);
                    }
                }
            }

            if (capacityChanged) {
                // A capacity change alters stack data that is not selected-slot specific, so the
                // player's inventory menu is told to send its changes.
                player.f_36095_.m_38946_();
            }
        }
    }

    /**
     * Record equality over all three fields is what decides whether a new sync packet is needed.
     */
    private record RadianceSnapshot(UUID stackId, int radiance, int capacity) {}
    private static final String RADIANCE_SYNC_CHANNEL = "golden_rush_radiance";

    private void handleSignpostTimer(ItemStack itemStack, Level level, Player player) {
        CompoundTag tag = itemStack.m_41784_();
        if (!tag.m_128441_(SIGNPOST_TIMER_KEY)) return;
        long timerEnd = tag.m_128454_(SIGNPOST_TIMER_KEY);
        // A stored value of 200 or less is taken as a duration rather than an absolute game time
        // and is converted once; e.g. 200 written at game time 5000 becomes 5200, while a negative
        // value is clamped to 0 and expires on this tick.
        if (timerEnd <= 200L) {
            timerEnd = level.m_46467_() + Math.max(0L, timerEnd);
            tag.m_128356_(SIGNPOST_TIMER_KEY, timerEnd);
        }

        // Only a present owner that differs from the ticking player counts; a stack with no owner
        // tag is not cleared by this test.
        boolean changedOwner = tag.m_128403_(SIGNPOST_OWNER_KEY)
                && !player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        // Expiry or a new holder drops the signpost and starts the full 200-tick right-click
        // cooldown.
        if (changedOwner || level.m_46467_() >= timerEnd) {
            clearSignpost(tag);
            startCooldown(itemStack, player, RIGHT_CLICK_COOLDOWN);
        }
    }

    /**
     * All three keys go together, so the right-click check never sees a target whose owner or
     * timer is missing.
     */
    private static void clearSignpost(CompoundTag tag) {
        tag.m_128473_(SIGNPOST_TARGET_KEY);
        tag.m_128473_(SIGNPOST_TIMER_KEY);
        tag.m_128473_(SIGNPOST_OWNER_KEY);
    }

    /**
     * The id is created once, on first need, and every later call returns the same stored UUID.
     */
    public static UUID ensureInstanceId(ItemStack itemStack) {
        CompoundTag tag = itemStack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        }
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Scans every inventory slot and matches both the item and the stored id; when nothing matches
     * it returns the empty-stack constant, never null.
     */
    public static ItemStack findOwnedStack(Player player, UUID instanceId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get()) || !stack.m_41782_()) continue;
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128403_(INSTANCE_ID_KEY) && instanceId.equals(tag.m_128342_(INSTANCE_ID_KEY))) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    // ══════════════════════════════════════════════════════════════
    // Tooltip
    // ══════════════════════════════════════════════════════════════

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int cur = RadianceHelper.getRadiance(stack);
        int max = RadianceHelper.getMaxRadiance(stack);
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.golden_rush.radiance", cur, max)
            .m_130940_(ChatFormatting.GOLD));
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.golden_rush");
    }

    // ══════════════════════════════════════════════════════════════
    // Visual animation control
    // ══════════════════════════════════════════════════════════════

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Comparing only slot and item keeps the per-tick NBT writes (radiance, timers) from
        // replaying the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override public boolean m_41465_() { return false; }
    @Override public boolean m_8120_(ItemStack stack) { return true; }

    // ══════════════════════════════════════════════════════════════
    // Right-click: throw spear or cast dash
    // ══════════════════════════════════════════════════════════════

    public static final int RIGHT_CLICK_COOLDOWN = 200;

    // NBT keys for signposted dash
    public static final String SIGNPOST_TARGET_KEY = "mymod:signpost_target";
    public static final String SIGNPOST_TIMER_KEY = "mymod:signpost_timer";
    public static final String SIGNPOST_OWNER_KEY = "mymod:signpost_owner";
    public static final String INSTANCE_ID_KEY = "mymod:golden_rush_id";

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        CompoundTag tag = stack.m_41784_();
        // A signpost counts only when a target exists and the stored owner is the clicking player.
        boolean hasSignpost = tag.m_128441_(SIGNPOST_TARGET_KEY)
            && tag.m_128403_(SIGNPOST_OWNER_KEY)
            && player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        // A target left with no owner or another player's owner is wiped, so this click falls
        // through to a spear throw.
        if (tag.m_128441_(SIGNPOST_TARGET_KEY) && !hasSignpost) clearSignpost(tag);

        if (hasSignpost) {
            // Right-click with existing signpost → dash
            if (!level.f_46443_) {
                // The cast holds because this branch runs only on the server.
                handlePursuit(level, (ServerPlayer) player, stack);
                // Pursuit sets the cooldown itself
            }
            return InteractionResultHolder.m_19096_(stack);
        }

        // Throw spear
        if (!level.f_46443_) {
            // The spear is given this stack's instance id, the same id findOwnedStack matches on.
            UUID instanceId = ensureInstanceId(stack);
            GoldenSpearEntity spear = new GoldenSpearEntity(level, player, instanceId);
            // Launched along the player's pitch and yaw at speed 3.0 with no spread.
            spear.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 3.0F, 0.0F);
            level.m_7967_(spear);
            // The effect starts 0.45 blocks in front of the eyes along the look vector.
            GoldenRushVisualBroadcaster.send((ServerLevel) level, player, (byte) 6,
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45D)), player.m_20154_(), 1.0F, 0);
            startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.5F);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    // ── Cooldown helpers ──

    /** Start cooldown and remember duration for later reduction. */
    static void startCooldown(ItemStack stack, Player player, int ticks) {
        // The length is stored because the cooldown tracker only reports a remaining fraction, and
        // reduceCooldown needs the full length to turn that fraction back into ticks.
        player.m_36335_().m_41524_(stack.m_41720_(), ticks);
        stack.m_41784_().m_128405_("mymod:last_cd_duration", ticks);
    }

    /** Shortens the remaining cooldown by the given number of ticks. */
    static void reduceCooldown(ServerPlayer player, ItemStack stack, int reductionTicks, boolean playSound) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof GoldenRushItem)) return;
        ItemCooldowns cd = player.m_36335_();
        Item item = stack.m_41720_();
        if (!cd.m_41519_(item)) return;
        // Falls back to 200 ticks when nothing was recorded; the minimum of 1 keeps a stored 0
        // from zeroing the result.
        int originalDur = stack.m_41784_().m_128441_("mymod:last_cd_duration")
            ? Math.max(1, stack.m_41784_().m_128451_("mymod:last_cd_duration")) : RIGHT_CLICK_COOLDOWN;
        float progress = cd.m_41521_(item, 0);
        // Example: recorded length 200, half remaining gives 100 ticks; a reduction of 30 leaves
        // 70. Negative reductions are treated as 0.
        int remaining = Math.max(0, Math.round(progress * originalDur) - Math.max(0, reductionTicks));
        // The old cooldown is removed first so the shorter one replaces it instead of being
        // ignored.
        cd.m_41527_(item);
        if (remaining > 0) {
            cd.m_41524_(item, remaining);
            // The new remainder becomes the stored length, so later reductions scale against 70
            // rather than 200.
            stack.m_41784_().m_128405_("mymod:last_cd_duration", remaining);
        } else {
            // With nothing left the cooldown stays cleared and the record is dropped.
            stack.m_41784_().m_128473_("mymod:last_cd_duration");
        }
        if (playSound) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3F, 2.0F);
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Tier check helper for other systems
    // ══════════════════════════════════════════════════════════════

    public static boolean hasAttunement(Player player, int requiredTier) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, requiredTier);
    }

    public static void refreshAttunement(ServerPlayer player) {
        boolean capacityChanged = false;
        // Every Golden Rush in the inventory is recomputed; the OR keeps one true result, so the
        // menu update below runs at most once.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                capacityChanged |= RadianceHelper.refreshCapacity(stack, player);
            }
        }
        GoldenRushDashHandler.refreshAttunement(player);
        if (capacityChanged) {
            player.f_36095_.m_38946_();
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Dash execution — pursuit of signposted target
    // ══════════════════════════════════════════════════════════════

    private void handlePursuit(Level level, ServerPlayer player, ItemStack stack) {
        TrainingGroundManager.recordCast(player, "golden_rush.pursuit");
        CompoundTag tag = stack.m_41784_();
        // The target key is known present because this method is only reached when hasSignpost was
        // true.
        UUID targetId = tag.m_128342_(SIGNPOST_TARGET_KEY);

        ServerLevel sl = (ServerLevel) level;
        // The lookup covers only this level, so an entity in another dimension or not loaded gives
        // null and goes to the no-dash branch.
        Entity targetEntity = sl.m_8791_(targetId);

        // Tier 4 attunement changes range, damage pattern and cooldown.
        boolean tier4 = hasAttunement(player, 4);

        boolean killed = false;
        // Target must be a living entity, pass the signpost validity check and be within the
        // tier's pursuit range; otherwise no teleport happens.
        if (targetEntity instanceof LivingEntity target
            && GoldenRushCombat.isValidSignpostTarget(player, target)
            && player.m_20270_(target) <= GoldenRushBalance.pursuitRange(tier4)) {

            // Distance is measured before the teleport and later decides the advancement.
            double distanceToTarget = player.m_20270_(target);
            // Both points sit at 0.52 of each entity's height, roughly chest level.
            Vec3 playerStart = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
            Vec3 targetChest = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
            Vec3 targetDelta = targetChest.m_82546_(playerStart);
            GoldenRushVisualBroadcaster.send(sl, player, (byte) 8,
                playerStart, targetDelta, (float) targetDelta.m_82553_(), 0, target.m_19879_());

            // Find destination adjacent to target
            Vec3 dest = findPursuitPosition(sl, player, target);

            // Teleport
            player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
            // Velocity is zeroed so the player does not carry momentum away from the landing spot.
            player.m_20256_(Vec3.f_82478_);

            // Face target
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());

            boolean hit = false;

            // An owned legion member is never damaged, but the player is still teleported beside
            // it.
            if (GoldenRushCombat.isOwnedLegionMember(player, target)) {
                hit = false;
            } else if (DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                // The training context stays pushed only for these damage calls and is popped when
                // the try block closes.
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "golden_rush.pursuit")) {
                    // At tier 4 two separate 20-damage hits use different damage sources; hit is
                    // true if either lands. Below tier 4 a single piercing hit is dealt.
                    if (tier4) {
                        // Dual hit: two 20-damage strikes from different damage sources
                        hit = UnifiedDamageService.deal(player, target,
                            player.m_269291_().m_269075_(player), 20.0F, "golden_rush.pursuit", true);
                        hit |= UnifiedDamageService.deal(player, target,
                            player.m_269291_().m_269104_(player, player), 20.0F, "golden_rush.pursuit", true);
                    } else {
                        // Piercing 20 damage
                        DamageSource src = GoldenRushCombat.piercingDamage(player);
                        hit = target.m_6469_(src, 20.0f);
                    }
                }
            }

            // Killed needs a landed hit and a dead target; it feeds the cooldown length chosen
            // below.
            killed = hit && !target.m_6084_();

            // Fallacy of Space advancement (kill with a dash over 50 blocks)
            if (hit && distanceToTarget > 50.0 && !target.m_6084_()) {
                AdvancementHelper.awardAdvancement(player, "fallacy_of_space");
            }

            // Knock back entities near the target
            if (hit) {
                // The target's box grown by 3 blocks on every side selects nearby entities, minus
                // the target and anything failing the target or sanctuary checks.
                AABB knockbackBox = target.m_20191_().m_82400_(3.0);
                level.m_6443_(LivingEntity.class, knockbackBox,
                    e -> e != target && GoldenRushCombat.isValidTarget(player, e)).stream()
                    .filter(e -> DoriaSanctuaryRules.checkEntityFromPosition(player, sl, target.m_20182_(), e).allowed())
                    .forEach(e -> {
                        // Strength 0.5, with direction taken from the entity to the target, pushes
                        // each one away from the target.
                        e.m_147240_(0.5, target.m_20185_() - e.m_20185_(), target.m_20189_() - e.m_20189_());
                    });
                // Radiance is gained only when the strike landed.
                RadianceHelper.addRadiance(stack, player, 30);
            }

            // The closing effect uses intensity 1.0 on a hit and 0.55 on a miss.
            GoldenRushVisualBroadcaster.send(sl, player, (byte) 9,
                targetChest, targetDelta, hit ? 1.0F : 0.55F, hit ? 1 : 0, target.m_19879_());

            // Impact sound
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0F, 1.2F);
        } else {
            // Invalid or out-of-range target: no teleport or damage, and the effect plays only if
            // the entity was found at all.
            if (targetEntity != null) {
                GoldenRushVisualBroadcaster.send(sl, player, (byte) 10,
                    targetEntity.m_20182_(), player.m_20154_(), 0.0F, 0, targetEntity.m_19879_());
            }
        }

        // Both branches clear the signpost and start a cooldown, so every pursuit attempt consumes
        // it.
        clearSignpost(tag);
        startCooldown(stack, player, GoldenRushBalance.pursuitCooldown(tier4, killed));
    }

    /** Find a free spot adjacent to the target for pursuit. */
    private Vec3 findPursuitPosition(ServerLevel level, ServerPlayer player, LivingEntity target) {
        // Try directions around the target, starting from its horizontal look direction
        Vec3 toPlayer = target.m_20154_().m_82542_(1, 0, 1); // horizontal look direction
        // If the target looks almost straight up or down its horizontal look is near zero, so the
        // direction from target to player is used instead.
        if (toPlayer.m_82556_() < 0.0001D) toPlayer = player.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        toPlayer = toPlayer.m_82541_();

        // Try multiple angles around the target
        Vec3 bestPos = null;
        // Eight directions 45° apart at radius 1.5 are tried; at each, heights 0, +1, -1 and +2
        // are tested, and the first collision-free player box wins.
        for (int i = 0; i < 8; i++) {
            float angle = (float) (i * Math.PI / 4.0);
            Vec3 offset = toPlayer.m_82524_(angle).m_82490_(1.5);
            for (int yOff : new int[]{0, 1, -1, 2}) {
                Vec3 testPos = target.m_20182_().m_82549_(offset).m_82520_(0, yOff, 0);
                // The player's current box is shifted by the offset from its position to the
                // candidate spot.
                AABB playerBox = player.m_20191_().m_82383_(testPos.m_82546_(player.m_20182_()));
                if (level.m_45756_(player, playerBox)) {
                    bestPos = testPos;
                    break;
                }
            }
            if (bestPos != null) break;
        }
        // With no free spot the player lands 1.5 blocks along the base direction even if blocked.
        return bestPos != null ? bestPos : target.m_20182_().m_82549_(toPlayer.m_82490_(1.5));
    }
}
