/*
 * Exercises ActionLockManager and FlightSourceManager with two records whose answers come straight
 * from their fields, so each test controls what a source allows, whether it stays valid and what
 * speed it offers. Lock checks are seen by posting Forge events on MinecraftForge.EVENT_BUS and
 * reading isCanceled. Flight results are read only after a Started.tick. Every registered source
 * is removed by id afterwards because all tests share one player.
 */
package com.example.mymod.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Action locks seen through the game's events, and flight arbitration through ticks. */
class LocksAndFlightTest {
    /**
     * Allows exactly one ActionType and reports valid as given. Setting valid to false lets a test
     * watch the manager refuse to keep a stale source.
     */
    private record Lock(String id, boolean valid, ActionType allowed) implements ActionLockSource {
        @Override
        public boolean allows(ActionType type) {
            return type == allowed;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return valid;
        }
    }

    /**
     * Always claims validity and mayfly and returns its fixed speed, so the only things that
     * differ between sources are the operation and the speed.
     */
    private record Flight(String id, FlightSpeedOperation speedOperation, float speed) implements FlightSource {
        @Override
        public boolean isStillValid(ServerPlayer player) {
            return true;
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public float speedValue(ServerPlayer player) {
            return speed;
        }
    }

    @Test
    void lockCancelsDeniedActionsOnly() {
        ServerPlayer player = Started.player();
        Zombie target = EntityType.f_20501_.m_20615_(Started.level());
        // The lock allows only USE_ITEM, so an attack must be cancelled and a right-click with an
        // item must pass.
        ActionLockManager.register(player, new Lock("test:lock", true, ActionType.USE_ITEM));
        try {
            AttackEntityEvent attack = new AttackEntityEvent(player, target);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled());
            PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(use);
            assertFalse(use.isCanceled());
            // While this lock is held, the id test:other can't start, and it can't even perform
            // USE_ITEM, which the lock itself allows.
            assertFalse(ActionLockManager.canStart(player, "test:other"));
            assertFalse(ActionLockManager.canPerform(player, "test:other", ActionType.USE_ITEM));
        } finally {
            // Removing the lock in finally keeps it from leaking into other tests when an
            // assertion fails. The isLocked check after the block shows that removal by id clears
            // it.
            ActionLockManager.remove(player, "test:lock");
        }
        assertFalse(ActionLockManager.isLocked(player));
    }

    @Test
    void lockDenyingItemUseRefusesStartingToUseAnItem() {
        ServerPlayer player = Started.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42406_));
        // This lock allows only ATTACK, so item use is denied and starting to use the item in hand
        // must not begin.
        ActionLockManager.register(player, new Lock("test:still", true, ActionType.ATTACK));
        try {
            player.m_6672_(InteractionHand.MAIN_HAND);
            assertFalse(player.m_6117_());
        } finally {
            ActionLockManager.remove(player, "test:still");
        }
        // Once the lock is gone, the same call does begin, and the 32 read back shows the item can
        // really be used here. That makes the earlier refusal meaningful.
        player.m_6672_(InteractionHand.MAIN_HAND);
        assertEquals(32, player.m_21212_());
        player.m_5810_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void invalidLockIsDroppedAndBlankIdRefused() {
        ServerPlayer player = Started.player();
        // A source whose isStillValid is false leaves no lock and no record of its id.
        ActionLockManager.register(player, new Lock("test:stale", false, ActionType.USE_ITEM));
        assertFalse(ActionLockManager.isLocked(player));
        assertFalse(ActionLockManager.hasSource(player, "test:stale"));
        // A blank id, here a single space, is refused with IllegalArgumentException rather than
        // stored.
        assertThrows(IllegalArgumentException.class, () -> ActionLockManager.register(player, new Lock(" ", true, ActionType.USE_ITEM)));
    }

    @Test
    void flightSourcesGrantAndCombineSpeedUntilRemoved() {
        ServerPlayer player = Started.player();
        // Worked numbers: OVERRIDE sets 0.1, then the two MULTIPLY sources give 0.1 × 2 × 3 = 0.6,
        // which is the speed checked after one tick.
        FlightSourceManager.register(player, new Flight("test:a", FlightSpeedOperation.OVERRIDE, 0.1f));
        FlightSourceManager.register(player, new Flight("test:b", FlightSpeedOperation.MULTIPLY, 2f));
        FlightSourceManager.register(player, new Flight("test:c", FlightSpeedOperation.MULTIPLY, 3f));
        Started.tick(1);
        assertTrue(player.m_150110_().f_35936_);
        assertEquals(0.6f, player.m_150110_().m_35942_(), 1e-5f);
        FlightSourceManager.remove(player, "test:a");
        FlightSourceManager.remove(player, "test:b");
        FlightSourceManager.remove(player, "test:c");
        // With all three sources removed, one tick clears the flag they granted and puts the speed
        // back to DEFAULT_FLYING_SPEED.
        Started.tick(1);
        assertFalse(player.m_150110_().f_35936_);
        assertEquals(FlightSourceManager.DEFAULT_FLYING_SPEED, player.m_150110_().m_35942_(), 1e-6f);
        // The overload that takes an explicit id is refused when that id, test:x, differs from the
        // source's own id, test:y.
        assertThrows(IllegalArgumentException.class,
                () -> FlightSourceManager.register(player, "test:x", new Flight("test:y", FlightSpeedOperation.NONE, 1f)));
    }
}
