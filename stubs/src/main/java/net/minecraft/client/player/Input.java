// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.Input (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    public void m_214106_(boolean slowDown, float slowDownFactor) {
    }
}
