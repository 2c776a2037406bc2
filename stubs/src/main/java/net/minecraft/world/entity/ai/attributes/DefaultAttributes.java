// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The attribute suppliers of the living entity types. Forge's EntityAttributeCreationEvent puts the
 * mod's suppliers here (Forge keeps them in ForgeHooks; one map serves both here).
 */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private static volatile Map<EntityType<?>, AttributeSupplier> vanilla;

    @Nullable
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : vanilla().get(type);
    }

    /**
     * Only these few types get a built-in supplier, so any other type without one from put gives
     * null, whereas the game's table covers every vanilla living entity type.
     */
    private static Map<EntityType<?>, AttributeSupplier> vanilla() {
        if (vanilla == null) {
            Map<EntityType<?>, AttributeSupplier> map = new java.util.HashMap<>();
            map.put(EntityType.f_20532_, net.minecraft.world.entity.player.Player.m_36340_().m_22265_());
            map.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
            AttributeSupplier zombie = net.minecraft.world.entity.monster.Zombie.m_34328_().m_22265_();
            for (EntityType<?> type : java.util.List.of(EntityType.f_20501_, EntityType.f_20458_, EntityType.f_20562_, EntityType.f_20530_)) {
                map.put(type, zombie);
            }
            AttributeSupplier skeleton = net.minecraft.world.entity.monster.AbstractSkeleton.m_32166_().m_22265_();
            for (EntityType<?> type : java.util.List.of(EntityType.f_20524_, EntityType.f_20497_, EntityType.f_20481_)) {
                map.put(type, skeleton);
            }
            map.put(EntityType.f_20457_, net.minecraft.world.entity.animal.horse.AbstractHorse.m_30627_().m_22265_());
            map.put(EntityType.f_20565_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 200.0D).m_22265_());
            map.put(EntityType.f_20510_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0D)
                    .m_22268_(Attributes.f_22279_, 0.25D).m_22265_());
            vanilla = map;
        }
        return vanilla;
    }

    /** Where Forge's EntityAttributeCreationEvent/EntityAttributeModificationEvent store a type's supplier. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
