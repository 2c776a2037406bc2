// Stand-in for Minecraft 1.20.1's net.minecraft.world.BossEvent (plain replacement; the real game can't be had here).
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** A boss bar: its id, name, progress, colour and overlay, and the world effects it asks for. */
public abstract class BossEvent {
    private final UUID id;
    protected Component f_18840_;
    protected float f_146638_;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;
    protected boolean f_18844_;
    protected boolean f_18845_;
    protected boolean f_18846_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
        this.f_146638_ = 1.0F;
    }

    public UUID m_18860_() {
        return this.id;
    }

    public Component m_18861_() {
        return this.f_18840_;
    }

    public void m_6456_(Component name) {
        this.f_18840_ = name;
    }

    public float m_142717_() {
        return this.f_146638_;
    }

    public void m_142711_(float progress) {
        this.f_146638_ = progress;
    }

    public BossBarColor m_18862_() {
        return this.f_18842_;
    }

    public void m_6451_(BossBarColor color) {
        this.f_18842_ = color;
    }

    public BossBarOverlay m_18863_() {
        return this.f_18843_;
    }

    public void m_5648_(BossBarOverlay overlay) {
        this.f_18843_ = overlay;
    }

    public boolean m_18864_() {
        return this.f_18844_;
    }

    public BossEvent m_7003_(boolean darkenScreen) {
        this.f_18844_ = darkenScreen;
        return this;
    }

    public boolean m_18865_() {
        return this.f_18845_;
    }

    public BossEvent m_7005_(boolean playBossMusic) {
        this.f_18845_ = playBossMusic;
        return this;
    }

    public boolean m_18866_() {
        return this.f_18846_;
    }

    public BossEvent m_7006_(boolean createWorldFog) {
        this.f_18846_ = createWorldFog;
        return this;
    }

    public enum BossBarColor {
        PINK("pink", ChatFormatting.RED),
        BLUE("blue", ChatFormatting.BLUE),
        RED("red", ChatFormatting.DARK_RED),
        GREEN("green", ChatFormatting.GREEN),
        YELLOW("yellow", ChatFormatting.YELLOW),
        PURPLE("purple", ChatFormatting.DARK_BLUE),
        WHITE("white", ChatFormatting.WHITE);

        private final String name;
        private final ChatFormatting formatting;

        BossBarColor(String name, ChatFormatting formatting) {
            this.name = name;
            this.formatting = formatting;
        }

        public ChatFormatting m_18886_() {
            return this.formatting;
        }

        public String m_18887_() {
            return this.name;
        }
    }

    public enum BossBarOverlay {
        PROGRESS("progress"),
        NOTCHED_6("notched_6"),
        NOTCHED_10("notched_10"),
        NOTCHED_12("notched_12"),
        NOTCHED_20("notched_20");

        private final String name;

        BossBarOverlay(String name) {
            this.name = name;
        }

        public String m_18902_() {
            return this.name;
        }
    }
}
