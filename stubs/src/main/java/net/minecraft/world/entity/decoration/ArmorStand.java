// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ArmorStand (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private Rotations headPose = new Rotations(0.0F, 0.0F, 0.0F);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        this.m_6034_(x, y, z);
    }

    public void m_31597_(Rotations pose) {
        this.headPose = pose;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5789_() {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag pose = new CompoundTag();
        net.minecraft.nbt.ListTag head = new net.minecraft.nbt.ListTag();
        head.add(net.minecraft.nbt.FloatTag.m_128566_(this.headPose.m_123156_()));
        head.add(net.minecraft.nbt.FloatTag.m_128566_(this.headPose.m_123157_()));
        head.add(net.minecraft.nbt.FloatTag.m_128566_(this.headPose.m_123158_()));
        pose.m_128365_("Head", head);
        // Only the head pose is saved, unlike Minecraft, which also saves the other limb poses and
        // flags such as Small and Invisible.
        tag.m_128365_("Pose", pose);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag pose = tag.m_128469_("Pose");
        if (pose.m_128425_("Head", 9)) {
            net.minecraft.nbt.ListTag head = pose.m_128437_("Head", 5);
            this.headPose = new Rotations(head.m_128775_(0), head.m_128775_(1), head.m_128775_(2));
        }
    }
}
