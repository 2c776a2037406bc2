/*
 * Defines a single-use item that unlocks one of two cosmetics, chosen by its type, in the player's
 * PlayerData and marks it claimed. After the unlock it syncs the data, plays a sound and shows a
 * chat message. The work runs only on the server and only when the player's data can be resolved.
 * The item always renders with enchantment glint, and its tooltip comes from the type's
 * translation keys.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 远征旗帜外观与孤王光环的一次性解锁物。
 */
public final class EmberThroneUnlockItem extends Item {
    private final UnlockType type;

    public EmberThroneUnlockItem(UnlockType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        // The client side passes; if the player data is missing the use fails and nothing is
        // consumed.
        if (!(user instanceof ServerPlayer player)) return InteractionResultHolder.m_19096_(stack);
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) return InteractionResultHolder.m_19100_(stack);

        // The unlock call's boolean decides the outcome, and the claimed flag is set only when it
        // is true.
        boolean unlocked = switch (type) {
            case BANNER_APPEARANCE -> {
                boolean changed = data.unlockEmberBannerAppearance();
                if (changed) data.setEmberBannerAppearanceClaimed(true);
                yield changed;
            }
            case LONE_KING_AURA -> {
                boolean changed = data.unlockLoneKingAura();
                if (changed) data.setLoneKingProofClaimed(true);
                yield changed;
            }
        };
        // If nothing changed, an action-bar message is shown and the use fails, so the stack stays
        // intact.
        if (!unlocked) {
            player.m_5661_(
                    Component.m_237115_("message.fantasyweapons.ember_reward.already_unlocked"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Players with instant-build ability keep the item; everyone else loses one from the
        // stack.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // Sync comes after the data change so the client receives the new unlock state.
        PlayerDataAccess.sync(player);
        // The same sound plays for both types, at pitch 0.72 for the aura and 1.15 for the banner
        // appearance.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12376_,
                SoundSource.PLAYERS, 0.9F, type == UnlockType.LONE_KING_AURA ? 0.72F : 1.15F);
        player.m_5661_(Component.m_237115_(type.messageKey()), false);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Always shows the enchantment glint, whatever the stack holds.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(type.tooltipKey()).m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_unlock.once")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Each type carries its own tooltip key and unlock-message key, which the item reads through
     * the accessors below.
     */
    public enum UnlockType {
        BANNER_APPEARANCE("tooltip.fantasyweapons.ember_banner_appearance",
                "message.fantasyweapons.ember_banner_appearance.unlocked"),
        LONE_KING_AURA("tooltip.fantasyweapons.lone_king_proof", "message.fantasyweapons.lone_king_proof.unlocked");

        private final String tooltipKey;
        private final String messageKey;

        UnlockType(String tooltipKey, String messageKey) {
            this.tooltipKey = tooltipKey;
            this.messageKey = messageKey;
        }

        String tooltipKey() { return tooltipKey; }
        String messageKey() { return messageKey; }
    }
}
