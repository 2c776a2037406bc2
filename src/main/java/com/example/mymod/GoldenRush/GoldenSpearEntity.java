/*
 * Implements a thrown spear that remembers the UUID of the item stack it came from. When it hits a
 * valid living target on the server, it writes signpost target, owner and an expiry 200 game ticks
 * ahead onto that stack, resets the item's cooldown state, and marks itself resolved. Any other
 * ending, whether a block hit, an invalid target or 60 ticks of flight, goes through resolveMiss,
 * which refunds cooldown once when the owner has attunement 1. Both the source id and the resolved
 * flag are saved to NBT, so a reloaded spear still cannot settle twice. Impact visuals are
 * broadcast as type 7.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class GoldenSpearEntity extends ThrowableItemProjectile {
    private static final String SOURCE_STACK_KEY = "SourceGoldenRush";
    private static final String RESOLVED_KEY = "Resolved";
    private static final DustParticleOptions GOLD_EMBER =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.20F), 0.70F);
    private static final DustParticleOptions PALE_EMBER =
            new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.70F), 0.50F);

    @Nullable
    private UUID sourceStackId;
    /**
     * Guards against settling twice. It is set by a successful mark, by a missing source stack,
     * and by the first resolveMiss.
     */
    private boolean resolved;

    public GoldenSpearEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GoldenSpearEntity(Level level, LivingEntity thrower, UUID sourceStackId) {
        super(ModEntityTypes.GOLDEN_SPEAR.get(), thrower, level);
        this.sourceStackId = sourceStackId;
        this.m_20242_(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.f_41852_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Trail particles are spawned client-side on even ticks only. They appear behind the spear
        // at 0.4–1.3 times its velocity, with ±0.1 jitter, and one in three is the pale ember.
        if (m_9236_().f_46443_ && (f_19797_ & 1) == 0) {
            double tail = 0.4D + f_19796_.m_188500_() * 0.9D;
            Vec3 velocity = m_20184_();
            m_9236_().m_7106_(
                    f_19796_.m_188503_(3) == 0 ? PALE_EMBER : GOLD_EMBER,
                    m_20185_() - velocity.f_82479_ * tail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    m_20186_() - velocity.f_82480_ * tail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    m_20189_() - velocity.f_82481_ * tail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    -velocity.f_82479_ * 0.01D, 0.012D - velocity.f_82480_ * 0.01D, -velocity.f_82481_ * 0.01D
            );
        }
        // Runs on both sides; resolveMiss itself returns early on the client.
        if (f_19797_ >= 60) {
            // 飞行 60 tick 仍未命中，按未命中结算。
            resolveMiss();
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hits on non-living entities skip straight to resolveMiss and discard.
        if (!m_9236_().f_46443_ && result.m_82443_() instanceof LivingEntity target) {
            if (m_19749_() instanceof ServerPlayer owner
                    && sourceStackId != null
                    && GoldenRushCombat.isValidSignpostTarget(owner, target)) {
                ItemStack gun = GoldenRushItem.findOwnedStack(owner, sourceStackId);
                // When the owner no longer holds the source stack, the spear is discarded as
                // resolved, with no refund and no visual.
                if (gun.m_41619_()) {
                    resolved = true;
                    m_146870_();
                    return;
                }
                gun.m_41784_().m_128362_("mymod:signpost_target", target.m_20148_());
                gun.m_41784_().m_128362_("mymod:signpost_owner", owner.m_20148_());
                // The expiry is 200 ticks after the owner's current game time.
                gun.m_41784_().m_128356_("mymod:signpost_timer", owner.m_9236_().m_46467_() + 200L);
                owner.m_36335_().m_41527_(MyMod.GOLDEN_RUSH.get());
                gun.m_41784_().m_128473_("mymod:last_cd_duration");
                // Pushes the owner's inventory menu changes so the updated stack tag reaches the
                // client.
                owner.f_36095_.m_38946_();
                resolved = true;
                m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            Entity visualSource = m_19749_() == null ? this : m_19749_();
            // The visual is aimed at the target's mid-height. It reports charge 1.0 and count 1 on
            // a successful mark, and 0.55 and 0 otherwise.
            GoldenRushVisualBroadcaster.send((ServerLevel) m_9236_(), visualSource, (byte) 7,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), m_20184_(),
                    resolved ? 1.0F : 0.55F, resolved ? 1 : 0, target.m_19879_());
        }
        // After a successful mark, resolved is already true, so only failed hits reach a refund
        // here.
        resolveMiss();
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (sourceStackId != null) {
            tag.m_128362_(SOURCE_STACK_KEY, sourceStackId);
        }
        tag.m_128379_(RESOLVED_KEY, resolved);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A saved spear without a source id loads as null and can never refund.
        sourceStackId = tag.m_128403_(SOURCE_STACK_KEY) ? tag.m_128342_(SOURCE_STACK_KEY) : null;
        resolved = tag.m_128471_(RESOLVED_KEY);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) {
            // A block hit always reports charge 0.65 at the impact point.
            GoldenRushVisualBroadcaster.send(serverLevel, m_19749_() == null ? this : m_19749_(),
                    (byte) 7, result.m_82450_(), m_20184_(), 0.65F, 0);
        }
        // Settled before the superclass handling and the discard.
        resolveMiss();
        super.m_8060_(result);
        m_146870_();
    }

    private void resolveMiss() {
        if (resolved || m_9236_().f_46443_ || sourceStackId == null) {
            return;
        }
        // Set before the owner and attunement checks, so a miss counts as settled even when no
        // refund is given.
        resolved = true;
        if (!(m_19749_() instanceof ServerPlayer owner) || !GoldenRushItem.hasAttunement(owner, 1)) {
            return;
        }
        ItemStack gun = GoldenRushItem.findOwnedStack(owner, sourceStackId);
        if (gun.m_41619_()) {
            return;
        }
        // Refunds GoldenRushBalance.MISS_REFUND_TICKS from the source stack's cooldown.
        GoldenRushItem.reduceCooldown(owner, gun, GoldenRushBalance.MISS_REFUND_TICKS, true);
    }
}
