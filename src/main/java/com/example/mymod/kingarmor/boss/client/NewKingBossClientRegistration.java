/*
 * Registers entity renderers for the new-king boss, the legions, the training dummy, the arena
 * props and knight, and the prototype and usurper entities, during client setup on the mod event
 * bus. Every registration runs inside enqueueWork, which in Forge defers it to the main thread
 * instead of the parallel setup phase. ProtoBossRenderer serves two entity types, and the arena
 * knight reuses GentlemanKnightRenderer through a helper.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.client.GentlemanKnightRenderer;
import com.example.mymod.kingarmor.boss.client.arena.ArenaPropRenderer;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyRenderer;
import com.example.mymod.prototype.client.ProtoBossRenderer;
import com.example.mymod.prototype.usurper.client.UsurperRenderer;
import com.example.mymod.prototype.usurper.client.UsurperSpearRenderer;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 新国王系的客户端实体渲染器注册。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NewKingBossClientRegistration {
    private NewKingBossClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Each factory is a constructor reference, so the renderer itself is only built later when
        // the renderer system calls it.
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.TRAINING_DUMMY.get(), TrainingDummyRenderer::new);
            // Called from inside the queued lambda, so this registration is also deferred with the
            // rest.
            registerArenaKnight();
            EntityRenderers.m_174036_(ModEntityTypes.ARENA_PROP.get(), ArenaPropRenderer::new);
            // 神锻化身与原型首领共用同一渲染器
            EntityRenderers.m_174036_(ModEntityTypes.PROTO_BOSS.get(), ProtoBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.ARENA_GODFORGER.get(), ProtoBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.USURPER.get(), UsurperRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.USURPER_SPEAR.get(), UsurperSpearRenderer::new);
        });
    }

    /** 竞技场骑士沿用绅士骑士的渲染器 */
    private static void registerArenaKnight() {
        // The arena knight entity type is drawn with GentlemanKnightRenderer.
        EntityRenderers.m_174036_(ModEntityTypes.ARENA_KNIGHT.get(), GentlemanKnightRenderer::new);
    }

}
