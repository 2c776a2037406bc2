/*
 * Keeps a godified flag in PlayerData equal to whether all four armor slots hold the matching
 * divine pieces, re-checking it on armor changes, login and respawn. While the flag is set and the
 * set is still worn, each end-of-tick heals the player slowly, and LivingHurt scales incoming
 * damage down. Entering the state writes Unbreakable onto each worn divine piece along with two
 * marker keys. Unequipping, putting a piece on the cursor, dropping it on death or leaving the
 * state strips only the layer this code added.
 */
package com.example.mymod.Divine;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 女神化：四个护甲槽穿齐四件神化装备时，在 {@link PlayerData} 上记为女神化。
 * <ul>
 *   <li>女神化期间，四件神化装备被加上原版 Unbreakable 属性；
 *       若物品原先已有 Unbreakable，则记下原值，移除时只撤销自己加上的那一层。</li>
 *   <li>女神化玩家未满血时持续回血，并获得受伤减免。</li>
 * </ul>
 */
@Mod.EventBusSubscriber
public class GodformHandler {

    // 物品 NBT 标记：是否由女神化加上不可损毁，以及加上之前的 Unbreakable 值。
    private static final String GODFORM_UNBREAKABLE_KEY = "mymod:godform_unbreakable";
    private static final String PREVIOUS_UNBREAKABLE_KEY = "mymod:godform_previous_unbreakable";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled; without this the heal timer would advance on both phases
        // of a tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // 女神化且仍穿着整套时施加持续效果。
        if (isGodified(player)) {
            // The stored flag alone is not enough: effects also need the full set to be worn right
            // now.
            if (hasDivineSet(player)) {
                applyGodmodeEffects(player);
            }
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only armor slots can change the set, so hand and offhand swaps return before any NBT is
        // touched.
        if (event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) return;
        // 被换下的物品撤销女神化加上的不可损毁标记。
        removeGodformUnbreakable(event.getFrom());
        // The outgoing stack is stripped before this guard, so that step runs either way; the
        // carried-stack cleanup and the refresh run only past it.
        if (player.m_9236_().f_46443_) return;
        // 被拿到光标上的物品同样撤销。
        removeGodformUnbreakable(player.f_36096_.m_142621_());
        // Refresh runs after stripping, so a piece that is put back on gets freshly tagged, with a
        // newly recorded previous value.
        refreshGodformState(player);
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // 死亡掉落的物品撤销女神化加上的不可损毁标记。
        for (ItemEntity drop : event.getDrops()) {
            // Untagged drops return at the marker check in removeGodformUnbreakable, so non-divine
            // items are unaffected.
            removeGodformUnbreakable(drop.m_32055_());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Brings the flag and the Unbreakable tags in line with whatever armor the player logs in
        // wearing.
        refreshGodformState(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        refreshGodformState(event.getEntity());
    }

    // ========== 公共 API ==========

    /** 是否处于女神化状态 — 由 {@link PlayerData#isGodified} 持有。
     *  无玩家数据时返回 false。 */
    public static boolean isGodified(Player player) {
        return PlayerDataAccess.get(player).map(PlayerData::isGodified).orElse(false);
    }

    /** 是否穿着整套神化装备 */
    public static boolean hasDivineSet(Player player) {
        // Each slot must hold its own piece type (subclasses pass instanceof); an empty or
        // mismatched slot in any of the four fails the whole check.
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet
                && player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof AzureCommandChestplate
                && player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh
                && player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots;
    }

    public static void refreshGodformState(Player player) {
        if (player.m_9236_().f_46443_) return;
        boolean full = hasDivineSet(player);
        // 让 PD.isGodified 与当前穿戴保持一致。
        if (full != isGodified(player)) {
            // PlayerData is written only when the flag actually changes, not on every refresh.
            PlayerDataAccess.update(player, pd -> pd.setGodified(full), true);
        }

        // This runs on every refresh even when the flag did not change; apply is repeatable
        // because of the marker check in makeGodformUnbreakable.
        if (full) {
            applyGodformUnbreakable(player);
        } else {
            clearGodformUnbreakable(player);
        }
    }

    private static void applyGodformUnbreakable(Player player) {
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.HEAD));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.CHEST));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.LEGS));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.FEET));
    }

    private static void makeGodformUnbreakable(ItemStack stack) {
        if (!isDivineArmor(stack)) return;
        // The marker keeps the first recorded value. Without it, a second call would record true,
        // a value this code had set itself, and removal would then leave Unbreakable on.
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) {
            boolean preExisting = stack.m_41784_().m_128471_("Unbreakable");
            stack.m_41784_().m_128379_(PREVIOUS_UNBREAKABLE_KEY, preExisting);
            stack.m_41784_().m_128379_(GODFORM_UNBREAKABLE_KEY, true);
        }
        // Written on every call, even when the marker already exists, so the tag comes back if it
        // was removed in the meantime.
        stack.m_41784_().m_128379_("Unbreakable", true);
    }

    private static void clearGodformUnbreakable(Player player) {
        // All three inventory stack lists are scanned, not just the worn armor, so a tagged piece
        // moved elsewhere is also stripped.
        for (ItemStack stack : player.m_150109_().f_35975_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            removeGodformUnbreakable(stack);
        }
    }

    private static void removeGodformUnbreakable(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return;
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) return;
        // If the previous value was false, Unbreakable is removed; if it was true, the item keeps
        // the Unbreakable it had before godform.
        if (!stack.m_41784_().m_128471_(PREVIOUS_UNBREAKABLE_KEY)) {
            stack.m_41784_().m_128473_("Unbreakable");
        }
        // Both markers are cleared together, so a later apply records a fresh previous value.
        stack.m_41784_().m_128473_(GODFORM_UNBREAKABLE_KEY);
        stack.m_41784_().m_128473_(PREVIOUS_UNBREAKABLE_KEY);
    }

    private static boolean isDivineArmor(ItemStack stack) {
        return stack.m_41720_() instanceof WatcherHelmet
                || stack.m_41720_() instanceof AzureCommandChestplate
                || stack.m_41720_() instanceof WhiteAsh
                || stack.m_41720_() instanceof DivineBoots;
    }

    /**
     * 女神化玩家的每 tick 效果：未满血时每 20 tick 恢复 2 点生命，
     * 计时存于 PD.godformHealTimer；满血时计时归零。
     */
    public static void applyGodmodeEffects(Player player) {

        // Below max health the timer counts up. At full health it resets to zero, so healing after
        // new damage always waits a full 20 ticks.
        if (player.m_21223_() < player.m_21233_()) {
            int timer = PlayerDataAccess.get(player).map(PlayerData::getGodformHealTimer).orElse(0);
            timer++;
            // Example: stored timer 19 becomes 20, the player heals 2 and 0 is stored. Missing
            // health therefore returns at 2 points per 20 ticks.
            if (timer >= 20) {
                player.m_5634_(2.0f);
                timer = 0;
            }
            // Copied into a final local so the lambda can capture it.
            final int finalTimer = timer;
            PlayerDataAccess.update(player, pd -> pd.setGodformHealTimer(finalTimer), false);
        } else {
            PlayerDataAccess.update(player, pd -> pd.setGodformHealTimer(0), false);
        }
    }

    /**
     * 女神化玩家的受伤减免：伤害降为 20%，且单次不超过 5。
     * <ul>
     *   <li>压制中与天罚伤害不减免。</li>
     *   <li>YingJie 伤害若来自具备一阶契合的玩家，只降为 60%。</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Events that DamageMitigation.canScale rejects are left unchanged.
        if (!DamageMitigation.canScale(event)) return;
        // 只处理受伤者为 Player 的情形。
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isGodified(player)) return;

        // 压制中不享受减免。
        if (GodformSuppressionHandler.isSuppressed(player)) return;
        // 天罚伤害无视女神化减免。
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;

        float amount = event.getAmount();
        // Only YingJie damage from a ServerPlayer for whom hasAttunement(acPlayer, 1) holds takes
        // the 60% branch; other YingJie damage falls through to the normal reduction.
        if (YingJieDamage.isYingJie(event.getSource())) {
            if (event.getSource().m_7639_() instanceof ServerPlayer acPlayer
                    && YingJieAscension.hasAttunement(acPlayer, 1)) {
                // No cap here: a 50 damage hit becomes 30.
                event.setAmount(amount * 0.6f);   // 契合时只部分减免
                return;
            }
            // 无契合：按常规减免
        }
        // Example: 10 becomes 2, and 40 becomes 8 and is capped to 5. Any hit above 25 therefore
        // lands as exactly 5.
        event.setAmount(Math.min(amount * 0.2f, 5f));
    }
}
