/*
 * Runs a two-phase timed ability for a server player: a charge phase that drives the player along
 * their view and fires shockwaves every 10 ticks, then a stomp phase with slowness and shockwaves
 * every 5 ticks. The start-tick key in persistent data is the activity flag. While it is present,
 * incoming damage is cancelled and added to a float ledger, and confirmed kills raise a rage count
 * that lowers what the ledger later costs. When the cast ends, finishWarStomp turns the ledger
 * into a pending amount, and onTickDOT charges it back as self-damage over 120 ticks, in
 * proportional chunks or, in hunt mode, along a curve. Cast state lives in player persistent data,
 * with per-player shockwave tallies in a static map; ledger changes go to the owning client
 * through syncLedger, and phase changes go to nearby players.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.event.StepHeightHandler;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OchokochiShockwaveVisualPacket;
import com.example.mymod.networking.OchokochiStompStatePacket;
import com.example.mymod.networking.SyncDotToClientPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 俺赤血 · 战吼
 *
 * 冲锋 + 践踏两个阶段；施放期间受到的伤害记入 DOT 账本，结束后分段结算。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class OchokochiHandler {

    // ─── NBT keys ────────────────────────────────────────────────────────────
    private static final String KEY_START     = "mymod.ochokochi_start";
    /**
     * Damage banked during the current cast, as a float. startDotSettlement copies it into the
     * pending amount, and cleanupChargeEffects then removes it.
     */
    private static final String KEY_DOT       = "mymod.ochokochi_dot";
    /**
     * Amount still owed after the cast. It is written as an int in normal settlement and as a
     * float when KEY_DOT_CURVE is set.
     */
    private static final String KEY_DOT_PENDING = "mymod.ochokochi_dot_pending";
    /**
     * Settlement countdown, starting at DOT_DURATION_TICKS. Its presence is what makes onTickDOT
     * do any work.
     */
    private static final String KEY_DOT_TICKS   = "mymod.ochokochi_dot_ticks";
    /**
     * Rage reduction frozen at the start of settlement, so kills made later do not change the
     * price of this settlement.
     */
    private static final String KEY_DOT_RAGE_REDUCTION = "mymod.ochokochi_dot_rage_reduction";
    /**
     * Kept after the cast so the settlement and its HUD can use it; cleared when settlement ends,
     * or at once if nothing was owed.
     */
    private static final String KEY_RAGE        = "mymod.ochokochi_rage";      // 击杀叠积分
    /**
     * HUD variant taken from the chest item at cast start; hudStyle clamps it to 0..3.
     */
    private static final String KEY_HUD_STYLE = "mymod.ochokochi_hud_style";
    /**
     * Shockwave visual variant; when absent, shockwaveStyle reports -1.
     */
    private static final String KEY_SHOCKWAVE_STYLE = "mymod.ochokochi_shockwave_style";
    private static final String KEY_KILLED    = "mymod.ochokochi_killed";  // 本次施放期间有无击杀

    private static final String KEY_CHARGE_EXTENSION = "mymod.ochokochi_charge_extension";
    private static final String KEY_STOMP_EXTENSION  = "mymod.ochokochi_stomp_extension";

    // 施放期间的护甲削减（结束时移除）
    private static final String KEY_ARMOR_REDUCED = "mymod.ochokochi_armor_reduced";

    // 临时吸收护盾追踪
    private static final String KEY_TIDAL_ABSORPTION         = "mymod.ochokochi_tidal_absorption";
    /**
     * Absolute game tick at which the absorption granted here runs out. removeTidalAbsorption uses
     * it to tell this effect apart from absorption given elsewhere.
     */
    private static final String KEY_TIDAL_ABSORPTION_EXPIRES = "mymod.ochokochi_tidal_absorption_expires";

    // 破甲（震地）：目标身上 NBT 叠层追踪，属性修改器作用在目标上
    private static final String KEY_TARGET_ARMOR_STACKS  = "mymod.ochokochi_armor_break_stacks";
    /**
     * Absolute game tick after which onLivingTick strips the target's armor-break stacks; each new
     * hit moves it forward.
     */
    private static final String KEY_TARGET_ARMOR_EXPIRES = "mymod.ochokochi_armor_break_expires";

    // 兽神外观标记（随状态包广播给客户端）
    private static final String KEY_BEAST_GOD_ASPECT = "mymod.ochokochi_beast_god_aspect";
    /**
     * Random long drawn at cast start and sent with every state packet for that cast.
     */
    private static final String KEY_VISUAL_SEED = "mymod.ochokochi_visual_seed";

    // 狩猎模式（attunement 6）
    private static final String KEY_HUNT = "mymod.ochokochi_hunt";
    /**
     * Cleared at cast start and at cleanup together with the other hunt keys.
     */
    private static final String KEY_LAST_KILL = "mymod.ochokochi_hunt_last_kill";
    /**
     * Charge length in ticks counted from KEY_START, not an absolute tick. It is set to the
     * guaranteed length at a hunt cast, and continueHunt rewrites it on kills.
     */
    private static final String KEY_CHARGE_END = "mymod.ochokochi_hunt_charge_end";
    /**
     * While set, applyChargeEffects re-adds the max-health mantle modifier on any tick it is
     * missing.
     */
    private static final String KEY_MANTLE = "mymod.ochokochi_mantle";
    /**
     * Health still to be restored by tickHuntHealing. It outlives the cast, and feedOnWave caps it
     * at the player's own max health.
     */
    private static final String KEY_HEAL_POOL = "mymod.ochokochi_hunt_heal";
    /**
     * Heal per tick, recomputed as pool/40 each time the pool is topped up.
     */
    private static final String KEY_HEAL_RATE = "mymod.ochokochi_hunt_heal_rate";
    /**
     * Fractional hunger points carried between waves; only whole points are fed.
     */
    private static final String KEY_FOOD_ACC = "mymod.ochokochi_hunt_food";
    /**
     * Absorption credited by feeding. It is passed to OchokochiHunt.fedStanding and absorbRoom to
     * limit further gains.
     */
    private static final String KEY_FED_ABSORB = "mymod.ochokochi_hunt_fed_absorb";
    /**
     * Marks a hunt-mode settlement, so onTickDOT routes to settleAfterHunt and reads pending as a
     * float.
     */
    private static final String KEY_DOT_CURVE = "mymod.ochokochi_dot_curve";

    // —— 修改器 UUID ——
    public static final UUID MANTLE_MODIFIER_ID =
            UUID.fromString("3d6f1c52-9a7e-4b0f-8e21-6c4a0b7d93f5");
    /**
     * Fixed modifier UUIDs let each effect be found, replaced or removed on its own, without
     * touching other armor, health or knockback modifiers.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_ID =
            UUID.fromString("a8a2d7a8-1b4a-4b2e-a141-3b7c8e9b9c1d");
    private static final UUID KNOCKBACK_RESISTANCE_MODIFIER_ID =
            UUID.fromString("bed89b79-b120-4f18-97b7-7adf0a84ac75");
    private static final UUID TARGET_ARMOR_BREAK_MODIFIER_ID =
            UUID.fromString("e4b8c97a-38ed-4579-a13e-14365bc2fc27");

    // ─── 常量 ─────────────────────────────────────────────────────────────────
    private static final int CHARGE_DURATION_TICKS = 120; // 冲锋 6 秒
    /**
     * The stomp phase follows the charge. Total cast length is charge plus this, so 120 + 80 = 200
     * ticks outside hunt mode.
     */
    private static final int STOMP_DURATION_TICKS  = 80; // 践踏 4 秒
    /**
     * cooldownTicks lowers this by 10 ticks each for attunements 3 and 5.
     */
    private static final int BASE_COOLDOWN_TICKS   = 400; // 20 秒

    // 破甲持续时长（10 秒）
    private static final int TARGET_ARMOR_BREAK_DURATION_TICKS = 200;

    // 施放结束后 DOT 结算总 tick
    private static final int   DOT_DURATION_TICKS = 120; // 6 秒
    /**
     * Damage types in this tag count as damage over time in isDamageOverTime.
     */
    private static final TagKey<DamageType> DAMAGE_OVER_TIME =
            TagKey.m_203882_(Registries.f_268580_,
                    new ResourceLocation("fantasyweapons", "damage_over_time"));

    // 非施放期间持续伤害的减免比例
    private static final float ENDURE_DOT_REDUCTION = 0.2f;

    // 震波护甲穿透：命中前临时挂到目标护甲上，命中后立即移除
    private static final UUID STOMP_PENETRATION_MODIFIER_ID =
            UUID.fromString("5f1c2e7a-8d4b-4c61-9a3e-0b7d2f6c4e19");

    /**
     * Per-player shockwave tally, held in memory only. Entries are dropped at cast start and
     * finish, on runtime clear and on logout, so each cast counts from zero.
     */
    private static final Map<UUID, OchokochiStompTally> STOMP_TALLIES = new HashMap<>();

    // ═══════════════════════════════════════════════════════════════════════════
    //  施放入口
    // ═══════════════════════════════════════════════════════════════════════════
    public static void beginWarStomp(ServerPlayer player, ItemStack chestStack) {
        // Refused while any cooldown remains or a cast is running, so a cast can never restart
        // over itself.
        if (OchokochiCooldown.remaining(player) > 0 || isWarStompActive(player)) {
            return;
        }
        // 训练模式：记录一次出招
        TrainingGroundManager.recordCast(player, "ochokochi.war_stomp");
        // Hunt mode is decided once, here. The stored KEY_HUNT flag then governs the rest of the
        // cast, including finish and settlement.
        boolean hunting = ochokochi.hasAttunement(player, 6);

        // 狩猎模式下施放时不启动 CD
        if (!hunting) {
            // Normal casts start their cooldown at cast time; hunt casts get theirs in
            // finishWarStomp.
            OchokochiCooldown.reset(player, cooldownTicks(player));
        }

        CompoundTag data = player.getPersistentData();
        // Writing the start tick is what makes the cast active and anchors all elapsed-time math;
        // removing this key ends it.
        data.m_128356_(KEY_START, player.m_9236_().m_46467_());
        STOMP_TALLIES.remove(player.m_20148_());
        // Ledger and rage restart at zero. The pending, countdown and snapshot keys of an earlier
        // settlement are not touched here, so such a settlement keeps running beside the new cast.
        data.m_128350_(KEY_DOT,   0f);
        data.m_128405_(KEY_RAGE,  0);
        data.m_128405_(KEY_HUD_STYLE, OchokochiAppearanceResolver.hudVariant(chestStack));
        data.m_128405_(KEY_SHOCKWAVE_STYLE,
                OchokochiAppearanceResolver.shockwaveVariant(chestStack));
        // Clears kill and hunt leftovers so a stale kill flag or charge length cannot carry into
        // this cast.
        data.m_128473_(KEY_CHARGE_EXTENSION);
        data.m_128473_(KEY_STOMP_EXTENSION);
        data.m_128473_(KEY_KILLED);
        data.m_128473_(KEY_HUNT);
        data.m_128473_(KEY_LAST_KILL);
        data.m_128473_(KEY_CHARGE_END);
        // 狩猎模式：冲锋期 240 tick，并披上山岳披风
        if (hunting) {
            data.m_128379_(KEY_HUNT, true);
            // The charge length starts at the guaranteed value; kills during the charge may change
            // it through continueHunt.
            data.m_128405_(KEY_CHARGE_END, OchokochiHunt.GUARANTEED_CHARGE_TICKS);
            putOnMantle(player);
        }
        data.m_128379_(KEY_BEAST_GOD_ASPECT,
                OchokochiAppearanceResolver.hasBeastGodAspect(chestStack));
        // Seed shared by every state packet of this cast.
        data.m_128356_(KEY_VISUAL_SEED, player.m_217043_().m_188505_());
        if (ochokochi.hasAttunement(player, 4)) {
            // With attunement 4 the absorption covers the whole cast, 200 ticks outside hunt mode.
            // Passing true replaces any equal or weaker absorption effect.
            applyTidalAbsorption(player, totalDurationTicks(data), true);
        }
        // Clients get phase 1 now; onPlayerTick sends phase 2 on the tick the stomp begins.
        broadcastStompState(player);
        syncLedger(player);
    }

    public static boolean isWarStompActive(Player player) {
        // The start-tick key is the only thing checked, so any code that removes it ends the cast
        // for every handler here.
        return player.getPersistentData().m_128441_(KEY_START);
    }

    /**
     * 大罗状态下中止战吼，走与正常收尾相同的清理流程（DOT 结算、冷却补偿）。
     */
    public static void cancelWarStompForDaluo(ServerPlayer player) {
        // Returns without effect when no cast is running, so callers need not check first.
        if (!player.getPersistentData().m_128441_(KEY_START)) return;
        finishWarStomp(player);
    }

    private static void finishWarStomp(ServerPlayer player) {
        // Kill and hunt flags are read before cleanupChargeEffects deletes their keys.
        CompoundTag data = player.getPersistentData();
        STOMP_TALLIES.remove(player.m_20148_());
        boolean killed  = data.m_128471_(KEY_KILLED);
        boolean hunting = data.m_128471_(KEY_HUNT);

        // Order matters. startDotSettlement reads KEY_DOT, KEY_HUNT and KEY_RAGE, and
        // cleanupChargeEffects deletes the first two, so settlement has to be set up first.
        startDotSettlement(player);
        cleanupChargeEffects(player);

        // Example: with attunements 3 and 5, cooldownTicks is 380, so the cooldown is set to
        // COOLDOWN_AFTER_TICKS minus 20.
        if (hunting) {
            // 狩猎模式结束时补上冷却：200 - (400 - 施放时的CD值)，保留 T3/细腿的缩减
            OchokochiCooldown.reset(player, OchokochiHunt.COOLDOWN_AFTER_TICKS - (BASE_COOLDOWN_TICKS - cooldownTicks(player)));
        }

        // Needs a confirmed kill during this cast plus attunement 2. It runs after the hunt
        // cooldown is set, so hunt casts also get its cooldown cut.
        if (killed && ochokochi.hasAttunement(player, 2)) {
            applyRageDispersal(player);
        }

        // The ended packet goes out after cleanup; the following sync shows only the pending
        // settlement, since KEY_START is gone.
        broadcastStompEnded(player);
        syncLedger(player);
    }

    // ─── 重生清理：彻底清空俺赤血运行时数据 ───────────────────────────────────
    public static void clearEncounterRuntime(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Read before anything is removed, because cleanupChargeEffects deletes KEY_START.
        boolean wasCharging = data.m_128441_(KEY_START);
        STOMP_TALLIES.remove(player.m_20148_());
        if (wasCharging) {
            // 直接走 cleanupChargeEffects 而非 finishWarStomp：不结算 DOT、不算击杀、不补 CD
            cleanupChargeEffects(player);
            broadcastStompEnded(player);
        }
        // Drops the live ledger, any running settlement, rage, styles and the hunt heal pool, then
        // tells the client its ledger is empty. No toll is charged afterwards.
        data.m_128473_(KEY_DOT);
        data.m_128473_(KEY_DOT_PENDING);
        data.m_128473_(KEY_DOT_TICKS);
        data.m_128473_(KEY_DOT_RAGE_REDUCTION);
        data.m_128473_(KEY_RAGE);
        data.m_128473_(KEY_HUD_STYLE);
        data.m_128473_(KEY_SHOCKWAVE_STYLE);
        data.m_128473_(KEY_KILLED);
        data.m_128473_(KEY_CHARGE_EXTENSION);
        data.m_128473_(KEY_STOMP_EXTENSION);
        data.m_128473_(KEY_HEAL_POOL);
        data.m_128473_(KEY_HEAL_RATE);
        data.m_128473_(KEY_FOOD_ACC);
        data.m_128473_(KEY_FED_ABSORB);
        com.example.mymod.networking.ModMessages.sendToPlayer(
                com.example.mymod.networking.SyncDotToClientPacket.cleared(), player);
    }

    /**
     * Example: attunements 3 and 5 together give 400 - 10 - 10 = 380 ticks.
     */
    private static int cooldownTicks(Player player) {
        int cd = BASE_COOLDOWN_TICKS;
        if (ochokochi.hasAttunement(player, 3)) cd -= 10; // T3：CD 缩减 10t
        // 细腿：CD 再减 10t
        if (ochokochi.hasAttunement(player, 5)) cd -= 10;
        return cd;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  每 tick
    // ═══════════════════════════════════════════════════════════════════════════
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Works once per tick, at END and on the server only; client-side players fail the
        // ServerPlayer check.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(KEY_START)) {
            long startTick = data.m_128454_(KEY_START);
            // Example with a 120-tick charge: elapsed 0 to 119 is charge, 120 to 199 is stomp, and
            // 200 finishes the cast.
            long elapsed   = player.m_9236_().m_46467_() - startTick;
            // Checked before any effects, so the finishing tick applies no more pushes or waves.
            if (elapsed >= totalDurationTicks(data)) {
                finishWarStomp(player);
            } else {
                // The equality check sends the phase-2 state on the tick the stomp begins.
                if (elapsed == chargeDurationTicks(data)) {
                    broadcastStompState(player);
                }
                applyChargeEffects(player, elapsed); // 每 tick 维护
                // Hunt bites fall on elapsed 5, 15, 25 and so on, between the charge waves at
                // multiples of 10.
                if (data.m_128471_(KEY_HUNT) && elapsed % 10L == 5L) {
                    payHuntBite(player);
                }
            }
        }
        // Outside the active check, so the heal pool keeps draining after the cast has ended.
        tickHuntHealing(player);
    }

    // ─── 山岳披风 ─────────────────────────────────────────────────────────────
    private static void putOnMantle(ServerPlayer player) {
        // 宝石生命桥接激活时不加上限
        if (com.example.mymod.baoshi.BaoshiLifeBridge.active(player)) return;
        // No max-health attribute means no mantle, and the flag stays unset.
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        // Removing before adding keeps a single copy, since the attribute instance refuses a
        // second modifier with the same UUID.
        hp.m_22120_(MANTLE_MODIFIER_ID);
        hp.m_22118_(mantle());
        player.getPersistentData().m_128379_(KEY_MANTLE, true);
        // Health is raised after the modifier is added, so the new maximum already includes the
        // bonus and the extra health is not clamped away.
        player.m_21153_(player.m_21223_() + OchokochiHunt.MANTLE_HEALTH); // 上限 +20 且当场给血（原版不自动涨血）
    }

    private static AttributeModifier mantle() {
        return new AttributeModifier(MANTLE_MODIFIER_ID, "Ochokochi Mountain Mantle",
                OchokochiHunt.MANTLE_HEALTH, AttributeModifier.Operation.ADDITION);
    }

    /** 摘下披风；若当前血量超出上限则压回上限。 */
    private static void takeOffMantle(Player player) {
        CompoundTag data = player.getPersistentData();
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        // True only if the modifier was really present, so the sound and the health clamp happen
        // only on an actual removal.
        boolean removed = hp != null && hp.m_22111_(MANTLE_MODIFIER_ID) != null;
        if (removed) {
            hp.m_22120_(MANTLE_MODIFIER_ID);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11726_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.75F);
        }
        // The flag is cleared even when nothing was removed, so applyChargeEffects stops re-adding
        // the mantle.
        data.m_128473_(KEY_MANTLE);
        // The clamp is skipped while the player is dead or the life bridge is active.
        if (removed && player.m_6084_() && !com.example.mymod.baoshi.BaoshiLifeBridge.active(player)
                && player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /** 不计入披风加成的生命上限（至少为 1）。 */
    private static float ownMaxHealth(Player player) {
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeModifier mod = hp == null ? null : hp.m_22111_(MANTLE_MODIFIER_ID);
        // Example: max health 40 with a 20-point mantle gives 20. The floor of 1 keeps the result
        // positive.
        return Math.max(1f, player.m_21233_() - (mod == null ? 0f : (float) mod.m_22218_()));
    }

    /** 结算系数：T1 时 0.7，否则 0.9。 */
    private static float tollMultiplier(Player player) {
        // The same 0.7/0.9 factor is repeated inline in onTickDOT, settlementMultiplier and
        // syncLedger; they must stay in step.
        return 1f - (ochokochi.hasAttunement(player, 1) ? 0.30f : 0.10f);
    }

    /** 狩猎期间每 10 tick 从 DOT 账本中收取一口，DOT 不够时只收剩余部分。 */
    private static void payHuntBite(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        float dot = data.m_128457_(KEY_DOT);
        // Nothing owed, or a dead player: no bite, and the ledger is unchanged.
        if (dot <= 0f || !player.m_6084_()) return;
        // Paused while Daluo or the life bridge is active; the ledger waits.
        if (YingJieAscensionManager.isDaluoActive(player) || com.example.mymod.baoshi.BaoshiLifeBridge.active(player)) return;
        float mult = tollMultiplier(player);
        // Bite size comes from OchokochiHunt, using current health, max health and max health
        // without the mantle.
        float bite = OchokochiHunt.huntBite(player.m_21223_(), player.m_21233_(),
                ownMaxHealth(player));
        // Each point of bite costs 1/mult of ledger, so a bite that would overdraw shrinks to what
        // is left times mult. Example: mult 0.9, ledger 1, bite 1.8 would need 2, so it becomes
        // 0.9 and empties the ledger.
        if (mult > 1e-4f && bite / mult >= dot) bite = dot * mult;
        // Bites under 0.05 are skipped, and the ledger is not reduced.
        if (bite < 0.05f) return;
        // Example: ledger 10, bite 1.8, mult 0.9 leaves ledger 8 and deals 1.8. A mult near zero
        // clears the whole ledger.
        data.m_128350_(KEY_DOT, dot - (mult <= 1e-4f ? dot : Math.min(dot, bite / mult)));
        // The cast is still active here, so without this flag onLivingDamage would bank the toll
        // again. The finally block resets it even if hurt throws.
        payingHuntBite = true;
        try {
            // Uses the OCHOKOCHI_TOLL damage type from the registry, which onLivingDamage
            // recognises.
            player.m_6469_(new DamageSource(player.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.OCHOKOCHI_TOLL)), bite);
        } finally {
            payingHuntBite = false;
        }
        syncLedger(player);
    }

    /** 猎食：每圈震波判一次，按命中数转化为治疗池、吸收与饱食度。 */
    private static void feedOnWave(ServerPlayer player, int hits, boolean crush) {
        CompoundTag data = player.getPersistentData();
        // Budget is derived from the ledger's effective price (ledger times mult), the hit count,
        // and whether this is a stomp wave.
        float rake = OchokochiHunt.feedBudget(
                data.m_128457_(KEY_DOT) * tollMultiplier(player), hits, crush);
        float gift = OchokochiHunt.baseHeal(hits, crush);
        // With no budget and no base heal, pool, absorption and food are all left untouched.
        if (rake <= 0f && gift <= 0f) return;

        // The pool is capped at own max health. Example: own max 20, pool 15, rake 8, gift 1 want
        // 7 but have room for 5, so 5 is poured and the pool reaches 20.
        float pouring = Math.min(rake * 0.75f + gift,
                Math.max(0f, ownMaxHealth(player) * 1f - data.m_128457_(KEY_HEAL_POOL)));
        if (pouring > 0f) {
            float pool = data.m_128457_(KEY_HEAL_POOL) + pouring;
            data.m_128350_(KEY_HEAL_POOL, pool);
            // The rate is recomputed from the whole pool; a pool of 20 heals 0.5 per tick.
            data.m_128350_(KEY_HEAL_RATE, pool / 40f); // 约 2 秒化完
        }

        float absorb = player.m_6103_();
        float fed = OchokochiHunt.fedStanding(data.m_128457_(KEY_FED_ABSORB), absorb);
        // Absorption gain is 10% of rake, limited by the room OchokochiHunt allows for the
        // credited total.
        float gain = Math.min(rake * 0.10f, OchokochiHunt.absorbRoom(fed));
        if (gain > 0f) player.m_7911_(absorb + gain);
        // The credited total grows only by what was actually granted.
        data.m_128350_(KEY_FED_ABSORB, fed + Math.max(0f, gain));

        // Food gain is rake times 0.3. Example: rake 8 gives 2.4, so 2 points are fed now and 0.4
        // carries over.
        float feed = data.m_128457_(KEY_FOOD_ACC) + rake * 0.15f * 2.0f;
        // Each whole point calls eat with 1 food and a 0.75 saturation modifier.
        while (feed >= 1f) { player.m_36324_().m_38707_(1, 0.75f); feed -= 1f; }
        data.m_128350_(KEY_FOOD_ACC, feed);
    }

    /** 治疗池逐 tick 回血，池空或玩家死亡时清除。 */
    private static void tickHuntHealing(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Without a pool there is nothing to do; the key exists only after feedOnWave has poured
        // into it.
        if (!data.m_128441_(KEY_HEAL_POOL)) return;
        float pool = data.m_128457_(KEY_HEAL_POOL);
        // An empty pool or a dead player clears both keys, so nothing heals later.
        if (pool <= 1e-3f || !player.m_6084_()) {
            data.m_128473_(KEY_HEAL_POOL);
            data.m_128473_(KEY_HEAL_RATE);
            return;
        }
        // Heals the stored rate per tick, with a floor of 0.02 and never more than the pool.
        // Example: pool 0.03 and rate 0.01 heal 0.02, then 0.01, then clear.
        float poured = Math.min(pool, Math.max(0.02f, data.m_128457_(KEY_HEAL_RATE)));
        player.m_5634_(poured);
        data.m_128350_(KEY_HEAL_POOL, pool - poured);
    }

    private static void startDotSettlement(Player player) {
        CompoundTag data = player.getPersistentData();
        boolean hunting = data.m_128471_(KEY_HUNT);
        // 狩猎模式保留小数并走曲线结算；否则取整后按比例结算
        float dot = hunting ? data.m_128457_(KEY_DOT) : Math.round(data.m_128457_(KEY_DOT));
        if (dot > 0.05f) {
            if (hunting) {
                data.m_128350_(KEY_DOT_PENDING, dot);
                data.m_128379_(KEY_DOT_CURVE, true);
            } else {
                data.m_128405_(KEY_DOT_PENDING, (int) dot);
                data.m_128473_(KEY_DOT_CURVE);
            }
            // The countdown starts at 120 in both modes.
            data.m_128405_(KEY_DOT_TICKS, DOT_DURATION_TICKS);
            // Snapshot of the reduction from kills made during the cast; later kills do not change
            // it.
            data.m_128350_(KEY_DOT_RAGE_REDUCTION,
                    rageReduction(player, data.m_128451_(KEY_RAGE)));
        } else {
            // With nothing owed, endSettlement never runs, so rage and HUD style are dropped here
            // instead.
            data.m_128473_(KEY_RAGE);
            data.m_128473_(KEY_HUD_STYLE);
        }
        if (player.m_9236_().m_5776_()) {
            player.m_9236_().m_5594_(player, player.m_20183_(),
                    SoundEvents.f_215762_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1f);
        }
    }

    private static void cleanupChargeEffects(Player player) {
        CompoundTag data = player.getPersistentData();
        // Removing KEY_START ends the cast for every check. KEY_RAGE and KEY_HUD_STYLE stay behind
        // for the settlement and its HUD.
        data.m_128473_(KEY_START);
        data.m_128473_(KEY_DOT);
        data.m_128473_(KEY_SHOCKWAVE_STYLE);
        data.m_128473_(KEY_KILLED);
        data.m_128473_(KEY_CHARGE_EXTENSION);
        data.m_128473_(KEY_STOMP_EXTENSION);
        data.m_128473_(KEY_BEAST_GOD_ASPECT);
        data.m_128473_(KEY_VISUAL_SEED);
        data.m_128473_(KEY_HUNT);
        data.m_128473_(KEY_LAST_KILL);
        data.m_128473_(KEY_CHARGE_END);

        takeOffMantle(player);

        // The armor reduction is removed only if it was recorded as applied, and the flag is
        // cleared with it.
        if (data.m_128471_(KEY_ARMOR_REDUCED)) {
            applyArmorReduction(player, false);
            data.m_128473_(KEY_ARMOR_REDUCED);
        }
        removeTidalAbsorption(player);
        // Step height and knockback resistance are re-applied every tick during the cast, so they
        // are cleared here at the end.
        StepHeightHandler.clearForcedStepHeight(player);
        // 施放结束清除击退抗性
        applyKnockbackResistance(player, false);
    }

    private static void applyArmorReduction(Player player, boolean add) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor == null) return;

        // The attached check makes both directions idempotent, so calling this every tick still
        // adds -6 armor only once.
        boolean attached = armor.m_22111_(ARMOR_REDUCTION_MODIFIER_ID) != null;
        if (add) {
            if (!attached) {
                armor.m_22118_(new AttributeModifier(
                        ARMOR_REDUCTION_MODIFIER_ID,
                        "Ochokochi Charge Armor Reduction",
                        -6.0,
                        AttributeModifier.Operation.ADDITION
                ));
            }
        } else {
            if (attached) armor.m_22120_(ARMOR_REDUCTION_MODIFIER_ID);
        }
    }

    /** 施放期间 100% 击退抗性，结束移除。 */
    private static void applyKnockbackResistance(Player player, boolean add) {
        AttributeInstance kb = player.m_21051_(Attributes.f_22278_);
        if (kb == null) return;
        // Always removed first: adding then leaves exactly one copy, and removing leaves none. An
        // additive 1.0 gives full knockback resistance.
        kb.m_22120_(KNOCKBACK_RESISTANCE_MODIFIER_ID);
        if (add) {
            kb.m_22118_(new AttributeModifier(
                    KNOCKBACK_RESISTANCE_MODIFIER_ID,
                    "Ochokochi War Stomp Knockback Resistance",
                    1.0,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    // ─── 共用工具：刷新吸收护盾 ───────────────────────────────────────────────
    private static void applyRageDispersal(ServerPlayer player) {
        // CD -3s (60 ticks)
        int remain = OchokochiCooldown.remaining(player);
        // Only a running cooldown is shortened; example: 150 ticks left becomes 90.
        if (remain > 0) OchokochiCooldown.reset(player, remain - 60);
        // 获得吸收 II，持续 10 秒（已有更高等级时跳过）
        refreshAbsorptionEffect(player, 1, 200);
    }

    /** @return effect 真的落上了才 true */
    private static boolean refreshAbsorptionEffect(Player player, int level, int durationTicks) {
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19617_);
        // An existing stronger absorption (higher amplifier) is left alone, and false is returned.
        if (cur != null && cur.m_19564_() > level) return false;
        // An equal or weaker effect is removed first, so the new one replaces it with full
        // duration.
        if (cur != null) player.m_21195_(MobEffects.f_19617_);
        // Amplifier 1 is Absorption II; the flags make it non-ambient, without particles, with the
        // icon shown.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, durationTicks, level, false, false, true));
        return true;
    }

    private static void applyTidalAbsorption(Player player, int maxDurationTicks, boolean setHealth) {
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19617_);
        // A stronger absorption already present means nothing is granted or tracked, so
        // removeTidalAbsorption will not touch it.
        if (cur != null && cur.m_19564_() > 1) return;

        // At least one tick, even if the remaining time has reached zero or below.
        int duration = Math.max(1, maxDurationTicks);
        // With setHealth true it goes through refreshAbsorptionEffect, which replaces the effect.
        // With false the effect is added directly; callers use this when extending and restore the
        // absorption amount themselves.
        if (setHealth) {
            if (!refreshAbsorptionEffect(player, 1, duration)) return;
        } else {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, 1, false, false, true));
        }
        // Expiry is stored as an absolute game tick.
        player.getPersistentData().m_128379_(KEY_TIDAL_ABSORPTION, true);
        player.getPersistentData().m_128356_(KEY_TIDAL_ABSORPTION_EXPIRES,
                player.m_9236_().m_46467_() + duration);
    }

    private static void removeTidalAbsorption(Player player) {
        CompoundTag data = player.getPersistentData();
        // Only absorption that this class recorded is considered.
        if (!data.m_128471_(KEY_TIDAL_ABSORPTION)) return;
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19617_);
        long now = player.m_9236_().m_46467_();
        long remaining = Math.max(0L, data.m_128454_(KEY_TIDAL_ABSORPTION_EXPIRES) - now);
        // Removes only an amplifier-1 effect whose remaining time is within 5 ticks of the
        // recorded expiry. Example: expiry 50 ticks away and an effect with 48 left is removed;
        // one with 300 left came from elsewhere and stays.
        if (cur != null && cur.m_19564_() == 1 && cur.m_19557_() <= remaining + 5) {
            player.m_21195_(MobEffects.f_19617_);
        }
        // The tracking keys are cleared whether or not the effect was removed.
        data.m_128473_(KEY_TIDAL_ABSORPTION);
        data.m_128473_(KEY_TIDAL_ABSORPTION_EXPIRES);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  施放期间所有伤害转入 DOT 账本储存，不真扣血。
    // ═══════════════════════════════════════════════════════════════════════════
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        CompoundTag data = player.getPersistentData();
        // Only during a cast; at other times damage passes through untouched.
        if (!data.m_128441_(KEY_START)) return;

        // 自己结算 DOT 时的伤害不要再进 ledger（否则收费永远清不完）
        if (payingHuntBite && event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) return;

        float incoming = event.getAmount();

        {
            // 全部伤害转 DOT 记账，不真扣血
            event.setCanceled(true);
            float curDot  = data.m_128457_(KEY_DOT);
            data.m_128350_(KEY_DOT, curDot + incoming);
        }

        // The sync runs on every banked hit, so the client ledger follows each one.
        if (player instanceof ServerPlayer sp) syncLedger(sp);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  DOT 结算：施放结束后每 10 tick 按比例化解积攒的伤害
    // ═══════════════════════════════════════════════════════════════════════════
    @SubscribeEvent
    public static void onTickDOT(TickEvent.PlayerTickEvent event) {
        // Server only. It runs beside onPlayerTick, which handles the same END phase.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        CompoundTag data = player.getPersistentData();
        // No countdown, no settlement. While Daluo is active the countdown does not move, so
        // settlement resumes where it stopped.
        if (!data.m_128441_(KEY_DOT_TICKS)) return;

        // 大罗期间暂停 DOT 结算
        if (YingJieAscensionManager.isDaluoActive(player)) return;

        // Hunt settlements take the curve path and never reach the int arithmetic below.
        if (data.m_128471_(KEY_DOT_CURVE)) {
            settleAfterHunt(player, data);
            return;
        }

        int pending   = data.m_128451_(KEY_DOT_PENDING);
        int remaining = data.m_128451_(KEY_DOT_TICKS);

        // An empty pending amount or a finished countdown ends settlement and clears its keys.
        if (pending <= 0 || remaining <= 0) {
            endSettlement(player, data);
            return;
        }

        // Payments happen only when the countdown is a multiple of 10, giving 12 payments at 120,
        // 110, down to 10.
        if (remaining % 10 == 0) {
            // Each chunk is pending divided by the payments left. Example: pending 60 at 120 gives
            // a chunk of 5 and leaves 55; at 10 the chunk is everything left.
            int applyThisTime  = remaining / 10;
            if (applyThisTime <= 0) applyThisTime = 1;
            float chunk        = (float) pending / applyThisTime;

            // The stored pending value is truncated. Example: pending 7 at 120 gives a chunk of
            // 0.58 but stores 6, so later chunks are recomputed from 6.
            data.m_128405_(KEY_DOT_PENDING, (int)(pending - chunk));

            // Uses the snapshot when present, otherwise the current kill count.
            float rageReduction = data.m_128441_(KEY_DOT_RAGE_REDUCTION)
                    ? data.m_128457_(KEY_DOT_RAGE_REDUCTION)
                    : rageReduction(player, data.m_128451_(KEY_RAGE));
            float t1Mul = 1f - (ochokochi.hasAttunement(player, 1) ? 0.30f : 0.10f);
            // Example: chunk 5, reduction 0.075, no attunement 1 gives 5 × 0.925 × 0.9 ≈ 4.16. The
            // payment is never below 0.1.
            float penalty = Math.max(0.1f,
                    chunk * ((1f - rageReduction)
                    * t1Mul));
            // No cast is active now, so onLivingDamage does not bank this toll.
            player.m_6469_(new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.OCHOKOCHI_TOLL)), penalty);

            // The countdown drops by one on every tick, whether or not a payment was made.
            data.m_128405_(KEY_DOT_TICKS, remaining - 1);
            if (player instanceof ServerPlayer sp) syncLedger(sp);
        } else {
            data.m_128405_(KEY_DOT_TICKS, remaining - 1);
        }
    }

    private static void endSettlement(Player player, CompoundTag data) {
        data.m_128473_(KEY_DOT_PENDING);
        data.m_128473_(KEY_DOT_TICKS);
        data.m_128473_(KEY_DOT_RAGE_REDUCTION);
        data.m_128473_(KEY_DOT_CURVE);
        // If a new cast has already started, rage and HUD style now belong to it and are kept.
        if (!data.m_128441_(KEY_START)) {
            data.m_128473_(KEY_RAGE);
            data.m_128473_(KEY_HUD_STYLE);
        }
        if (player instanceof ServerPlayer sp) syncLedger(sp);
    }

    private static void settleAfterHunt(Player player, CompoundTag data) {
        float pending = data.m_128457_(KEY_DOT_PENDING);
        int remaining = data.m_128451_(KEY_DOT_TICKS);
        // A near-zero remainder or a finished countdown ends settlement.
        if (pending <= 1e-4f || remaining <= 0) { endSettlement(player, data); return; }
        // Same 10-tick cadence as the normal path, so up to 12 bites.
        if (remaining % 10 == 0) {
            float mult = settlementMultiplier(player, data);
            float bite = OchokochiHunt.bite(player.m_21223_(), player.m_21233_(),
                    ownMaxHealth(player));
            // Ledger cost is bite/mult; a mult near zero consumes the whole remainder.
            float spend = mult <= 1e-4f ? pending : bite / mult;
            // Example: pending 3, mult 0.9, bite 4.5 would need 5, so spend becomes 3 and bite
            // 2.7.
            if (spend >= pending) { spend = pending; bite = pending * mult; } // 最后一口收完余额
            data.m_128350_(KEY_DOT_PENDING, pending - spend);
            // Bites under 0.05 deal no damage, but the ledger is still reduced by spend.
            if (bite >= 0.05f)
                player.m_6469_(new DamageSource(player.m_9236_().m_9598_()
                        .m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.OCHOKOCHI_TOLL)), bite);
            data.m_128405_(KEY_DOT_TICKS, remaining - 1);
            if (player instanceof ServerPlayer sp) syncLedger(sp);
        } else {
            data.m_128405_(KEY_DOT_TICKS, remaining - 1);
        }
    }

    private static float settlementMultiplier(Player player, CompoundTag data) {
        float reduce = data.m_128441_(KEY_DOT_RAGE_REDUCTION)
                ? data.m_128457_(KEY_DOT_RAGE_REDUCTION)
                : rageReduction(player, data.m_128451_(KEY_RAGE));
        float t1 = 1f - (ochokochi.hasAttunement(player, 1) ? 0.30f : 0.10f);
        // Example: reduction 0.2 with attunement 1 gives 0.8 × 0.7 = 0.56.
        return (1f - reduce) * t1;
    }

    /** 怒气减免：按击杀数累加，T4 时上限 0.9，否则 0.8。 */
    private static float rageReduction(Player player, int rageCount) {
        // Example: 10 kills give 0.075 without attunement 4 and 0.2 with it. The caps are reached
        // at 107 and 45 kills; a negative count counts as 0.
        boolean hasT4 = ochokochi.hasAttunement(player, 4);
        float cap = hasT4 ? 0.90f : 0.80f;
        float per = hasT4 ? 0.020f : 0.0075f;
        return Math.min(cap, per * Math.max(0, rageCount));
    }

    private static float rageCap(Player player) {
        // Same caps as rageReduction; used only to scale the HUD rage bar.
        return ochokochi.hasAttunement(player, 4) ? 0.90f : 0.80f;
    }

    private static int hudStyle(Player player) {
        // A missing key reads as 0 and values outside 0..3 are clamped.
        return Mth.m_14045_(player.getPersistentData().m_128451_(KEY_HUD_STYLE), 0, 3);
    }

    private static int shockwaveStyle(Player player) {
        CompoundTag data = player.getPersistentData();
        // Clamped to -1..5; -1 also stands for no stored style.
        return data.m_128441_(KEY_SHOCKWAVE_STYLE)
                ? Mth.m_14045_(data.m_128451_(KEY_SHOCKWAVE_STYLE), -1, 5)
                : -1;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  同步 HUD
    // ═══════════════════════════════════════════════════════════════════════════
    private static void syncLedger(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        float t1Mul = 1f - (ochokochi.hasAttunement(player, 1) ? 0.30f : 0.10f);
        // Two sources are summed: the live ledger during a cast and the pending amount during
        // settlement. Both can be non-zero if a settlement overlaps a new cast.
        boolean chargeActive = data.m_128441_(KEY_START);
        boolean settlementActive = data.m_128441_(KEY_DOT_TICKS)
                && data.m_128457_(KEY_DOT_PENDING) > 0f;

        int rage = data.m_128451_(KEY_RAGE);
        float currentReduction = rageReduction(player, rage);
        float settlementReduction = data.m_128441_(KEY_DOT_RAGE_REDUCTION)
                ? data.m_128457_(KEY_DOT_RAGE_REDUCTION)
                : currentReduction;
        float heldDot = chargeActive ? data.m_128457_(KEY_DOT) : 0f;
        float chargeDot = settlementActive ? data.m_128457_(KEY_DOT_PENDING) : 0f;
        float rawDot = heldDot + chargeDot;
        // actualDot applies only the attunement-1 factor.
        float actualDot = rawDot * t1Mul;
        // presentedDot also applies rage: the live ledger uses the current kill count, the pending
        // part uses the snapshot. Example: held 10, 10 kills, no attunements gives actual 9 and
        // presented 8.325.
        float presentedDot = heldDot * t1Mul * (1f - currentReduction)
                + chargeDot * t1Mul * (1f - settlementReduction);

        // During a cast the hunt flag decides; afterwards the curve flag of a running settlement
        // does.
        boolean hunting = chargeActive ? data.m_128471_(KEY_HUNT) : (settlementActive && data.m_128471_(KEY_DOT_CURVE));
        if (hunting) {
            // 狩猎曲线结算：按预计的分段收取投影显示值
            float maxHp = ownMaxHealth(player);
            // During a cast 12 payments are assumed; afterwards it is the payments left,
            // ceil(ticks/10). Example: 115 ticks gives 12, 9 gives 1.
            int backlogTicks = chargeActive ? 12 :
                    Math.max(0, net.minecraft.util.Mth.m_14167_(data.m_128451_(KEY_DOT_TICKS) / 10f));
            presentedDot = OchokochiHunt.projectedDrag(
                    player.m_21223_(), maxHp, presentedDot, backlogTicks);
        }

        float shownReduction = chargeActive ? currentReduction : settlementReduction;
        // Rage bar as a fraction of the cap. Example: 0.075 / 0.8 ≈ 0.094.
        float rageDisplay = Mth.m_14036_(shownReduction / rageCap(player), 0f, 1f);

        // Zero when no settlement is running.
        int dotTicks = settlementActive ? Math.max(0, data.m_128451_(KEY_DOT_TICKS)) : 0;
        SyncDotToClientPacket pkt = new SyncDotToClientPacket(
                actualDot,
                presentedDot,
                rage, rageDisplay,
                hudStyle(player),
                dotTicks);
        ModMessages.sendToPlayer(pkt, player);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  战吼状态广播 + 击杀累积
    // ═══════════════════════════════════════════════════════════════════════════
    private static void broadcastStompState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // No state to send without an active cast.
        if (!data.m_128441_(KEY_START)) return;
        // Elapsed is kept non-negative. Phase 1 lasts until elapsed reaches the charge length,
        // phase 2 after.
        long elapsed = Math.max(0L, player.m_9236_().m_46467_() - data.m_128454_(KEY_START));
        int charge = chargeDurationTicks(data);
        int total = totalDurationTicks(data);
        int phase = elapsed < charge ? 1 : 2;
        // Goes to players within 64 blocks in the same dimension, with the charge and stomp
        // lengths so clients can time both phases.
        ModMessages.sendToAllAround(
                new OchokochiStompStatePacket(player.m_19879_(), phase,
                        (int) Math.min(Integer.MAX_VALUE, elapsed), charge, total - charge,
                        data.m_128471_(KEY_BEAST_GOD_ASPECT), data.m_128454_(KEY_VISUAL_SEED)),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
    }

    private static void broadcastStompEnded(ServerPlayer player) {
        // Needs no active cast, so it can go out after cleanup has already removed KEY_START.
        ModMessages.sendToAllAround(OchokochiStompStatePacket.ended(player.m_19879_()),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Credit goes to the killing source's entity, and only if it is a server player in an
        // active cast.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY_START)) return;
        // The start tick is captured so the callback can tell whether it still belongs to the same
        // cast.
        long startTick = data.m_128454_(KEY_START);
        DeathConfirmation.after(event, () -> {
            // Re-checked inside the callback: a player who is dead, removed, no longer casting, or
            // in a different cast gets no credit.
            if (!player.m_6084_() || player.m_213877_()
                    || !data.m_128441_(KEY_START)
                    || data.m_128454_(KEY_START) != startTick) return;
            // The kill flag enables rage dispersal at finish; each kill adds one rage.
            data.m_128379_(KEY_KILLED, true);
            data.m_128405_(KEY_RAGE, data.m_128451_(KEY_RAGE) + 1);
            player.m_5634_(1f); // 击杀回复 1 点生命
            // Hunt kills during the charge may move the charge end.
            if (data.m_128471_(KEY_HUNT)) continueHunt(player);
            syncLedger(player);
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  震波
    // ═══════════════════════════════════════════════════════════════════════════
    private static void doShockwave(Player player, boolean isStomp) {
        Level level = player.m_9236_();
        // The hit area is the player's bounding box grown by 3.5 blocks on every side.
        AABB          area = player.m_20191_().m_82400_(3.5);
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Only entities CombatTargetingService allows this player to harm are collected.
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, area,
                e -> CombatTargetingService.canHarm(serverPlayer, e));

        // 基础伤害：冲锋 4 + 20% 原始生命，践踏 1 + 10% 原始生命
        float bonus = BaoshiRuntime.originalHealth(player) * 0.2f;
        // Example: original health 20 gives a bonus of 4, so a charge wave deals 8 and a stomp
        // wave deals 3.
        float dmg  = isStomp ? 1.0f + bonus / 2f : 4.0f + bonus;

        // With attunement 1 a tally is created per player on demand; it scales damage and supplies
        // armor penetration from earlier pulses in this cast.
        OchokochiStompTally tally = ochokochi.hasAttunement(player, 1)
                ? STOMP_TALLIES.computeIfAbsent(player.m_20148_(), ignored -> new OchokochiStompTally())
                : null;
        double armorPenetration = 0.0;
        // Collects UUIDs of entities actually damaged, for the tally and for hunt feeding.
        List<UUID> hitTargets = new ArrayList<>();
        if (tally != null) {
            dmg *= tally.damageMultiplier();
            armorPenetration = tally.armorPenetration();
        }

        ServerPlayer context = player instanceof ServerPlayer sp ? sp : null;
        for (LivingEntity e : entities) {
            // Each target is checked against sanctuary rules on its own; a refused target is
            // skipped, not hit.
            if (!DoriaSanctuaryRules.checkEntities(player, player, e).allowed()) continue;
            e.m_6084_();
            boolean damaged;
            if (context != null) {
                // Each hurt runs inside a training damage scope, which try-with-resources closes
                // even if the hurt throws.
                try (TrainingDamageContext.Scope ignored =
                             TrainingDamageContext.push(context, "ochokochi.shockwave")) {
                    damaged = hurtByShockwave(player, e, dmg, armorPenetration);
                }
            } else {
                damaged = hurtByShockwave(player, e, dmg, armorPenetration);
            }
            if (damaged) {
                hitTargets.add(e.m_20148_());
            }
            // Armor break needs a successful hit plus attunement 2.
            if (damaged && ochokochi.hasAttunement(player, 2)) {
                applyArmorBreak(e);
            }
            // Knockback only on damaged targets that survive: 0.6 horizontally away from the
            // player and 0.2 upward, added to their velocity.
            if (damaged && e.m_6084_()) {
                Vec3 dir = e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.6);
                e.m_5997_(dir.f_82479_, 0.2, dir.f_82481_);
            }
        }
        if (tally != null) {
            // Recorded once per wave, after all targets, with the hit list and the current game
            // time.
            tally.recordPulse(hitTargets, level.m_46467_());
        }

        // 狩猎模式：每圈震波按命中数猎食一次
        if (player.getPersistentData().m_128471_(KEY_HUNT)) {
            // Feeding runs on every hunt wave, even with zero hits, and passes whether this is a
            // stomp wave.
            feedOnWave(serverPlayer, hitTargets.size(), isStomp);
        }

        BlockPos centre = player.m_20183_();
        // Covers a 7×4×7 box from one block below to two above the player's block. Only blocks in
        // one vanilla tag that sanctuary rules allow are destroyed, without drops, on a server
        // level.
        for (BlockPos pos : BlockPos.m_121940_(
                centre.m_7918_(-3, -1, -3),
                centre.m_7918_(3, 2, 3))) {
            if (level.m_8055_(pos).m_204336_(BlockTags.f_13035_) && level instanceof ServerLevel serverLevel
                    && DoriaSanctuaryRules.checkHarmfulBlock(player, player, serverLevel, pos).allowed()) {
                level.m_46961_(pos, false);
            }
        }

        Vec3 center = player.m_20182_();
        // Visual packet to players within 64 blocks, with radius 3.5, style, phase, yaw and a
        // fresh random seed.
        ModMessages.sendToAllAround(
                OchokochiShockwaveVisualPacket.create(
                        player.m_19879_(),
                        center,
                        3.5F,
                        shockwaveStyle(player),
                        isStomp,
                        player.m_146908_(),
                        player.m_217043_().m_188505_()),
                level.m_46472_(),
                center.f_82479_, center.f_82480_, center.f_82481_,
                64.0);
    }

    private static boolean hurtByShockwave(Player player, LivingEntity target, float damage, double armorPenetration) {
        // Armor is touched only when the tally gives positive penetration.
        AttributeInstance armor = armorPenetration > 0.0 ? target.m_21051_(Attributes.f_22284_) : null;
        if (armor != null) {
            // Any leftover copy is removed first, so the add cannot collide with one.
            armor.m_22120_(STOMP_PENETRATION_MODIFIER_ID);
            // MULTIPLY_TOTAL with -p scales armor by (1 - p). Example: 0.25 turns 10 armor into
            // 7.5; the cap at 1 means at most zero armor.
            armor.m_22118_(new AttributeModifier(
                    STOMP_PENETRATION_MODIFIER_ID,
                    "Ochokochi War Stomp Armor Penetration",
                    -Math.min(1.0, armorPenetration),
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The finally block removes the modifier even if hurt throws, so penetration never lasts
        // past this hit.
        try {
            // Uses a player-attack damage source; the return value says whether the hurt took
            // effect.
            return target.m_6469_(player.m_269291_().m_269075_(player), damage);
        } finally {
            if (armor != null) {
                armor.m_22120_(STOMP_PENETRATION_MODIFIER_ID);
            }
        }
    }

    private static void applyArmorBreak(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Example: three hits give -3 armor; a sixth hit stays at 5 stacks. Every hit resets the
        // 200-tick expiry.
        int stacks = Math.min(5, data.m_128451_(KEY_TARGET_ARMOR_STACKS) + 1);
        data.m_128405_(KEY_TARGET_ARMOR_STACKS, stacks);
        data.m_128356_(KEY_TARGET_ARMOR_EXPIRES,
                target.m_9236_().m_46467_() + TARGET_ARMOR_BREAK_DURATION_TICKS);
        updateArmorBreakModifier(target, stacks);
    }

    private static void updateArmorBreakModifier(LivingEntity target, int stacks) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        // Removed and re-added, so the value always matches the current stack count; zero stacks
        // leave no modifier.
        armor.m_22120_(TARGET_ARMOR_BREAK_MODIFIER_ID);
        if (stacks > 0) {
            armor.m_22118_(new AttributeModifier(
                    TARGET_ARMOR_BREAK_MODIFIER_ID,
                    "Ochokochi Shockwave Armor Break",
                    -stacks,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Server only; the stacks live in server-side persistent data.
        if (living.m_9236_().m_5776_()) return;
        CompoundTag data = living.getPersistentData();
        // Most entities have no expiry key and leave here.
        if (!data.m_128441_(KEY_TARGET_ARMOR_EXPIRES)) return;

        long now = living.m_9236_().m_46467_();
        // Once expired, the modifier and both keys are removed together.
        if (now >= data.m_128454_(KEY_TARGET_ARMOR_EXPIRES)) {
            updateArmorBreakModifier(living, 0);
            data.m_128473_(KEY_TARGET_ARMOR_STACKS);
            data.m_128473_(KEY_TARGET_ARMOR_EXPIRES);
            return;
        }

        AttributeInstance armor = living.m_21051_(Attributes.f_22284_);
        // Restores the modifier if it is missing while stacks remain. Transient modifiers are not
        // saved with the entity, while persistent data is.
        if (armor != null && armor.m_22111_(TARGET_ARMOR_BREAK_MODIFIER_ID) == null) {
            updateArmorBreakModifier(living,
                    Mth.m_14045_(data.m_128451_(KEY_TARGET_ARMOR_STACKS), 0, 5));
        }
    }

    private static void continueHunt(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        long start = data.m_128454_(KEY_START);
        long elapsed = now - start;

        int charge = chargeDurationTicks(data);
        // Only kills during the charge count; the elapsed < 0 check guards against a start tick
        // later than the current time.
        if (elapsed < 0 || elapsed >= charge) return;

        // 冲锋期内击杀：重新计算冲锋结束点
        int remaining = OchokochiHunt.bank(charge, elapsed);
        if (remaining == charge) return;
        data.m_128405_(KEY_CHARGE_END, remaining);
        // Clients receive the new lengths, so phase timing stays matched.
        broadcastStompState(player);

        // Only when attunement 4 absorption is being tracked. It is extended to the new total
        // minus elapsed (example: charge 200, elapsed 50 gives 230 ticks), and the saved
        // absorption amount is put back afterwards.
        if (ochokochi.hasAttunement(player, 4) && data.m_128471_(KEY_TIDAL_ABSORPTION)) {
            // 按新的总时长续上吸收效果，保留当前吸收量
            float held = player.m_6103_();
            applyTidalAbsorption(player, (int) Math.max(1, totalDurationTicks(data) - elapsed), false);
            player.m_7911_(held);
        }
    }

    private static int chargeDurationTicks(CompoundTag data) {
        // Hunt casts use the stored length, falling back to the guaranteed one; normal casts
        // always use 120.
        if (data.m_128471_(KEY_HUNT))
            return data.m_128441_(KEY_CHARGE_END) ? data.m_128451_(KEY_CHARGE_END) : OchokochiHunt.GUARANTEED_CHARGE_TICKS;
        return CHARGE_DURATION_TICKS;
    }

    private static int totalDurationTicks(CompoundTag data) {
        // The stomp is always 80 ticks, so a later charge end also moves the end of the cast.
        return chargeDurationTicks(data) + STOMP_DURATION_TICKS;
    }

    public static void refreshAttunement(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Only during a cast; otherwise attunement changes have nothing to update.
        if (!data.m_128441_(KEY_START)) return;

        // Idempotent, so calling this while the reduction is already on does not stack it.
        applyArmorReduction(player, true);
        data.m_128379_(KEY_ARMOR_REDUCED, true);

        // Adds or removes tidal absorption to match attunement 4, for the time left. Example:
        // elapsed 50 of 200 gives 150 ticks.
        if (ochokochi.hasAttunement(player, 4)) {
            long elapsed = player.m_9236_().m_46467_() - data.m_128454_(KEY_START);
            applyTidalAbsorption(player, (int) Math.max(1, totalDurationTicks(data) - elapsed), true);
        } else {
            removeTidalAbsorption(player);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  工具
    // ═══════════════════════════════════════════════════════════════════════════
    private static boolean hasItemInInventory(Player player, Item item) {
        if (player == null) return false;
        // Scans the main inventory and the offhand; armor slots are not checked.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(item)) return true;
        }
        return false;
    }

    // ─── T1：非施放期间携带俺赤时，持续伤害减免 20% ─────────────
    @SubscribeEvent
    public static void onEndureDamageOverTime(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        // 施放期间伤害已转入账本，这里不再处理
        if (player.getPersistentData().m_128441_(KEY_START)) return;
        if (!isDamageOverTime(player, event.getSource())) return;
        // Needs attunement 1 and the item anywhere in the scanned slots. Example: 5 damage becomes
        // 4.
        if (ochokochi.hasAttunement(player, 1)
                && hasItemInInventory(player, MyMod.Ochokochi.get())) {
            event.setAmount(event.getAmount() * (1f - ENDURE_DOT_REDUCTION));
        }
    }

    /** 判断是否为持续伤害：damage_over_time 标签，或中毒造成的伤害 */
    private static boolean isDamageOverTime(Player player, DamageSource source) {
        // The tag check comes first; the poison fallback is used only for untagged sources.
        if (source.m_269533_(DAMAGE_OVER_TIME)) return true;
        // 无来源的魔法伤害且身上有中毒效果，视为中毒伤害
        return source.m_276093_(DamageTypes.f_268515_) && source.m_7639_() == null
                && player.m_21023_(MobEffects.f_19614_);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Frees the in-memory tally for the departing player.
        STOMP_TALLIES.remove(event.getEntity().m_20148_());
    }

    // ─── 携带俺赤时拦截饥饿效果 ─────────────
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the hunger effect is handled; all others pass through.
        if (event.getEffectInstance().m_19544_() != MobEffects.f_19612_) return;
        // HIGH priority settles the result before normal-priority listeners see the event; DENY
        // stops the effect from applying.
        if (hasItemInInventory(player, MyMod.Ochokochi.get())) {
            event.setResult(Event.Result.DENY);
        }
    }

    // ─── 携带俺赤时吃生肉：解除饥饿，获得速度 ───────────────
    @SubscribeEvent
    public static void onPlayerFinishEating(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (!hasItemInInventory(player, MyMod.Ochokochi.get())) return;

        ItemStack stack = event.getItem();
        // Only items in the fantasyweapons raw_meats item tag count.
        if (stack.m_204117_(ItemTags.create(new ResourceLocation("fantasyweapons", "raw_meats")))) {
            if (player.m_21023_(MobEffects.f_19612_)) {
                player.m_21195_(MobEffects.f_19612_);
            }
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2000, 0));
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  施放期间每 tick 维护的效果
    // ═══════════════════════════════════════════════════════════════════════════
    private static void applyChargeEffects(Player player, long elapsed) {
        CompoundTag data = player.getPersistentData();
        // The armor reduction is added once per cast, but the flag is checked every tick.
        if (!data.m_128471_(KEY_ARMOR_REDUCED)) {
            applyArmorReduction(player, true);
            data.m_128379_(KEY_ARMOR_REDUCED, true);
        }
        // The mantle is re-added whenever it is missing while the flag is set.
        if (data.m_128471_(KEY_MANTLE)) {
            AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
            if (hp != null && hp.m_22111_(MANTLE_MODIFIER_ID) == null) {
                hp.m_22118_(mantle());
            }
        }
        // Step height, knockback resistance and mantle are re-applied every tick, so losing them
        // mid-cast lasts at most one tick.
        StepHeightHandler.forceStepHeight(player, 2.0f);
        AttributeInstance kb = player.m_21051_(Attributes.f_22278_);
        if (kb != null && kb.m_22111_(KNOCKBACK_RESISTANCE_MODIFIER_ID) == null) {
            applyKnockbackResistance(player, true);
        }
        int charge = chargeDurationTicks(data);
        if (elapsed < charge) {
            // 冲锋：沿视线方向推进，每 10 tick 一次震波
            Vec3 push = player.m_20154_().m_82490_(0.6);
            // Horizontal velocity is replaced by 0.6 along the look vector; vertical velocity is
            // kept.
            player.m_20334_(push.f_82479_, player.m_20184_().f_82480_, push.f_82481_);
            // Marking the player hurt makes the server send the new velocity to the client.
            player.f_19864_ = true;
            // Waves fire at elapsed 10, 20 and so on, skipping tick 0. A 120-tick charge gives 11
            // waves.
            if (elapsed > 0L && elapsed % 10L == 0L) {
                doShockwave(player, false);
            }
        } else {
            // 践踏：缓慢 II，每 5 tick 一次震波
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
            // The sound plays every 20 ticks, starting on the first stomp tick.
            if ((elapsed - charge) % 20L == 0L) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_,
                        SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            // Waves fire every 5 ticks, starting on the first stomp tick. An 80-tick stomp gives
            // 16 waves.
            if ((elapsed - charge) % 5L == 0L) {
                doShockwave(player, true);
            }
        }
    }

    // 正在支付狩猎收费时为 true，避免收费伤害重新入账
    private static boolean payingHuntBite = false;
}
