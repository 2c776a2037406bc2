// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.worldselection;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class EditGameRulesScreen extends Screen {
    private final Consumer<Optional<GameRules>> exitCallback;
    private final GameRules gameRules;

    public EditGameRulesScreen(GameRules gameRules, Consumer<Optional<GameRules>> exitCallback) {
        super(Component.m_237115_("editGamerule.title"));
        this.gameRules = gameRules;
        this.exitCallback = exitCallback;
    }
}
