/*
 * Queues numbered, timestamped presses and turns the oldest live one into a move choice. Inputs
 * accepts presses only in strictly rising sequence order, drops those older than BUFFER ticks
 * whenever it is peeked, and lets at most one be taken per tick. A caller peeks, passes the press
 * to decide, and calls take to consume it. decide checks the busy, forced-fall and suspension
 * cases first, then sends kind 0 presses through the attack chain and other kinds to fall, thrust
 * or soar, reading GlaiveRules move data. BladePhase is a separate state machine for a hanging
 * blade.
 */
package com.example.mymod.glaive;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.LongConsumer;

/**
 * Input buffering and move decisions for the glaive.
 * At most one buffered press is taken per tick.
 */
public final class GlaiveSequence {
    private GlaiveSequence() {}

    /**
     * Kind 0 is an attack press, and kind 1 is the only kind decide accepts while suspended.
     * received is the tick compared against BUFFER.
     */
    public record Press(int kind, long sequence, long received, float yaw, float pitch) {}

    public static final class Inputs {
        private final Deque<Press> pending = new ArrayDeque<>();
        private long lastSequence = -1L;
        /**
         * Long.MIN_VALUE means nothing has been taken yet, so the first peek is never blocked.
         */
        private long lastTaken = Long.MIN_VALUE;

        public boolean offer(int kind, long sequence, long received, float yaw, float pitch) {
            // Duplicate and out-of-order sequence numbers are refused.
            if (sequence < 0 || sequence <= lastSequence) {
                return false;
            }
            // lastSequence advances before the capacity check, so a press dropped because the
            // queue is full still refuses that number and all earlier ones later.
            lastSequence = sequence;
            if (pending.size() >= 11) {
                return false;
            }
            pending.addLast(new Press(kind, sequence, received, yaw, pitch));
            return true;
        }

        Press peek(long now) {
            return peek(now, ignored -> { });
        }

        public Press peek(long now, java.util.function.LongConsumer expired) {
            // After take has run in this tick, peek yields null until the tick number changes.
            if (lastTaken == now) {
                return null;
            }
            while (!pending.isEmpty()) {
                Press old = pending.getFirst();
                // A press stays while its age is at most BUFFER. One received at 100 is kept at
                // tick 110 and expired at 111, with its sequence passed to the callback.
                if (now - old.received() <= GlaiveRules.BUFFER) {
                    break;
                }
                expired.accept(pending.removeFirst().sequence());
            }
            return pending.peekFirst();
        }

        public void take(long now) {
            // Needs a pending press, since ArrayDeque.removeFirst throws on an empty queue. It
            // removes the head, which is the press peek returned unless remove ran in between.
            pending.removeFirst();
            lastTaken = now;
        }

        public void remove(long sequence) {
            pending.removeIf(press -> press.sequence() == sequence);
        }

        public void clear() {
            pending.clear();
        }

        void rejectPending(java.util.function.LongConsumer rejected) {
            // Empties the queue head first and reports every sequence to the callback, unlike
            // clear.
            while (!pending.isEmpty()) {
                rejected.accept(pending.removeFirst().sequence());
            }
        }

        boolean isEmpty() {
            return pending.isEmpty();
        }
    }

    public enum Outcome { WAIT, REJECT, CAST }

    public record Decision(Outcome outcome, GlaiveRules.Move move) {
        /**
         * Shared instances, since WAIT and REJECT carry no move.
         */
        private static final Decision WAIT = new Decision(Outcome.WAIT, null);
        private static final Decision REJECT = new Decision(Outcome.REJECT, null);

        private static Decision cast(GlaiveRules.Move move) {
            return new Decision(Outcome.CAST, move);
        }
    }

