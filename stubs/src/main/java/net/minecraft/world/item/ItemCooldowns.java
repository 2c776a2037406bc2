// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemCooldowns (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns of one player, counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) {
        return this.m_41521_(item, 0.0F) > 0.0F;
    }

    public float m_41521_(Item item, float partialTicks) {
        Cooldown cooldown = this.cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = (float) (cooldown.end - cooldown.start);
        float left = (float) cooldown.end - ((float) this.tickCount + partialTicks);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() {
        ++this.tickCount;
        this.cooldowns.values().removeIf(c -> c.end <= this.tickCount);
    }

    public void m_41524_(Item item, int ticks) {
        if (ticks <= 0) {
            this.m_41527_(item);
            return;
        }
        this.cooldowns.put(item, new Cooldown(this.tickCount, this.tickCount + ticks));
    }

    public void m_41527_(Item item) {
        this.cooldowns.remove(item);
    }

    private record Cooldown(int start, int end) {
    }
}
