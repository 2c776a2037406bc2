/*
 * Server side of the Moon Rite. release marks the player busy for three ticks per slash, schedules
 * the slashes three ticks apart and costs the stack one durability. Each scheduled executeSlash
 * looks the player up again by UUID, damages living targets in a forward arc and plays the slash
 * visuals. Kills made by a three-slash release store a follow-up flag that MoonRiteBlade later
 * consumes for an instant full-tier release. A per-tick player handler separately heals the holder
 * and toggles a Nether attack modifier; the busy deadline and the follow-up flag live under keys
 * in the entity's persistent data.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Server-side Moon Rite logic: timed slash releases, the follow-up grant after a full-tier kill,
 * and the held-blade regeneration and Nether attack bonus.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteHandler {
    public static boolean isBusy(net.minecraft.world.entity.LivingEntity e) {
        // A missing key reads as 0, so an entity that has never released is not busy; busy ends on
        // the first game tick equal to the stored deadline.
        return e.getPersistentData().m_128454_(BUSY_UNTIL) > e.m_9236_().m_46467_();
    }

    private MoonRiteHandler() {}

    public static boolean applySlashDamage(LivingEntity source, LivingEntity target,
            float amount, int combo) {
        // Splits the amount by combo index: 0 is all physical, 1 is half and half, 2 or more is
        // all magic; for example 8 at combo 1 becomes 4 physical plus 4 magic.
        return applySlashDamage(source, target, MoonRiteDamageProfile.slash(amount, combo));
    }

    public static boolean applySlashDamage(LivingEntity source, LivingEntity target,
            MoonRiteDamageProfile profile) {
        boolean damaged = false;
        if (profile.physical() > 0.0F) {
            // Clearing the invulnerability ticks before each hurt call lets the magic part land in
            // the same tick as the physical part instead of being ignored.
            target.f_19802_ = 0;
            // Players deal player-attack damage and other sources deal mob-attack damage.
            damaged = target.m_6469_(source instanceof Player player
                            ? source.m_269291_().m_269075_(player)
                            : source.m_269291_().m_269333_(source),
                    profile.physical());
        }
        // The magic part is skipped if the physical part already killed the target; the result is
        // true if either hurt call reported damage.
        if (profile.magic() > 0.0F && target.m_6084_()) {
            target.f_19802_ = 0;
            damaged |= target.m_6469_(source.m_269291_().m_269104_(source, source),
                    profile.magic());
        }
        return damaged;
    }

    private static final String FOLLOW_UP = "fantasyweapons:moon_rite_follow_up";
    private static final String BUSY_UNTIL = "fantasyweapons:moon_rite_busy_until";

    public static boolean consumeFollowUp(net.minecraft.world.entity.LivingEntity e) {
        if (!e.getPersistentData().m_128471_(FOLLOW_UP)) return false;
        e.getPersistentData().m_128473_(FOLLOW_UP);
        return true;
    }

    public static void recordSlashKill(
            net.minecraft.world.entity.LivingEntity user,
            net.minecraft.world.entity.LivingEntity target,
            int stepIndex
    ) {
        if (!MoonRiteFollowUpRules.earnsFollowUp(
                stepIndex,
                target.m_6084_(),
                target.m_21223_()
        )) {
            return;
        }

        // The flag is set again even if it is already held, but the action-bar message appears
        // only when it was not set before, and only for players.
        boolean alreadyEarned = user.getPersistentData().m_128471_(FOLLOW_UP);
        user.getPersistentData().m_128379_(FOLLOW_UP, true);
        if (!alreadyEarned && user instanceof ServerPlayer player) {
            player.m_5661_(
                    Component.m_237115_("message.fantasyweapons.moon_rite_follow_up"),
                    true
            );
        }
    }

    /** Flat +2 attack damage while the blade is held in the main hand in the Nether. */
    private static final UUID NETHER_ATTACK_UUID =
            UUID.fromString("5dd7c964-3647-44e9-985f-ad4dd7a57ea5");
    private static final AttributeModifier NETHER_ATTACK = new AttributeModifier(
            NETHER_ATTACK_UUID, "Moon Rite nether attack", 2.0D,
            AttributeModifier.Operation.ADDITION);
    private static final DustParticleOptions MOON_BLUE =
            new DustParticleOptions(
                    new Vector3f(0.22F, 0.62F, 1.0F), 1.0F);
    private static final DustParticleOptions RITUAL_VIOLET =
            new DustParticleOptions(
                    new Vector3f(0.58F, 0.31F, 0.92F), 0.85F);

    /** Owner regeneration and Nether-dimension attack grant. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        boolean heldMoonRite = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                || player.m_21206_().m_150930_(MyMod.MOON_RITE.get());
        AttributeInstance awakening = player.m_21051_(Attributes.f_22281_);
        // The Nether bonus needs the blade in the main hand, while regeneration below counts
        // either hand.
        boolean netherBonus = player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                && player.m_9236_().m_46472_() == Level.f_46429_;
        if (awakening != null) {
            // The modifier is looked up by UUID before it is added, so it is never applied twice;
            // when no bonus is due, removal runs every tick and does nothing if the modifier is
            // absent.
            if (netherBonus && awakening.m_22111_(NETHER_ATTACK_UUID) == null) {
                awakening.m_22118_(NETHER_ATTACK);
            } else if (!netherBonus) {
                awakening.m_22120_(NETHER_ATTACK_UUID);
            }
        }

        // Heals 1 health once every 20 ticks of the player's tick count, only while a blade is
        // held and health is below the maximum.
        if (!heldMoonRite || player.m_21223_() >= player.m_21233_()
                || player.f_19797_ % 20 != 0) {
            return;
        }
        player.m_5634_(1.0F);
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_175827_,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    3, 0.35D, 0.55D, 0.35D, 0.01D);
        }
    }

    /** Schedules the slashes three ticks apart and costs one point of held-item durability. */
    public static void release(ServerPlayer player, int count, ItemStack original) {
        // A second release is dropped while the slashes of the first are still in their busy
        // window.
        if (isBusy(player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Example: count 3 at game time 100 sets busy until 106, and the slashes run at delays 0,
        // 3 and 6.
        player.getPersistentData().m_128356_(BUSY_UNTIL,
                player.m_9236_().m_46467_() + count * 3L);

        UUID id = player.m_20148_();
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        for (int index = 0; index < count; index++) {
            final int ordinal = index;
            // Each task captures only the UUID, dimension and indices, so executeSlash must find
            // the player again when it runs.
            DelayedTaskScheduler.scheduleActivePlayerTask(
                    player,
                    index * 3L,
                    value -> executeSlash(
                            server,
                            id,
                            dimension,
                            ordinal,
                            count
                    )
            );
        }

        // One durability point per release whatever the slash count; the break event goes to the
        // hand currently in use.
        original.m_41622_(1, player, broken ->
                broken.m_21190_(player.m_7655_()));
    }

    private static void executeSlash(
            MinecraftServer server,
            UUID playerId,
            ResourceKey<Level> dimension,
            int index,
            int total
    ) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        // Skips the slash if the player has left, died or changed dimension since it was
        // scheduled.
        if (player == null
                || !player.m_6084_()
                || player.m_9236_().m_46472_() != dimension
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Example: attack damage 10 gives 8 per slash before the combo split.
        float amount = (float) (player.m_21133_(Attributes.f_22281_) * 0.80D);
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // When the player looks nearly straight up or down, the flattened look is too short to
        // use, so the yaw direction is used instead.
        if (look.m_82556_() < 0.01D) {
            look = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        Vec3 origin = player.m_20182_().m_82549_(look.m_82490_(3.0D)).m_82520_(0.0D, 1.0D, 0.0D);
        // The box is centred 3 blocks ahead and 1 block up, 11 blocks wide on each horizontal axis
        // and 5.2 high.
        AABB area = new AABB(origin, origin).m_82377_(5.5D, 2.6D, 5.5D);
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                area,
                entity -> OldKingdomCombat.canHarm(player, entity)
                        && player.m_142582_(entity)
                        && isInsideArc(player, entity, 0.10D)
        )) {
            // Sanctuary rules can veto single targets even after they pass the arc and
            // line-of-sight filter.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            target.f_19802_ = 0;
            // The slash index doubles as the combo, so the first slash is physical, the second is
            // split and the third is magic.
            if (applySlashDamage(player, target, amount, index)) {
                spawnSlashImpact(level, target, index);
                // The total count is passed as the step index, so only a three-slash release can
                // earn a follow-up, and only from targets this slash actually damaged.
                recordSlashKill(player, target, total);
            }
        }
        // The visual plays even when no target was hit.
        playSlashVisual(
                level,
                player,
                horizontalLook(player),
                index,
                total,
                SoundSource.PLAYERS
        );
    }


    private static boolean isInsideArc(
            ServerPlayer player,
            LivingEntity target,
            double cosine
    ) {
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toTarget = target.m_20182_()
                .m_82546_(player.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D)
                .m_82541_();
        // A horizontal dot product of at least 0.10 keeps targets within about 84 degrees on
        // either side of the look direction.
        return look.m_82526_(toTarget) >= cosine;
    }

    public static void playChargeCue(
            ServerLevel level,
            LivingEntity user,
            int chargeTime,
            SoundSource sound,
            float volume
    ) {
        // The tier is clamped to 1..3, giving pitch 0.88, 1.02 and 1.16 for tiers 1 to 3.
        int clamped = Mth.m_14045_(chargeTime, 1, MoonRiteBlade.MAX_TIER);
        level.m_5594_(
                null,
                user.m_20183_(),
                MyMod.MOON_RITE_CHARGE_SOUND.get(),
                sound,
                volume,
                0.88F + (clamped - 1) * 0.14F
        );
        spawnChargeSigil(user, clamped);
    }

    public static void spawnChargeSigil(LivingEntity user, int chargeTime) {
        if (!(user.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The charge effect goes to players within 64 blocks, with the tier as the packet's last
        // argument.
        ModMessages.sendToAllAround(
                new PlayEffectPacket(
                        PlayEffectPacket.EffectType.MOON_RITE_CHARGE,
                        user.m_20182_(),
                        Vec3.f_82478_,
                        horizontalLook(user),
                        chargeTime
                ),
                level.m_46472_(),
                user.m_20185_(),
                user.m_20186_(),
                user.m_20189_(),
                64.0D
        );
    }

    public static void playSlashVisual(
            ServerLevel level,
            LivingEntity user,
            Vec3 look,
            int index,
            int total,
            SoundSource sound
    ) {
        Vec3 direction = look.m_82542_(1.0D, 0.0D, 1.0D);
        // Falls back to the yaw direction when the given look has almost no horizontal length.
        if (direction.m_82556_() < 0.01D) {
            direction = horizontalLook(user);
        }
        direction = direction.m_82541_();
        Vec3 position = user.m_20182_();
        // A boss in the LONE_KING phase records the slash for its duel instead of broadcasting the
        // slash effect; the particles and sounds below play in both cases.
        if (user instanceof NewKingBossEntity boss
                && boss.getEncounterPhase()
                == NewKingEncounterPhase.LONE_KING) {
            boss.captureDuelSlash(
                    RoyalDuelMove.MOON,
                    index);
        } else {
            ModMessages.sendToAllAround(
                    PlayEffectPacket.createMoonRiteSlash(
                            position,
                            direction,
                            index,
                            total
                    ),
                    level.m_46472_(),
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_,
                    64.0D
            );
        }
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        // The centre is 3.1 ahead and 1.05 up, shifted sideways by (index-1)*0.35, which is -0.35,
        // 0 and +0.35 for slashes 0, 1 and 2.
        Vec3 center = position.m_82549_(direction.m_82490_(3.10D))
                .m_82549_(side.m_82490_((index - 1) * 0.35D))
                .m_82520_(0.0D, 1.05D, 0.0D);
        // Particle counts grow with the total and with the index: a three-slash release sends 5 of
        // the first kind and 2, 3 and 4 of the second.
        level.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_, center.f_82481_,
                2 + total, 0.75D, 0.48D, 0.25D, 0.018D);
        level.m_8767_(ParticleTypes.f_123808_, center.f_82479_, center.f_82480_, center.f_82481_,
                2 + index, 1.15D, 0.55D, 0.60D, 0.05D);
        // Both sounds rise in pitch with each slash, by 0.13 and by 0.10 per index.
        level.m_5594_(null, user.m_20183_(),
                SoundEvents.f_12317_, sound, 1.15F, 0.86F + index * 0.13F);
        level.m_5594_(null, user.m_20183_(),
                SoundEvents.f_276532_, sound, 0.58F, 1.18F + index * 0.10F);
    }

    public static void spawnSlashImpact(ServerLevel level, LivingEntity target, int hit) {
        // Blue dust count is 7, 9 and 11 for hits 0, 1 and 2, spread in proportion to the target's
        // width and height.
        level.m_8767_(
                MOON_BLUE,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(),
                7 + hit * 2,
                target.m_20205_() * 0.42D,
                target.m_20206_() * 0.32D,
                target.m_20205_() * 0.42D,
                0.025D
        );
        level.m_8767_(
                ParticleTypes.f_123808_,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.50D,
                target.m_20189_(),
                5,
                0.28D,
                0.38D,
                0.28D,
                0.08D
        );
    }

    private static Vec3 horizontalLook(LivingEntity user) {
        Vec3 look = user.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // A look vector longer than 0.1 horizontally is normalized; otherwise the direction comes
        // from the yaw alone.
        if (look.m_82556_() > 0.01D) {
            return look.m_82541_();
        }
        return Vec3.m_82498_(0.0F, user.m_146908_())
                .m_82542_(1.0D, 0.0D, 1.0D)
                .m_82541_();
    }
}
