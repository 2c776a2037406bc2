/*
 * Checks sanctuary founding and the index on the shared server start. The first test holds the
 * consecration through the ritual, confirms the range menu and checks the core block, the status
 * line, and that the record ends once the core is removed. The second adds one record id first as
 * a sanctuary, then in relic mode, and checks the position lookup drops it.
 */
package com.example.mymod.doria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.DoriaRitualInputPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The consecration held through the ten-second ritual opens the range menu; confirming founds the sanctuary. */
class DoriaFoundingTest {
    @Test
    void ritualThenConfirmPlacesTheCore() {
        // Started.player comes back standing and without spawn protection, even after an earlier
        // test.
        ServerPlayer player = Started.player();
        // Position and pitch are kept so the finally block can put the player back for later
        // tests.
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        float pitch = player.m_146909_();
        player.m_6034_(0.5, 63, 0.5);
        player.m_146926_(90f);
        BlockPos surface = new BlockPos(0, 62, 0);
        BlockPos core = surface.m_7494_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DORIAS_CONSECRATION.get()));
        // One tick so the server sees the held consecration before the start packet arrives.
        Started.tick(1);
        try {
            ModMessages.sendToServer(new DoriaRitualInputPacket(DoriaRitualInputPacket.Action.START, surface));
            // Ten seconds is 200 ticks; the extra tick lets the ritual's last tick run.
            Started.tick(201);
            DoriaRangeMenu menu = assertInstanceOf(DoriaRangeMenu.class, player.f_36096_);
            // The packet echoes the open menu's container id (the field the close packet also
            // sends), another of its values and its session id, taken from the live menu.
            ModMessages.sendToServer(new DoriaMenuActionPacket(DoriaMenuActionPacket.Action.CONFIRM_RANGE, 0,
                    menu.f_38840_, menu.m_182424_(), menu.menuSessionId()));
            Started.tick(1);
            assertTrue(Started.level().m_8055_(core).m_60713_(DoriaContent.SANCTUARY_CORE.get()));
            assertTrue(player.m_21205_().m_41619_());
            assertTrue(Started.run("doria status Player").contains("Player record="));
            // the core gone, its sanctuary ends
            Started.level().m_7471_(core, false);
            // Two ticks for the removed core to end its record.
            Started.tick(2);
            assertTrue(Started.run("doria status Player").contains("record=none"));
        } finally {
            // Removes the core again in case an assertion failed before the removal above.
            Started.level().m_7471_(core, false);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Closes whatever menu the ritual left open: it posts PlayerContainerEvent.Close and
            // returns to the inventory menu.
            player.m_9230_();
            player.m_6034_(x, y, z);
            player.m_146926_(pitch);
        }
    }

    @Test
    void aRecordAddedAgainInAnotherModeLeavesTheIndex() {
        DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(Started.level().m_7654_());
        // Fresh random ids, because the index belongs to the shared server and keeps records
        // between tests.
        UUID id = UUID.randomUUID(), owner = UUID.randomUUID(), relic = UUID.randomUUID();
        index.add(DoriaConsecrationRecord.sanctuary(id, owner, "Player", relic, 1L, 0L, new ItemStack(Items.f_42415_),
                Level.f_46428_.m_135782_(), new BlockPos(400, 63, 400), DoriaSanctuarySize.SMALL, 20));
        assertTrue(index.findAt(Level.f_46428_.m_135782_(), 400, 400).isPresent());
        index.add(DoriaConsecrationRecord.relic(id, owner, "Player", relic, 2L, 0L, UUID.randomUUID()));
        // The same id added in another mode must replace the sanctuary's positional entry, not
        // only its record.
        assertFalse(index.findAt(Level.f_46428_.m_135782_(), 400, 400).isPresent());
    }
}
