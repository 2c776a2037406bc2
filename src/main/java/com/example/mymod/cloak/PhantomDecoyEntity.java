/*
 * Defines the decoy mob that spawnDecoy creates. On the server it removes itself once past 200
 * ticks of age. It ignores damage from players and from projectiles they own, so only non-players
 * can set off the handler's death burst. Overrides that return false or do nothing switch off
 * pushing, fluid push and similar interactions. Two nested subscribers handle projectile impacts
 * on the game bus and attribute registration on the mod bus.
 */
package com.example.mymod.cloak;

import com.example.mymod.ModEntityTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.common.Mod;

/**
 * 幻镜分身实体 (Phantom Decoy)
 */
public final class PhantomDecoyEntity extends PathfinderMob {
    private static final int MAX_AGE = 200;

    public PhantomDecoyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_20225_(true);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server-side backstop: the decoy is removed once its tick count passes 200, even if the
        // 160-tick task in spawnDecoy did not discard it.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > MAX_AGE) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Player-caused damage returns false, so no player can pop a decoy. Other sources go
        // through normal hurt handling and onDecoyHurt.
        if (source.m_7639_() instanceof Player) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onImpact(ProjectileImpactEvent event) {
            if (event.getRayTraceResult() instanceof EntityHitResult entityHit
                    && entityHit.m_82443_() instanceof PhantomDecoyEntity) {
                // Projectiles owned by a player pass through the decoy instead of hitting it,
                // which matches the direct-damage rule above.
                if (event.getProjectile().m_19749_() instanceof Player) {
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                }
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent event) {
            // Gives the entity type its attribute set from createAttributes, whose max health of
            // 20 matches the health spawnDecoy sets.
            event.put(ModEntityTypes.PHANTOM_DECOY.get(), PhantomDecoyEntity.createAttributes().m_22265_());
        }
    }
}
