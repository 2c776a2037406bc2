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

/**
 * A straight-flying spear. On a valid hit it marks a signpost target on its source stack; on a
 * miss it may refund cooldown. The resolved flag makes either outcome apply at most once.
 */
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
     * Saved with the entity so a reloaded spear cannot resolve a second time.
     */
    private boolean resolved;

    public GoldenSpearEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GoldenSpearEntity(Level level, LivingEntity thrower, UUID sourceStackId) {
        super(ModEntityTypes.GOLDEN_SPEAR.get(), thrower, level);
        this.sourceStackId = sourceStackId;
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AIR;
    }

    @Override
    public void tick() {
        super.tick();
        // The client trail spawns every other tick, placed 0.4 to 1.3 ticks of travel behind the
        // spear with ±0.1 jitter.
        if (level().isClientSide && (tickCount & 1) == 0) {
            double tail = 0.4D + random.nextDouble() * 0.9D;
            Vec3 velocity = getDeltaMovement();
            level().addParticle(
                    random.nextInt(3) == 0 ? PALE_EMBER : GOLD_EMBER,
                    getX() - velocity.x * tail + (random.nextDouble() - 0.5D) * 0.2D,
                    getY() - velocity.y * tail + (random.nextDouble() - 0.5D) * 0.2D,
                    getZ() - velocity.z * tail + (random.nextDouble() - 0.5D) * 0.2D,
                    -velocity.x * 0.01D, 0.012D - velocity.y * 0.01D, -velocity.z * 0.01D
            );
        }
        if (tickCount >= 60) {
            // 飞行 60 tick 仍未命中，按未命中结算。
            resolveMiss();
            discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!level().isClientSide && result.getEntity() instanceof LivingEntity target) {
            if (getOwner() instanceof ServerPlayer owner
                    && sourceStackId != null
                    && GoldenRushCombat.isValidSignpostTarget(owner, target)) {
                ItemStack gun = GoldenRushItem.findOwnedStack(owner, sourceStackId);
                // If the source stack is gone, the spear ends without a mark or a refund.
                if (gun.isEmpty()) {
                    resolved = true;
                    discard();
                    return;
                }
                gun.getOrCreateTag().putUUID("mymod:signpost_target", target.getUUID());
                gun.getOrCreateTag().putUUID("mymod:signpost_owner", owner.getUUID());
                // The mark expires 200 game ticks after the hit.
                gun.getOrCreateTag().putLong("mymod:signpost_timer", owner.level().getGameTime() + 200L);
                // A successful mark clears the item cooldown and drops the stored cooldown
                // duration.
                owner.getCooldowns().removeCooldown(MyMod.GOLDEN_RUSH.get());
                gun.getOrCreateTag().remove("mymod:last_cd_duration");
                // Pushes the tag and cooldown changes to the owner's client.
                owner.inventoryMenu.broadcastChanges();
                resolved = true;
                level().playSound(null, target.blockPosition(), SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 1.0F, 0.5F);
            }
            // The impact visual plays even for an invalid target. Charge 1.0 and count 1 mean
            // marked; otherwise they are 0.55 and 0.
            Entity visualSource = getOwner() == null ? this : getOwner();
            GoldenRushVisualBroadcaster.send((ServerLevel) level(), visualSource, (byte) 7,
                    target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D), getDeltaMovement(),
                    resolved ? 1.0F : 0.55F, resolved ? 1 : 0, target.getId());
        }
        // After a mark, resolved is already true and this is a no-op. An invalid target is settled
        // as a miss.
        resolveMiss();
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (sourceStackId != null) {
            tag.putUUID(SOURCE_STACK_KEY, sourceStackId);
        }
        tag.putBoolean(RESOLVED_KEY, resolved);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An absent id reads as null, which disables both the mark and the refund.
        sourceStackId = tag.hasUUID(SOURCE_STACK_KEY) ? tag.getUUID(SOURCE_STACK_KEY) : null;
        resolved = tag.getBoolean(RESOLVED_KEY);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!level().isClientSide && level() instanceof ServerLevel serverLevel) {
            GoldenRushVisualBroadcaster.send(serverLevel, getOwner() == null ? this : getOwner(),
                    (byte) 7, result.getLocation(), getDeltaMovement(), 0.65F, 0);
        }
        // The miss is settled before the base block handling and the discard.
        resolveMiss();
        super.onHitBlock(result);
        discard();
    }

    private void resolveMiss() {
        // Marks resolved even when no refund follows: no attunement, owner not a server player, or
        // stack missing.
        if (resolved || level().isClientSide || sourceStackId == null) {
            return;
        }
        resolved = true;
        if (!(getOwner() instanceof ServerPlayer owner) || !GoldenRushItem.hasAttunement(owner, 1)) {
            return;
        }
        ItemStack gun = GoldenRushItem.findOwnedStack(owner, sourceStackId);
        if (gun.isEmpty()) {
            return;
        }
        // Attunement 1 refunds 180 from the current cooldown.
        GoldenRushItem.reduceCooldown(owner, gun, 180, true);
    }
}
