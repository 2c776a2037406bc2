/*
 * A fixed catalogue of medal-shop offers, each with a string id used on the wire, a medal cost,
 * translation keys built from the id and an icon item.
 */
package com.example.mymod.gentleman.reward;

import com.example.mymod.MyMod;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.world.item.Item;

public enum GentlemanRewardOffer {
    MYRIAD_STONES("myriad_stones", 1),
    LANCE("lance", 10);

    private final String id;
    private final int cost;

    GentlemanRewardOffer(String id, int cost) {
        this.id = id;
        this.cost = cost;
    }

    public String id() { return id; }
    public int cost() { return cost; }

    public String titleKey() {
        // For example, LANCE gives gui.fantasyweapons.gentleman_shop.offer.lance, and its
        // description key adds .description to that.
        return "gui.fantasyweapons.gentleman_shop.offer." + id;
    }

    public String descriptionKey() {
        return titleKey() + ".description";
    }

    public Item icon() {
        return switch (this) {
            case MYRIAD_STONES -> MyMod.MYRIAD_STONE.get();
            case LANCE -> MyMod.WE_CAN_CHANGE_EVERYTHING.get();
        };
    }

    public static Optional<GentlemanRewardOffer> byId(String id) {
        // An id that matches no offer gives an empty Optional.
        return Arrays.stream(values()).filter(offer -> offer.id.equals(id)).findFirst();
    }
}
