// Stand-in for Forge 47's net.minecraftforge.common.ForgeMod (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own content: the attributes it adds to living entities and players. */
public class ForgeMod {
    private static final IEventBus BUS = BusBuilder.builder().build();
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.f_256728_, "forge");

    /**
     * Only these three attributes are registered here; Forge's ForgeMod also registers others,
     * such as swim speed and nametag distance.
     */
    public static final RegistryObject<Attribute> ENTITY_GRAVITY = ATTRIBUTES.register("entity_gravity",
            () -> new RangedAttribute("forge.entity_gravity", 0.08D, -8.0D, 8.0D).m_22084_(true));
    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));

    static {
        ATTRIBUTES.register(BUS);
    }

    /** Forge's own mod bus: GameData posts the registry events on it before the mods' buses. */
    public static IEventBus bus() {
        return BUS;
    }
}
