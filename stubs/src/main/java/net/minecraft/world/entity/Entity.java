// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fluids.FluidType;

public abstract class Entity extends CapabilityProvider<Entity> implements net.minecraft.commands.CommandSource {
    public static final AtomicInteger f_19843_ = new AtomicInteger();

    private final EntityType<?> type;
    private int id = f_19843_.incrementAndGet();
    protected UUID f_19820_;
    private Level level;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowing;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private float maxUpStep = 0.6F;
    private boolean swimming;
    private boolean addedToWorld;
    private int airSupply = 300;
    @Nullable
    private java.util.Collection<ItemEntity> capturedDrops;
    private Pose pose = Pose.STANDING;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19811_;
    public boolean f_19794_;
    public float f_19789_;
    public boolean f_19862_;
    public boolean f_19863_;
    public float f_19787_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    /**
     * Unlike the game's constructor, this one posts no Forge constructing event and defines no
     * shared synched entries, so flags, air, custom name, silence, gravity and pose live in plain
     * fields here.
     */
    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.f_19820_ = Mth.m_216261_(this.f_19796_);
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
        this.gatherCapabilities();
    }

    // ---- identity --------------------------------------------------------------------------------

    public EntityType<?> m_6095_() {
        return this.type;
    }

    public int m_19879_() {
        return this.id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return this.f_19820_;
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public String m_20149_() {
        return this.f_19820_.toString();
    }

    public String m_6302_() {
        return this.m_20149_();
    }

    public Level m_9236_() {
        return this.level;
    }

    public Level m_20193_() {
        return this.level;
    }

    public void m_284127_(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer m_20194_() {
        return this.level == null ? null : this.level.m_7654_();
    }

    public DamageSources m_269291_() {
        return this.level.m_269111_();
    }

    public RandomSource m_217043_() {
        return this.f_19796_;
    }

    public SynchedEntityData m_20088_() {
        return this.f_19804_;
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    // ---- synched data, ticking -------------------------------------------------------------------

    protected void m_8097_() {
    }

    /**
     * Empty in this stub; the game refreshes dimensions when the synched pose entry changes, which
     * happens here directly inside m_20124_ instead.
     */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public void m_8119_() {
        this.m_6075_();
    }

    public void m_6075_() {
        this.f_19860_ = this.m_146909_();
        this.f_19859_ = this.m_146908_();
        if (this.f_19802_ > 0 && !(this instanceof net.minecraft.server.level.ServerPlayer)) {
            --this.f_19802_;
        }
        if (this.remainingFireTicks > 0) {
            if (this.m_5825_()) {
                this.remainingFireTicks = Math.max(0, this.remainingFireTicks - 4);
            } else {
                if (this.remainingFireTicks % 20 == 0 && !this.level.f_46443_) {
                    this.m_6469_(this.m_269291_().m_269387_(), 1.0F);
                }
                --this.remainingFireTicks;
            }
        }
        // A fixed -128 in this stub; the game uses 64 blocks below the level's minimum build
        // height, so the cutoff changes from one dimension to another.
        if (this.m_20186_() < -128.0D) {
            this.m_6088_();
        }
    }

    protected void m_6088_() {
        this.m_146870_();
    }

    public void m_146867_() {
        this.f_19790_ = this.x;
        this.f_19791_ = this.y;
        this.f_19792_ = this.z;
        this.f_19854_ = this.x;
        this.f_19855_ = this.y;
        this.f_19856_ = this.z;
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    public boolean m_146898_() {
        return false;
    }

    /** Stand-in for the level's tickNonPassenger/tickPassenger: keeps the old position, counts the tick, ticks riders. */
    public void tickInLevel() {
        this.m_146867_();
        ++this.f_19797_;
        if (this.vehicle != null) {
            this.m_6083_();
        } else {
            this.m_8119_();
        }
        for (Entity passenger : new ArrayList<>(this.passengers)) {
            if (passenger.m_213877_() || passenger.vehicle != this) {
                passenger.m_8127_();
            } else {
                passenger.tickInLevel();
            }
        }
    }

    public void m_6083_() {
        this.m_20256_(Vec3.f_82478_);
        this.m_8119_();
        if (this.vehicle != null) {
            this.vehicle.m_7332_(this);
        }
    }

    public boolean canUpdate() {
        return true;
    }

    // ---- removal ---------------------------------------------------------------------------------

    public void m_142687_(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        if (reason.m_146965_()) {
            this.m_8127_();
        }
        for (Entity passenger : new ArrayList<>(this.passengers)) {
            passenger.m_8127_();
        }
    }

    public void m_142467_(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
    }

    public void m_146870_() {
        this.m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        this.m_142687_(RemovalReason.KILLED);
    }

    public boolean m_213877_() {
        return this.removalReason != null;
    }

    @Nullable
    public RemovalReason m_146911_() {
        return this.removalReason;
    }

    public void m_146912_() {
        this.removalReason = null;
    }

    public boolean m_6084_() {
        return !this.m_213877_();
    }

    public void onAddedToWorld() {
        this.addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        this.addedToWorld = false;
    }

    public final boolean isAddedToWorld() {
        return this.addedToWorld;
    }

    public void revive() {
        this.removalReason = null;
    }

    // ---- position and size ----------------------------------------------------------------------

    public Vec3 m_20182_() {
        return new Vec3(this.x, this.y, this.z);
    }

    public double m_20185_() {
        return this.x;
    }

    public double m_20186_() {
        return this.y;
    }

    public double m_20189_() {
        return this.z;
    }

    public double m_20227_(double scale) {
        return this.y + this.m_20206_() * scale;
    }

    public double m_20188_() {
        return this.y + this.eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(this.x, this.m_20188_(), this.z);
    }

    public Vec3 m_20299_(float partialTick) {
        double px = Mth.m_14139_(partialTick, this.f_19854_, this.x);
        double py = Mth.m_14139_(partialTick, this.f_19855_, this.y) + this.eyeHeight;
        double pz = Mth.m_14139_(partialTick, this.f_19856_, this.z);
        return new Vec3(px, py, pz);
    }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, this.f_19854_, this.x), Mth.m_14139_(partialTick, this.f_19855_, this.y),
                Mth.m_14139_(partialTick, this.f_19856_, this.z));
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(this.x, this.y, this.z);
    }

    public net.minecraft.world.level.ChunkPos m_146902_() {
        return new net.minecraft.world.level.ChunkPos(this.m_20183_());
    }

    public int m_146903_() {
        return Mth.m_14107_(this.x);
    }

    public int m_146904_() {
        return Mth.m_14107_(this.y);
    }

    public int m_146907_() {
        return Mth.m_14107_(this.z);
    }

    public void m_6034_(double x, double y, double z) {
        this.m_20343_(x, y, z);
        this.bb = this.m_142242_();
    }

    public final void m_146884_(Vec3 pos) {
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /**
     * Stores the coordinates only; the game's version also tells the level's entity callback that
     * the entity moved, and this stub does not.
     */
    protected void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_20219_(Vec3 pos) {
        this.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.yRot, this.xRot);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    /**
     * Passes rotation straight through here; the game also wraps yaw by 360, clamps pitch to
     * -90..90 and keeps x and z within the world's coordinate limit.
     */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        this.m_7678_(x, y, z, yRot, xRot);
    }

    /**
     * This stub moves the entity on both sides and leaves riders where they are; the game does
     * this only in a server level and then moves the passengers along.
     */
    public void m_6021_(double x, double y, double z) {
        this.m_7678_(x, y, z, this.yRot, this.xRot);
    }

    public void m_6027_(double x, double y, double z) {
        this.m_6021_(x, y, z);
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.m_6034_(x, y, z);
        this.m_146922_(yRot);
        this.m_146926_(xRot);
    }

    public void m_6001_(double x, double y, double z) {
        this.m_20334_(x, y, z);
    }

    public AABB m_20191_() {
        return this.bb;
    }

    public final void m_20011_(AABB box) {
        this.bb = box;
    }

    protected AABB m_142242_() {
        return this.dimensions.m_20384_(this.x, this.y, this.z);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return this.type == null ? this.dimensions : this.type.m_20680_();
    }

    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public void m_6210_() {
        this.dimensions = this.m_6972_(this.m_20089_());
        this.eyeHeight = this.m_6380_(this.m_20089_(), this.dimensions);
        this.bb = this.m_142242_();
    }

    public float m_20205_() {
        return this.dimensions.f_20377_;
    }

    public float m_20206_() {
        return this.dimensions.f_20378_;
    }

    public float m_20192_() {
        return this.eyeHeight;
    }

    public Pose m_20089_() {
        return this.pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        this.m_6210_();
    }

    public float m_6143_() {
        return 0.0F;
    }

    public double m_20280_(Entity other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        double dz = this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(this.m_20280_(other));
    }

    // ---- rotation ---------------------------------------------------------------------------------

    public float m_146908_() {
        return this.yRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? this.yRot : Mth.m_14179_(partialTick, this.f_19859_, this.yRot);
    }

    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? this.xRot : Mth.m_14179_(partialTick, this.f_19860_, this.xRot);
    }

    public Vec3 m_20154_() {
        return this.m_20171_(this.xRot, this.yRot);
    }

    public Vec3 m_20252_(float partialTick) {
        return this.m_20171_(this.m_5686_(partialTick), this.m_5675_(partialTick));
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(yaw);
        float sy = Mth.m_14031_(yaw);
        float cp = Mth.m_14089_(pitch);
        float sp = Mth.m_14031_(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // ---- motion -----------------------------------------------------------------------------------

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        this.m_20256_(this.m_20184_().m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    public void m_7334_(Entity other) {
        if (this.m_20365_(other) || other.f_19794_ || this.f_19794_) {
            return;
        }
        double dx = other.x - this.x;
        double dz = other.z - this.z;
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max) * 0.05D;
            dx *= scale;
            dz *= scale;
            if (this.m_6094_() && !this.m_20160_()) {
                this.m_5997_(-dx, 0.0D, -dz);
            }
            if (other.m_6094_() && !other.m_20160_()) {
                other.m_5997_(dx, 0.0D, dz);
            }
        }
    }

    /**
     * Simpler than the game's move: the step height is stored but never used to climb, only blocks
     * and the given shapes block the path, and the mover type is ignored.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (this.f_19794_) {
            this.m_6034_(this.x + movement.f_82479_, this.y + movement.f_82480_, this.z + movement.f_82481_);
            return;
        }
        Vec3 allowed = this.level == null ? movement : m_198894_(this, movement, this.m_20191_(), this.level, List.of());
        double dy = movement.f_82480_;
        boolean xBlocked = allowed.f_82479_ != movement.f_82479_;
        boolean zBlocked = allowed.f_82481_ != movement.f_82481_;
        boolean landed = allowed.f_82480_ != dy && dy < 0.0D;
        this.m_6034_(this.x + allowed.f_82479_, this.y + allowed.f_82480_, this.z + allowed.f_82481_);
        this.f_19863_ = allowed.f_82480_ != dy;
        this.f_19862_ = xBlocked || zBlocked;
        if (xBlocked || zBlocked || this.f_19863_) {
            this.m_20256_(new Vec3(xBlocked ? 0.0D : this.deltaMovement.f_82479_, this.f_19863_ ? 0.0D : this.deltaMovement.f_82480_,
                    zBlocked ? 0.0D : this.deltaMovement.f_82481_));
        }
        this.m_6853_(landed);
        if (landed) {
            if (this.f_19789_ > 0.0F) {
                this.m_142535_(this.f_19789_, 1.0F, this.m_269291_().m_268989_());
            }
            this.f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            this.f_19789_ -= (float) dy;
        }
    }

    public float m_274421_() {
        return this.maxUpStep;
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    public void m_183634_() {
        this.f_19789_ = 0.0F;
    }

    /**
     * collideBoundingBox: the movement cut short where the box would run into the given shapes or a block's
     * collision shape, along y first, then the longer and the shorter of x and z.
     */
    public static Vec3 m_198894_(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        // No world-border shape joins these solids here, unlike the game, which adds it when the
        // entity is close to the border.
        List<AABB> solids = new ArrayList<>();
        shapes.forEach(shape -> solids.addAll(shape.m_83299_()));
        AABB reach = box.m_82369_(movement);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Mth.m_14107_(reach.f_82288_ - 1.0E-7D); x <= Mth.m_14107_(reach.f_82291_ + 1.0E-7D); x++) {
            for (int y = Mth.m_14107_(reach.f_82289_ - 1.0E-7D) - 1; y <= Mth.m_14107_(reach.f_82292_ + 1.0E-7D); y++) {
                for (int z = Mth.m_14107_(reach.f_82290_ - 1.0E-7D); z <= Mth.m_14107_(reach.f_82293_ + 1.0E-7D); z++) {
                    net.minecraft.world.level.block.state.BlockState state = level.m_8055_(cursor.m_122178_(x, y, z));
                    if (!state.m_60795_()) {
                        for (AABB part : state.m_60812_(level, cursor).m_83299_()) {
                            solids.add(part.m_82338_(cursor));
                        }
                    }
                }
            }
        }
        double[] move = {movement.f_82479_, movement.f_82480_, movement.f_82481_};
        int[] order = Math.abs(move[0]) < Math.abs(move[2]) ? new int[] {1, 2, 0} : new int[] {1, 0, 2};
        for (int axis : order) {
            if (move[axis] == 0.0D) {
                continue;
            }
            for (AABB solid : solids) {
                move[axis] = clip(axis, solid, box, move[axis]);
            }
            box = box.m_82386_(axis == 0 ? move[0] : 0.0D, axis == 1 ? move[1] : 0.0D, axis == 2 ? move[2] : 0.0D);
        }
        return new Vec3(move[0], move[1], move[2]);
    }

    /** How far the box may go along the axis (0 x, 1 y, 2 z) before it touches the solid, which it overlaps across. */
    private static double clip(int axis, AABB solid, AABB box, double distance) {
        double[] s = {solid.f_82288_, solid.f_82289_, solid.f_82290_, solid.f_82291_, solid.f_82292_, solid.f_82293_};
        double[] b = {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
        for (int other = 0; other < 3; other++) {
            if (other != axis && (s[other + 3] - 1.0E-7D <= b[other] || s[other] + 1.0E-7D >= b[other + 3])) {
                return distance;
            }
        }
        if (distance > 0.0D && s[axis] >= b[axis + 3] - 1.0E-7D) {
            return Math.min(distance, s[axis] - b[axis + 3]);
        }
        if (distance < 0.0D && s[axis + 3] <= b[axis] + 1.0E-7D) {
            return Math.max(distance, s[axis + 3] - b[axis]);
        }
        return distance;
    }

    /**
     * Always false here; the game's base version also passes the fall on to each passenger, which
     * this stub does not.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean m_6069_() {
        return this.swimming;
    }

    public int m_6062_() {
        return 300;
    }

    public int m_20146_() {
        return this.airSupply;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public boolean m_20310_(int level) {
        return this.m_8088_() >= level;
    }

    protected int m_8088_() {
        return 0;
    }

    /**
     * The game's version also tells the vehicle that its passenger turned; this stub does not.
     */
    public void m_19884_(double yRotDelta, double xRotDelta) {
        float dx = (float) xRotDelta * 0.15F;
        float dy = (float) yRotDelta * 0.15F;
        this.m_146926_(this.m_146909_() + dx);
        this.m_146922_(this.m_146908_() + dy);
        this.m_146926_(Mth.m_14036_(this.m_146909_(), -90.0F, 90.0F));
        this.f_19860_ += dx;
        this.f_19859_ += dy;
        this.f_19860_ = Mth.m_14036_(this.f_19860_, -90.0F, 90.0F);
    }

    public Vec3 m_20289_(float partialTick) {
        return this.m_20171_(this.m_5686_(partialTick) - 90.0F, this.m_5675_(partialTick));
    }

    public boolean m_20096_() {
        return this.onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** isInWater: water reaches into the entity's box */
    public boolean m_20069_() {
        // Worked out fresh on each call here, while the game answers from a water state it updates
        // once per tick, including Forge fluid types. m_20070_ likewise checks the eye block
        // directly.
        AABB box = this.m_20191_().m_82406_(0.001D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_); y <= Mth.m_14107_(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++) {
                    net.minecraft.world.level.material.FluidState fluid = this.level.m_6425_(cursor.m_122178_(x, y, z));
                    if (fluid.m_76152_().m_6212_(net.minecraft.world.level.material.Fluids.f_76193_)
                            && y + fluid.m_76155_(this.level, cursor) >= box.f_82289_) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Under water: the entity's eyes are in water. */
    public boolean m_20070_() {
        BlockPos eyes = BlockPos.m_274561_(this.x, this.m_20188_(), this.z);
        net.minecraft.world.level.material.FluidState fluid = this.level.m_6425_(eyes);
        return fluid.m_76152_().m_6212_(net.minecraft.world.level.material.Fluids.f_76193_)
                && this.m_20188_() < eyes.m_123342_() + fluid.m_76155_(this.level, eyes);
    }

    /** isInWaterOrBubble (the stand-in world has no bubble columns) */
    public boolean m_20072_() {
        return this.m_20069_();
    }

    /**
     * Always false in this stub; the game checks the fluid around the box for lava.
     */
    public boolean m_20077_() {
        return false;
    }

    public boolean isPushedByFluid(FluidType type) {
        return true;
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(this.passengers)) {
            passenger.m_8127_();
        }
    }

    // ---- riding -----------------------------------------------------------------------------------

    public boolean m_20329_(Entity vehicle) {
        return this.m_7998_(vehicle, false);
    }

    /**
     * The game also posts a Forge mount event that can cancel the ride and, unless forced, asks
     * the rider whether it can ride; this stub skips both.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) {
            return false;
        }
        for (Entity e = vehicle.vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        if (this.m_20159_()) {
            this.m_8127_();
        }
        this.m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    public void m_8127_() {
        this.m_6038_();
    }

    public void m_6038_() {
        if (this.vehicle != null) {
            Entity old = this.vehicle;
            this.vehicle = null;
            old.m_20351_(this);
        }
    }

    /**
     * The stand-in's ride on a vehicle both sides share (the client level shows the server's own entities): this entity
     * rides it, or gets off (null), and the vehicle's riders stay as the server keeps them.
     */
    protected void rideShared(@Nullable Entity vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * Always appends here. The game throws if the passenger's vehicle is not this entity, and on
     * the server it puts a player first when the current first rider is not a player.
     */
    protected void m_20348_(Entity passenger) {
        this.passengers.add(passenger);
    }

    /**
     * Only removes the passenger here; the game also starts the rider's boarding cooldown of 60
     * ticks and raises a dismount game event.
     */
    protected void m_20351_(Entity passenger) {
        this.passengers.remove(passenger);
    }

    protected boolean m_7310_(Entity passenger) {
        return this.passengers.isEmpty();
    }

    public List<Entity> m_20197_() {
        return List.copyOf(this.passengers);
    }

    @Nullable
    public Entity m_146895_() {
        return this.passengers.isEmpty() ? null : this.passengers.get(0);
    }

    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20160_() {
        return !this.passengers.isEmpty();
    }

    public boolean m_20159_() {
        return this.vehicle != null;
    }

    @Nullable
    public Entity m_20202_() {
        return this.vehicle;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_20363_(Entity passenger) {
        return this.passengers.contains(passenger);
    }

    public boolean m_20365_(Entity other) {
        return this.m_20201_() == other.m_20201_();
    }

    public void m_7332_(Entity passenger) {
        this.m_19956_(passenger, Entity::m_6034_);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (this.m_20363_(passenger)) {
            double py = this.m_20186_() + this.m_6048_() + passenger.m_6049_();
            move.m_20372_(passenger, this.m_20185_(), py, this.m_20189_());
        }
    }

    public double m_6048_() {
        return this.m_20206_() * 0.75D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(this.x, this.bb.f_82292_, this.z);
    }

    public boolean shouldRiderSit() {
        return true;
    }

    // ---- flags ------------------------------------------------------------------------------------

    public boolean m_20145_() {
        return this.invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Ignores the player here; the game lets spectators and teammates allowed to see invisible
     * friends see the entity.
     */
    public boolean m_20177_(Player player) {
        return this.m_20145_();
    }

    public boolean m_20163_() {
        return this.m_6047_();
    }

    public boolean m_6052_() {
        return this.m_20151_() && this.m_8077_();
    }

    public float m_278726_() {
        return this.m_20206_() + 0.5F;
    }

    public boolean m_20147_() {
        return this.invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_6673_(DamageSource source) {
        return this.m_213877_() || this.invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)
                && !(source.m_7639_() instanceof net.minecraft.world.entity.player.Player player && player.m_150110_().f_35937_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && this.m_5825_();
    }

    public boolean m_20068_() {
        return this.noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20067_() {
        return this.silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    /**
     * Always white here; the game uses the colour of the entity's team when it has one.
     */
    public int m_19876_() {
        return 16777215;
    }

    public boolean m_20142_() {
        return this.sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_6047_() {
        return this.m_20089_() == Pose.CROUCHING;
    }

    public boolean m_5825_() {
        return this.type != null && this.type.m_20672_();
    }

    public boolean m_6060_() {
        return !this.m_5825_() && this.remainingFireTicks > 0;
    }

    /**
     * The game lowers the ticks for living entities by their fire protection before comparing;
     * this stub uses seconds times 20 as it is.
     */
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (this.remainingFireTicks < ticks) {
            this.m_7311_(ticks);
        }
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public int m_20094_() {
        return this.remainingFireTicks;
    }

    public void m_20095_() {
        this.m_7311_(0);
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !this.m_20365_(other);
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_142391_() {
        return true;
    }

    public boolean m_271807_() {
        return true;
    }

    public boolean m_7306_(Entity other) {
        return this == other;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6128_() {
        return false;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- teams ------------------------------------------------------------------------------------

    @Nullable
    public net.minecraft.world.scores.Team m_5647_() {
        return this.level == null ? null : this.level.m_6188_().m_83500_(this.m_6302_());
    }

    public boolean m_7307_(Entity other) {
        return this.m_20031_(other.m_5647_());
    }

    public boolean m_20031_(@Nullable net.minecraft.world.scores.Team team) {
        return this.m_5647_() != null && this.m_5647_().m_83536_(team);
    }

    // ---- names ------------------------------------------------------------------------------------

    public Component m_7755_() {
        Component custom = this.m_7770_();
        return custom != null ? custom : this.m_6095_() == null ? Component.m_237113_("entity") : this.m_6095_().m_20676_();
    }

    /**
     * Returns the bare name here; the game formats it for the entity's team and adds a hover event
     * and the UUID as insertion text.
     */
    public Component m_5446_() {
        return this.m_7755_();
    }

    @Nullable
    public Component m_7770_() {
        return this.customName;
    }

    public boolean m_8077_() {
        return this.customName != null;
    }

    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    public boolean m_20151_() {
        return this.customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- tags -------------------------------------------------------------------------------------

    public Set<String> m_19880_() {
        return this.tags;
    }

    public boolean m_20049_(String tag) {
        return this.tags.size() < 1024 && this.tags.add(tag);
    }

    // ---- damage and interaction -------------------------------------------------------------------

    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }
        this.m_5834_();
        return false;
    }

    protected void m_5834_() {
        this.f_19864_ = true;
    }

    public boolean m_7313_(Entity attacker) {
        return false;
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6123_(Player player) {
    }

    public void m_8038_(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) {
        this.m_7311_(this.remainingFireTicks + 1);
        if (this.remainingFireTicks == 0) {
            this.m_20254_(8);
        }
        this.m_6469_(this.m_269291_().m_269548_(), 5.0F);
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!this.m_20067_() && this.level != null) {
            this.level.m_6263_(null, this.x, this.y, this.z, sound, this.m_5720_(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource m_5720_() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        return this.m_19984_(stack, 0.0F);
    }

    @Nullable
    public ItemEntity m_19984_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || this.level == null || this.level.f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.level, this.x, this.y + yOffset, this.z, stack);
        item.m_32010_(10);
        if (this.capturedDrops != null) {
            this.capturedDrops.add(item);
        } else {
            this.level.m_7967_(item);
        }
        return item;
    }

    /** Forge: starts (a collection) or ends (null) collecting the drops; answers the previous collection. */
    @Nullable
    public java.util.Collection<ItemEntity> captureDrops(@Nullable java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> previous = this.capturedDrops;
        this.capturedDrops = value;
        return previous;
    }

    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? this.m_146892_() : this.m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        this.m_146926_(Mth.m_14177_((float) (-(Mth.m_14136_(dy, horizontal) * (180F / (float) Math.PI)))));
        this.m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F));
        this.m_5616_(this.m_146908_());
        this.f_19860_ = this.m_146909_();
        this.f_19859_ = this.m_146908_();
    }

    public void m_20359_(Entity other) {
        this.m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_());
    }

    public void m_20361_(Entity original) {
        CompoundTag tag = original.m_20240_(new CompoundTag());
        tag.m_128473_("Dimension");
        this.m_20258_(tag);
    }

    /** Moves the entity into another level: a copy of it joins there, this one is removed. */
    @Nullable
    public Entity m_5489_(net.minecraft.server.level.ServerLevel destination) {
        if (!(this.level instanceof net.minecraft.server.level.ServerLevel) || this.m_213877_()) {
            return null;
        }
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) {
            return null;
        }
        this.m_8127_();
        // The copy keeps this entity's exact coordinates; the game places it through the
        // teleporter's portal info and gives up when there is none.
        Entity copy = this.type.m_20615_(destination);
        if (copy == null) {
            return null;
        }
        copy.m_20361_(this);
        copy.m_7678_(this.x, this.y, this.z, this.yRot, this.xRot);
        copy.m_20256_(this.deltaMovement);
        destination.m_7967_(copy);
        this.m_142687_(RemovalReason.CHANGED_DIMENSION);
        return copy;
    }

    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = this.m_20299_(partialTick);
        Vec3 to = from.m_82549_(this.m_20252_(partialTick).m_82490_(distance));
        return this.level.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public SlotAccess m_141942_(int slot) {
        return SlotAccess.f_147290_;
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public boolean m_6999_() {
        return false;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this, this.m_20182_(), new net.minecraft.world.phys.Vec2(this.m_146909_(), this.m_146908_()),
                this.level instanceof net.minecraft.server.level.ServerLevel server ? server : null, this.m_8088_(),
                this.m_7755_().getString(), this.m_5446_(), this.m_20194_(), this);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    // ---- saving -----------------------------------------------------------------------------------

    public boolean m_20086_(CompoundTag tag) {
        return !this.m_20159_() && this.m_20223_(tag);
    }

    public boolean m_20223_(CompoundTag tag) {
        if (this.removalReason != null && !this.removalReason.m_146966_()) {
            return false;
        }
        String id = this.m_20078_();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        this.m_20240_(tag);
        return true;
    }

    @Nullable
    public final String m_20078_() {
        if (this.type == null || !this.type.m_20584_()) {
            return null;
        }
        ResourceLocation key = EntityType.m_20613_(this.type);
        return key == null ? null : key.toString();
    }

    /**
     * Compared with the game's output, air supply, portal cooldown and frozen ticks are left out
     * here.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(this.x));
        pos.add(DoubleTag.m_128500_(this.y));
        pos.add(DoubleTag.m_128500_(this.z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(this.deltaMovement.f_82479_));
        motion.add(DoubleTag.m_128500_(this.deltaMovement.f_82480_));
        motion.add(DoubleTag.m_128500_(this.deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(this.yRot));
        rotation.add(FloatTag.m_128566_(this.xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", this.f_19789_);
        tag.m_128376_("Fire", (short) this.remainingFireTicks);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128379_("Invulnerable", this.invulnerable);
        tag.m_128362_("UUID", this.f_19820_);
        if (this.customName != null) {
            // Written as plain text in this stub; the game stores the custom name as JSON text.
            tag.m_128359_("CustomName", this.customName.getString());
        }
        if (this.customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (this.silent) {
            tag.m_128379_("Silent", true);
        }
        if (this.noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (this.glowing) {
            tag.m_128379_("Glowing", true);
        }
        if (!this.tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : this.tags) {
                list.add(StringTag.m_129297_(t));
            }
            tag.m_128365_("Tags", list);
        }
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        CompoundTag caps = this.serializeCaps();
        if (caps != null) {
            tag.m_128365_("ForgeCaps", caps);
        }
        this.m_7380_(tag);
        if (this.m_20160_()) {
            ListTag riders = new ListTag();
            for (Entity passenger : this.passengers) {
                CompoundTag riderTag = new CompoundTag();
                if (passenger.m_20223_(riderTag)) {
                    riders.add(riderTag);
                }
            }
            if (!riders.isEmpty()) {
                tag.m_128365_("Passengers", riders);
            }
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        // Values are taken as they are here; the game zeroes any motion component above 10 in size
        // and throws on a non-finite position or rotation.
        if (motion.size() == 3) {
            this.m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (pos.size() == 3) {
            this.m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), this.yRot, this.xRot);
        }
        if (rotation.size() == 2) {
            this.m_146922_(rotation.m_128775_(0));
            this.m_146926_(rotation.m_128775_(1));
            this.f_19859_ = this.yRot;
            this.f_19860_ = this.xRot;
        }
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128448_("Fire");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            this.f_19820_ = tag.m_128342_("UUID");
        }
        // Read back as literal text, matching how this stub writes it; the game parses the name
        // from JSON.
        this.customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        this.tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) {
            this.tags.add(list.m_128778_(i));
        }
        this.persistentData = tag.m_128425_("ForgeData", 10) ? tag.m_128469_("ForgeData").m_6426_() : null;
        if (tag.m_128425_("ForgeCaps", 10)) {
            this.deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        this.m_7378_(tag);
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        String id = this.m_20078_();
        if (id != null) {
            tag.m_128359_("id", id);
        }
        this.m_20240_(tag);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        this.m_20258_(tag);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", this.getClass().getSimpleName(),
                this.m_7755_().getString(), this.id, this.x, this.y, this.z);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return this.destroy;
        }

        public boolean m_146966_() {
            return this.save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }
}
