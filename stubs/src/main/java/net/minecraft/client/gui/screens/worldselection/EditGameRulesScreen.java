// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen (plain replacement; the real game can't be had here).
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class EditGameRulesScreen extends Screen {
    private final Consumer<Optional<GameRules>> exitCallback;
    private final GameRules gameRules;
    private RuleList rules;

    public EditGameRulesScreen(GameRules gameRules, Consumer<Optional<GameRules>> exitCallback) {
        super(Component.m_237115_("editGamerule.title"));
        this.gameRules = gameRules;
        this.exitCallback = exitCallback;
    }

    @Override
    protected void m_7856_() {
        // Adds no Done or Cancel buttons, so unlike the game's, the exit callback is never called.
        this.rules = new RuleList(gameRules);
    }

    /** The screen's rows: one per game rule it offers for editing (the rows draw nothing). */
    public class RuleList {
        private final List<GameRules.Key<?>> rows = new ArrayList<>();

        /**
         * Rows are bare keys; the game's are grouped, editable entries.
         */
        public RuleList(final GameRules gameRules) {
            GameRules.m_46164_(new GameRules.GameRuleTypeVisitor() {
                @Override
                public void m_6891_(GameRules.Key<GameRules.BooleanValue> key, GameRules.Type<GameRules.BooleanValue> type) {
                    rows.add(key);
                }

                @Override
                public void m_6894_(GameRules.Key<GameRules.IntegerValue> key, GameRules.Type<GameRules.IntegerValue> type) {
                    rows.add(key);
                }
            });
        }
    }
}
