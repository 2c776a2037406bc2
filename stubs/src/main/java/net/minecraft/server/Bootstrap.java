// Stand-in for Minecraft 1.20.1's net.minecraft.server.Bootstrap (plain replacement; the real game can't be had here).
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

/** Loads the game's own registrations (blocks, items, enchantments, professions) once, before mods register theirs. */
public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static void m_135870_() {
        // Unlike the game, no dispenser, fire or composter setup, registry freeze or output
        // redirect follows.
        if (!isBootstrapped) {
            isBootstrapped = true;
            // Touching one member of each runs its static registrations.
            Objects.requireNonNull(Blocks.f_50016_);
            Objects.requireNonNull(Items.f_41852_);
            Objects.requireNonNull(Enchantments.f_44977_);
            Objects.requireNonNull(VillagerProfession.f_35585_);
        }
    }
}
