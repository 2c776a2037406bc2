package com.example.mymod.piano.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** One piano note as a tickable sound. It follows an entity when given one
 *  (otherwise it is non-spatial, panned by pitch), can be damped, faded out
 *  over a number of seconds, limited to a lifetime, faded with distance and
 *  ducked with a group. It stops itself once its gain is negligible. */
final class PianoVoice extends AbstractTickableSoundInstance {
    final int midi;
    /** Played by hand rather than by a piece. */
    final boolean manual;
    private final Entity follow;
    /** Per-tick multiplier applied to {@link #damped} once the note is damped. */
    private float fade = 1f;
    /** The volume the voice was started with. */
    private final float base;
    /** Per-tick multiplier applied to {@link #slowLeft} while fading out. */
    private float slow = 1f;
    /** The gain left after fading out. */
    private float slowLeft = 1f;
    /**
     * 0 or less means no distance fade.
     */
    private float reach = 0f;
    /** Remaining lifetime in ticks, or -1 for none. */
    private int life = -1;
    /**
     * -1 means the voice belongs to no duck group.
     */
    private int duckGroup = -1;

    PianoVoice(SoundEvent event, int midi, float pitch, float volume,
            Entity follow, boolean manual) {
        super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
        this.midi = midi;
        this.manual = manual;
        this.follow = follow;
        this.f_119574_ = pitch;
        this.f_119573_ = volume;
        this.base = volume;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        if (follow == null) {
            this.f_119582_ = true;
            // Pans by pitch around 64: 82 gives 0.4, and 100 or more clamps to 0.8.
            this.f_119575_ = Math.max(-0.8, Math.min(0.8, (midi - 64) / 36.0 * 0.8));
            this.f_119576_ = 0;
            this.f_119577_ = -1.5;
        } else {
            place();
        }
    }

    private void place() {
        this.f_119575_ = follow.m_20185_();
        // One block above the entity's feet.
        this.f_119576_ = follow.m_20186_() + 1.0;
        this.f_119577_ = follow.m_20189_();
    }

    void damp() {
        // Only the first damp sets the rate, so a faster rate from restrike is not slowed again.
        if (fade >= 1f) {
            fade = 0.5f;
        }
    }

    /** Damp faster, at most 0.3 per tick. */
    void restrike() {
        // Also marks an undamped voice as damped.
        fade = Math.min(fade, 0.3f);
    }

    /** Fade the voice down to 0.002 of its gain over the given seconds. */
    void fadeOut(float seconds) {
        // Per-tick factor over seconds * 20 ticks: 2 s gives 0.002^(1/40) ≈ 0.856. The lower of
        // several requested factors wins, and anything under one tick fades in one tick.
        this.slow = Math.min(this.slow, (float) Math.pow(0.002, 1.0 / Math.max(1f, seconds * 20f)));
    }

    /** Sets the audible radius around the followed entity; 0 or less disables
     *  the distance fade. */
    void reach(float radius) {
        reach = radius;
        // Applies at once, without the duck level, until the next tick recomputes it.
        f_119573_ = base * damped * slowLeft * gating();
    }

    private float gating() {
        if (reach <= 0f || follow == null) {
            return 1f;
        }
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        // Without a local player the distance equals reach, giving silence. The fade is quadratic:
        // at half the reach the gain is 0.25.
        double dist = self == null ? reach : Math.sqrt(self.m_20280_(follow));
        float r = (float) Math.max(0.0, 1.0 - dist / reach);
        return r * r;
    }

    void duckWith(int group) {
        this.duckGroup = group;
    }

    /** Give the voice a lifetime in seconds, after which it is damped. */
    void ringFor(float seconds) {
        // 1.5 s gives 30 ticks. Never less than one tick.
        this.life = Math.max(1, Math.round(seconds * 20f));
    }

    float level() {
        // A stopped voice reports 0.
        return m_7801_() ? 0f : f_119573_;
    }

    boolean damped() {
        return fade < 1f;
    }

    @Override
    public void m_7788_() {
        if (follow != null) {
            if (follow.m_213877_()) {
                damp();
            } else {
                place();
            }
        }
        // life reaches 0 only once, so this damps once. -1 never counts down.
        if (this.life > 0 && --this.life == 0) {
            damp();
        }
        float gate = gating();
        boolean had = fade < 1f;
        if (had) {
            damped *= fade;
        }
        if (slow < 1f) {
            slowLeft *= slow;
        }
        float muffle = duckGroup < 0 ? 1f : PianoClient.duckLevel(duckGroup);
        this.f_119573_ = base * damped * slowLeft * gate * muffle;
        // Stop once the remaining gain is negligible relative to the base volume.
        if (this.damped * slowLeft < 0.002f / Math.max(0.01f, base)) {
            m_119609_();
        }
    }

    /**
     * Multiplier built up by fade once damped. It starts at full gain.
     */
    private float damped = 1f;
}
