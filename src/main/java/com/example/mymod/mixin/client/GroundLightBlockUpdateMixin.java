/*
 * Forwards each block update the client level sends to GroundLight.blockChanged, with this level
 * and the position, before vanilla handles the update. The old state, the new state and the flags
 * are not passed on.
 */
package com.example.mymod.mixin.client;

import com.example.mymod.client.GroundLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link GroundLight} about every block update on the client level.
 */
@Mixin(ClientLevel.class)
public abstract class GroundLightBlockUpdateMixin {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void fantasyweapons$groundLightChanged(BlockPos position, BlockState oldState,
            BlockState newState, int flags, CallbackInfo callback) {
        GroundLight.blockChanged(this, position);
    }
}
