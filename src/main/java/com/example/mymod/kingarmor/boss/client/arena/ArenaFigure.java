/*
 * Gives each living entity a drawn height and a pose role, and renders it as a small figure at a
 * screen point. draw overwrites the entity's rotation fields and hurt time with a fixed pose,
 * pushes a translated and scaled pose stack, and renders through the entity render dispatcher. A
 * finally block then undoes the tint, pose push, lighting and entity fields, so the live entity is
 * left as it was even when rendering throws.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.prototype.ProtoBossEntity;
import com.example.mymod.prototype.client.ProtoBossRenderer;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Heights, pose roles and rendering for the small entity figures drawn
 *  in the arena panels. */
final class ArenaFigure {
    private ArenaFigure() {
    }

    /** Drawn height for a figure: its bounding-box height, scaled up more
     *  for prototype bosses, the King and legion champions. */
    static float height(LivingEntity monster) {
        float h = monster.m_20206_();
        // The first matching check wins. For an entity 2.0 high, a prototype boss is drawn 3.4,
        // the King 2.6, a legion champion 3.1 and anything else 2.4.
        if (monster instanceof ProtoBossEntity) {
            return h * 1.7f;
        }
        if (monster instanceof NewKingBossEntity) {
            return h * 1.3f;
        }
        if (monster instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            return h * 1.55f;
        }
        return h * 1.2f;
    }

    static ArenaPoses.Role role(LivingEntity monster) {
        if (monster instanceof NewKingBossEntity) {
            return ArenaPoses.Role.KING;
        }
        // Only champions get a named role; a legion unit that is not a champion falls through to
        // SOLDIER. The switch has no default, so it must name every legion kind.
        if (monster instanceof OldKingdomLegionEntity legion && legion.isChampion()) {
            return switch (legion.getLegionKind()) {
                case YUESHEN -> ArenaPoses.Role.YUESHEN;
                case HUGUAN -> ArenaPoses.Role.HUGUAN;
                case JINJUN -> ArenaPoses.Role.JINJUN;
            };
        }
        return ArenaPoses.Role.SOLDIER;
    }

    /** Renders the entity at a screen position and scale, turned by
     *  {@code yaw} and tilted by {@code pitch}, tinted by brightness and
     *  alpha. The entity's rotations and hurt time are saved on entry and
     *  restored on exit. */
    static void draw(GuiGraphics graphics, LivingEntity monster, float cx, float cy, float scale,
            float yaw, float pitch, float brightness, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        // Every rotation field and the hurt value are copied to locals first, because the code
        // below writes over them and the finally block writes them back.
        float rotY = monster.m_146908_();
        float oRotY = monster.f_19859_;
        float bodyY = monster.f_20883_;
        float bodyYo = monster.f_20884_;
        float headY = monster.f_20885_;
        float headYo = monster.f_20886_;
        float rotX = monster.m_146909_();
        float oRotX = monster.f_19860_;
        int hurt = monster.f_20916_;

        // A yaw of 0 stores 180 in each yaw field. Current and previous values are set alike, so
        // any blend between them gives the same angle, and head and body line up.
        float front = 180f + yaw;
        monster.m_146922_(front);
        monster.f_19859_ = front;
        monster.f_20883_ = front;
        monster.f_20884_ = front;
        monster.f_20885_ = front;
        monster.f_20886_ = front;
        // Pitch is zeroed in both fields; the tilt comes from the pose rotation instead.
        monster.m_146926_(0.0F);
        monster.f_19860_ = 0.0F;
        monster.f_20916_ = 0;

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 250.0F);
        // Scaling z by -scale mirrors the depth axis, which is paired with the 180-degree flip
        // below.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        Quaternionf flip = Axis.f_252403_.m_252977_(180.0F);
        Quaternionf tilt = Axis.f_252529_.m_252977_(pitch);
        // mul changes flip only, so tilt still holds the plain pitch rotation when it is
        // conjugated below. Conjugating before this line would put the inverse tilt into the pose.
        flip.mul(tilt);
        pose.m_252781_(flip);

        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // The conjugate of the unit quaternion tilt is its inverse, which is handed to the
        // dispatcher as the opposite of the pose tilt.
        tilt.conjugate();
        dispatcher.m_252923_(tilt);
        dispatcher.m_114468_(false);
        // Brightness scales all three colour channels equally and alpha sets transparency. The
        // tint stays set until the finally block resets it to white.
        RenderSystem.setShaderColor(brightness, brightness, brightness, alpha);
        try {
            RenderSystem.runAsFancy(() -> {
                // The render call is wrapped in a Runnable so the prototype portrait path can run
                // it inside its own setup.
                Runnable mesh = () -> dispatcher.m_114384_(monster, 0.0, 0.0, 0.0, 0.0F,
                        mc.m_91296_(), pose, graphics.m_280091_(), 0xF000F0);
                // Prototype bosses render through their portrait path.
                if (monster instanceof ProtoBossEntity) {
                    ProtoBossRenderer.renderPortrait(mesh);
                } else {
                    mesh.run();
                }
            });
            graphics.m_280262_();
        } catch (RuntimeException swallowed) {
            // Skip the figure for this frame if rendering fails.
        } finally {
            // This runs whether or not rendering threw. Popping the pose keeps the stack balanced,
            // and resetting the shared shader colour keeps later GUI drawing from being tinted.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            dispatcher.m_114468_(true);
            pose.m_85849_();
            Lighting.m_84931_();
            ArenaPoses.unstage(monster);
            monster.m_146922_(rotY);
            monster.f_19859_ = oRotY;
            monster.f_20883_ = bodyY;
            monster.f_20884_ = bodyYo;
            monster.f_20885_ = headY;
            monster.f_20886_ = headYo;
            monster.m_146926_(rotX);
            monster.f_19860_ = oRotX;
            monster.f_20916_ = hurt;
        }
    }

}
