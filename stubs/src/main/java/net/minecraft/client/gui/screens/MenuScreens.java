// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.MenuScreens (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.NetworkHooks;

/** Which screen each menu type opens (Forge's NetworkHooks looks the factory up to open a menu on the client). */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type,
                                                                                   MenuScreens.ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> java.util.Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type,
            Minecraft minecraft, int containerId, Component title) {
        return java.util.Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    public static boolean m_96197_(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    /** U is bounded by Screen alone (the game adds MenuAccess&lt;T&gt;) so that javac can infer it for implicitly typed lambdas. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
