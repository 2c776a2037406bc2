/*
 * Builds a model layer and named keyframe animations from a JSON rig resource on the classpath.
 * load parses the resource, then walks the "bones" tree recursively through addBone, which
 * attaches each bone's cubes and pose under its parent part and records any "look" string for that
 * bone. It sizes the layer from "texture_size" and converts each entry of the optional
 * "animations" object through animation. The returned maps are unmodifiable copies, so later
 * changes to the working maps cannot leak out.
 */
package com.example.mymod.client.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Reads a JSON rig resource into a layer definition and animations. */
public final class RigLoader {
    private RigLoader() {}

    /** Everything needed to render and animate a rig. */
    public record Rig(LayerDefinition layer, Map<String, AnimationDefinition> animations,
                      Map<String, String> looks) {}

    public static Rig load(String resource) {
        // This predicate accepts every name, so every cube in the file is defined.
        return load(resource, name -> true);
    }

    /** Loads a rig, defining only the cubes the predicate accepts; looks maps bone name to look. */
    public static Rig load(String resource, java.util.function.Predicate<String> keep) {
        // A missing or unreadable resource throws IllegalStateException here, before any mesh work
        // starts.
        JsonObject root = read(resource);
        MeshDefinition mesh = new MeshDefinition();
        java.util.Map<String, String> looks = new HashMap<>();
        // The "bones" array is required. The looks map is filled as a side effect of the recursive
        // walk.
        for (JsonElement bone : root.getAsJsonArray("bones")) {
            addBone(mesh.m_171576_(), bone.getAsJsonObject(), keep, looks);
        }
        JsonArray size = root.getAsJsonArray("texture_size");
        // The texture size is read as width then height from the first two entries, so [64, 32]
        // gives a 64 by 32 texture.
        LayerDefinition layer = LayerDefinition.m_171565_(mesh, size.get(0).getAsInt(), size.get(1).getAsInt());

        Map<String, AnimationDefinition> animations = new HashMap<>();
        // A rig without "animations" gets an empty map instead of failing.
        JsonObject anims = root.has("animations") ? root.getAsJsonObject("animations") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : anims.entrySet()) {
            animations.put(entry.getKey(), animation(entry.getValue().getAsJsonObject()));
        }
        return new Rig(layer, Map.copyOf(animations), Map.copyOf(looks));
    }

    /**
     * try-with-resources closes both the reader and the stream. Any IOException, including one
     * raised while closing, is rethrown as IllegalStateException.
     */
    private static JsonObject read(String resource) {
        try (InputStream stream = RigLoader.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("Missing rig " + resource);
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable rig " + resource, e);
        }
    }

    private static void addBone(PartDefinition parent, JsonObject bone,
            java.util.function.Predicate<String> keep, java.util.Map<String, String> looks) {
        String name = bone.get("name").getAsString();
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        for (JsonElement c : bone.getAsJsonArray("cubes")) {
            JsonObject cube = c.getAsJsonObject();
            // The filter tests the cube's own name, or the bone name when the cube has none.
            // Rejecting a bone name drops only its unnamed cubes. The bone itself, its pose, its
            // look and its children are still created.
            if (!keep.test(cube.has("name") ? cube.get("name").getAsString() : name)) continue;
            float[] uv = floats(cube.getAsJsonArray("uv"));
            float[] p = floats(cube.getAsJsonArray("origin"));
            float[] s = floats(cube.getAsJsonArray("size"));
            float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
            boolean mirror = cube.has("mirror") && cube.get("mirror").getAsBoolean();
            // UV values are truncated, so 12.7 becomes 12. "mirror" defaults to false and
            // "inflate" defaults to 0.
            cubes.m_171514_((int) uv[0], (int) uv[1]).m_171555_(mirror).m_171488_(
                    p[0], p[1], p[2], s[0], s[1], s[2], new CubeDeformation(inflate));
        }
        // Every bone needs three-value "pivot" and "rotation" arrays, plus "cubes" and "children"
        // arrays, even if they are empty.
        float[] pivot = floats(bone.getAsJsonArray("pivot"));
        float[] rot = floats(bone.getAsJsonArray("rotation"));
        // Rotations are stored in degrees.
        PartDefinition part = parent.m_171599_(name, cubes, PartPose.m_171423_(
                pivot[0], pivot[1], pivot[2], rot[0] * 0.017453292F, rot[1] * 0.017453292F,
                rot[2] * 0.017453292F));
        // If two bones share a name, the later bone's look replaces the earlier one.
        if (bone.has("look")) looks.put(name, bone.get("look").getAsString());
        // Children are added under this bone's part, so their pivots and rotations nest inside it.
        for (JsonElement child : bone.getAsJsonArray("children")) {
            addBone(part, child.getAsJsonObject(), keep, looks);
        }
    }

    private static AnimationDefinition animation(JsonObject def) {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(
                def.get("length").getAsFloat());
        // "loop" is required. Only true changes the builder.
        if (def.get("loop").getAsBoolean()) builder.m_232274_();
        for (Map.Entry<String, JsonElement> bone : def.getAsJsonObject("bones").entrySet()) {
            for (Map.Entry<String, JsonElement> ch : bone.getValue().getAsJsonObject().entrySet()) {
                // Any channel key other than these three aborts the whole load.
                AnimationChannel.Target target = switch (ch.getKey()) {
                    case "position" -> AnimationChannel.Targets.f_232250_;
                    case "rotation" -> AnimationChannel.Targets.f_232251_;
                    case "scale" -> AnimationChannel.Targets.f_232252_;
                    default -> throw new IllegalStateException("Unknown channel " + ch.getKey());
                };
                List<Keyframe> keyframes = new ArrayList<>();
                for (JsonElement k : ch.getValue().getAsJsonArray()) {
                    JsonArray frame = k.getAsJsonArray();
                    // Each keyframe is an array of [time, [x, y, z], interpolation]. For example,
                    // [0.5, [0, 90, 0], "linear"] is a 90 degree value at half a second.
                    float[] v = floats(frame.get(1).getAsJsonArray());
                    // Keys other than rotation and position reach the default branch only as
                    // "scale", because the earlier switch already rejected every other key.
                    org.joml.Vector3f value = switch (ch.getKey()) {
                        case "rotation" -> KeyframeAnimations.m_253186_(v[0], v[1], v[2]);
                        case "position" -> KeyframeAnimations.m_253126_(v[0], v[1], v[2]);
                        default -> KeyframeAnimations.m_253004_(v[0], v[1], v[2]);
                    };
                    // Any string other than "linear" selects the second interpolation mode.
                    AnimationChannel.Interpolation interpolation =
                            "linear".equals(frame.get(2).getAsString())
                                    ? AnimationChannel.Interpolations.f_232229_
                                    : AnimationChannel.Interpolations.f_232230_;
                    keyframes.add(new Keyframe(frame.get(0).getAsFloat(), value, interpolation));
                }
                // One channel is added for each bone and channel key, with keyframes kept in file
                // order.
                builder.m_232279_(bone.getKey(), new AnimationChannel(
                        target, keyframes.toArray(Keyframe[]::new)));
            }
        }
        return builder.m_232282_();
    }

    /**
     * The array length is not checked. Callers read indexes up to 2, so shorter arrays fail there.
     */
    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }
}
