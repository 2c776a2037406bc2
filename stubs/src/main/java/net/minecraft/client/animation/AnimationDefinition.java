// Stand-in for Minecraft 1.20.1's net.minecraft.client.animation.AnimationDefinition (plain replacement; the real game can't be had here).
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record AnimationDefinition(float f_232255_, boolean f_232256_, Map<String, List<AnimationChannel>> f_232257_) {
    public static class Builder {
        private final float length;
        private final Map<String, List<AnimationChannel>> animationByBone = new HashMap<>();
        private boolean looping;

        private Builder(float length) {
            this.length = length;
        }

        public static AnimationDefinition.Builder m_232275_(float length) {
            return new AnimationDefinition.Builder(length);
        }

        public AnimationDefinition.Builder m_232274_() {
            this.looping = true;
            return this;
        }

        public AnimationDefinition.Builder m_232279_(String bone, AnimationChannel channel) {
            animationByBone.computeIfAbsent(bone, key -> new ArrayList<>()).add(channel);
            return this;
        }

        public AnimationDefinition m_232282_() {
            return new AnimationDefinition(length, looping, animationByBone);
        }
    }
}
