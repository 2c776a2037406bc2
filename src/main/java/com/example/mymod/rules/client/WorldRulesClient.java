/*
 * Keeps a client-side copy of the server's rule bitmask and edit permission. ask() invalidates the
 * copy and requests a reply, and arrive() fills it from that reply. set() records one predicted
 * change, which on() reports until the next reply clears it.
 */
package com.example.mymod.rules.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldRulesPacket;

import net.minecraft.client.Minecraft;

/** 客户端持有的世界规则镜像。 */
public final class WorldRulesClient {
    private static int bits;
    /** 服务端告知的本玩家能否修改规则。 */
    private static boolean editable;
    private static boolean known;
    /** 已发出但尚未收到回包的改动 (下标, 值);{@link #on(int)} 先以它为准, bits 不动直到回包。 */
    private static int pending = -1;
    private static boolean pendingValue;

    private WorldRulesClient() {}

    /** 清空已知状态并向服务端请求当前规则;未连接时不发送。 */
    public static void ask() {
        known = false;
        pending = -1;
        if (Minecraft.m_91087_().m_91403_() == null) return;
        ModMessages.sendToServer(WorldRulesPacket.ask());
    }

    /** 已知且可编辑时记下预测值并发送改动;最终仍由服务端按权限裁决。 */
    public static void set(int index, boolean value) {
        if (!known || !editable) return;
        // Only one pending change is held, so a second set() before the reply replaces the first
        // prediction.
        pending = index;
        pendingValue = value;
        ModMessages.sendToServer(new WorldRulesPacket(index, value));
    }

    public static void arrive(int bits, boolean canEdit) {
        WorldRulesClient.bits = bits;
        editable = canEdit;
        known = true;
        pending = -1;
    }

    public static boolean known() {
        return known;
    }

    /** 已收到服务端回包且有权修改。 */
    public static boolean editable() {
        return known && editable;
    }

    public static boolean on(int index) {
        // For example, bits 5 with pending (1, true) reports rule 1 on, although bit 1 is clear.
        if (index == pending) return pendingValue;
        return (bits & (1 << index)) != 0;
    }
}
