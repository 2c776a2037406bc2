/*
 * Sent to the server when a player picks a legacy item, naming the item's registry id and premium
 * and insured flags. handle checks the sender, a level flag, whether this player already chose,
 * and whether the id fits the chosen path. Only then does it give the item, record the choice and
 * send a chat confirmation.
 */
package com.example.mymod.networking;

import com.example.mymod.LegacyChoice.LegacyChoices;
import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.mall.ConscienceMall;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerChoseLegacyPacket {
    private final ResourceLocation chosenItemRL;
    private final boolean         premium;
    private final boolean         insured;

    public PlayerChoseLegacyPacket(ResourceLocation chosenItemRL,
                                   boolean premium, boolean insured) {
        this.chosenItemRL = chosenItemRL;
        this.premium      = premium;
        this.insured      = insured;
    }

    public PlayerChoseLegacyPacket(FriendlyByteBuf buf) {
        this.chosenItemRL = buf.m_130281_();
        this.premium      = buf.readBoolean();
        this.insured      = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(this.chosenItemRL);
        buf.writeBoolean(this.premium);
        buf.writeBoolean(this.insured);
    }

    /**
     * Every check runs before any side effect, so a rejected request changes nothing, and once
     * markChosen has run, hasChosen turns a repeated packet into a no-op.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !(player.m_9236_().m_6106_().m_5466_())) {
                return;
            }
            if (LegacyOffers.hasChosen(player)) return;

            if (this.premium) {
                // Premium picks are checked by id alone through premiumAllowed; only the
                // non-premium path consults this player's own offers.
                if (!LegacyChoices.premiumAllowed(this.chosenItemRL)) return;
            } else {
                if (!LegacyOffers.offered(player, this.chosenItemRL)) return;
            }

            Item chosenItem = ForgeRegistries.ITEMS.getValue(this.chosenItemRL);
            if (chosenItem == null) return;

            ItemStack stack = LegacyChoices.legacyStack(chosenItem, this.premium);
            // If m_36054_ reports the stack was not added, the stack goes to m_36176_ instead.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            // The choice is recorded only after the item is handed over, and
            // ConscienceMall.premiumLegacy runs only for premium picks, with the insured flag
            // passed through.
            LegacyOffers.markChosen(player, this.premium);
            if (this.premium) {
                ConscienceMall.premiumLegacy(player, this.insured);
            }

            player.m_213846_(Component.m_237110_(
                    this.premium ? "chat.fantasyweapons.legacy_chosen_premium"
                                 : "chat.fantasyweapons.legacy_chosen",
                    chosenItem.m_41466_()));
        });
        context.setPacketHandled(true);
        return true;
    }
}
