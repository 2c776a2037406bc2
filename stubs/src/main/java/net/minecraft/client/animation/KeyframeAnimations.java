// Stand-in for Minecraft 1.20.1's net.minecraft.client.animation.KeyframeAnimations (plain replacement; the real game can't be had here).
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

/** Samples an animation's keyframes at a time and applies them to the model's parts, as the game does. */
public class KeyframeAnimations {
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition definition, long accumulatedMillis, float scale,
                                 Vector3f cache) {
        float seconds = elapsedSeconds(definition, accumulatedMillis);
        for (Map.Entry<String, List<AnimationChannel>> entry : definition.f_232257_().entrySet()) {
            model.m_233393_(entry.getKey()).ifPresent(part -> entry.getValue().forEach(channel -> {
                Keyframe[] keyframes = channel.f_232212_();
                int current = Math.max(0, firstAtOrAfter(keyframes, seconds) - 1);
                int target = Math.min(keyframes.length - 1, current + 1);
                Keyframe from = keyframes[current];
                Keyframe to = keyframes[target];
                float since = seconds - from.f_232283_();
                float progress = target != current
                        ? Math.max(0.0F, Math.min(1.0F, since / (to.f_232283_() - from.f_232283_())))
                        : 0.0F;
                to.f_232285_().m_232222_(cache, progress, keyframes, current, target, scale);
                channel.f_232211_().m_232247_(part, cache);
            }));
        }
    }

    private static int firstAtOrAfter(Keyframe[] keyframes, float seconds) {
        int low = 0;
        int high = keyframes.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (seconds <= keyframes[mid].f_232283_()) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    private static float elapsedSeconds(AnimationDefinition definition, long accumulatedMillis) {
        float seconds = accumulatedMillis / 1000.0F;
        return definition.f_232256_() ? seconds % definition.f_232255_() : seconds;
    }

    public static Vector3f m_253126_(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f m_253186_(float x, float y, float z) {
        return new Vector3f(x * ((float) Math.PI / 180F), y * ((float) Math.PI / 180F), z * ((float) Math.PI / 180F));
    }

    public static Vector3f m_253004_(double x, double y, double z) {
        return new Vector3f((float) (x - 1.0D), (float) (y - 1.0D), (float) (z - 1.0D));
    }
}
