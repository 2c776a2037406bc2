/*
 * Keeps a registry of predicates, and resistsPin is true when any one of them holds for the
 * player. Two are registered when the class loads; register adds more, skipping one equal to an
 * existing entry.
 */
package com.example.mymod.combat;

import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Collects the checks that let a player resist being pinned. */
public final class ControlEscapeRules {
    /**
     * Copy-on-write, so predicates can be added while resistsPin iterates on another thread
     * without locking.
     */
    private static final CopyOnWriteArrayList<Predicate<ServerPlayer>> PROVIDERS
            = new CopyOnWriteArrayList<>();

    static {
        register(PlayerMeteorFallHandler::isActive);
        register(IronCavalryHandler::isActive);
    }

    private ControlEscapeRules() {}

    public static void register(Predicate<ServerPlayer> provider) {
        PROVIDERS.addIfAbsent(provider);
    }

    public static boolean resistsPin(ServerPlayer target) {
        for (Predicate<ServerPlayer> provider : PROVIDERS)
            if (provider.test(target)) return true;
        return false;
    }
}
