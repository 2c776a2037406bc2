// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (plain replacement; the real game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

/** Game options with their default values; key mappings keep real state. */
public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /**
     * Holds only the mappings declared above plus the nine hotbar keys; the game's array also has
     * screenshot, fullscreen, hotbar-saving and other keys.
     */
    public KeyMapping[] f_92059_;
    public boolean f_92062_;
    public boolean f_92063_;
    public boolean f_92125_ = true;
    public boolean f_92126_;
    public String f_92075_ = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("options.simulationDistance", 12);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("options.vsync", true);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5D);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0D);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5D);

    public Options() {
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        KeyMapping[] base = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92092_, f_92093_, f_92094_,
                f_92095_, f_92096_, f_92097_, f_92098_, f_92103_};
        f_92059_ = java.util.Arrays.copyOf(base, base.length + f_92056_.length);
        System.arraycopy(f_92056_, 0, f_92059_, base.length, f_92056_.length);
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    public OptionInstance<Integer> m_232001_() {
        return simulationDistance;
    }

    /**
     * Always the client's own setting here, while the game caps it by the server's view distance
     * when one has been sent.
     */
    public int m_193772_() {
        return renderDistance.m_231551_();
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    public OptionInstance<Boolean> m_231820_() {
        return invertYMouse;
    }

    public OptionInstance<Boolean> m_231819_() {
        return forceUnicodeFont;
    }

    public OptionInstance<Boolean> m_231817_() {
        return enableVsync;
    }

    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }

    public float m_92147_(SoundSource source) {
        return soundVolumes.getOrDefault(source, 1.0F);
    }

    /**
     * The fallback is ignored and the opacity option is always returned; the game returns the
     * fallback while its background-for-chat-only option is on, which is the default.
     */
    public float m_92141_(float fallback) {
        return textBackgroundOpacity.m_231551_().floatValue();
    }
}
