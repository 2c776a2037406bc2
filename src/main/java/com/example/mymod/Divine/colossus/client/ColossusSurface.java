/*
 * Builds the colossus GPU programs and the textures they sample on each shader reload, and later
 * sets their per-frame uniforms. `register` first clears the main program and frees every texture.
 * It then checks the GPU's texture-unit limits, compiles the surface program, requires all of its
 * core uniforms, and uploads the beat and fog tables and the normal textures. Any failure in that
 * stage frees what was built and leaves `shader` null. The antler and light programs and the
 * skin/dress pair load afterwards, and a failure in one of them only drops that one. `Snapshot`
 * copies one frame's paint values, and its `apply` methods push them into a program together with
 * the shared static textures; the `*Available` checks gate all of this on the environment
 * switches, the shader-pack and shadow-pass state, and non-null programs and tables.
 */
package com.example.mymod.Divine.colossus.client;

import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

/** The Mother Colossus's GPU surface pipeline: the surface program, her skin and gold dress, the light on the land and her
    antlers, plus the beat and fog lookup tables and the normal maps they sample. FW_COLOSSUS_GPU=0 disables the pipeline
    outright; each program also has its own killswitch: FW_COLOSSUS_SKIN_GPU (skin and dress), FW_COLOSSUS_POOL_GPU (the light
    on the land), FW_COLOSSUS_RIGID_GPU (the antlers); FW_COLOSSUS_NORMAL=<scale> overrides her material relief strength. */
public final class ColossusSurface {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Any value other than exactly "0", unset included, leaves the switch on. The switches are
     * static finals read once at class load, so changing one needs a restart.
     */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_COLOSSUS_GPU"));
    private static final boolean SKIN_ENABLED = !"0".equals(System.getenv("FW_COLOSSUS_SKIN_GPU"));
    /** Her light on the ground. */
    private static final boolean POOL_ENABLED = !"0".equals(System.getenv("FW_COLOSSUS_POOL_GPU"));
    /** Relief strength override. Absent: the material defaults — full strength, bark at 0.8. A number replaces both; an
        unparseable value warns and keeps the defaults, and negative scales clamp to zero. */
    private static final float NORMAL_OVERRIDE = normalOverride();
    private static final boolean RIGID_ENABLED = !"0".equals(System.getenv("FW_COLOSSUS_RIGID_GPU"));

    /**
     * Returns NaN as the "no override" sentinel. For example "1.5" gives 1.5 and "-2" clamps to 0.
     * The strings "NaN" and "Infinity" parse but are not finite, so they fall through to the
     * warning just like "abc".
     */
    private static float normalOverride() {
        String raw = System.getenv("FW_COLOSSUS_NORMAL");
        if (raw == null) return Float.NaN;
        try {
            float scale = Float.parseFloat(raw);
            if (Float.isFinite(scale)) return Math.max(0.0f, scale);
        } catch (NumberFormatException ignored) {
        }
        LOGGER.warn("Ignoring invalid FW_COLOSSUS_NORMAL={}; using material defaults.", raw);
        return Float.NaN;
    }
    /**
     * Set only by the `registerShader` callback in `register`, and reset to null at the start of
     * every reload, so it is null until a program has been published.
     */
    private static ShaderInstance shader;
    /** Her skin. */
    private static ShaderInstance skinShader;
    /** Her gold dress. */
    private static ShaderInstance goldShader;
    /** Her light on the ground. */
    private static ShaderInstance poolShader;
    /** Her antlers. */
    private static ShaderInstance rigidShader;
    /**
     * GL texture names, where 0 means none; `available()` needs both the beat and fog tables to be
     * non-zero.
     */
    private static int beatTexture;
    private static int fogTexture;
    /** Stone, bark and skin draw their own normal maps; everything else draws the neutral map at zero strength. */
    private static int neutralNormal;
    /**
     * When its load fails, each of these three holds the same name as `neutralNormal`;
     * `releaseTables` checks for that alias so the shared name is freed only once.
     */
    private static int stoneNormal;
    private static int barkNormal;
    private static int skinNormal;
    /**
     * Only the first failure of the main program in a session is logged; later reloads that fail
     * stay silent.
     */
    private static boolean warned;

