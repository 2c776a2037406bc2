// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

/** A kind of menu and the factory that makes it (on the opening side, from the extra data). */
public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T m_39985_(int containerId, Inventory inventory) {
        return this.constructor.m_39994_(containerId, inventory);
    }

    @Override
    public T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData) {
        if (this.constructor instanceof IContainerFactory<T> factory) {
            return factory.create(containerId, inventory, extraData);
        }
        return this.constructor.m_39994_(containerId, inventory);
    }

    public FeatureFlagSet m_245183_() {
        return this.requiredFeatures;
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }
}
