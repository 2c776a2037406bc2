/*
 * Wires up client-only presentation for mod items during Forge client setup. It binds three menu
 * types to their screen classes and registers item-model property functions, each of which maps an
 * ItemStack (plus its level and holding entity when known) to a float. Most functions read state
 * from the stack itself, either from NBT or through helpers such as VictoryResourceHelper and the
 * appearance resolvers; the bow and blocking ones compare the stack against the holding entity's
 * m_21211_. The MyMod and MenuTypeInit registry objects are read with get(), so this work must run
 * after those registries are filled, which client setup does.
 */
package com.example.mymod;

import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.doria.client.DoriaRangeScreen;
import com.example.mymod.doria.client.DoriaRelicScreen;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.unsetting.IthelLampItem;
import com.example.mymod.victory.VictoryResourceHelper;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribing on the MOD bus with value Dist.CLIENT keeps this class from loading on a dedicated
 * server, where the screen and ItemProperties classes do not exist.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers each block to the main thread after the parallel setup phase. The
        // three blocks do not depend on one another.
        event.enqueueWork(() -> {
            // Both items get the vanilla-named "pull" and "pulling" properties with the default
            // 20-tick draw, so bow-style model overrides keyed on those names apply to them.
            registerBowPredicates(MyMod.SUPER_LIGHT.get());
            registerBowPredicates(MyMod.CELESTIA_DOWNFALL.get());
        });

        event.enqueueWork(() -> {
            // Each call binds a MenuType to its screen; the lambda receives the menu, the player
            // inventory and the title and passes them straight to the screen constructor.
            MenuScreens.m_96206_(MenuTypeInit.LOOT_TOKEN_MENU.get(), (menu, inventory, title) ->
                    new LootTokenScreen(menu, inventory, title));

            MenuScreens.m_96206_(MenuTypeInit.DORIA_RANGE_MENU.get(), (menu, inventory, title) ->
                    new DoriaRangeScreen(menu, inventory, title));

            MenuScreens.m_96206_(MenuTypeInit.DORIA_RELIC_MENU.get(), (menu, inventory, title) ->
                    new DoriaRelicScreen(menu, inventory, title));
        });

        event.enqueueWork(() -> {
            // Gives 1.0 only when an entity exists, its m_6117_ is true and ItemStack.m_41656_
            // accepts its m_21211_ stack against this one. Every other case gives 0.0, including a
            // null entity such as an inventory render.
            ItemProperties.register(
                    MyMod.THE_SILENCE.get(),
                    new ResourceLocation("blocking"),
                    (stack, level, entity, seed) -> entity != null
                            && entity.m_6117_()
                            && ItemStack.m_41656_(entity.m_21211_(), stack)
                            ? 1.0f
                            : 0.0f
            );

            // Same "blocking" shape as above, but m_21211_ is compared to the stack with ==,
            // meaning the same instance, instead of through ItemStack.m_41656_. A different stack
            // object with equal contents therefore yields 0.0.
            ItemProperties.register(
                    MyMod.TIME_SHIELD.get(),
                    new ResourceLocation("blocking"),
                    (stack, level, entity, seed) -> entity != null
                            && entity.m_6117_()
                            && entity.m_21211_() == stack
                            ? 1.0f
                            : 0.0f
            );

            // VICTORY carries two properties. This one is a plain 0/1 flag from
            // VictoryResourceHelper.isFull, and the appearance_variant below feeds the same flag
            // into its resolver.
            ItemProperties.register(
                    MyMod.VICTORY.get(),
                    new ResourceLocation("fantasyweapons", "triumphant"),
                    (stack, level, entity, seed) -> VictoryResourceHelper.isFull(stack) ? 1.0f : 0.0f
            );

            // m_41782_ is checked first so that m_41783_ is only read when the stack reports a
            // tag. The boolean key "guanlan_full" then decides between 1.0 and 0.0.
            ItemProperties.register(
                    MyMod.GUANLAN.get(),
                    new ResourceLocation("fantasyweapons", "full_tide"),
                    (stack, level, entity, seed) -> stack.m_41782_() && stack.m_41783_().m_128471_("guanlan_full") ? 1.0f : 0.0f
            );

            // Returns whatever float the resolver computes from the stack and the isFull flag, so
            // the model's override thresholds must match the values the resolver produces.
            ItemProperties.register(
                    MyMod.VICTORY.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> VictoryAppearanceResolver.appearanceVariant(stack, VictoryResourceHelper.isFull(stack))
            );

            ItemProperties.register(
                    MyMod.ITHEL_LAMP.get(),
                    new ResourceLocation("fantasyweapons", "lit"),
                    (stack, level, entity, seed) -> IthelLampItem.lit(stack) ? 1.0f : 0.0f
            );

            // Ochokochi, CUSTOM_SWORD and YING_JIE each delegate appearance_variant to their own
            // resolver, which receives only the stack; level and entity are ignored.
            ItemProperties.register(
                    MyMod.Ochokochi.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> OchokochiAppearanceResolver.appearanceVariant(stack)
            );

            ItemProperties.register(
                    MyMod.CUSTOM_SWORD.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> CelestialRiftAppearanceResolver.appearanceVariant(stack)
            );

            ItemProperties.register(
                    MyMod.YING_JIE.get(),
                    new ResourceLocation("fantasyweapons", "appearance_variant"),
                    (stack, level, entity, seed) -> YingJieAppearanceResolver.appearanceVariant(stack)
            );

            // Dormant is 1.0 while the stored cooldown end still lies ahead of the current game
            // time.
            ItemProperties.register(
                    MyMod.GUARDIAN_CHARM.get(),
                    new ResourceLocation("fantasyweapons", "dormant"),
                    (stack, level, entity, seed) -> {
                        long cooldownUntil = GuardianCharmIdentity.getCooldownUntil(stack);
                        // A value of 0 or less means no cooldown is recorded, so the result is 0.0
                        // without reading any time.
                        if (cooldownUntil <= 0L) {
                            return 0.0f;
                        }
                        // Time comes from the render level, or else from the holding entity's
                        // level. With neither available, Long.MIN_VALUE makes any positive
                        // cooldownUntil count as still pending.
                        long time = level != null
                                ? level.m_46467_()
                                : entity != null ? entity.m_9236_().m_46467_() : Long.MIN_VALUE;
                        // Example: cooldownUntil 500 at time 400 gives 1.0, while at time 500 or
                        // 600 it gives 0.0 because the comparison is strict.
                        return cooldownUntil > time ? 1.0f : 0.0f;
                    }
            );
        });
    }

    /**
     * Uses a 20-tick full draw; the overload below accepts a custom value.
     */
    private static void registerBowPredicates(net.minecraft.world.item.Item item) {
        registerBowPredicates(item, 20.0f);
    }

    private static void registerBowPredicates(net.minecraft.world.item.Item item, float drawTicks) {
        ItemProperties.register(item, new ResourceLocation("pull"), (stack, level, entity, seed) -> {
            if (entity == null) return 0.0f;
            // Only the stack that is the very instance the entity reports from m_21211_ shows any
            // pull; any other stack object stays at 0.
            if (entity.m_21211_() != stack) return 0.0f;
            // Ticks drawn divided by drawTicks: with m_41779_ at 100 and m_21212_ at 90, pull is
            // 10 / 20 = 0.5. Nothing clamps the result, so a difference of 30 gives 1.5.
            return (stack.m_41779_() - entity.m_21212_()) / drawTicks;
        });

        // The 0/1 companion flag is set while the entity's m_6117_ is true and this exact stack is
        // its m_21211_.
        ItemProperties.register(item, new ResourceLocation("pulling"), (stack, level, entity, seed) ->
                entity != null && entity.m_6117_() && entity.m_21211_() == stack ? 1.0f : 0.0f
        );
    }
}
