/*
 * Applies the set's effects from Forge event handlers, reading the wearer's slots through
 * DragonRemains and all numbers through RemainsRules. On a LivingHurtEvent, dealt (HIGHEST) scales
 * dragon-tongue damage a player deals before taken (HIGH) lets a hurt player's ward soak the hit
 * and then scales the rest down. The server tick grants, breaks and locks each player's ward, and
 * slows nearby hostile mobs, recording them in AFRAID until their slow runs out. WARDS and AFRAID
 * are static maps shared by these handlers.
 */
package com.example.mymod.dragontongue.remains;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dragontongue.DragonCasting;
import com.example.mymod.dragontongue.DragonGuards;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 遗物在身的效果 —— 读取一律走 {@link DragonRemains}：龙语增伤、减伤、
 * 龙之盾、免击退与恐惧。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RemainsEffects {

    private RemainsEffects() {}

    // ---- 恐惧：移速修饰符的 UUID ----

    private static final UUID DREAD = UUID.fromString("6f0b7d0e-3a55-4c2b-9d1e-51a8c4e0b7a1");

    /** 龙之盾：吸收池与破损锁。 */
    private static final class Ward {
        /**
         * Absorption remaining; zero or less means no active ward.
         */
        float left;
        /**
         * Level time before which an emptied ward cannot be granted again.
         */
        long lockedUntil;
    }

    /**
     * Keyed by player UUID; entries of players no longer in the player list are dropped at the end
     * of each tick.
     */
    private static final Map<UUID, Ward> WARDS = new HashMap<>();
    /**
     * Each slowed mob maps to the level time its DREAD modifier expires; the time is pushed
     * forward each time the mob is caught again.
     */
    private static final Map<Mob, Long> AFRAID = new HashMap<>();

    /** 当前龙之盾余量。 */
    public static float ward(ServerPlayer player) {
        Ward ward = WARDS.get(player.m_20148_());
        // A player with no entry reads as 0.
        return ward == null ? 0.0F : ward.left;
    }

    // =====================================================================
    //  强化：龙语伤害
    // =====================================================================

    /** 手持并正在书写或念诵龙语。 */
    private static boolean speaking(ServerPlayer player) {
        return DragonCasting.holding(player) && (DragonCasting.isWriting(player) || DragonCasting.isUttering(player));
    }

    /** 玩家造成的龙语伤害按穿戴件数增幅。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dealt(LivingHurtEvent event) {
        if (!DragonCasting.isDragonTongue(event.getSource())) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // With four pieces power gives 1 + 0.2 * 4 = 1.8, so a 10 damage hit becomes 18; with none
        // the amount is left untouched.
        int worn = DragonRemains.worn(player);
        if (worn > 0) {
            event.setAmount(event.getAmount() * RemainsRules.power(worn));
        }
    }

    // =====================================================================
    //  减伤：按件数，胸甲再减魔法伤害
    // =====================================================================

    /** 受击时先由龙之盾吸收，余下的再按穿戴件数减伤；真实/不可减伤害不受减伤。 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void taken(LivingHurtEvent event) {
        // Non-players and hits of zero or less are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        // 龙之盾先吸收
        Ward ward = WARDS.get(player.m_20148_());
        // The ward soaks before any reduction and only for sources DragonGuards.canAbsorb accepts;
        // it can also soak true or unmitigable damage, because those checks come later.
        if (ward != null && ward.left > 0.0F && DragonGuards.canAbsorb(source)) {
            // Example: a ward of 6 against an 8 hit soaks 6, leaves 2, and the emptied ward is
            // then broken and locked.
            float soaked = Math.min(ward.left, event.getAmount());
            ward.left -= soaked;
            // The zero check below reads the event amount after this call.
            RawDamageAbsorption.applyShield(event, event.getAmount() - soaked, soaked);
            if (ward.left <= 0.0F) {
                broken(player, ward);
            } else {
                DragonGuards.tell(player);
            }
            // 盾吃光了整次伤害
            if (event.getAmount() <= 0.0F) {
                event.setCanceled(true);
                return;
            }
        }
        // True and unmitigable damage skip the per-piece reduction, though the ward above may
        // already have soaked part of it.
        if (DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
            return;
        }
        int worn = DragonRemains.worn(player);
        if (worn == 0) {
            return;
        }
        // guard(4) = 1 - 0.025 * 4 = 0.9, so a 10 hit becomes 9; with the chestplate against magic
        // damage it becomes 9 * 0.85 = 7.65.
        float reduced = event.getAmount() * RemainsRules.guard(worn);
        if (DragonRemains.wears(player, EquipmentSlot.CHEST) && magic(source)) {
            // 胸甲：魔法伤害再乘 0.85
            reduced *= 0.85F;
        }
        event.setAmount(reduced);
    }

    /** 计入胸甲魔抗的伤害类型。 */
    private static boolean magic(DamageSource source) {
        // The tag check or either of the two listed damage types counts as magic for the
        // chestplate.
        return source.m_269533_(DamageTypeTags.f_268731_)
                || source.m_276093_(DamageTypes.f_268482_)
                || source.m_276093_(DamageTypes.f_268493_);
    }

    /** 穿腿甲念龙语时免疫击退。 */
    @SubscribeEvent
    public static void knocked(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Both the leggings and active speaking are needed; leggings alone do not cancel
        // knockback.
        if (DragonRemains.wears(player, EquipmentSlot.LEGS) && speaking(player)) {
            event.setCanceled(true);
        }
    }

    // =====================================================================
    //  龙之盾：穿腿甲念龙语时获得一段吸收
    // =====================================================================

    private static void broken(ServerPlayer player, Ward ward) {
        // Locks regrant for WARD_LOCK ticks from the player's current level time, e.g. broken at
        // 1000 means no new ward before 1200.
        ward.left = 0.0F;
        ward.lockedUntil = player.m_9236_().m_46467_() + RemainsRules.WARD_LOCK;
        DragonGuards.tell(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase acts, so the grant, slow and cleanup passes run once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            boolean chanting = player.m_6084_() && !player.m_5833_() && speaking(player);
            long now = player.m_9236_().m_46467_();
            Ward ward = WARDS.get(player.m_20148_());
            boolean ready = DragonRemains.wears(player, EquipmentSlot.LEGS);

            // An active ward is broken and locked as soon as the chant stops or the leggings come
            // off, so it lasts only while both hold.
            if (ward != null && ward.left > 0.0F && (!chanting || !ready)) {
                broken(player, ward); // 收口/离身：余量作废，锁一记
            } else if (chanting && ready && (ward == null || (ward.left <= 0.0F && now >= ward.lockedUntil))) {
                if (ward == null) {
                    WARDS.put(player.m_20148_(), ward = new Ward());
                }
                // Half of the m_21233_ value, capped at 10: 16 gives 8, 40 gives 10.
                ward.left = RemainsRules.ward(player.m_21233_());
                DragonGuards.tell(player);
            }

            // 每 4 刻：戴头盔念龙语时，半径内非首领敌对怪被减速
            if (chanting && player.f_19797_ % 4 == 0 && DragonRemains.wears(player, EquipmentSlot.HEAD)) {
                // Besides the box grown by DREAD_RANGE, each mob must be an Enemy the player can
                // harm, outside the bosses tag, and pass the 64.0 check.
                for (Mob mob : player.m_9236_().m_6443_(Mob.class,
                        player.m_20191_().m_82400_(RemainsRules.DREAD_RANGE),
                        m -> m instanceof Enemy && CombatTargetingService.canHarm(player, m) && !m.m_6095_().m_204039_(Tags.EntityTypes.BOSSES) && m.m_20280_(player) <= 64.0)) {
                    // Mobs refused by the sanctuary rules get neither the slow nor an AFRAID
                    // entry.
                    if (!DoriaSanctuaryRules.checkEntities(player, player, mob).allowed()) {
                        continue;
                    }
                    AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
                    if (speed != null) {
                        // Adding only when absent keeps a single modifier per mob; later passes
                        // just move the expiry forward.
                        if (speed.m_22111_(DREAD) == null) {
                            // MULTIPLY_TOTAL with -0.4 scales the final speed to 60 percent.
                            speed.m_22118_(new AttributeModifier(DREAD, "dragon_tongue.dread", -RemainsRules.DREAD_SLOW, AttributeModifier.Operation.MULTIPLY_TOTAL));
                        }
                        // The expiry uses the player's level time, while the cleanup below
                        // compares it against the mob's level time.
                        AFRAID.put(mob, now + 10L);
                    }
                }
            }
        }

        // Removing through the iterator lets entries be dropped while walking the map without a
        // concurrent modification error.
        Iterator<Map.Entry<Mob, Long>> iterator = AFRAID.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Mob, Long> entry = iterator.next();
            Mob mob = entry.getKey();
            // A mob is released once it fails either state check or its level time reaches the
            // stored expiry; its DREAD modifier is removed before the entry goes.
            if (!mob.m_6084_() || mob.m_213877_() || mob.m_9236_().m_46467_() >= entry.getValue()) {
                AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
                if (speed != null) {
                    speed.m_22120_(DREAD);
                }
                iterator.remove();
            }
        }
        // 清掉已离线玩家的盾
        WARDS.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
    }
}
