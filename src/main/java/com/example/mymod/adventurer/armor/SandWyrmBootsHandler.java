/*
 * Runs on each END-phase player tick, skipping levels whose f_46443_ flag is set. It decides
 * whether three things hold: the feet slot holds MyMod.SAND_WYRM_BOOTS, m_20096_ is true, and the
 * block under the player is one of three block constants. It then adds or removes a MULTIPLY_TOTAL
 * modifier on Attributes.f_22279_ to match. The modifier is found by a fixed UUID, so repeated
 * ticks in the same state change nothing.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandWyrmBootsHandler {
    /**
     * The fixed id is how each tick finds, and later removes, exactly this modifier among any
     * others on the attribute.
     */
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("f17f1bd3-79e3-46e0-b54e-117d8fcfe87e");
    /**
     * With MULTIPLY_TOTAL the final attribute value is multiplied by 1 + 0.30, e.g. 0.1 becomes
     * 0.13.
     */
    private static final double SPEED_BONUS = 0.30D;

    private SandWyrmBootsHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        Player player = event.player;
        // The && chain short-circuits, so the block lookup only happens once the boots match and
        // m_20096_ is true.
        boolean active = player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.SAND_WYRM_BOOTS.get())
            && player.m_20096_() && isSandGround(player);
        // Called on every qualifying tick, even when inactive, so the modifier is removed on the
        // first tick any condition fails.
        updateSpeedModifier(player, active);
    }

    private static boolean isSandGround(Player player) {
        // Block just below the player's feet
        BlockPos below = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82289_ - 0.01D, player.m_20189_());
        BlockState state = player.m_9236_().m_8055_(below);
        // Only these three block constants count; any other block state returns false.
        return state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_) || state.m_60713_(Blocks.f_50135_);
    }

    private static void updateSpeedModifier(Player player, boolean active) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22279_);
        // A player without this attribute instance gets no modifier and no error.
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.m_22111_(SPEED_MODIFIER_ID);
        // Checking for an existing modifier first means it is added at most once and removed only
        // when present.
        if (active && existing == null) {
            instance.m_22118_(new AttributeModifier(
                SPEED_MODIFIER_ID,
                "Sand Wyrm terrain speed",
                SPEED_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        } else if (!active && existing != null) {
            instance.m_22120_(SPEED_MODIFIER_ID);
        }
    }
}
