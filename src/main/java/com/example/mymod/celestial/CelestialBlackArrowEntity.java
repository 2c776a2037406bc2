/*
 * An arrow whose spawn packet carries its velocity and its owner's network id. Clients therefore
 * start it with the same motion, facing and owner as the server. shotBy places it just below the
 * shooter's eye height and sets the owner, while the caller supplies the velocity. Velocity
 * updates with any component at or above 3.89 are dropped whole.
 */
package com.example.mymod.celestial;

import com.example.mymod.ModEntityTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public class CelestialBlackArrowEntity extends Arrow implements IEntityAdditionalSpawnData {
    private static final double CAPPED = 3.89D;

    public CelestialBlackArrowEntity(EntityType<? extends CelestialBlackArrowEntity> type, Level level) {
        super(type, level);
    }

    public static CelestialBlackArrowEntity shotBy(LivingEntity shooter, Level level) {
        CelestialBlackArrowEntity arrow = new CelestialBlackArrowEntity(ModEntityTypes.CELESTIAL_BLACK_ARROW.get(), level);
        arrow.m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        arrow.m_5602_(shooter);
        return arrow;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        Vec3 velocity = m_20184_();
        buffer.writeDouble(velocity.f_82479_);
        buffer.writeDouble(velocity.f_82480_);
        buffer.writeDouble(velocity.f_82481_);
        Entity owner = m_19749_();
        // -1 marks no owner. readSpawnData reads the three doubles and then this id in the same
        // order, and skips the owner lookup for negative ids.
        buffer.m_130130_(owner == null ? -1 : owner.m_19879_());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        Vec3 velocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int ownerId = buffer.m_130242_();
        m_20256_(velocity);
        double horizontalDistance = velocity.m_165924_();
        // Facing is derived from the velocity in degrees: yaw from x against z, pitch from y
        // against horizontal length; (0, 0, 1) gives yaw 0 and pitch 0.
        m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * (180.0F / (float) Math.PI)));
        m_146926_((float) (Mth.m_14136_(velocity.f_82480_, horizontalDistance) * (180.0F / (float) Math.PI)));
        // The previous rotation is set equal to the new one, so the first frame does not start
        // from another angle.
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        if (ownerId >= 0) {
            // If the owner is not loaded on this side, no owner is set.
            Entity owner = m_9236_().m_6815_(ownerId);
            if (owner != null) m_5602_(owner);
        }
    }

    // Ignores client velocity updates at or above the cap
    @Override
    public void m_6001_(double x, double y, double z) {
        // The whole update is dropped, not clamped: an x of 4.0 discards all three values, while
        // 3.88 passes.
        if (Math.abs(x) >= CAPPED || Math.abs(y) >= CAPPED || Math.abs(z) >= CAPPED) return;
        super.m_6001_(x, y, z);
    }
}
