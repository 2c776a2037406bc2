package com.example.mymod.combat.motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class MoveAttempt {
    private final UUID primary;
    private final MoveTimeline.Outcome[] outcomes;
    private final List<Set<UUID>> struck;
    /** The sole state of this attempt's authored forward travel. */
    public final MotionCurve.Cursor motion = new MotionCurve.Cursor();

    /**
     * strikes must equal the timeline's strike count. Every strike starts as WHIFF until something
     * else is recorded.
     */
    public MoveAttempt(UUID primary, int strikes) {
        this.primary = primary;
        this.outcomes = new MoveTimeline.Outcome[strikes];
        Arrays.fill(outcomes, MoveTimeline.Outcome.WHIFF);
        this.struck = new ArrayList<>();
        for (int i = 0; i < strikes; i++) this.struck.add(new HashSet<>());
    }

    /** Each entity can be struck at most once per strike of this attempt. */
    public boolean claim(int strike, UUID entity) { return struck.get(strike).add(entity); }

    public UUID primary() { return primary; }

    /** Only the primary target (if any) decides this strike's chain outcome. */
    public void record(int strike, UUID entity, boolean landed, boolean shieldBlocked) {
        // With a null primary, every entity's result counts.
        if (primary != null && !entity.equals(primary)) return;
        // BLOCKED wins and is never overwritten by a later hit. A miss leaves the current outcome
        // unchanged.
        if (shieldBlocked) outcomes[strike] = MoveTimeline.Outcome.BLOCKED;
        else if (landed && outcomes[strike] != MoveTimeline.Outcome.BLOCKED)
            outcomes[strike] = MoveTimeline.Outcome.HIT;
    }

    public MoveTimeline.Outcome outcome(int strike) { return outcomes[strike]; }
    public boolean enabled(int strike, MoveTimeline timeline) {
        // A strike runs only if every earlier strike's follow for its outcome is NEXT_STRIKE, so
        // strike 0 is always enabled.
        for (int i = 0; i < strike; i++) if (timeline.strikes().get(i).follow(outcomes[i]).next() != MoveTimeline.Next.NEXT_STRIKE) return false;
        return true;
    }
}
