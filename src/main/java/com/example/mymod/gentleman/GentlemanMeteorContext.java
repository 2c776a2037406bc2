/*
 * Adapts the gentleman hall to MeteorFallContext: the record holds a hall id and its level, and
 * each callback resolves that id through GentlemanManager, which supplies the center, destroys
 * placed blocks and tags horses. Only hostile, living, non-spectator targets that are not creative
 * players can be harmed. clampToField pulls landing points back inside a 45-block radius.
 */
package com.example.mymod.gentleman;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.MeteorFallContext;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 紳士のホール用のメテオ落下コンテキスト。
 * 落下の中心をホール中心に置き、ブロック破壊や馬のタグ付けは {@link GentlemanManager} に任せる。
 * 落下地点は {@link #clampToField} でフィールド内に引き戻す。
 */
public record GentlemanMeteorContext(UUID id, ServerLevel level) implements MeteorFallContext {
    private static final double LANDING_MARGIN = 12.0;

    @Override
    public Vec3 anchorCenter() {
        // Falls back to the world origin when the manager has no center for id.
        return GentlemanManager.centerOf(id).orElse(Vec3.f_82478_);
    }

    @Override
    public double anchorLimit() {
        // A fixed limit of 36.
        return 36.0;
    }

    @Override
    public boolean canHarm(LivingEntity owner, LivingEntity entity) {
        // 生存中で観戦者でなく、クリエイティブのプレイヤーでもない敵対相手だけ
        return entity.m_6084_() && !entity.m_5833_()
                && !(entity instanceof Player player && player.m_7500_())
                && DungeonAffiliations.relation(owner, entity) == DungeonFaction.Relation.HOSTILE;
    }

    @Override
    public void destroyPlayerPlacedBlocks(Vec3 center, double horizontalSq, double verticalSq) {
        GentlemanManager.destroyPlaced(id, center, horizontalSq, verticalSq);
    }

    @Override
    public DamageSource magicSource(LivingEntity shooter) {
        // The shooter serves as both the direct and the causing entity.
        return shooter.m_269291_().m_269104_(shooter, shooter);
    }

    @Override
    public void tagMount(Horse horse) {
        GentlemanManager.tagAttempt(horse, id);
    }

    /**
     * 中心からの水平距離が45を超える落下地点を、その方向の半径45の位置へ引き戻す。
     * 高さはそのまま。中心が無ければ入力をそのまま返す。
     */
    public static Vec3 clampToField(Level level, UUID id, Vec3 target) {
        Vec3 center = GentlemanManager.centerOf(id).orElse(null);
        if (center == null) {
            return target;
        }
        Vec3 offset = new Vec3(target.f_82479_ - center.f_82479_, 0.0, target.f_82481_ - center.f_82481_);
        double limit = 45.0;
        // Squared lengths avoid a square root; e.g. center (0, y, 0) and target (60, 70, 80) give
        // length 100 > 45, so the result is (27, 70, 36).
        if (offset.m_82556_() <= limit * limit) {
            return target;
        }
        Vec3 clamped = center.m_82549_(offset.m_82541_().m_82490_(limit));
        return new Vec3(clamped.f_82479_, target.f_82480_, clamped.f_82481_);
    }
}
