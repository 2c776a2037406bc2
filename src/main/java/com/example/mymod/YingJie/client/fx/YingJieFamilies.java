package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.client.fx.family.ArcanistFamily;
import com.example.mymod.YingJie.client.fx.family.CultivatorFamily;
import com.example.mymod.YingJie.client.fx.family.HeritageFamily;
import com.example.mymod.YingJie.client.fx.family.JadeCapitalFamily;
import com.example.mymod.YingJie.client.fx.family.ShangqingFamily;
import com.example.mymod.YingJie.client.fx.family.StargazerFamily;

import net.minecraft.util.Mth;

/**
 * Resolves a family's renderer from the integer carried on an appearance profile.
 */
public final class YingJieFamilies {

    /**
     * Array position is the style value: 0 is HeritageFamily through 5 ShangqingFamily. Reordering
     * changes which renderer every existing style selects.
     */
    private static final YingJieFamily[] FAMILIES = new YingJieFamily[6];

    static {
        FAMILIES[0] = new HeritageFamily();
        FAMILIES[1] = new CultivatorFamily();
        FAMILIES[2] = new ArcanistFamily();
        FAMILIES[3] = new StargazerFamily();
        FAMILIES[4] = new JadeCapitalFamily();
        FAMILIES[5] = new ShangqingFamily();
    }

    private YingJieFamilies() {
    }

    /**
     * Returns the family for a style; out-of-range styles are clamped to the nearest valid one.
     */
    public static YingJieFamily of(int style) {
        // For example, style -3 gives HeritageFamily and style 9 gives ShangqingFamily.
        return FAMILIES[Mth.m_14045_(style, 0, FAMILIES.length - 1)];
    }
}
