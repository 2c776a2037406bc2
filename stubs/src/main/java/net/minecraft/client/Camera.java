// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (plain replacement; the real game can't be had here).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view point: set up from the focused entity's eye and rotation with the game's math. */
public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 f_90552_ = Vec3.f_82478_;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf(0.0F, 0.0F, 0.0F, 1.0F);
    private boolean f_90560_;

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.f_90560_ = detached;
        m_90572_(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        // Eye height is the entity's current one, not lerped between ticks as in the game's
        // Camera, and the game's turn-and-lift for a sleeping living entity is missing.
        m_90584_(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) + entity.m_20192_(),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        if (detached) {
            if (mirrored) {
                m_90572_(yRot + 180.0F, -xRot);
            }
            m_90568_(-m_90566_(4.0D), 0.0D, 0.0D);
        }
    }

    /**
     * Returns the distance as given; the game's getMaxZoom shortens it where blocks are in the
     * way.
     */
    protected double m_90566_(double desired) {
        return desired;
    }

    protected void m_90568_(double forward, double upward, double leftward) {
        double x = forwards.x() * forward + up.x() * upward + left.x() * leftward;
        double y = forwards.y() * forward + up.y() * upward + left.y() * leftward;
        double z = forwards.z() * forward + up.z() * upward + left.z() * leftward;
        m_90581_(new Vec3(f_90552_.f_82479_ + x, f_90552_.f_82480_ + y, f_90552_.f_82481_ + z));
    }

    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** Forge's: the angles after the ComputeCameraAngles handlers (the rotation and its vectors stay as set up). */
    public void setAnglesInternal(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    protected void m_90584_(double x, double y, double z) {
        m_90581_(new Vec3(x, y, z));
    }

    protected void m_90581_(Vec3 position) {
        this.f_90552_ = position;
        blockPosition.m_122169_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public Vec3 m_90583_() {
        return f_90552_;
    }

    public BlockPos m_90588_() {
        return blockPosition;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Entity m_90592_() {
        return entity;
    }

    public boolean m_90593_() {
        return initialized;
    }

    public boolean m_90594_() {
        return f_90560_;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    /**
     * Always NONE; the game reports water, lava or powder snow at the view point.
     */
    public FogType m_167685_() {
        return FogType.NONE;
    }

    public void m_90598_() {
        this.level = null;
        this.entity = null;
        this.initialized = false;
    }
}
