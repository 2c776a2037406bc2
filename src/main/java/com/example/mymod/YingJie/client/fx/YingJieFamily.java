/*
 * Declares the drawing methods every YingJie family must provide, one per effect: each world
 * effect receives a YingJieBrush with its frame, while the two HUD methods draw straight into
 * GuiGraphics. Only the two lifetimes have defaults. A family must implement every draw method and
 * may override either lifetime to change how long impacts or blocks stay drawn.
 */
package com.example.mymod.YingJie.client.fx;

import net.minecraft.client.gui.GuiGraphics;

/**
 * One of the six drawing families of the YingJie effects. {@link YingJieFamilies} picks a family by
 * the spell style of an appearance profile; the renderers build a frame from {@link YingJieFrames}
 * and hand it to the family's matching method.
 */
public abstract class YingJieFamily {

    /** Ticks a falling-star impact is drawn; the renderer drops the mark one tick later. */
    public int luoImpactLife() {
        // Non-final default of 16 ticks; a family can return a different lifetime for its impacts.
        return 16;
    }

    /** Ticks a Gefa block is drawn; the effect list drops it one tick later. */
    public int gefaLife() {
        // Default of 13 ticks, which a family can override just as it can luoImpactLife.
        return 13;
    }

    /** 落照星: a star in flight with its trail. */
    public abstract void luo(YingJieBrush brush, YingJieFrames.Luo frame);

    /** The star's impact where it struck. */
    public abstract void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame);

    /** 冰界天地: the formation on the ground. */
    public abstract void bingJie(YingJieBrush brush, YingJieFrames.BingJie frame);

    /** One step of the melee combo. */
    public abstract void combo(YingJieBrush brush, YingJieFrames.Combo frame);

    /** 格法: a blocked blow. */
    public abstract void gefa(YingJieBrush brush, YingJieFrames.Gefa frame);

    /** The three flowers above the head. */
    public abstract void flowers(YingJieBrush brush, YingJieFrames.Flowers frame);

    /** A qi spear in flight or planted. */
    public abstract void spear(YingJieBrush brush, YingJieFrames.Spear frame);

    /** The five-qi domain spanned by the planted spears. */
    public abstract void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain frame);

    /** A strike in the qi style (domain formed, spear impact). */
    public abstract void qiStrike(YingJieBrush brush, YingJieFrames.Strike frame);

    /** The qi HUD under the crosshair. */
    public abstract void qiHud(GuiGraphics graphics, YingJieFrames.QiHud frame);

    /** 青云: the cloud under the ascended. */
    public abstract void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame);

    /** The traversal dash and its trail. */
    public abstract void traverse(YingJieBrush brush, YingJieFrames.Traverse frame);

    /** 大罗: the ascended form. */
    public abstract void daluo(YingJieBrush brush, YingJieFrames.Daluo frame);

    /** A strike in the daluo style (every other strike type). */
    public abstract void daluoStrike(YingJieBrush brush, YingJieFrames.Strike frame);

    /** The daluo HUD under the crosshair. */
    public abstract void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud frame);
}
