/*
 * Drives the prototype boss and the Usurper only through the fwproto command, and checks each step
 * by finding the entities near the player instead of trusting command replies. Spawning, casting
 * and starting the fight are checked in that order. The finally block clears both kinds, so the
 * emptiness checks at the end hold even if an assertion fails.
 */
package com.example.mymod.prototype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /fwproto summons the prototype boss and casts its arts; /fwproto usurper summons the Usurper and starts his fight. */
class ProtoCommandsTest {
    @Test
    void protoAndUsurperAreSummonedAndDriven() {
        ServerPlayer player = Started.player();
        try {
            assertTrue(Started.run("fwproto spawn").contains("試作體已召喚"));
            // Exactly one boss is expected, so a boss left over from an earlier run would fail
            // this check; the clear commands in finally are what keep later runs from seeing one.
            List<ProtoBossEntity> bosses = player.m_284548_().m_45976_(ProtoBossEntity.class, player.m_20191_().m_82400_(32));
            assertEquals(1, bosses.size());
            Started.run("fwproto cast orbit");
            assertEquals(ProtoArt.ORBIT_REAP, bosses.get(0).art());
            Started.run("fwproto usurper spawn");
            List<UsurperEntity> lords = player.m_284548_().m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(32));
            assertEquals(1, lords.size());
            // The fight part is 0 straight after spawning. The same entity object from this query
            // is read again after the fight command, which must move it to 1.
            assertEquals(0, lords.get(0).fightPart());
            Started.run("fwproto usurper fight");
            assertEquals(1, lords.get(0).fightPart());
        } finally {
            Started.run("fwproto usurper clear");
            Started.run("fwproto clear");
        }
        assertTrue(player.m_284548_().m_45976_(ProtoBossEntity.class, player.m_20191_().m_82400_(32)).isEmpty());
        assertTrue(player.m_284548_().m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(32)).isEmpty());
    }
}
