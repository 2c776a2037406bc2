/*
 * Runs the Unsetting items against the shared started player and level by putting each stack in
 * the main hand and calling its item's use hook, then reading the stack or chat messages
 * afterwards. Messages queued before the test are drained first, so only the page's answer is
 * counted. The finally block empties the hand because other tests reuse the same player.
 */
package com.example.mymod.unsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * The Unsetting items outside a live encounter: the echo page answers with the gate's checklist and is kept; a siege
 * signal and a meteor spear bound to a gone attempt crumble on use; an echo lamp of a gone encounter goes dark.
 */
class UnsettingItemsTest {
    /**
     * The stack goes into the main hand first because the item's hook is called with that hand.
     * The returned stack is the one carried in the hook's result holder.
     */
    private static ItemStack use(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND).m_19095_();
    }

    @Test
    void unsettingItemsAnswerWithoutALiveEncounter() {
        ServerPlayer player = Started.player();
        try {
            player.takeMessages();
            ItemStack page = use(player, new ItemStack(MyMod.ECHO_PAGE.get()));
            List<Component> said = player.takeMessages();
            // Uses >= so that lines sent beyond the checklist are allowed; only a shortfall fails.
            assertTrue(said.size() >= UnsettingGate.checklist(player).size(), "the checklist is sent");
            assertEquals(1, page.m_41613_(), "the page is kept");

            ItemStack signal = new ItemStack(MyMod.SIEGE_SIGNAL.get());
            // A freshly drawn random UUID names no attempt, which is what leaves the signal
            // orphaned.
            signal.m_41784_().m_128362_("fantasyweapons:siege_signal_attempt", UUID.randomUUID());
            use(player, signal);
            assertTrue(signal.m_41619_(), "an orphaned signal crumbles");

            ItemStack spear = new ItemStack(MyMod.METEOR_SPEAR.get());
            // No tag is written on the spear, so it is bound to nothing when used.
            use(player, spear);
            assertTrue(spear.m_41619_(), "an unbound spear turns to ash");

            ItemStack lamp = IthelLampItem.echo(UUID.randomUUID());
            assertTrue(IthelLampItem.lit(lamp));
            player.m_21008_(InteractionHand.MAIN_HAND, lamp);
            Started.tick(21);
            // The stack is read back from the hand rather than from lamp, so a stack replaced in
            // the slot is seen as well.
            assertFalse(IthelLampItem.lit(player.m_21205_()), "the echo lamp goes out once its encounter is gone");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
