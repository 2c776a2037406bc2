/*
 * Computes a player's weapon damage as a breakdown, and adds flat base bonuses to hurt events that
 * do not already include them. calculateWeaponDamage combines an attribute read,
 * collectFlatBaseBonus and an enchantment term. onProjectileCreated writes a Paladin bonus into a
 * projectile's persistent data when the projectile joins the level, and onDirectPlayerAttack later
 * adds either that stored value or a freshly collected melee bonus. While
 * hurtWithResolvedBaseBonuses runs its damage call, it marks the player in a per-thread depth map,
 * so onDirectPlayerAttack skips hits whose amount the caller has already resolved.
 */
package com.example.mymod.combat;

import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.victory.VictoryItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Single authority for player base damage.  Attribute and known flat bonuses
 * enter here; multipliers and enchantment are kept as separate parts of the
 * breakdown.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerAttackDamageService {
    private static final String PALADIN_PROJECTILE_BONUS_KEY = "fantasyweapons:paladin_base_bonus";
    /**
     * Per-thread map from player UUID to the nesting depth of hurtWithResolvedBaseBonuses calls; a
     * positive count means the hurt event now being handled for that player already carries its
     * base bonuses. A mark made on one thread is not seen by hurt events handled on another
     * thread.
     */
    private static final ThreadLocal<Map<UUID, Integer>> RESOLVED_ATTACKS =
            ThreadLocal.withInitial(HashMap::new);

    private PlayerAttackDamageService() {
    }

    public static DamageBreakdown calculateWeaponDamage(Player player, LivingEntity target,
                                                        ItemStack weapon, float baseMultiplier) {
        // This attribute value is the breakdown's base, which is then added to the flat bonus
        // before the multiplier is applied.
        float attribute = (float) player.m_21133_(Attributes.f_22281_);
        float flatBonus = collectFlatBaseBonus(player, weapon);
        float enchantment = EnchantmentHelper.m_44833_(weapon, target.m_6336_());
        return new DamageBreakdown(attribute, flatBonus, baseMultiplier, enchantment);
    }

    /**
     * Sums the Paladin and Rebirth pact bonuses for this weapon. For the item matched by
     * MyMod.VICTORY it then adds 2.0 for each of hasAttunement(player, 3) and
     * hasAttunement(player, 5) that returns true, so passing both adds 4.0 on top of the handler
     * bonuses.
     */
    public static float collectFlatBaseBonus(Player player, ItemStack weapon) {
        float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, weapon)
                + RebirthHandler.getPactBaseDamageBonus(player, weapon);
        if (weapon.m_150930_(MyMod.VICTORY.get())) {
            if (VictoryItem.hasAttunement(player, 3)) {
                bonus += 2.0F;
            }
            if (VictoryItem.hasAttunement(player, 5)) {
                bonus += 2.0F;
            }
        }
        return bonus;
    }

    @SubscribeEvent
    public static void onProjectileCreated(EntityJoinLevelEvent event) {
        // Returns early when the level's f_46443_ flag is set, when the joining entity is not a
        // Projectile, or when its m_19749_ owner is not a Player.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.m_19749_() instanceof Player player)) {
            return;
        }
        // Tries m_21211_, then m_21205_, then m_21206_, and keeps the first non-zero Paladin
        // bonus; when all three give zero nothing is written, so onDirectPlayerAttack finds no
        // stored bonus.
        float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21211_());
        if (bonus == 0.0F) {
            bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21205_());
        }
        if (bonus == 0.0F) {
            bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21206_());
        }
        if (bonus != 0.0F) {
            projectile.getPersistentData().m_128350_(PALADIN_PROJECTILE_BONUS_KEY, bonus);
        }
    }

    /**
     * Adds base bonuses to projectile and player-attack damage that did not go
     * through hurtWithResolvedBaseBonuses, so a resolved hit does not get the
     * bonus twice.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDirectPlayerAttack(LivingHurtEvent event) {
        // Returns early when m_7639_ is not a Player, or while hurtWithResolvedBaseBonuses is
        // active for that player on this thread, because that amount already includes the bonus.
        if (!(event.getSource().m_7639_() instanceof Player player)
                || areBaseBonusesResolved(player)) {
            return;
        }
        // Sources in DamageTypeTags.f_268524_ receive only the bonus stored on the projectile when
        // it was created, never a newly collected one. The method then returns, so the melee path
        // below is not reached.
        if (event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            if (event.getSource().m_7640_() instanceof Projectile projectile) {
                float storedBonus = projectile.getPersistentData()
                        .m_128457_(PALADIN_PROJECTILE_BONUS_KEY);
                if (storedBonus != 0.0F) {
                    event.setAmount(event.getAmount() + storedBonus);
                }
            }
            return;
        }
        // Only the single type DamageTypes.f_268464_ receives the held-weapon bonus; any other
        // untagged source is left unchanged.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_)) {
            return;
        }

        // Recomputed from the m_21205_ stack at hurt time, not at swing time.
        float bonus = collectFlatBaseBonus(player, player.m_21205_());
        if (bonus != 0.0F) {
            event.setAmount(event.getAmount() + bonus);
        }
    }

    public static boolean hurtWithResolvedBaseBonuses(Player player, LivingEntity target,
                                                      DamageSource source, float amount) {
        // The sanctuary check runs before the player is marked, so a denied attack returns false
        // without ever calling m_6469_.
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }
        // Keeping enter and exit around try/finally keeps the depth balanced even when m_6469_
        // throws. A reentrant call for the same player raises the depth to 2, and the mark clears
        // only when the outermost exit brings it back to 0.
        enter(player.m_20148_());
        try {
            return target.m_6469_(source, amount);
        } finally {
            exit(player.m_20148_());
        }
    }

    public static boolean areBaseBonusesResolved(Player player) {
        return RESOLVED_ATTACKS.get().getOrDefault(player.m_20148_(), 0) > 0;
    }

    private static void enter(UUID playerId) {
        RESOLVED_ATTACKS.get().merge(playerId, 1, Integer::sum);
    }

    private static void exit(UUID playerId) {
        Map<UUID, Integer> depths = RESOLVED_ATTACKS.get();
        // An exit with no matching enter computes -1, which is handled the same as reaching zero:
        // the key is removed.
        int next = depths.getOrDefault(playerId, 0) - 1;
        if (next <= 0) {
            depths.remove(playerId);
        } else {
            depths.put(playerId, next);
        }
        // Once no player is marked, the thread's map is dropped, so the ThreadLocal holds nothing
        // between attacks.
        if (depths.isEmpty()) {
            RESOLVED_ATTACKS.remove();
        }
    }

    public record DamageBreakdown(float attributeBase, float flatBaseBonus,
                                  float baseMultiplier, float enchantmentBonus) {
        public float total() {
            // Example: attribute 6, flat 2, multiplier 1.5 and enchantment 2.5 give (6 + 2) * 1.5
            // + 2.5 = 14.5; the enchantment is added after the multiplier, so it is never scaled.
            return (attributeBase + flatBaseBonus) * baseMultiplier + enchantmentBonus;
        }
    }
}
