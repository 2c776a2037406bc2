/*
 * Pins entities in place on the server while one or more casters hold them, and gives back their
 * saved motion once the last holder lets go. HELD maps each entity to a Held snapshot, taken on
 * its first hold, plus the set of caster UUIDs holding it. hold adds a caster; either release
 * overload removes one and restores the entity when the set empties. While an entity is held,
 * skipTick and the end-of-tick handler re-pin it, and event handlers cancel attacks it causes and
 * knockback it takes. Leaving the level and server shutdown also restore; each tick drops entries
 * that no longer count as frozen.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.Divine.colossus.ColossusEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 冻结层：固定被持有实体的位置、朝向与动量，拦截其发起的攻击和所受击退，离开世界或停服时恢复。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class AuthorityFreeze {
    /**
     * One entry per held entity. The entry leaves the map once its casts set empties, when
     * frozen() turns false at a tick end, on level leave, or on shutdown.
     */
    private static final Map<Entity, Held> HELD = new HashMap<>();

    private AuthorityFreeze() {
    }

    /**
     * computeIfAbsent builds the snapshot only on the first hold, so a second caster keeps the
     * original position and motion while every call still re-pins. The colossus gets frozen(true)
     * only on that first hold, matching the single frozen(false) in restore.
     */
    public static void hold(Entity entity, UUID caster) {
        boolean newlyFrozen = !HELD.containsKey(entity);
        HELD.computeIfAbsent(entity, Held::new).casts.add(caster);
        pin(entity, HELD.get(entity));
        if (newlyFrozen && entity instanceof ColossusEntity colossus) colossus.frozen(true);
    }

    /**
     * Drops the caster from every entry, then restores and removes each entity left with no
     * holders. iterator.remove lets entries go while the map is being walked.
     */
    static void release(UUID caster) {
        var iterator = HELD.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            entry.getValue().casts.remove(caster);
            if (entry.getValue().casts.isEmpty()) {
                restore(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
    }

    /** 移除该施法者对实体的持有；最后一个持有者离开时恢复实体并返回 true。 */
    public static boolean release(Entity entity, UUID caster) {
        Held held = HELD.get(entity);
        // A missing entry, or a caster that was not holding the entity, returns false with no
        // change, so a repeated release is a no-op.
        if (held == null || !held.casts.remove(caster)) return false;
        if (held.casts.isEmpty()) {
            HELD.remove(entity);
            restore(entity, held);
            return true;
        }
        return false;
    }

    /**
     * Always false on the client side and for null. A held entity also stops counting once
     * m_213877_ is true, or, if living, once it fails m_6084_, even before its entry is pruned.
     */
    public static boolean frozen(Entity entity) {
        return entity != null && !entity.m_9236_().m_5776_() && HELD.containsKey(entity)
                && !entity.m_213877_() && (!(entity instanceof LivingEntity livingEntity) || livingEntity.m_6084_());
    }

    /** 冻结时重新固定状态并递减无敌与受伤计时；返回 true 表示跳过本 tick。 */
    public static boolean skipTick(Entity entity) {
        if (!frozen(entity)) return false;
        pin(entity, HELD.get(entity));
        if (entity instanceof LivingEntity livingEntity) {
            // Both counters stop at zero and never go negative.
            if (livingEntity.f_19802_ > 0) livingEntity.f_19802_--;
            if (livingEntity.f_20916_ > 0) livingEntity.f_20916_--;
        }
        return true;
    }

    /**
     * Returns the motion captured on the first hold; returns null on the client or when the entity
     * is not held.
     */
    public static Vec3 savedMotion(Entity entity) {
        if (entity.m_9236_().m_5776_()) return null;
        Held held = HELD.get(entity);
        return held == null ? null : held.motion;
    }

    /**
     * Puts back the captured position and rotation and zeroes velocity. It also copies yaw and
     * pitch into f_19859_ and f_19860_, and head and body into both fields of each pair, so every
     * field shows the pose captured by Held.
     */
    private static void pin(Entity entity, Held held) {
        entity.m_146884_(held.at);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_146922_(held.yaw);
        entity.m_146926_(held.pitch);
        entity.f_19859_ = held.yaw;
        entity.f_19860_ = held.pitch;
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.f_20885_ = livingEntity.f_20886_ = held.head;
            livingEntity.f_20883_ = livingEntity.f_20884_ = held.body;
        }
        entity.f_19864_ = true;
    }

    /**
     * The colossus flag is cleared even for a dead entity. Saved motion is put back only on
     * entities that are not living, or that still pass m_6084_.
     */
    private static void restore(Entity entity, Held held) {
        if (entity instanceof ColossusEntity colossus) colossus.frozen(false);
        if (entity instanceof LivingEntity livingEntity && !livingEntity.m_6084_()) return;
        entity.m_20256_(held.motion);
        entity.f_19864_ = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // 最低优先级，在本 tick 末重新固定仍冻结的实体，其余移出。
        for (var iterator = HELD.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            // Entries that stop counting as frozen are removed here without calling restore, so
            // neither their saved motion nor the colossus flag is reset.
            if (frozen(entry.getKey())) pin(entry.getKey(), entry.getValue());
            else iterator.remove();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // frozen() returns false for null, so a source with no entity behind it is never cancelled
        // here.
        if (frozen(event.getSource().m_7639_()) || frozen(event.getSource().m_7640_())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (frozen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // 实体离开世界时立刻恢复保存的动量。
        Held held = HELD.remove(event.getEntity());
        if (held != null) restore(event.getEntity(), held);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stopping(ServerStoppingEvent event) {
        // Every remaining entity is restored before the map is cleared, so no hold carries past
        // shutdown.
        HELD.forEach(AuthorityFreeze::restore);
        HELD.clear();
    }

    /**
     * Snapshot taken once per freeze. Head and body fall back to yaw for entities that are not
     * living.
     */
    private static final class Held {
        final Set<UUID> casts = new HashSet<>();
        final Vec3 at, motion;
        final float yaw, pitch, head, body;

        Held(Entity entity) {
            at = entity.m_20182_();
            motion = entity.m_20184_();
            yaw = entity.m_146908_();
            pitch = entity.m_146909_();
            head = entity instanceof LivingEntity livingEntity ? livingEntity.f_20885_ : yaw;
            body = entity instanceof LivingEntity livingEntity ? livingEntity.f_20883_ : yaw;
        }
    }
}