    private ColossusSurface() {}

    static boolean available() {
        // Evaluated on every call, so the shader-pack and shadow-pass checks follow their current
        // state rather than their state at load time.
        return ENABLED && !ShaderCompat.shaderPackActive() && !ShaderCompat.shadowPass() && shader != null && beatTexture != 0 && fogTexture != 0;
    }

    static boolean skinAvailable() {
        // Needs both the skin and dress programs, because `register` publishes them only as a
        // pair.
        return SKIN_ENABLED && available() && skinShader != null && goldShader != null;
    }

    static boolean poolAvailable() {
        return POOL_ENABLED && available() && poolShader != null;
    }

    static boolean rigidAvailable() {
        return RIGID_ENABLED && available() && rigidShader != null;
    }

    static ShaderInstance shader() { return shader; }
    static ShaderInstance skinShader() { return skinShader; }
    static ShaderInstance goldShader() { return goldShader; }
    static ShaderInstance poolShader() { return poolShader; }
    static ShaderInstance rigidShader() { return rigidShader; }

    /** An immutable copy of one frame's paint uniforms, positions taken relative to the paint's centre. */
    static final class Snapshot {
        private final Matrix4f stage;
        private final Vector3f light, sun, ambient, fog, halo, heart;
        private final float fogScale, fogMax, time, formation, front, band, formX, formZ;

        /**
         * Positions are subtracted in double before the cast to float, which keeps precision far
         * from the origin. For example, a coordinate of 30000000.5 minus a centre of 30000000.0
         * gives exactly 0.5, while a float cast of 30000000.5 alone would round to 30000000
         * because floats at that size are spaced 2 apart.
         */
        Snapshot(ColossusPaint paint) {
            this.stage = new Matrix4f(paint.m);
            this.light = new Vector3f(paint.lx, paint.ly, paint.lz);
            this.sun = new Vector3f(paint.sunR, paint.sunG, paint.sunB);
            this.ambient = new Vector3f(paint.ambR, paint.ambG, paint.ambB);
            this.fog = new Vector3f(paint.fogR, paint.fogG, paint.fogB);
            this.halo = new Vector3f((float) (paint.hx - paint.cx), (float) (paint.hy - paint.cy), (float) (paint.hz - paint.cz));
            this.heart = new Vector3f((float) (paint.ex - paint.cx), (float) (paint.ey - paint.cy), (float) (paint.ez - paint.cz));
            this.fogScale = paint.fogScale;
            this.fogMax = paint.fogMax;
            // Beat time wrapped into a 50-unit period.
            this.time = (float) (paint.t - Math.floor(paint.t / 50.0) * 50.0);
            // A non-finite front (NaN or infinite) switches formation off, and `FormFront` is then
            // sent as 0 instead of a meaningless offset.
            this.formation = Double.isFinite(paint.front) ? 1.0f : 0.0f;
            this.front = this.formation > 0.0f ? (float) (paint.front - paint.cy) : 0.0f;
            this.band = (float) paint.band;
            this.formX = (float) (paint.formX - paint.cx);
            this.formZ = (float) (paint.formZ - paint.cz);
        }

        /**
         * Targets the main surface program; skin and antler callers pass their own program to
         * `applyTo`.
         */
        void apply(int texture) { applyTo(shader, texture); }

        /** The dress's uniforms: stage, heart, fog, beat and formation, with the beat and fog tables. */
        void applyGold(ShaderInstance gold) {
            gold.m_173348_("StageMat").m_5679_(this.stage);
            gold.m_173348_("HeartPosition").m_142276_(this.heart);
            gold.m_173348_("FogScale").m_5985_(this.fogScale);
            gold.m_173348_("FogMaximum").m_5985_(this.fogMax);
            gold.m_173348_("BeatTime").m_5985_(this.time);
            gold.m_173348_("FormationEnabled").m_5985_(this.formation);
            gold.m_173348_("FormFront").m_5985_(this.front);
            gold.m_173350_("BeatTable", beatTexture);
            gold.m_173350_("FogTable", fogTexture);
        }

