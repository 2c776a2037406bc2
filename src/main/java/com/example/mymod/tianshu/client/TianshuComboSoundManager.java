/*
 * Plays one combo sound per entity id on the client, moving it with that entity until the combo
 * ends. update starts or restarts an entity's sound. stop ends it, and for the local player it
 * also blocks later starts until beginLocalCombo or a level change clears that flag. The
 * end-of-tick handler finishes sounds whose level changed or whose actor is gone or not alive. It
 * also drops map entries once their instance reports done.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class TianshuComboSoundManager {
    /**
     * At most one sound per entity id, because every update removes the old one first.
     */
    private static final Map<Integer, ComboSound> SOUNDS = new HashMap<>();
    /**
     * Set by stop for the local player; cleared on a level change or by beginLocalCombo.
     */
    private static boolean localCancelled;
    private static ClientLevel activeLevel;

    private TianshuComboSoundManager() {}

    public static void update(int entityId, boolean active) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change clears the local cancel, so a cancel never carries into another level.
        if (minecraft.f_91073_ != activeLevel) { localCancelled = false; activeLevel = minecraft.f_91073_; }
        // Stops the old instance first, so update(id, false) only stops, and update(id, true)
        // restarts from age 0.
        stopInstance(entityId);
        // After a local stop, starts for the local player are ignored even when active.
        if (active && minecraft.f_91074_ != null && entityId == minecraft.f_91074_.m_19879_() && localCancelled) return;
        if (!active || minecraft.f_91073_ == null) return;
        Entity actor = minecraft.f_91073_.m_6815_(entityId);
        if (actor == null) return;
        ComboSound sound = new ComboSound(minecraft.f_91073_, actor);
        SOUNDS.put(entityId, sound);
        minecraft.m_91106_().m_120367_(sound);
    }

    public static void stop(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && entityId == minecraft.f_91074_.m_19879_()) localCancelled = true;
        stopInstance(entityId);
    }

    public static void beginLocalCombo() {
        // Bind to the current level and clear any local cancel left from before.
        activeLevel = Minecraft.m_91087_().f_91073_;
        localCancelled = false;
    }

    private static void stopInstance(int entityId) {
        ComboSound sound = SOUNDS.remove(entityId);
        // Finishes the instance and also hands it to the sound manager's m_120399_.
        if (sound != null) { sound.finish(); Minecraft.m_91087_().m_91106_().m_120399_(sound); }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != activeLevel) { localCancelled = false; activeLevel = minecraft.f_91073_; }
        // Any entry whose instance reports done through m_7801_ is removed, including ones that
        // finished on their own in m_7788_.
        SOUNDS.values().removeIf(sound -> {
            if (minecraft.f_91073_ != sound.level || sound.actor.m_213877_() || !sound.actor.m_6084_()) {
                sound.finish();
                minecraft.m_91106_().m_120399_(sound);
            }
            return sound.m_7801_();
        });
    }

    private static final class ComboSound extends AbstractTickableSoundInstance {
        private final ClientLevel level;
        private final Entity actor;
        private int age;

        ComboSound(ClientLevel level, Entity actor) {
            super(MyMod.TIANSHU_RIGHT_COMBO_SOUND.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.level = level;
            this.actor = actor;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119575_ = actor.m_20185_();
            this.f_119576_ = actor.m_20186_();
            this.f_119577_ = actor.m_20189_();
            this.f_119578_ = false;
        }

        @Override
        public boolean m_7767_() { return !m_7801_() && actor.m_6084_() && !actor.m_213877_(); }

        @Override
        public void m_7788_() {
            // Stop as soon as a player actor no longer holds the Tianshu in the main hand.
            if (actor instanceof Player player
                    && !(player.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)) {
                finish(); return;
            }
            // Moves the sound to the actor each tick; age is incremented before the check, so the
            // 100th call finishes.
            f_119575_ = actor.m_20185_(); f_119576_ = actor.m_20186_(); f_119577_ = actor.m_20189_();
            // Stop after 100 ticks at most.
            if (++age >= 100) finish();
        }

        void finish() { m_119609_(); }
    }
}
