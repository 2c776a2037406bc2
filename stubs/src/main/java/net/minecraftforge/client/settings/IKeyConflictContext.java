// Stand-in for Forge 47's net.minecraftforge.client.settings.IKeyConflictContext (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
