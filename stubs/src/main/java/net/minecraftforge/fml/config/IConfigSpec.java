// Stand-in for Forge 47's net.minecraftforge.fml.config.IConfigSpec (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml.config;

/**
 * Declares nothing here; Forge's requires methods that check and correct a config.
 */
public interface IConfigSpec<T extends IConfigSpec<T>> {
}
