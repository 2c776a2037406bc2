/*
 * Lists reward offers, each with a string id, a cost and an item icon. The id forms the title and
 * description translation keys and is what byId matches to find an offer.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.world.item.Item;

public enum EmberRewardOffer {
    JINJUN_BANNER("jinjun_banner", 3),
    YUESHEN_BANNER("yueshen_banner", 3),
    HUGUAN_BANNER("huguan_banner", 3),
    BLAZING_SUN("blazing_sun", 6),
    MOON_RITE("moon_rite", 6),
    SPIRIT_FOX("spirit_fox", 6),
    BANNER_APPEARANCE("banner_appearance", 6),
    TEMPERED_STEEL("tempered_steel", 1),
    MYRIAD_STONES("myriad_stones", 1),
    ARMY_STANDARD("army_standard", 8),
    LONE_KING_PROOF("lone_king_proof", 10),
    KING_SLAYER_TITLE("king_slayer_title", 10),
    VICTORY("victory", 10),
    SIEGEBREAKER("siegebreaker", 10),
    SETTING_SUN("setting_sun", 10);
    private final String id; private final int cost;
    EmberRewardOffer(String id, int cost){this.id=id;this.cost=cost;}
    public String id(){return id;}
    public int cost(){return cost;}
    public String titleKey(){return "gui.fantasyweapons.ember_reward.offer."+id;}
    /**
     * The description key is the title key plus .description, e.g.
     * gui.fantasyweapons.ember_reward.offer.victory.description.
     */
    public String descriptionKey(){return titleKey()+".description";}
    /**
     * The switch covers every constant, so a new offer needs a case here. Each item is fetched
     * through get() at call time rather than held in the enum.
     */
    public Item icon(){return switch(this){
        case JINJUN_BANNER->MyMod.JINJUN_VICTORY_BANNER.get();
        case YUESHEN_BANNER->MyMod.YUESHEN_VICTORY_BANNER.get();
        case HUGUAN_BANNER->MyMod.HUGUAN_VICTORY_BANNER.get();
        case BLAZING_SUN->MyMod.BLAZING_SUN.get();
        case MOON_RITE->MyMod.MOON_RITE.get();
        case SPIRIT_FOX->MyMod.SPIRIT_FOX.get();
        case BANNER_APPEARANCE->MyMod.EMBER_BANNER_APPEARANCE.get();
        case TEMPERED_STEEL->MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get();
        case MYRIAD_STONES->MyMod.MYRIAD_STONE.get();
        case ARMY_STANDARD->MyMod.ARMY_STANDARD.get();
        case LONE_KING_PROOF->MyMod.LONE_KING_PROOF.get();
        case KING_SLAYER_TITLE->MyMod.KINGS_CROWN.get();
        case VICTORY->MyMod.VICTORY.get();
        case SIEGEBREAKER->MyMod.SIEGEBREAKER.get();
        case SETTING_SUN->MyMod.SETTING_SUN.get();
    };}
    /**
     * Linear search by exact, case-sensitive id; an unknown or null id gives an empty Optional.
     */
    public static Optional<EmberRewardOffer> byId(String id){return Arrays.stream(values()).filter(o->o.id.equals(id)).findFirst();}
}
