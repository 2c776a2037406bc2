// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.predicates.LootItemEntityPropertyCondition (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Passes when the context's chosen entity matches the predicate. */
public class LootItemEntityPropertyCondition implements LootItemCondition {
    private final EntityPredicate predicate;
    private final LootContext.EntityTarget target;

    LootItemEntityPropertyCondition(EntityPredicate predicate, LootContext.EntityTarget target) {
        this.predicate = predicate;
        this.target = target;
    }

    /**
     * The game's class also lists the origin and the target's parameter as ones this test reads;
     * this stub lists none.
     */
    @Override
    public boolean test(LootContext context) {
        Entity entity = context.m_78953_(target.m_79003_());
        Vec3 origin = context.m_78953_(LootContextParams.ORIGIN);
        return predicate.m_36611_(context.m_78952_(), origin, entity);
    }

    /** hasProperties */
    public static LootItemCondition.Builder m_81867_(LootContext.EntityTarget target, EntityPredicate predicate) {
        return () -> new LootItemEntityPropertyCondition(predicate, target);
    }
}
