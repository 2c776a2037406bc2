// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    @Nullable
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean m_6898_(ItemStack stack) {
        // Always false; Minecraft's animals treat wheat as food by default.
        return false;
    }

    public boolean m_7848_(Animal other) {
        // Minecraft also requires both animals to be in love.
        return other != this && other.getClass() == this.getClass();
    }

    public void m_27595_(@Nullable Player player) {
        this.loveCause = player == null ? null : player.m_20148_();
    }

    @Nullable
    public ServerPlayer m_27592_() {
        if (this.loveCause == null) {
            return null;
        }
        Player player = this.m_9236_().m_46003_(this.loveCause);
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }
}
