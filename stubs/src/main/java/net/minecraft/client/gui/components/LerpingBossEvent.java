// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.LerpingBossEvent (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar on the client: its progress eases toward the target over 100 ms. */
public class LerpingBossEvent extends BossEvent {
    protected float f_93700_;
    protected long f_93701_;
    private float lerpFrom;

    /**
     * The three flags are ignored here, while the game's constructor sets them on the boss event.
     */
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
                            boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        super(id, name, color, overlay);
        this.f_93700_ = progress;
        this.lerpFrom = progress;
        this.f_93701_ = System.currentTimeMillis();
    }

    @Override
    public void m_142711_(float progress) {
        this.lerpFrom = m_142717_();
        this.f_93700_ = progress;
        this.f_93701_ = System.currentTimeMillis();
    }

    @Override
    public float m_142717_() {
        long elapsed = System.currentTimeMillis() - f_93701_;
        float delta = Math.max(0.0F, Math.min(1.0F, elapsed / 100.0F));
        return lerpFrom + (f_93700_ - lerpFrom) * delta;
    }
}