        /** Her light's uniforms: stage, fog and formation, with the fog table. */
        void applyPool(ShaderInstance pool) {
            pool.m_173348_("StageMat").m_5679_(this.stage);
            pool.m_173348_("FogScale").m_5985_(this.fogScale);
            pool.m_173348_("FogMaximum").m_5985_(this.fogMax);
            pool.m_173348_("FormationEnabled").m_5985_(this.formation);
            pool.m_173348_("FormFront").m_5985_(this.front);
            pool.m_173350_("FogTable", fogTexture);
        }

        void applyTo(ShaderInstance surface, int texture) {
            boolean textured = texture != 0;
            // The texture code: 0 is untextured, 1 stone, 2 bark, 3 skin. Any other value still
            // counts as textured but samples the neutral map; for example, 5 gives `Textured` 1
            // with `NormalStrength` 0.
            int normal = texture == 1 ? stoneNormal : texture == 2 ? barkNormal : texture == 3 ? skinNormal : neutralNormal;
            // Without an override, bark gets 0.8 and everything else 1.0; an override replaces
            // both values.
            float normalStrength = Float.isNaN(NORMAL_OVERRIDE) ? (texture == 2 ? 0.8f : 1.0f) : NORMAL_OVERRIDE;
            surface.m_173348_("StageMat").m_5679_(stage);
            surface.m_173348_("LightDirection").m_142276_(light);
            surface.m_173348_("SunColour").m_142276_(sun);
            surface.m_173348_("AmbientColour").m_142276_(ambient);
            surface.m_173348_("FogColour").m_142276_(fog);
            surface.m_173348_("HaloPosition").m_142276_(halo);
            surface.m_173348_("HeartPosition").m_142276_(heart);
            surface.m_173348_("FogScale").m_5985_(fogScale);
            surface.m_173348_("FogMaximum").m_5985_(fogMax);
            surface.m_173348_("BeatTime").m_5985_(time);
            surface.m_173348_("FormationEnabled").m_5985_(formation);
            surface.m_173348_("FormFront").m_5985_(front);
            surface.m_173348_("FormBand").m_5985_(band);
            surface.m_173348_("FormAxis").m_7971_(formX, formZ);
            surface.m_173348_("Textured").m_5985_(textured ? 1.0f : 0.0f);
            surface.m_173348_("GoldInlay").m_5985_(texture == 3 ? 1.0f : 0.0f);
            // Strength is zero when the draw is untextured or the chosen map is the neutral one.
            // This also covers a stone, bark or skin map that fell back to neutral, so a missing
            // map gives flat relief. For example, with stone loaded and no override, code 1 sends
            // 1.0; with stone fallen back it sends 0.
            surface.m_173348_("NormalStrength").m_5985_(textured && normal != neutralNormal ? normalStrength : 0.0f);
            surface.m_173350_("BeatTable", beatTexture);
            surface.m_173350_("FogTable", fogTexture);
            surface.m_173350_("NormalMap", normal);
        }
    }

