/*
 * Client-side queue for the YingJie gefa effect. Each packet becomes an effect stamped with the
 * level clock on arrival and given a martial style resolved from its appearance profile. The
 * client tick removes effects older than their family's gefaLife plus one tick. render draws the
 * effects within 96 blocks of the camera whose age lies between 0 and gefaLife. The list is tied
 * to one ClientLevel and is emptied when the level changes or disappears, or on logout.
 */
package com.example.mymod.YingJie.client;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.networking.YingJieGefaVisualPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieGefaVisualEffects {
    /**
     * Once the cap is passed, the oldest entries at the front of the list are dropped first.
     */
    private static final int MAX_EFFECTS = 36;
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static ClientLevel lastLevel;

    private YingJieGefaVisualEffects() {
    }

    public static void handle(YingJieGefaVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Runs before the add, so a level switch clears the old state rather than the new effect.
        ensureLevel(minecraft.f_91073_);
        // The style is resolved once here, and the family is looked up again from it on each tick
        // and each render.
        EFFECTS.add(new Effect(packet.center(), YingJieBrush.horizontal(packet.direction()),
                YingJieAppearanceResolver.martialStyle(packet.appearanceProfile()), packet.seed(), minecraft.f_91073_.m_46467_()));
        if (EFFECTS.size() > MAX_EFFECTS) {
            EFFECTS.subList(0, EFFECTS.size() - MAX_EFFECTS).clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        ensureLevel(minecraft.f_91073_);
        long now = minecraft.f_91073_.m_46467_();
        // Example: with gefaLife 20 and start 100, the effect is removed once now − 100 exceeds
        // 21, which is at tick 122.
        EFFECTS.removeIf(effect -> now - effect.startTick > effect.family().gefaLife() + 1);
    }

    public static void render(YingJieBrush brush, double timeTicks) {
        for (Effect effect : EFFECTS) {
            if (effect.feet.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
                continue;
            }
            float age = (float) (timeTicks - effect.startTick);
            // Drawing stops at gefaLife itself, one tick before the tick handler removes the
            // effect; effects that start after the render time are skipped.
            if (age < 0.0F || age > effect.family().gefaLife()) {
                continue;
            }
            effect.family().gefa(brush, new YingJieFrames.Gefa(effect.feet, effect.direction, age, effect.seed));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * clear sets lastLevel to null, so the assignment must come after it.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    private static void clear() {
        EFFECTS.clear();
        lastLevel = null;
    }

    /**
     * startTick is a whole level tick, and feet is the anchor used both for distance culling and
     * for the drawn frame.
     */
    private record Effect(Vec3 feet, Vec3 direction, int style, long seed, long startTick) {
        private YingJieFamily family() {
            return YingJieFamilies.of(style);
        }
    }
}
