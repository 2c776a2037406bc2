package com.example.mymod.LegacyChoice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side Legacy state, kept in the player's persistent data: whether the
 * player has already chosen, and which relics are currently offered.
 *
 * <p>The offer is rolled once and then held, so asking again shows the same
 * relics until a choice is made.</p>
 */
public final class LegacyOffers {
    private LegacyOffers() {}

    /** Boolean: this player has made their Legacy choice. */
    public static final String CHOSEN_KEY = "mymod:has_chosen_legacy";

    /** ListTag of strings: the registry ids of the current offer. */
    private static final String OFFER_KEY = "mymod:legacy_offer";

    // ==========================================================
    //  Locked / chosen
    // ==========================================================

    public static boolean hasChosen(ServerPlayer player) {
        return player.getPersistentData().m_128471_(CHOSEN_KEY);
    }

    /** Records the choice and drops the held offer. */
    public static void markChosen(ServerPlayer player, boolean premium) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(CHOSEN_KEY, true);
        // The PREMIUM_TAG name is reused here as a player-data key, separate from the flag on the
        // stack.
        if (premium) data.m_128379_(LegacyChoices.PREMIUM_TAG, true);
        // Dropping the held offer means any later offer() call rolls a new one.
        data.m_128473_(OFFER_KEY);
    }

    // ==========================================================
    //  The offer
    // ==========================================================

    /**
     * The player's current offer. A stored offer is reused when it is still
     * complete and valid; otherwise a new one is rolled with the player's
     * random source and stored.
     */
    public static List<ResourceLocation> offer(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        List<ResourceLocation> held = new ArrayList<>();
        // 8 = string tag type
        for (Tag tag : data.m_128437_(OFFER_KEY, 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_7916_());
            if (id != null && LegacyChoices.inPool(id).isPresent() && !held.contains(id))
                held.add(id);
        }
        // Reused only when the held offer is still exactly full size, currently 6. Losing any
        // entry causes a complete reroll rather than a top-up.
        if (held.size() == Math.min(LegacyChoices.OFFER_SIZE, LegacyChoices.POOL.size()))
            return held;

        List<ResourceLocation> rolled = LegacyChoices.rollOffer(player.m_217043_());
        ListTag stored = new ListTag();
        rolled.forEach(id -> stored.add(StringTag.m_129297_(id.toString())));
        // Stored so that repeated requests return the same relics.
        data.m_128365_(OFFER_KEY, stored);
        return rolled;
    }

    /** Whether {@code itemId} is part of the player's held offer. */
    public static boolean offered(ServerPlayer player, ResourceLocation itemId) {
        // May roll and store a new offer as a side effect when none is held.
        return offer(player).contains(itemId);
    }
}
