/*
 * Gives each player one Broken Ember War Banner the first time they right-click, with the main
 * hand, a container whose stored loot table is the bastion treasure table. The dungeons rule must
 * also be on in that world. A per-player flag in PlayerData records the claim and is synced
 * afterwards. The click itself is not cancelled, so the container still opens as usual.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.rules.WorldRules;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class BrokenWarBannerDiscoveryHandler {
    private static final ResourceLocation BASTION_TREASURE = new ResourceLocation("minecraft","chests/bastion_treasure");
    private BrokenWarBannerDiscoveryHandler(){}
    @SubscribeEvent public static void onOpenBastionTreasure(PlayerInteractEvent.RightClickBlock event){
        // Filtering to the main hand matters because the event can fire once per hand, which would
        // otherwise run the checks twice.
        if(event.getHand()!=InteractionHand.MAIN_HAND||!(event.getEntity() instanceof ServerPlayer player))return;
        if(!(player.m_9236_().m_7702_(event.getPos()) instanceof RandomizableContainerBlockEntity container))return;
        // The LootTable entry exists only while the container's loot has not been generated, so
        // already-looted chests never match.
        ResourceLocation table=ResourceLocation.m_135820_(container.m_187480_().m_128461_("LootTable"));
        if(!BASTION_TREASURE.equals(table)||!WorldRules.dungeons(player.m_9236_()))return;
        PlayerData data=PlayerDataAccess.get(player).resolve().orElse(null);
        // Players without PlayerData, or who already claimed, get nothing.
        if(data==null||data.hasClaimedBastionBanner())return;
        // The flag is set before the item is given, so a second click on any matching chest stops
        // at the check above.
        data.setBastionBannerClaimed(true);
        EmberThroneRewardService.giveSafely(player,new ItemStack(MyMod.BROKEN_EMBER_WAR_BANNER.get()));
        PlayerDataAccess.sync(player);
        player.m_213846_(Component.m_237115_("message.fantasyweapons.broken_ember_war_banner.discovered"));
    }
}
