package com.example.mymod.piano;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A sheet of music naming a piano piece; in a player's inventory it is
 *  redeemed and used up. What it grants is the service's decision. */
public final class PianoSheetItem extends Item {

    public static final String PIECE_TAG = "piece";

    public PianoSheetItem() {
        super(new Properties().m_41487_(1));
    }

    /** A sheet naming the given piece. */
    static ItemStack forPiece(String pieceId) {
        ItemStack stack = new ItemStack(MyMod.PIANO_SHEET.get());
        // The piece id is stored under PIECE_TAG; namedPiece reads it back from there.
        stack.m_41784_().m_128359_(PIECE_TAG, pieceId);
        return stack;
    }

    /** A sheet naming a known piece shows that piece's name. */
    @Override
    public Component m_7626_(ItemStack stack) {
        String pieceId = namedPiece(stack);
        PianoScore piece = pieceId == null ? null : PianoScore.get(pieceId);
        return piece == null ? super.m_7626_(stack)
                : Component.m_237110_(m_5524_() + ".named", piece.name());
    }

    /** The piece a sheet names, or null when it names none. */
    private static @Nullable String namedPiece(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(PIECE_TAG) ? tag.m_128461_(PIECE_TAG) : null;
    }

    /** Redeems the sheet as soon as it ticks in a player's inventory, then
     *  empties the stack. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer player && redeem(player, stack)) {
            // The stack is emptied only when the service accepts the redemption. Otherwise the
            // sheet stays and is tried again on every inventory tick.
            stack.m_41764_(0);
            player.m_150109_().m_6596_();
        }
    }

    /** Redeems a sheet for a player who is the online instance of that player;
     *  the service decides what it grants. */
    public static boolean redeem(ServerPlayer player, ItemStack stack) {
        // Refuses a ServerPlayer object that is not the one the player list currently holds for
        // that UUID.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof PianoSheetItem)
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) {
            return false;
        }
        String pieceId = namedPiece(stack);
        // pieceId may be null for a sheet without a tag. The whole stack count is handed over.
        return PianoSheetService.redeem(player, pieceId, stack.m_41613_());
    }
}
