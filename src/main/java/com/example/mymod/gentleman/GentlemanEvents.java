/*
 * Routes Forge events into the gentleman systems. Server ticks, shutdown, login, respawn and
 * logout are forwarded to GentlemanManager. Combat, spawning, travel, building and drop events are
 * filtered against GentlemanArena.DIMENSION, mostly by canceling them or scaling their amounts
 * after asking GentlemanManager or the active trial. Damage passes first through attack, then the
 * trialHurt multipliers, then trialShield absorption on the final amount. Commands under
 * fwgentleman open the lobby, let a player leave, and offer op-only development actions.
 */
package com.example.mymod.gentleman;

import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.living.ZombieEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Global Forge taps for lifecycle, lethality, spawning, building, and development control. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GentlemanEvents {
    private GentlemanEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the manager ticks once per server tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) {
            GentlemanManager.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        GentlemanManager.stop(event.getServer());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.login(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn goes through the same login path, so the new player entity gets the same setup
        // as a fresh login.
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.login(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.logout(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs last so deaths already canceled elsewhere are left alone.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && GentlemanManager.down(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Any attack whose source is a player is first reported to GentlemanManager.attack and
        // then blocked when mayAttack refuses it. After that, attacks on protected players are
        // canceled, and so are arena attacks that DungeonAffiliations.blocksAttack rejects.
        // Highest priority lets these checks run before other listeners.
        Entity source = event.getSource().m_7639_();
        if (source instanceof ServerPlayer player) {
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getEntity() instanceof ServerPlayer player && GentlemanManager.protectedPlayer(player)) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION) && source != null
                && DungeonAffiliations.blocksAttack(source, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void trialHurt(LivingHurtEvent event) {
        // Unmitigable damage skips the trial multipliers.
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        // Only arena damage is scaled, and it is scaled in two steps: the attacker's dealt factor
        // and then the victim's taken factor, each 1.0 when no trial applies. For example, factors
        // of 1.5 and 0.5 turn 10 damage into 7.5. Knights pass null instead of a player id.
        if (!event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        Entity source = event.getSource().m_7639_();
        float amount = event.getAmount();
        if (source instanceof ServerPlayer player) {
            amount *= GentlemanManager.trialOf(player).map(trial -> trial.dealt(player.m_20148_())).orElse(1.0).floatValue();
        } else if (source instanceof GentlemanKnightEntity knight) {
            amount *= GentlemanManager.trialOf(knight).map(trial -> trial.dealt(null)).orElse(1.0).floatValue();
        }
        // True damage is passed to taken as the violation flag.
        boolean violation = TrueDamageService.isTrueDamage(event.getSource());
        if (event.getEntity() instanceof ServerPlayer player) {
            amount *= GentlemanManager.trialOf(player).map(trial -> trial.taken(player.m_20148_(), violation)).orElse(1.0).floatValue();
        } else if (event.getEntity() instanceof GentlemanKnightEntity knight) {
            amount *= GentlemanManager.trialOf(knight).map(trial -> trial.taken(null, violation)).orElse(1.0).floatValue();
        }
        event.setAmount(amount);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void trialShield(LivingDamageEvent event) {
        if (!event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.trialOf(player).ifPresent(trial -> event.setAmount(trial.absorb(player.m_20148_(), event.getAmount())));
        } else if (event.getEntity() instanceof GentlemanKnightEntity knight) {
            GentlemanManager.trialOf(knight).ifPresent(trial -> event.setAmount(trial.absorbKnight(event.getAmount())));
        }
    }

    @SubscribeEvent
    public static void reflect(ProjectileImpactEvent event) {
        // Only projectiles that hit a knight with its helm raised are reflected.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof GentlemanKnightEntity knight) || !knight.helmRaised()) {
            return;
        }
        Projectile projectile = event.getProjectile();
        // SKIP_ENTITY lets the projectile pass the knight instead of hitting it. Its velocity is
        // reversed and scaled by 0.9, so a speed of 2.0 comes back at 1.8, and the knight becomes
        // its owner.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        projectile.m_20256_(projectile.m_20184_().m_82490_(-0.9));
        projectile.m_5602_(knight);
        // Sound and particles are emitted only on a server level.
        if (knight.m_9236_() instanceof ServerLevel local) {
            local.m_6263_(null, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    SoundEvents.f_11669_, SoundSource.HOSTILE, 0.8F, 1.8F);
            local.m_8767_(ParticleTypes.f_175829_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    6, 0.2, 0.2, 0.2, 0.1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shield(ShieldBlockEvent event) {
        // Runs last so blocks canceled by other handlers are ignored.
        if (event.isCanceled() || !(event.getDamageSource().m_7639_() instanceof GentlemanKnightEntity knight)
                || !(event.getEntity() instanceof Player player)) {
            return;
        }
        // Called only for an uncanceled block of a knight's attack by a player.
        knight.blowBlocked(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void melee(AttackEntityEvent event) {
        // Melee swings are checked here too, so a refused player cannot start the attack at all.
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Joins on the client side are ignored.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Experience orbs are refused in the arena.
        if (event.getEntity() instanceof ExperienceOrb && event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setCanceled(true);
            return;
        }
        // Entities the manager reports as stale are both refused and discarded, so they leave the
        // level instead of lingering.
        if (GentlemanManager.stale(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
            return;
        }
        // Tracking happens before the projectile check, so a projectile that is canceled below has
        // still been passed to track.
        GentlemanManager.track(event.getEntity());
        // Firing a projectile counts as an attack; when the shooter may not attack, the projectile
        // is refused at spawn.
        if (event.getEntity() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer player) {
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        // Players not in AUTHORIZED can neither enter nor leave the arena dimension this way.
        // Entities that are not players are not restricted here.
        if (event.getEntity() instanceof Player && !GentlemanManager.AUTHORIZED.contains(event.getEntity().m_20148_())
                && (event.getDimension().equals(GentlemanArena.DIMENSION)
                || event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        // Non-player deaths in the arena drop nothing, while players keep their normal drops.
        if (!(event.getEntity() instanceof Player) && event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void xp(LivingExperienceDropEvent event) {
        // Experience drops are zeroed for every entity in the arena, players included.
        if (event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reinforcements(ZombieEvent.SummonAidEvent event) {
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Zombie reinforcement calls are denied in the arena.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        // Breaking an arena block is refused unless a server player caused it and
        // GentlemanManager.breakBlock approves the position.
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)
                && (!(event.getPlayer() instanceof ServerPlayer player)
                || !GentlemanManager.breakBlock(player, event.getPos()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            // Placement by anything other than a server player is refused outright.
            event.setCanceled(true);
        } else if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // Every block of a multi-placement must be allowed.
            for (var replaced : multi.getReplacedBlockSnapshots()) {
                if (!GentlemanManager.place(player, replaced.getPos())) {
                    event.setCanceled(true);
                    return;
                }
            }
        } else if (!GentlemanManager.place(player, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Only the block list is cleared, so arena explosions still hurt entities but remove
            // no blocks.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Fluid placing blocks in the arena is refused, and buckets are blocked separately on
            // right-click.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void bucket(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)
                && event.getItemStack().m_41720_() instanceof BucketItem) {
            event.setCanceled(true);
            // FAIL is set as the cancellation result so the bucket use is reported as failed.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            // Every piston action in the arena is canceled before it moves anything.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void command(RegisterCommandsEvent event) {
        // The lobby and leave subcommands have no permission requirement.
        var player = Commands.m_82127_("fwgentleman")
                .then(Commands.m_82127_("lobby")
                        .executes(context -> { GentlemanManager.open(context.getSource().m_81375_()); return 1; }))
                .then(Commands.m_82127_("leave")
                        .executes(context -> { GentlemanManager.leave(context.getSource().m_81375_()); return 1; }));
        // The dev branch and everything under it need permission level 2.
        var dev = Commands.m_82127_("dev").requires(source -> source.m_6761_(2));
        dev.then(Commands.m_82127_("courier")
                .executes(context -> { GentlemanCourier.dispatch(context.getSource().m_81375_()); return 1; }));
        // Each action name is passed to GentlemanManager.development; the command returns 1 when
        // it reports success and 0 otherwise.
        for (String action : new String[]{"advance", "fail", "victory", "down"}) {
            dev.then(Commands.m_82127_(action)
                    .executes(context -> GentlemanManager.development(context.getSource().m_81375_(), action) ? 1 : 0));
        }
        // dev is attached under the root, giving commands such as fwgentleman dev courier.
        event.getDispatcher().register(player.then(dev));
    }
}
