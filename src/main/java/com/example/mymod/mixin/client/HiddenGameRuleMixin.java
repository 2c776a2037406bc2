/*
 * Hides one boolean game rule from the edit-game-rules screen by cancelling the rule-list visitor
 * before it handles that key; every other rule is listed as usual.
 */
package com.example.mymod.mixin.client;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen$RuleList$1")
public abstract class HiddenGameRuleMixin {
    @Inject(method = "visitBoolean", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$hideUnannounced(GameRules.Key<GameRules.BooleanValue> key, GameRules.Type<GameRules.BooleanValue> type, CallbackInfo info) {
        // The match is on the exact string from m_46328_, so any key with a different string falls
        // through and the visitor runs unchanged.
        if ("fwElsurunWanders".equals(key.m_46328_())) {
            info.cancel();
        }
    }
}
