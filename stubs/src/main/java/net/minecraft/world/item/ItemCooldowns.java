// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemCooldowns (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Per-item cooldowns of one player, counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, Cooldown> f_41515_ = new HashMap<>();
    private int f_41516_;

    public boolean m_41519_(Item item) {
        return this.m_41521_(item, 0.0F) > 0.0F;
    }

    public float m_41521_(Item item, float partialTicks) {
        Cooldown cooldown = this.f_41515_.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = (float) (cooldown.f_41534_ - cooldown.f_41533_);
        float left = (float) cooldown.f_41534_ - ((float) this.f_41516_ + partialTicks);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() {
        ++this.f_41516_;
        for (Iterator<Map.Entry<Item, Cooldown>> it = this.f_41515_.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Item, Cooldown> entry = it.next();
            if (entry.getValue().f_41534_ <= this.f_41516_) {
                it.remove();
                this.m_7432_(entry.getKey());
            }
        }
    }

    public void m_41524_(Item item, int ticks) {
        // A zero or negative length clears the cooldown and runs the end hook here; the game
        // stores it unchecked.
        if (ticks <= 0) {
            this.m_41527_(item);
            return;
        }
        this.f_41515_.put(item, new Cooldown(this.f_41516_, this.f_41516_ + ticks));
        this.m_6899_(item, ticks);
    }

    public void m_41527_(Item item) {
        this.f_41515_.remove(item);
        this.m_7432_(item);
    }

    /** onCooldownStarted */
    protected void m_6899_(Item item, int ticks) {
    }

    /** onCooldownEnded */
    protected void m_7432_(Item item) {
    }

    private record Cooldown(int f_41533_, int f_41534_) {
    }
}
