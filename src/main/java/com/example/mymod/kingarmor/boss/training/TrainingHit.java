/*
 * One batched hit report with a fixed wire layout: two floats, a byte kind, a boolean, then count.
 * The constructor reads them back in the order write sends them.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.combat.TrueDamageService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/** One batched server->client hit notification. */
public record TrainingHit(float amount, float raw, int kind, boolean crit, int count) {
    /**
     * Kind codes run from 0 to 4, and KINDS is how many codes there are.
     */
    public static final int PHYSICAL = 0, MAGIC = 1, TRUE = 2, FIRE = 3, LIGHTNING = 4, KINDS = 5;

    public TrainingHit(FriendlyByteBuf in) {
        this(in.readFloat(), in.readFloat(), in.readByte(), in.readBoolean(), in.m_130242_());
    }
    public void write(FriendlyByteBuf out) {
        out.writeFloat(amount); out.writeFloat(raw);
        out.writeByte(kind); out.writeBoolean(crit); out.m_130130_(count);
    }
    /**
     * Adds amount, raw and count, ORs crit, and keeps this record's kind, so merging hits of
     * different kinds reports the first kind.
     */
    TrainingHit merge(TrainingHit hit) {
        return new TrainingHit(amount + hit.amount, raw + hit.raw, kind, crit || hit.crit, count + hit.count);
    }
    public static int classify(DamageSource source) {
        if (TrueDamageService.isTrueDamage(source)) return TRUE;
        // A source with no type key gives an empty path, so only the service and the tags can
        // classify it.
        String path = source.m_269150_().m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
        if (path.contains("true")) return TRUE;
        if (source.m_269533_(DamageTypeTags.f_268725_) || path.contains("lightning")) return LIGHTNING;
        if (source.m_269533_(DamageTypeTags.f_268745_)) return FIRE;
        // Checks run in order and the first match wins, so a source tagged for both lightning and
        // magic counts as LIGHTNING.
        if (source.m_269533_(DamageTypeTags.f_268731_) || path.contains("magic")) return MAGIC;
        return PHYSICAL;
    }
}
