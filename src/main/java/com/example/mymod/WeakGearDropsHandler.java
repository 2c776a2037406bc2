/*
 * Rolls for extra item drops whenever a monster dies with a player credited for the kill, adding
 * each won item to the Forge drops event as an ItemEntity built from the victim. The single
 * handler first looks for a credited player: the entity taken from the damage source if it is a
 * Player, otherwise the one GuardKillTracker returns for the victim. It then stops unless the
 * victim is a Monster, and works through a long run of separate checks, each comparing a value
 * from the victim against a fixed chance and, on success, passing the new stack to
 * createItemEntity. No state is kept between events; the class holds only the chance constants.
 */
package com.example.mymod;

import com.example.mymod.kingarmor.GuardKillTracker;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds rare gear drops to monsters killed by a player, directly or through a tracked guard.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WeakGearDropsHandler {

    /**
     * Threshold for the common tier of rolls: a check passes when the returned value is below
     * 0.001f, so a returned 0.0005 passes here.
     */
    private static final float DROP_CHANCE             = 0.001f;  // 0.1%
    /**
     * Threshold for the rarer tier, ten times lower than DROP_CHANCE: a returned 0.0005 passes the
     * common check but fails this one, while 0.00005 passes both.
     */
    private static final float LEGENDARY_DROP_CHANCE   = 0.0001f; // 0.01%
    private static final float MYTHIC_DROP_CHANCE      = 0.0001f; // 0.01%

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Whatever m_7639_ returns for the damage source is used only if it is a Player; any other
        // entity, or null, falls through to the guard lookup.
        Entity directAttacker = event.getSource().m_7639_();

        LivingEntity victim = event.getEntity();
        // The pattern binding keeps the cast Player, but anyKiller is used afterward only as a
        // null gate, so which player it is never affects the items that drop.
        Player anyKiller = (directAttacker instanceof Player p) ? p : null;
        if (anyKiller == null) {
            // Fallback when the source gave no player: GuardKillTracker is asked which player, if
            // any, is responsible for this victim, so a guard's kill still credits a player.
            anyKiller = GuardKillTracker.getResponsiblePlayer(victim);
        }
// Without any credited player nothing is added, and the drops already in the event stay as they
// are.
if (anyKiller == null) return;

        // Only monsters drop gear
        boolean isTarget = (victim instanceof Monster);

        // Non-monsters return here even when a player made the kill, so they never reach any roll
        // below.
        if (!isTarget) return;

        // Each block below calls m_217043_().m_188501_() anew and tests only its own item, so
        // passing one check skips none of the others and a single death can add several items;
        // each winner is appended to the event's drop list next to the existing drops.
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack puddle = new ItemStack(MyMod.TRAVELER_BOOTS.get());
            event.getDrops().add(createItemEntity(victim, puddle));
        }



        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.PATHFINDER_HELMET.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack mamaBag = new ItemStack(MyMod.MAMAS_DRY_FOOD_BAG.get());
            event.getDrops().add(createItemEntity(victim, mamaBag));
        }



        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.UNYIELDING_CHESTPLATE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.INCENDIARY_AXE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.EAGLE_EYE_HELMET.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.STRONG_SAILOR_HELMET.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.BERSERKER_HELMET.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.LAVA_WALKER_BOOTS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.CAT_KING_BOOTS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.SAND_WYRM_BOOTS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.STAGGERING_LEGGINGS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.ZHOU_SHUREN_LEGGINGS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.STEADY_STEP_LEGGINGS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }



        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.SOUL_DRAIN_SWORD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.ARMOR_BREAKER_AXE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.IRON_PLATE_SHIELD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.LOST_RUNE_TABLET.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.LAZING_LEGGINGS.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.INTER_CHESTPLATE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < DROP_CHANCE) {
            ItemStack chest = new ItemStack(MyMod.GIANT_BUTCHER_CHESTPLATE.get());
            event.getDrops().add(createItemEntity(victim, chest));
        }


        // From here the rolls use LEGENDARY_DROP_CHANCE; the structure is the same as above, only
        // the threshold is ten times smaller.
        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.PHANTOM_CLOAK.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.PALADIN.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.Ochokochi.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.GOLDEN_RUSH.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }


        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.THE_SILENCE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.CUSTOM_SWORD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.CELESTIA_DOWNFALL.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.SUPER_LIGHT.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack bow = new ItemStack(MyMod.AVALON_PURIFICATION_MATRIX.get());
            event.getDrops().add(createItemEntity(victim, bow));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.GUARDIAN_CHARM.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.TIME_SHIELD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.VOID_WALKER.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.REBIRTH_SWORD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.MIRROR_SHIELD.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }

        // Extra drop rolls for drowned and zombies
        if (victim instanceof Drowned drowned) {
            // Drowned-only extra roll at a fixed 0.010f, ten times DROP_CHANCE; createItemEntity
            // receives the same victim through its narrowed Drowned binding.
            if (drowned.m_217043_().m_188501_() < 0.010f) {
                ItemStack bow = new ItemStack(MyMod.LILITH_TELESCOPE.get());
                event.getDrops().add(createItemEntity(drowned, bow));
            }
            // MIRROR_SHIELD was already rolled in the legendary tier above, so this is a separate
            // second chance for drowned victims.
            if (drowned.m_217043_().m_188501_() < 0.001f) {
                ItemStack shield = new ItemStack(MyMod.MIRROR_SHIELD.get());
                event.getDrops().add(createItemEntity(drowned, shield));
            }
        }
// This is a separate if, not an else: Drowned extends Zombie in Minecraft, so a drowned victim
// also gets these rolls, which gives it a third MIRROR_SHIELD check.
if (victim instanceof Zombie zombie) {
    if (zombie.m_217043_().m_188501_() < 0.0005f) {
        ItemStack shield = new ItemStack(MyMod.MIRROR_SHIELD.get());
        event.getDrops().add(createItemEntity(zombie, shield));
    }
    // REBIRTH_SWORD likewise gets this zombie roll on top of its legendary-tier roll.
    if (zombie.m_217043_().m_188501_() < 0.0005f) {
        ItemStack sword = new ItemStack(MyMod.REBIRTH_SWORD.get());
        event.getDrops().add(createItemEntity(zombie, sword));
    }
}

        // The last two legendary-tier items are rolled for every monster, not just zombies; coming
        // after the type checks does not gate them.
        if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.THUNDER_TRIDENT.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
if (victim.m_217043_().m_188501_() < LEGENDARY_DROP_CHANCE) {
            ItemStack leggings = new ItemStack(MyMod.YING_JIE.get());
            event.getDrops().add(createItemEntity(victim, leggings));
        }
    }

    /**
     * Builds a loose item for a won stack, passing m_9236_() as the level argument of the
     * ItemEntity constructor and m_20185_, m_20186_ and m_20189_ from the victim as its three
     * coordinate arguments; the caller adds the result to the drop list itself.
     */
    private static ItemEntity createItemEntity(LivingEntity victim, ItemStack stack) {
        return new ItemEntity(victim.m_9236_(),
                victim.m_20185_(),
                victim.m_20186_(),
                victim.m_20189_(),
                stack);
    }


}
