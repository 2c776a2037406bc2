/*
 * Contract each power implements for a caster: canStart gates activation, then come start, tick
 * with an age, input with AuthorityInput values, and end with an EndReason. duration reports the
 * length, and tracking does nothing unless overridden.
 */
package com.example.mymod.Divine.authority;

import net.minecraft.server.level.ServerPlayer;

/** 一个神之权柄的具体行为契约。 */
public interface AuthorityPower {
    boolean canStart(ServerPlayer caster);

    void start(ServerPlayer caster);

    boolean tick(ServerPlayer caster, int age);

    void input(ServerPlayer caster, AuthorityInput input);

    void end(ServerPlayer caster, EndReason reason);

    int duration();

    default void tracking(ServerPlayer viewer, ServerPlayer caster) {
    }
}
