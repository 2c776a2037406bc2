/*
 * Game test that creates a small sanctuary record in the saved data and the index, places the core
 * block and mirrors the record into its block entity, and checks that the core carries the dragon-
 * and wither-immune block tags and that a dragon cannot destroy it. It then removes the core and
 * checks, after a short delay, that the sanctuary record is gone. The saved data is server-wide,
 * so the test removes its own record from it and from the index.
 */
package com.example.mymod.doria;

import com.example.mymod.doria.block.DoriaSanctuaryCoreBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the core block and its immunity to destruction.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class DoriaCoreGameTests {
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 40)
    public static void coreGoneEndsItsSanctuary(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        if (!level.m_46472_().equals(Level.f_46428_)) {
            // The test only runs in the overworld.
            helper.m_177412_();
            return;
        }

        // Converts the structure-relative position to a world position so the core sits inside the
        // test area.
        BlockPos position = helper.m_177449_(new BlockPos(1, 2, 1));
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(level.m_7654_());
        DoriaConsecrationRecord record = DoriaConsecrationRecord.sanctuary(UUID.randomUUID(),
                UUID.randomUUID(), "CoreTest", UUID.randomUUID(), 1L, level.m_46467_(),
                new ItemStack(Items.f_42415_), Level.f_46428_.m_135782_(), position,
                DoriaSanctuarySize.SMALL, 20);
        // If activation failed, the record would never be present and the closing check would pass
        // without proving anything, so activation is checked first.
        helper.m_246336_(data.activate(record), "the sanctuary is set up");
        DoriaSanctuaryIndex.get(level.m_7654_()).add(record);
        level.m_7731_(position, DoriaContent.SANCTUARY_CORE.get().m_49966_(), 3);
        // The block entity only receives the record's id, owner id, owner name and integrity when
        // it is the core type.
        if (level.m_7702_(position) instanceof DoriaSanctuaryCoreBlockEntity core) {
            core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
        }

        BlockState core = level.m_8055_(position);
        helper.m_246336_(core.m_204336_(BlockTags.f_13069_)
                        && core.m_204336_(BlockTags.f_13070_),
                "dragon and wither immune");
        // The dragon is only created to act as the entity in the Forge destroy check.
        EnderDragon dragon = EntityType.f_20565_.m_20615_(level);
        helper.m_246336_(dragon != null
                        && !ForgeHooks.canEntityDestroy(level, position, dragon),
                "the dragon cannot take the core");

        level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
        // Presence is read before cleanup, and cleanup runs before the check, so a failing test
        // still leaves no record in the saved data or the index for later tests.
        helper.m_177306_(3L, () -> {
            boolean present = data.find(record.recordId()).isPresent();
            data.remove(record.recordId());
            DoriaSanctuaryIndex.get(level.m_7654_()).remove(record.recordId());
            helper.m_246336_(!present, "the sanctuary ended with its core");
            helper.m_177412_();
        });
    }
}