    /**
     * A client-side mod-bus subscriber, so `register` runs on every `RegisterShadersEvent`.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // The reset comes before the killswitch check, so a reload frees the old textures and
            // clears the main program even when the pipeline is disabled.
            shader = null;
            releaseTables();
            if (!ENABLED) return;

            ShaderInstance program = null;
            try {
                // The limits are read before anything is compiled, so an unsuited GPU fails here,
                // before any program or texture exists to clean up.
                int vertexUnits = GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
                if (vertexUnits < 2) {
                    throw new IllegalStateException("Colossus surface needs two vertex texture units");
                }
                int fragmentUnits = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
                int combinedUnits = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
                if (fragmentUnits < 2 || combinedUnits < 4) {
                    throw new IllegalStateException("Colossus surface needs two fragment / four combined texture units");
                }
                program = new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "colossus_surface"), ColossusVertices.SURFACE);
                // Every listed uniform must resolve to non-null. One missing name throws into the
                // catch, which rejects the whole program instead of letting a later `apply` meet a
                // null uniform.
                for (String uniform : new String[]{"StageMat", "LightDirection", "SunColour", "AmbientColour", "FogColour", "HaloPosition", "HeartPosition",
                        "FogScale", "FogMaximum", "BeatTime", "FormationEnabled", "FormFront", "FormBand", "FormAxis", "Textured", "GoldInlay",
                        "NormalStrength", "ModelViewMat", "ProjMat", "ColorModulator"}) {
                    if (program.m_173348_(uniform) == null) {
                        throw new IllegalStateException("Missing colossus uniform " + uniform);
                    }
                }
                // Textures are built only after the program passes its checks. `neutralNormal`
                // must exist before the three maps, because their loaders return it on failure.
                // Those loaders catch their own errors, so only a table or neutral-map failure
                // reaches the catch below.
                beatTexture = table(ColossusPaint.beatTable());
                fogTexture = table(ColossusPaint.fogTable());
                neutralNormal = normalTexture(null);
                stoneNormal = normalTile(event.getResourceProvider(), "stone_n");
                barkNormal = normalTile(event.getResourceProvider(), "bark_n");
                skinNormal = normalAtlas(event.getResourceProvider(), "skin_n");
            } catch (IOException | RuntimeException e) {
                // The program was never registered here, so nothing else will close it.
                if (program != null) program.close();
                releaseTables();
                if (!warned) {
                    warned = true;
                    LOGGER.warn("Colossus GPU shading unavailable; using CPU shading. Resource reload retries it.", e);
                }
                return;
            }
            // `shader` is set by the callback when the event publishes the program, not at this
            // line.
            event.registerShader(program, published -> shader = published);
            // Antlers are optional: a failure only keeps them on the CPU.
            rigidShader = null;
            if (RIGID_ENABLED) {
                try {
                    event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("fantasyweapons", "colossus_rigid"),
                            ColossusVertices.RIGID_STATIC), published -> rigidShader = published);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Her antlers stay on the CPU: their program did not load.", e);
                }
            }
            // Her light is optional too: a failure only keeps it on the CPU.
            poolShader = null;
            if (POOL_ENABLED) {
                try {
                    event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("fantasyweapons", "colossus_pool"),
                            ColossusVertices.POOL_STATIC), published -> poolShader = published);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("The light on the land stays on the CPU: its program did not load.", e);
                }
            }
            // Her skin is optional after her own program: its failure must not take the surface's down with it.
            skinShader = null;
            goldShader = null;
            if (!SKIN_ENABLED) return;
            ShaderInstance skin = null;
            ShaderInstance gold = null;
            try {
                // Both programs are built before either is registered, so a failure on the dress
                // closes the skin program too, and neither gets published.
                skin = new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "colossus_skin"), ColossusVertices.SKIN_STATIC);
                gold = new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "colossus_skin_gold"), ColossusVertices.SKIN_STATIC);
            } catch (IOException | RuntimeException e) {
                if (skin != null) skin.close();
                if (gold != null) gold.close();
                LOGGER.warn("Her skin stays on the CPU: its programs did not load.", e);
                return;
            }
            event.registerShader(skin, published -> skinShader = published);
            event.registerShader(gold, published -> goldShader = published);
        }
    }

    /**
     * Only 256x256 images are accepted; any other size throws an `IOException` that is caught here
     * and turns into the neutral fallback. The stream and image are closed by try-with-resources
     * after the upload.
     */
    private static int normalTile(ResourceProvider resources, String name) {
        ResourceLocation id = new ResourceLocation("fantasyweapons", "textures/entity/mother_colossus/" + name + ".png");
        try (InputStream stream = resources.m_215595_(id); NativeImage tile = NativeImage.m_85058_(stream)) {
            if (tile.m_84982_() != 256 || tile.m_85084_() != 256) throw new IOException("Expected a 256x256 colossus normal tile: " + id);
            return normalTexture(tile);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Colossus normal tile {} unavailable; using neutral normal and parity lighting. Resource reload retries it.", id, e);
            return neutralNormal;
        }
    }

