/*
 * Creates two quad render types, GLOW and CLOTH, from one factory, and helpers that write coloured
 * quads and flat strips into a VertexConsumer. Both types are built when the class first loads, so
 * that first load also calls Bloom.output().
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SkillDraftFx extends RenderType {
  private SkillDraftFx() {
    super("skill_draft", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
  }

  public static final RenderType GLOW = create("skill_draft_glow", true);
  public static final RenderType CLOTH = create("skill_draft_cloth", false);

  /**
   * GLOW and CLOTH differ only in the shard chosen by the glow flag and in GLOW's Bloom output
   * target.
   */
  private static RenderType create(String name, boolean glow) {
    RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.m_110628_()
      .m_173292_(f_173104_)
      .m_110685_(glow ? f_110136_ : f_110139_)
      .m_110661_(f_110110_)
      .m_110663_(f_110113_)
      .m_110687_(f_110115_);
    if (glow) {
      state.m_110675_(Bloom.output());
    }
    return m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 2048, false, true, state.m_110691_(false));
  }

  public static void quad(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
      float r, float g, float blue, float alpha) {
    // Points go out in argument order with one shared colour, so callers must pass the corners in
    // winding order.
    for (Vec3 point : new Vec3[] { a, b, c, d }) {
      buffer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
        .m_85950_(r, g, blue, alpha)
        .m_5752_();
    }
  }

  public static void line(VertexConsumer buffer, Matrix4f pose, Vec3 from, Vec3 to, double width,
      float r, float g, float blue, float alpha) {
    Vec3 direction = to.m_82546_(from);
    // side swaps direction's first and third components, negates the new first one and sets the
    // middle one to zero, so (3, 5, 4) gives (-4, 0, 3) before the chained calls apply width /
    // 2.0.
    Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82541_().m_82490_(width / 2.0D);
    quad(buffer, pose, from.m_82546_(side), to.m_82546_(side), to.m_82549_(side), from.m_82549_(side), r, g, blue, alpha);
  }
}
