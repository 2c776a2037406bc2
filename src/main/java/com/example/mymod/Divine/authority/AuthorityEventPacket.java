/*
 * Carries one authority presentation event from server to client: the caster's entity id, path,
 * event kind, an int id list, a double list and the game time. The buffer constructor reads fields
 * in exactly the order encode writes them. On the receiving side, handle queues
 * AuthorityFx.receive on the main thread, and DistExecutor runs it only on the client.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.authority.client.AuthorityFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 权柄表现事件包：服务器发往客户端，交给客户端表现层处理。 */
public record AuthorityEventPacket(int casterId, int path, int kind, int[] ids,
                                   double[] nums, long gameTime) {
    public AuthorityEventPacket(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so the reads consume the buffer in the
        // same field order encode writes.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130100_(),
                readNumbers(buffer), buffer.readLong());
    }

    /**
     * Reads the count that encode writes before the doubles, then that many doubles. A negative
     * count, or one larger than the remaining bytes could hold, throws before the array is
     * allocated. For example, with 20 readable bytes at most 2 doubles are accepted.
     */
    private static double[] readNumbers(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > buffer.readableBytes() / Double.BYTES) {
            throw new IllegalArgumentException("authority numbers");
        }
        double[] values = new double[count];
        for (int i = 0; i < values.length; i++) values[i] = buffer.readDouble();
        return values;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.casterId);
        buffer.m_130130_(this.path);
        buffer.m_130130_(this.kind);
        buffer.m_130089_(this.ids);
        buffer.m_130130_(this.nums.length);
        for (double value : this.nums) buffer.writeDouble(value);
        buffer.writeLong(this.gameTime);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AuthorityFx.receive(this)));
        ctx.setPacketHandled(true);
    }
}
