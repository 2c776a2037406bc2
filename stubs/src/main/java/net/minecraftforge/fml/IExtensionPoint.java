// Stand-in for Forge 47's net.minecraftforge.fml.IExtensionPoint (plain replacement; the real Forge can't be had here).
package net.minecraftforge.fml;

/**
 * Empty here, unlike Forge's, which holds the DisplayTest record.
 */
public interface IExtensionPoint<T extends Record> {
}
