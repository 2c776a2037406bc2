/*
 * Base for timed powers: AuthorityRules decides duration and whether each tick continues, keyed by
 * the path number. Starting is always allowed, and start, input and end do nothing. Subclasses
 * override only what they need and return super.tick for the continue decision.
 */
package com.example.mymod.Divine.authority;

import net.minecraft.server.level.ServerPlayer;

abstract class TimedAuthority implements AuthorityPower {

    private final int path;

    protected TimedAuthority(int path) {
        this.path = path;
    }

    @Override
    public int duration() {
        return AuthorityRules.duration(path);
    }

    @Override
    public boolean canStart(ServerPlayer player) {
        return true;
    }

    @Override
    public void start(ServerPlayer player) {
    }

    @Override
    public boolean tick(ServerPlayer player, int tick) {
        return AuthorityRules.continues(path, tick);
    }

    @Override
    public void input(ServerPlayer player, AuthorityInput input) {
    }

    @Override
    public void end(ServerPlayer player, EndReason reason) {
    }
}
