/*
 * An implementation pairs one Palette with per-frame drawing and per-tick audio. draw works on the
 * GrandFrame and SkyPen it is handed, and audio gets the Minecraft instance, the cast being shown
 * and the eye position.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * 一个仪式家族的大判决演出：自带配色、每帧的画法与声音时间线。
 * 家族 0（默认）没有演出，由 GrandJudgmentSkyRenderer 画默认的金色天幕。
 */
public interface GrandShow {

    /**
     * 天幕、封印与屏幕色调所用的配色。
     *
     * @param low      天幕底层颜色 (r, g, b 各 0..1)
     * @param mid      天幕中层颜色
     * @param high     天幕高层与顶盖颜色
     * @param lit      朝向开口一侧被照亮时趋近的颜色
     * @param grade    施放期间屏幕色调 0xRRGGBB
     * @param flash    释放闪光 0xRRGGBB
     * @param seal     目标封印外环 0xRRGGBB
     * @param sealCore 目标封印内环 0xRRGGBB
     * @param ownSeal  演出自己画封印时为 true，默认封印不再画
     */
    record Palette(float[] low, float[] mid, float[] high, float[] lit,
                   int grade, int flash, int seal, int sealCore, boolean ownSeal) {
    }

    /**
     * The record keeps the float arrays it is given without copying them, so writing into one of
     * them changes the palette itself.
     */
    Palette palette();

    /** 画一帧演出；pen 已按相机开好，调用方负责 flush。 */
    void draw(GrandFrame frame, SkyPen pen);

    /** 每 tick 按施放进度放声音；eye 为相机位置。 */
    void audio(Minecraft minecraft, GrandJudgmentClientState.VisualCast cast, Vec3 eye);
}