    /** Loads the skin's normal atlas and gives it a full mip chain with trilinear filtering. */
    private static int normalAtlas(ResourceProvider resources, String name) {
        ResourceLocation id = new ResourceLocation("fantasyweapons", "textures/entity/mother_colossus/" + name + ".png");
        try (InputStream stream = resources.m_215595_(id); NativeImage atlas = NativeImage.m_85058_(stream)) {
            int texture = normalTexture(atlas);
            // The previous binding is saved and restored around the mipmap setup, matching what
            // `normalTexture` does.
            int last = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            RenderSystem.bindTexture(texture);
            // Level 11 is the last level for a 2048-texel base (2048 / 2^11 = 1); a larger atlas
            // stops its chain at that level.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 11);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            RenderSystem.bindTexture(last);
            return texture;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Colossus skin normals {} unavailable; using neutral normal and parity lighting.", id, e);
            return neutralNormal;
        }
    }

    /**
     * A null image gives the 1x1 flat normal. Otherwise the image is uploaded with linear
     * filtering and repeat wrapping. The binding and the four unpack settings are saved first and
     * restored in `finally`, and the texture name is released unless creation got through the size
     * check.
     */
    private static int normalTexture(NativeImage tile) {
        int last = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int id = TextureUtil.generateTextureId();
        boolean created = false;
        int width, height;
        width = tile == null ? 1 : tile.m_84982_();
        height = tile == null ? 1 : tile.m_85084_();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            RenderSystem.bindTexture(id);
            // Known unpack defaults are set so that leftover row-length or skip state from other
            // code cannot shift the upload.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            if (tile == null) {
                // A single flat normal: (X, Y) 0.5, Z 1, alpha zero.
                FloatBuffer flat = stack.floats(0.5f, 0.5f, 1.0f, 0.0f);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 1, 1, 0,
                        GL11.GL_RGBA, GL11.GL_FLOAT, flat);
            } else {
                TextureUtil.prepareImage(id, width, height);
                tile.m_85013_(0, 0, 0, 0, 0, width, height, true, false, false, false);
            }
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            // The size of level 0 is read back as an allocation check; a mismatch throws, and
            // `finally` then frees the texture name.
            if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != width
                    || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) != height) {
                throw new IllegalStateException("Colossus normal texture allocation failed");
            }
            created = true;
            return id;
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
            RenderSystem.bindTexture(last);
            if (!created) TextureUtil.releaseTextureId(id);
        }
    }

    /**
     * Uploads the samples as a single-row R32F texture whose width is the array length. Nearest
     * filtering returns each sample unblended, and clamping makes coordinates past either end read
     * the end samples. It saves and restores state the same way `normalTexture` does.
     */
    private static int table(float[] samples) {
        int last = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int id = TextureUtil.generateTextureId();
        boolean created = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            RenderSystem.bindTexture(id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, samples.length, 1, 0,
                    GL11.GL_RED, GL11.GL_FLOAT, stack.floats(samples));
            if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != samples.length) {
                throw new IllegalStateException("Colossus lookup texture allocation failed");
            }
            created = true;
            return id;
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
            RenderSystem.bindTexture(last);
            if (!created) TextureUtil.releaseTextureId(id);
        }
    }

    /**
     * The three maps are freed only when they are not aliases of `neutralNormal`, and the neutral
     * map is freed last, so each name is released exactly once.
     */
    private static void releaseTables() {
        if (beatTexture != 0) TextureUtil.releaseTextureId(beatTexture);
        if (fogTexture != 0) TextureUtil.releaseTextureId(fogTexture);
        if (stoneNormal != 0 && stoneNormal != neutralNormal) TextureUtil.releaseTextureId(stoneNormal);
        if (barkNormal != 0 && barkNormal != neutralNormal) TextureUtil.releaseTextureId(barkNormal);
        if (skinNormal != 0 && skinNormal != neutralNormal) TextureUtil.releaseTextureId(skinNormal);
        if (neutralNormal != 0) TextureUtil.releaseTextureId(neutralNormal);
        // Zeroing everything makes a second call a no-op and keeps `available()` false until
        // `register` rebuilds the textures.
        beatTexture = fogTexture = stoneNormal = barkNormal = skinNormal = neutralNormal = 0;
    }
}
