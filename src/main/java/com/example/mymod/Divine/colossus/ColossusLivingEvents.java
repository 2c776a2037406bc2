package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.GodformSuppressionHandler;
import com.example.mymod.Divine.authority.AuthorityFreeze;
import com.example.mymod.Divine.authority.MotherColossus;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.mixin.common.ColossusExplosionAccessor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event handlers for the colossus: target cowing, damage reduction, rider protection,
 * projectile pass-through and explosion damage.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ColossusLivingEvents {

    private ColossusLivingEvents() {
    }

    /** Mobs cowed by the Mother colossus cannot pick a new target. */
    @SubscribeEvent
    public static void cowed(LivingChangeTargetEvent event) {
        // Dropping a target (null) is still allowed; only picking a new one is blocked.
        if (event.getNewTarget() != null && event.getEntity() instanceof Mob mob
                && !mob.m_9236_().f_46443_ && MotherColossus.cows(mob)) {
            event.setCanceled(true);
        }
    }

    /** Applies the colossus's damage reduction (see {@link ColossusDamage}). */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void reduction(LivingDamageEvent event) {
        // HIGH priority means normal-priority listeners see the reduced amount.
        if (event.getEntity() instanceof ColossusEntity mother) {
            var trueDamage = TrueDamageService.isTrueDamage(event.getSource());
            event.setAmount(ColossusDamage.reduced(event.getAmount(), trueDamage,
                    DamageTraits.unmitigable(event.getSource()),
                    GodformSuppressionHandler.isSuppressed(mother)));
        }
    }

    /** A player riding a cast seat takes no damage of their own, except from sources that bypass
     *  invulnerability; blows from an attacker that is not frozen are passed on to the colossus. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bearing(LivingAttackEvent event) {
        // Sources in the excluded tag are left to hurt the rider as usual.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_20202_() instanceof ColossusSeatEntity seat)
                || seat.cast() == null || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        // The event is cancelled before forwarding, so even swallowed blows leave the rider
        // unharmed.
        event.setCanceled(true);
        var source = event.getSource();
        var attacker = source.m_7639_();
        // Blows without an attacker, or from a frozen attacker or direct entity, are swallowed.
        if (attacker == null || AuthorityFreeze.frozen(attacker) || AuthorityFreeze.frozen(source.m_7640_())) {
            return;
        }
        var colossus = seat.cast().entity();
        if (colossus != null) {
            colossus.hit(source, event.getAmount(), player.m_20182_());
        }
    }

    /** Projectiles pass through the colossus unless it accepts hits from their owner (or from the
     *  projectile itself when it has none); on the client they always pass through. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void passThrough(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        // A part's parent is cast to ColossusEntity, so parts must only ever belong to one.
        ColossusEntity mother = hit.m_82443_() instanceof ColossusPart part ? part.getParent()
                : hit.m_82443_() instanceof ColossusEntity whole ? whole : null;
        if (mother == null) {
            return;
        }
        var projectile = event.getProjectile();
        // An ownerless projectile is judged by itself. SKIP_ENTITY lets it fly on instead of
        // stopping at the colossus.
        if (projectile.m_9236_().f_46443_ || !mother.acceptsFrom(
                projectile.m_19749_() != null ? projectile.m_19749_() : projectile)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    /** Explosions skip the colossus and its parts; each colossus with a struck part instead takes one
     *  hit at the point of its part box nearest the blast, scaled by distance. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // LOWEST priority, so the list is edited after other listeners have added or removed
        // entities.
        var center = event.getExplosion().getPosition();
        // Keyed by identity, so each colossus instance gets exactly one hit however many of its
        // parts the blast reaches.
        Map<ColossusEntity, AABB> struck = new IdentityHashMap<>();
        event.getAffectedEntities().removeIf(entity -> {
            ColossusEntity parent = entity instanceof ColossusPart part ? part.getParent()
                    : entity instanceof ColossusEntity whole ? whole : null;
            if (parent == null) {
                return false;
            }
            // The whole body is removed from the list, but only parts add a hit, so a blast
            // touching only the body does nothing to it.
            if (entity instanceof ColossusPart) {
                // Keep the part box nearest to the blast.
                struck.merge(parent, entity.m_20191_(),
                        (a, b) -> b.m_272282_(center) < a.m_272282_(center) ? b : a);
            }
            return true;
        });
        if (struck.isEmpty()) {
            return;
        }
        // Falloff reaches twice the radius. With radius 4 (span 8), a blast inside a part box
        // deals (1+1)/2 × 7 × 8 + 1 = 57, and one 4 blocks away (weight 0.5) deals 22.
        var radius = ((ColossusExplosionAccessor) event.getExplosion()).colossus$radius() * 2.0;
        struck.forEach((mother, hitBox) -> {
            // Clamping the centre into the box gives the box's nearest point; a centre inside the
            // box gives distance 0.
            var closest = new Vec3(Math.max(hitBox.f_82288_, Math.min(hitBox.f_82291_, center.f_82479_)),
                    Math.max(hitBox.f_82289_, Math.min(hitBox.f_82292_, center.f_82480_)),
                    Math.max(hitBox.f_82290_, Math.min(hitBox.f_82293_, center.f_82481_)));
            var distance = closest.m_82554_(center) / radius;
            // At exactly the span distance the weight is 0, yet the hit still deals 1.
            if (distance > 1) {
                return;
            }
            var weight = 1 - distance;
            mother.hit(event.getExplosion().m_46077_(),
                    (int) ((weight * weight + weight) / 2 * 7 * radius + 1), closest);
        });
    }

    /** Settles the damage collected during the tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void settle(TickEvent.ServerTickEvent event) {
        // Runs only at END, after every hit of the tick has been collected.
        if (event.phase == TickEvent.Phase.END) {
            MotherColossus.settleDamage();
        }
    }
}
