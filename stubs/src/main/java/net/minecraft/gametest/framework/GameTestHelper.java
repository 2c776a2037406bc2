// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestHelper (plain replacement; the real game can't be had here).
package net.minecraft.gametest.framework;

import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** What a test body sees of its running test: its level, positions relative to its template, scheduling and outcome. */
public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel m_177100_() {
        return testInfo.getLevel();
    }

    public long m_177436_() {
        return testInfo.getTick();
    }

    /**
     * Unlike the game, the test's rotation is not applied; the relative position is just added to
     * the origin.
     */
    public BlockPos m_177449_(BlockPos relative) {
        return testInfo.getOrigin().m_121955_(relative);
    }

    public Vec3 m_177227_(Vec3 relative) {
        BlockPos origin = testInfo.getOrigin();
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    public void m_177245_(BlockPos relative, Block block) {
        m_177100_().m_7731_(m_177449_(relative), block.m_49966_(), 3);
    }

    /** Spawns the entity at the bottom centre of the relative block. */
    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        // Unlike the game, a null from create is not checked, and a spawned mob is not made
        // persistent.
        E entity = type.m_20615_(m_177100_());
        BlockPos at = m_177449_(relative);
        entity.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, entity.m_146908_(), entity.m_146909_());
        m_177100_().m_7967_(entity);
        return entity;
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void m_177412_() {
        testInfo.succeed();
    }

    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    public void m_177306_(long delay, Runnable action) {
        m_177127_(testInfo.getTick() + delay, action);
    }

    public void m_177127_(long tick, Runnable action) {
        testInfo.setRunAtTickTime(tick, action);
    }

    /** Runs the action on every tick from now until the timeout. */
    public void m_177423_(Runnable action) {
        LongStream.range(testInfo.getTick(), testInfo.getTimeoutTicks()).forEach(tick -> testInfo.setRunAtTickTime(tick, action::run));
    }

    /** Succeeds on the first tick the condition holds (throws nothing). */
    public void m_177361_(Runnable condition) {
        m_177425_().m_177552_(condition).m_177543_();
    }

    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence(testInfo);
        testInfo.sequences.add(sequence);
        return sequence;
    }
}