    /**
     * Pure decision function: decides whether a press is cast, rejected or
     * left waiting, given the current and previous moves and their ages.
     */
    public static Decision decide(
            Press press,
            GlaiveRules.Move current,
            long currentAge,
            GlaiveRules.Move previous,
            long previousAge,
            boolean airborne,
            boolean grounded,
            boolean busy,
            long suspendedTicks,
            boolean allowFall,
            boolean allowThrust) {
        // The order of checks sets precedence: a busy wielder waits even when a fall is allowed,
        // and allowFall casts FALL whatever the press kind.
        if (busy) {
            return Decision.WAIT;
        }
        if (allowFall) {
            return Decision.cast(GlaiveRules.Move.FALL);
        }
        // A non-negative count means suspended. Only kind 1 is accepted, and LIFT waits until
        // FALL_SETTLE (3) ticks have passed.
        if (suspendedTicks >= 0) {
            if (press.kind() != 1) {
                return Decision.REJECT;
            }
            return suspendedTicks >= GlaiveRules.FALL_SETTLE
                    ? Decision.cast(GlaiveRules.Move.LIFT)
                    : Decision.WAIT;
        }

        if (press.kind() == 0) {
            GlaiveRules.Move attack = attack(current, currentAge, previous, previousAge, airborne);
            // The chain move is cast only when airborne or grounded. With neither, an idle wielder
            // is rejected and a mid-move one waits.
            if (attack != null && (airborne || grounded)) {
                return Decision.cast(attack);
            }
            // With no chain move in the air, an idle wielder or an A7 past its contact turns the
            // attack press into FALL.
            if (airborne && attackFalls(current, currentAge)) {
                return Decision.cast(GlaiveRules.Move.FALL);
            }
            return current == null ? Decision.REJECT : Decision.WAIT;
        }

        if (airborne) {
            // In the air, any non-attack press asks for a fall.
            return canFall(current, currentAge) ? Decision.cast(GlaiveRules.Move.FALL) : Decision.WAIT;
        }
        if (grounded && canThrust(current, currentAge)) {
            if (!allowThrust) {
                return Decision.REJECT;
            }
            // SOAR comes only from idle with pitch at or below -45; cancels out of G1 or G2 always
            // become THRUST.
            GlaiveRules.Move thrust = current == null
                    && press.pitch() <= GlaiveRules.SOAR_PITCH
                    ? GlaiveRules.Move.SOAR
                    : GlaiveRules.Move.THRUST;
            return Decision.cast(thrust);
        }
        return current == null ? Decision.REJECT : Decision.WAIT;
    }

    static GlaiveRules.Move attack(GlaiveRules.Move current, long currentAge,
            GlaiveRules.Move previous, long previousAge, boolean airborne) {
        if (current == null) {
            // From idle, the previous move's successor is offered if airborne or within
            // COMBO_GRACE (8) ticks, so a G1 that ended 5 ticks ago on the ground gives G2. A
            // successor whose air flag mismatches is dropped, leaving G1 on the ground and nothing
            // in the air.
            GlaiveRules.Move fresh = previous != null && (airborne || previousAge <= GlaiveRules.COMBO_GRACE)
                    ? previous.next()
                    : null;
            if (fresh != null && fresh.air == airborne) {
                return fresh;
            }
            return airborne ? null : GlaiveRules.Move.G1;
        }
        // Mid-move, chaining needs an age of at least both window and chain. For A1 (2, 7), a
        // press at age 7 gives A2. FALL never chains.
        if (current == GlaiveRules.Move.FALL
                || currentAge < current.window
                || currentAge < current.chain) {
            return null;
        }
        GlaiveRules.Move next = current.next();
        return next != null && next.air == airborne ? next : null;
    }

    static boolean canThrust(GlaiveRules.Move current, long age) {
        // G1 can cancel from age 10 (contact 8 plus 2), and G2 from age 11.
        return current == null
                || ((current == GlaiveRules.Move.G1 || current == GlaiveRules.Move.G2)
                && age >= current.lastContact() + GlaiveRules.LIFT_CANCEL_AFTER_CONTACT);
    }

    static boolean attackFalls(GlaiveRules.Move current, long age) {
        // A7 ends the air string, so only it or an idle wielder lets an attack press become FALL;
        // A7 qualifies from age 7.
        return (current == null || current == GlaiveRules.Move.A7) && canFall(current, age);
    }

    static boolean canFall(GlaiveRules.Move current, long age) {
        // Age must be strictly past the last contact, so a move cannot fall on its hit tick, and
        // FALL never falls again.
        return current == null
                || (current != GlaiveRules.Move.FALL && age > current.lastContact());
    }

    /** Phases of a hanging blade. */
    enum BladePhase {
        HANG, RECALL, DROP, DONE, GONE;

        BladePhase advance(boolean recallAlive, boolean recallTriggered,
                long age, long hang) {
            // If recallAlive is false, any phase becomes GONE.
            if (!recallAlive) {
                return GONE;
            }
            if (this == HANG) {
                // Reaching hang wins over a recall trigger. DROP is entered only at that age, so
                // the next call with an age at least as large turns it into DONE.
                if (age >= hang) {
                    return DROP;
                }
                if (recallTriggered) {
                    return RECALL;
                }
                return HANG;
            }
            return age >= hang ? DONE : this;
        }
    }

}
