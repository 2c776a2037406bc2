/*
 * Declares the mod's menu types through a DeferredRegister, so they enter the menu registry under
 * the fantasyweapons namespace once register is called with the mod event bus. Each entry wraps a
 * container factory with IForgeMenuType.create. The RegistryObject fields are what ClientSetup
 * binds to screens.
 */
package com.example.mymod;

import com.example.mymod.LootToken.LootTokenMenu;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.doria.menu.DoriaRelicMenu;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 注册模组 GUI 所需的 MenuType。
 */
public class MenuTypeInit {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "fantasyweapons");

    /**
     * The loot token factory drops the buffer argument, while the two Doria menus use constructor
     * references that must accept all three factory arguments.
     */
    public static final RegistryObject<MenuType<LootTokenMenu>> LOOT_TOKEN_MENU =
            registerMenuType((i, inv, buf) -> new LootTokenMenu(i, inv), "loot_token_menu");
    public static final RegistryObject<MenuType<DoriaRangeMenu>> DORIA_RANGE_MENU =
            registerMenuType(DoriaRangeMenu::new, "doria_range_menu");
    public static final RegistryObject<MenuType<DoriaRelicMenu>> DORIA_RELIC_MENU =
            registerMenuType(DoriaRelicMenu::new, "doria_relic_menu");


    private static <T extends AbstractContainerMenu> RegistryObject<MenuType<T>> registerMenuType(IContainerFactory<T> factory, String name) {
        // The supplier delays IForgeMenuType.create until the registry event, and the returned
        // RegistryObject resolves only after that event.
        return MENUS.register(name, () -> IForgeMenuType.create(factory));
    }

    public static void register(IEventBus eventBus) {
        // Must run during mod construction, before the registry event; otherwise get() on these
        // fields has nothing to return.
        MENUS.register(eventBus);
    }
}
