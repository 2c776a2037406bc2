// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestHelper (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** A running test at an origin in a level: its tick count, scheduled work, assertions and outcome. */
public class GameTestHelper {
    private record Scheduled(long tick, Runnable action) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private Runnable successCondition;
    private long tick;
    private Boolean passed;
    private String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() {
        return level;
    }

    public long m_177436_() {
        return tick;
    }

    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }

    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    public void m_177245_(BlockPos relative, Block block) {
        level.m_46597_(m_177449_(relative), block.m_49966_());
    }

    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        E entity = type.m_20615_(level);
        BlockPos at = m_177449_(relative);
        entity.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(entity);
        return entity;
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void m_177412_() {
        if (passed == null) {
            passed = true;
        }
    }

    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    public void m_177306_(long delay, Runnable action) {
        scheduled.add(new Scheduled(tick + delay, action));
    }

    public void m_177127_(long at, Runnable action) {
        scheduled.add(new Scheduled(at, action));
    }

    public void m_177423_(Runnable action) {
        everyTick.add(action);
    }

    public void m_177361_(Runnable condition) {
        successCondition = condition;
    }

    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    /** Runs one tick of the test; a failed assertion ends it as failed. */
    public void tick() {
        if (passed != null) {
            return;
        }
        ++tick;
        try {
            for (Scheduled s : new ArrayList<>(scheduled)) {
                if (s.tick() <= tick) {
                    scheduled.remove(s);
                    s.action().run();
                }
            }
            for (Runnable action : new ArrayList<>(everyTick)) {
                action.run();
            }
            for (GameTestSequence sequence : new ArrayList<>(sequences)) {
                sequence.tick(tick);
            }
            if (successCondition != null) {
                try {
                    successCondition.run();
                    m_177412_();
                } catch (GameTestAssertException notYet) {
                    // retried next tick
                }
            }
        } catch (GameTestAssertException e) {
            passed = false;
            failure = e.getMessage();
        }
    }

    /** True passed, false failed, null still running. */
    public Boolean result() {
        return passed;
    }

    public String failure() {
        return failure;
    }
}
