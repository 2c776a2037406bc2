/*
 * Carries one visual effect: a type plus two positions, a direction and a size, whose meaning
 * depends on the type. Factory methods pack type-specific ints into pos2 or direction. toBytes and
 * the buffer constructor share one field order. handle switches on the type to call the matching
 * client renderer or effect manager.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientEffectManager;
import com.example.mymod.kingarmor.boss.client.MoonRitePoses;
import com.example.mymod.kingarmor.relic.client.MoonRiteVisualRenderer;
import com.example.mymod.kingarmor.relic.client.RelicAccentRenderer;
import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class PlayEffectPacket {
    private final EffectType type;
    private final Vec3 pos1;
    private final Vec3 pos2;
    private final float size;
    private final Vec3 direction;

    /**
     * Each constant has its own case in handle, and the switch has no default, so a constant
     * without a case would be decoded and then do nothing.
     */
    public enum EffectType {
        SUPERLIGHT_TELEPORT_IMPACT,
        CHAIN_LIGHTNING,
        SONIC_BOOM,
        JUDGMENTFALL_IMPACT,
        MOON_RITE_SLASH,
        MOON_RITE_CHARGE,
        SPIRIT_FOX_STRIKE
    }

    public PlayEffectPacket(EffectType type, Vec3 pos1, Vec3 pos2, Vec3 direction, float size) {
        this.type = type;
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.size = size;
        this.direction = direction;
    }

    /**
     * Single-position form: pos2 and direction get the Vec3.f_82478_ constant and size 1.0, so it
     * fits only effects that read pos1 alone.
     */
    public PlayEffectPacket(EffectType type, Vec3 pos1) {
        this(type, pos1, Vec3.f_82478_, Vec3.f_82478_, 1.0f);
    }

    public PlayEffectPacket(EffectType type, Vec3 pos1, Vec3 pos2) {
        this(type, pos1, pos2, Vec3.f_82478_, 1.0f);
    }

    public static PlayEffectPacket createSonicBoom(Vec3 startPos, Vec3 direction, float size) {
        return new PlayEffectPacket(EffectType.SONIC_BOOM, startPos, Vec3.f_82478_, direction, size);
    }

    public static PlayEffectPacket createJudgmentfallImpact(Vec3 centerPos, Vec3 direction) {
        return createJudgmentfallImpact(centerPos, direction, 0);
    }

    /**
     * pos2 carries no position here. Its x holds the look family, e.g. 2 is sent as (2, 0, 0), and
     * the handler turns it back into an int with Mth.m_14107_.
     */
    public static PlayEffectPacket createJudgmentfallImpact(Vec3 centerPos, Vec3 direction, int family) {
        return new PlayEffectPacket(EffectType.JUDGMENTFALL_IMPACT, centerPos, new Vec3(family, 0, 0), direction, 1.0f);
    }

    /**
     * Packs two ints into pos2, mirrored in x and comboStep in y; mirrored 1 with comboStep 2
     * gives pos2 (1, 2, 0), which handle reads back as 1 and 2.
     */
    public static PlayEffectPacket createMoonRiteSlash(Vec3 center, Vec3 direction, int mirrored, int comboStep) {
        return new PlayEffectPacket(EffectType.MOON_RITE_SLASH, center,
                new Vec3(mirrored, comboStep, 0.0), direction, 1.0f);
    }

    /**
     * Reads in exactly the order toBytes writes: the enum, then pos1, pos2 and direction as three
     * doubles each, then the float size; a change to one side must be matched in the other.
     */
    public PlayEffectPacket(FriendlyByteBuf buf) {
        this.type = buf.m_130066_(EffectType.class);
        this.pos1 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.pos2 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.direction = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.size = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(this.type);
        buf.writeDouble(this.pos1.f_82479_);
        buf.writeDouble(this.pos1.f_82480_);
        buf.writeDouble(this.pos1.f_82481_);
        buf.writeDouble(this.pos2.f_82479_);
        buf.writeDouble(this.pos2.f_82480_);
        buf.writeDouble(this.pos2.f_82481_);
        buf.writeDouble(this.direction.f_82479_);
        buf.writeDouble(this.direction.f_82480_);
        buf.writeDouble(this.direction.f_82481_);
        buf.writeFloat(this.size);
    }

    /**
     * Queues the effect as work instead of running it on the calling thread, and marks the packet
     * handled at once, whatever the type.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            switch (this.type) {
                // Size is cast to int before use, so 2.7 becomes 2, then passed through
                // Mth.m_14045_ with 1 and 3 to both the accent renderer and the pose.
                case MOON_RITE_CHARGE:
                    RelicAccentRenderer.add(this.pos1, this.direction,
                            Mth.m_14045_((int) this.size, 1, 3), false);
                    MoonRitePoses.charge(this.pos1,
                            Mth.m_14045_((int) this.size, 1, 3));
                    break;
                // The sender of this type must put an int in direction.x, since it is truncated
                // here, and pos2 is used as a second point.
                case SPIRIT_FOX_STRIKE:
                    SpiritFoxAmbushRenderer.add(this.pos1, this.pos2, (int) this.direction.f_82479_);
                    break;
                case SUPERLIGHT_TELEPORT_IMPACT:
                    ClientEffectManager.playTeleportImpact(this.pos1);
                    break;
                case CHAIN_LIGHTNING:
                    ClientEffectManager.playChainLightning(this.pos1, this.pos2);
                    break;
                case SONIC_BOOM:
                    ClientEffectManager.createSonicBoom(this.pos1, this.direction, this.size);
                    break;
                case JUDGMENTFALL_IMPACT:
                    ClientEffectManager.createJudgmentfallImpact(this.pos1, this.direction, Mth.m_14107_(this.pos2.f_82479_));
                    break;
                case MOON_RITE_SLASH:
                    MoonRiteVisualRenderer.addSlash(this.pos1, this.direction,
                            Mth.m_14107_(this.pos2.f_82479_), Mth.m_14107_(this.pos2.f_82480_));
                    break;
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
