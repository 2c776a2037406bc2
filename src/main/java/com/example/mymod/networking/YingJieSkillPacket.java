/*
 * Handles a skill request on the server: a skill type byte plus a movement direction, sent as one
 * byte and three doubles. On the main thread it finds a YingJie in the sender's main hand, or else
 * the off hand. It keeps only a finite, horizontal direction no longer than 1, then calls the
 * weapon's server method for skill 0 or 1.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJie;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class YingJieSkillPacket {
    /**
     * Only 0 and 1 lead anywhere in handle; any other value is decoded and then ignored.
     */
    private final byte skillType;
    private final Vec3 moveDirection; // 水平移动方向

    public YingJieSkillPacket(byte skillType, Vec3 moveDirection) {
        this.skillType = skillType;
        this.moveDirection = moveDirection;
    }

    /**
     * Must read in exactly the order toBytes writes (the byte, then x, y, z), or every later field
     * shifts.
     */
    public YingJieSkillPacket(FriendlyByteBuf buf) {
        this.skillType = buf.readByte();
        this.moveDirection = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(skillType);
        buf.writeDouble(this.moveDirection.f_82479_);
        buf.writeDouble(this.moveDirection.f_82480_);
        buf.writeDouble(this.moveDirection.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;

            // 检查主手或副手
            ItemStack itemInHand = sender.m_21205_();
            // The main hand wins when both hands hold a YingJie, and the stack that matched is the
            // one handed to the skill.
            if (!(itemInHand.m_41720_() instanceof YingJie)) {
                itemInHand = sender.m_21206_();
                if (!(itemInHand.m_41720_() instanceof YingJie)) return;
            }

            YingJie weapon = (YingJie) itemInHand.m_41720_();

            if (skillType == 0 || skillType == 1) {
                Vec3 direction = this.moveDirection;

                // 拒绝携带非有限坐标
                if (!Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)) return;

                // 使用纯水平且限制长度的数据
                direction = new Vec3(direction.f_82479_, 0, direction.f_82481_);
                // Y is dropped before the length test, so only horizontal length counts. (3, 5, 4)
                // becomes (3, 0, 4), whose squared length is 25, and is normalized to (0.6, 0,
                // 0.8); (0.3, 0, 0.4) passes unchanged.
                if (direction.m_82556_() > 1.0) {
                    direction = direction.m_82541_();
                }

                if (skillType == 0) {
                    weapon.serverExecuteLuoZhaoXing(sender.m_9236_(), sender, itemInHand, direction);
                } else if (skillType == 1) {
                    // Skill 1 never uses the direction, yet a non-finite direction still stops it
                    // at the finite check above.
                    weapon.serverExecuteBingJie(sender.m_9236_(), sender, itemInHand);
                }
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
