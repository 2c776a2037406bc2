package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

/**
 * The terrain mesh under a colossus's pool, built off the render thread from
 * sampled ground heights and drawn with the pool shader.
 * <p>
 * The ground is swept again on a timer, and a rebuild is forced at once when
 * the colossus or the camera has moved too far from where the mesh was built.
 */
final class ColossusPoolGpu {
	/** Number of light shafts handed to the shader, four floats each. */
	static final int RAYS = 18;
	/** Extra blocks the mesh reaches past the colossus's furthest extent. */
	private static final int SLACK = 16;
	/**
	 * How far the camera may move from where the mesh was built before the mesh
	 * is no longer used; a rebuild starts at half this distance.
	 */
	private static final double EYE_SLACK = 16.0;
	/** Frames between sweeps of an otherwise still valid mesh. */
	private static final int LOOK_AGAIN = 120;
	/** x y z nx ny nz shade — matches the pool VBO layout. */
	static final int FLOATS = 7;

	/** One pool mesh per colossus. */
	private static final Map<ColossusRenderer.ClientColossus, ColossusPoolGpu> MESHES = new IdentityHashMap<>();

	private static FloatBuffer rays;
	private static int program = -1;
	private static int raysLocation = -1;

	private int vao, vbo, ebo;
	private int indices;
	/** The block and height the field was built about. */
	private int originX, originZ;
	private int radius;
	private double originY;
	private double eyeX, eyeZ;
	/** The ground heights the current mesh was built from. */
	private double[] builtTops;
	private int frames;
	/** The build in flight, if any. */
	private CompletableFuture<Mesh> pending;
	/** The ground heights the build in flight is made from. */
	private double[] pendingTops;
	/** Ground lookups made per frame while sweeping. */
	private static final int SAMPLES_A_FRAME = 8000; 
	/** The heights being swept; null when no sweep is running. */
	private double[] sampling;
	private int sampled;
	private int sampleX, sampleZ, sampleRadius;
	private double sampleEyeX, sampleEyeZ;
	/** A rebuild is owed whatever the sweep turns up. */
	private boolean sampleAnyway;

	/** A finished build, made off the render thread until it is uploaded. */
	record Mesh(float[] vertices, int vertexCount, int[] indices, int indexCount,
			int originX, int originZ, double originY, int radius, double eyeX, double eyeZ) {

	}

	private ColossusPoolGpu() {
	}

	/** The pool mesh of a colossus, created on first use. */
	static ColossusPoolGpu of(ColossusRenderer.ClientColossus colossus) {
		return MESHES.computeIfAbsent(colossus, key -> new ColossusPoolGpu());
	}

	/** Releases the meshes of colossi no longer seen. */
	static void forgetGone(List<ColossusRenderer.ClientColossus> seen) {
		if (MESHES.isEmpty()) {
			return;
		}
		MESHES.entrySet().removeIf(entry -> {
			if (seen.contains(entry.getKey())) {
				return false;
			}
			// Deletes GL objects, so this runs on the render thread.
			entry.getValue().close();
			return true;
		});
	}

	private void close() {
		if (pending != null) {
			// A build already running still finishes, but its result is never uploaded.
			pending.cancel(false);
		}
		if (vao != 0) {
			GlStateManager._glDeleteVertexArrays(vao);
		}
		if (vbo != 0) {
			GlStateManager._glDeleteBuffers(vbo);
		}
		if (ebo != 0) {
			GlStateManager._glDeleteBuffers(ebo);
		}
		vao = vbo = ebo = 0;
	}

	/**
	 * Uploads a finished build, decides whether the held mesh still serves, and
	 * sweeps the terrain for a rebuild when it has drifted or is due again.
	 * @param terrain
	 * @param centreX
	 * @param centreZ
	 * @param furthest
	 * @param cameraX
	 * @param cameraZ
	 * @return whether the held mesh may be drawn this frame
	 */
	boolean ready(ColossusGait.Terrain terrain, double centreX, double centreZ, double furthest, double cameraX, double cameraZ) {
		if (pending != null && pending.isDone()) {
			if (!pending.isCompletedExceptionally() && !pending.isCancelled()) {
				upload(pending.join());
				// Taken only once uploaded, so later sweeps compare against the heights actually
				// on screen. A failed or cancelled build leaves the old heights in place.
				builtTops = pendingTops;
			}
			pending = null;
		}
		double reach = Math.hypot(centreX - originX, centreZ - originZ);
		double eye = Math.hypot(cameraX - eyeX, cameraZ - eyeZ);
		// The mesh stays drawable until the colossus's reach comes within 1 block of its edge, or
		// the camera moves more than 16 blocks. A rebuild starts earlier, at 8 blocks or 8 blocks,
		// so it can finish first. Example: furthest 20.3 gives radius 37; a rebuild starts past a
		// reach of 8.7, and drawing stops past about 15.7.
		boolean current = vao != 0 && reach + furthest + 1.0 <= radius && eye <= EYE_SLACK;
		// While a build is in flight, no sweep starts and the frame counter does not advance.
		if (pending != null) {
		} else if (sampling != null) {
			carryOnSampling(terrain);
		} else if (vao == 0 || reach + furthest + 8.0 > radius || radius > furthest + 3 * SLACK || eye > EYE_SLACK * 0.5) {
			startSampling((int) Math.floor(centreX), (int) Math.floor(centreZ), (int) Math.ceil(furthest) + SLACK, cameraX, cameraZ, true);
			carryOnSampling(terrain);
		} else if (++frames >= LOOK_AGAIN) {
			// Same origin and radius as the held mesh, so an unchanged ground gives an equal array
			// and no rebuild.
			startSampling(originX, originZ, radius, cameraX, cameraZ, false);
			carryOnSampling(terrain);
		}
		return current;
	}
	
	/**
	 * Begins a sweep of the ground heights around a block, spread over several
	 * frames to avoid a lag spike. When an unforced sweep finishes with the same
	 * heights the current mesh was built from, no rebuild is made.
	 */
	private void startSampling(int centreX, int centreZ, int furthest, double cameraX, double cameraZ, boolean forced) {
		frames = 0;
		sampleX = centreX;
		sampleZ = centreZ;
		sampleRadius = furthest;
		sampleEyeX = cameraX;
		sampleEyeZ = cameraZ;
		sampleAnyway = forced;
		// One extra ring of columns on every side, which the walls read as neighbours. Example:
		// furthest 37 gives side 77 and 5929 samples, one frame's worth.
		sampling = new double[(furthest * 2 + 3) * (furthest * 2 + 3)];
		sampled = 0;
	}

	private void carryOnSampling(ColossusGait.Terrain terrain) {
		int side = sampleRadius * 2 + 3;
		int startX = sampleX - sampleRadius - 1;
		int startZ = sampleZ - sampleRadius - 1;
		for (int end = Math.min(sampling.length, sampled + SAMPLES_A_FRAME); sampled < end; sampled++) {
			// Row-major by x, matching tops[x * side + z]; each sample is taken at a block's
			// centre.
			sampling[sampled] = terrain.ground(startX + sampled / side + 0.5, startZ + sampled % side + 0.5);
		}
		if (sampled < sampling.length) {// keep going through samples until done -> then async build
			return;
		}
		double[] tops = sampling;
		sampling = null;
		// With no built heights yet, or a different radius, the arrays are never equal, so a build
		// follows.
		if (!sampleAnyway && Arrays.equals(tops, builtTops)) {// ground unchanged, so no rebuild is needed
			return;
		}
		// Copied into locals so the async build never reads fields that a later sweep overwrites.
		int reachX = sampleX;
		int reachZ = sampleZ;
		int furthest = sampleRadius;
		double eyeX = sampleEyeX;
		double eyeZ = sampleEyeZ;
		pendingTops = tops;
		pending = CompletableFuture.supplyAsync(() -> build(tops, reachX, reachZ, furthest, eyeX, eyeZ), Util.m_183991_());
	}

	/**
	 * Builds the pool mesh about a block's column from the swept heights: top
	 * faces, merged into coarser cells where the ground is level and far from
	 * the camera, welded at shared corners, and walls down every drop.
	 *
	 * @param tops    world-space sampled surface (side x side) used as ground truth.
	 * @param centreX the block whose column the field is built about.
	 * @param centreZ as {@code centreX}.
	 * @param furthest half-extent of the block field, in blocks.
	 * @param eyeX    camera position at request time, for choosing cell sizes.
	 * @param eyeZ    as {@code eyeX}.
	 */
	static Mesh build(double[] tops, int centreX, int centreZ, int furthest, double eyeX, double eyeZ) {
		int side = furthest * 2 + 3;
		int half = furthest + 1; // field coordinate f maps to world block (centreX + f - half, y, centreZ + f - half)
		// The centre column's floor height. Vertex heights are stored relative to it, which keeps
		// the float values small.
		double originY = Math.floor(tops[half * side + half]);
		// Only a first guess at capacity; the builder doubles its arrays when it runs out.
		Builder builder = new Builder((furthest * 2 + 1) * (furthest * 2 + 1), originY, side);
		double patch = (furthest + 1.0) * (furthest + 1.0);

		// The ground: level 4x4 cells far from the camera, level 2x2 cells at
		// middle distance, and single blocks everywhere else.
		for (int x = 1; x < side - 1; x += 4) {
			for (int z = 1; z < side - 1; z += 4) {
				// Clips the last group of a row at the field edge. Example: side 35 and x 33 give
				// h 1.
				int h = Math.min(4, side - 1 - x);
				int w = Math.min(4, side - 1 - z);
				double mx = x - half + h * 0.5;
				double mz = z - half + w * 0.5;
				if (Math.sqrt(mx * mx + mz * mz) > furthest + 4.0) {
					continue;
				}
				double to = Math.hypot(centreX + mx - eyeX, centreZ + mz - eyeZ);
				// Coarse cells are drawn whole. They skip the per-block circle test below, and
				// they need both the full size and level ground.
				if (h == 4 && w == 4 && to > 86 && level(tops, side, x, z, 4)) {
					builder.cell(tops, side, half, x, z, 4);
					continue;
				}
				for (int tx = x; tx < x + h; tx += 2) {
					for (int tz = z; tz < z + w; tz += 2) {
						int th = Math.min(2, x + h - tx);
						int tw = Math.min(2, z + w - tz);
						if (th == 2 && tw == 2 && to > 44 && level(tops, side, tx, tz, 2)) {
							builder.cell(tops, side, half, tx, tz, 2);
							continue;
						}
						for (int bx = tx; bx < tx + th; bx++) {
							for (int bz = tz; bz < tz + tw; bz++) {
								double fx = bx - half + 0.5;
								double fz = bz - half + 0.5;
								if (fx * fx + fz * fz <= patch) {
									builder.cell(tops, side, half, bx, bz, 1);
								}
							}
						}
					}
				}
			}
		}

		// The walls: down every edge where a neighbouring column sits lower,
		// at most six blocks deep.
		int[][] dirs = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int x = 1; x < side - 1; x++) {
			for (int z = 1; z < side - 1; z++) {
				double cx = x - half + 0.5;
				double cz = z - half + 0.5;
				if (cx * cx + cz * cz > patch) {
					continue;
				}
				double top = tops[x * side + z];
				for (int[] d : dirs) {
					double under = tops[(x + d[0]) * side + (z + d[1])];
					// Drops of 0.01 or less make no wall.
					if (under >= top - 1.0E-2) {
						continue;
					}
					double bottom = Math.max(under, top - 6.0);
					int ax0;
					int ax1;
					int az0;
					int az1;
					if (d[0] != 0) {
						// The wall stands on the shared edge: x for the neighbour at x - 1, x + 1
						// for the one at x + 1.
						ax0 = ax1 = d[0] < 0 ? x : x + 1;
						az0 = z;
						az1 = z + 1;
					} else {
						az0 = az1 = d[1] < 0 ? z : z + 1;
						ax0 = x;
						ax1 = x + 1;
					}
					// Wall corners use kinds 1 and 2, so they never weld to top-face corners (kind
					// 0), which have a different shade.
					int ta = builder.vertex(ax0 - half, top, az0 - half, 0, 1, 0, 0.5f, 1);
					int tb = builder.vertex(ax1 - half, top, az1 - half, 0, 1, 0, 0.5f, 1);
					int bb = builder.vertex(ax1 - half, bottom, az1 - half, d[0], 0, d[1], 0.15f, 2);
					int ba = builder.vertex(ax0 - half, bottom, az0 - half, d[0], 0, d[1], 0.15f, 2);
					builder.quad(ta, tb, bb, ba);
				}
			}
		}
		return new Mesh(builder.vertices, builder.vertexCount, builder.indices, builder.indexCount,
				centreX, centreZ, originY, furthest, eyeX, eyeZ);
	}

	/** True when every column of the square has the same height — what lets it take a coarser face. */
	private static boolean level(double[] tops, int side, int x, int z, int size) {
		double top = tops[x * side + z];
		for (int dx = 0; dx < size; dx++) {
			for (int dz = 0; dz < size; dz++) {
				if (tops[(x + dx) * side + z + dz] != top) {
					return false;
				}
			}
		}
		return true;
	}

	/** The field under building, deduplicating welded corners as faces arrive. */
	private static final class Builder {
		float[] vertices;
		int[] indices;
		int vertexCount;
		int indexCount;
		private final double originY;
		private final Long2IntOpenHashMap seen;

		Builder(int blocks, double originY, int side) {
			this.vertices = new float[blocks * 2 * FLOATS];
			this.indices = new int[blocks * 7];
			this.originY = originY;
			this.seen = new Long2IntOpenHashMap(blocks * 2);
			this.seen.defaultReturnValue(-1);
		}

		/** The top face of a square of columns at a field coordinate. */
		void cell(double[] tops, int side, int half, int x, int z, int size) {
			double height = tops[x * side + z];
			quad(vertex(x - half, height, z - half, 0, 1, 0, 1f, 0),
					vertex(x - half, height, z + size - half, 0, 1, 0, 1f, 0),
					vertex(x + size - half, height, z + size - half, 0, 1, 0, 1f, 0),
					vertex(x + size - half, height, z - half, 0, 1, 0, 1f, 0));
		}

		/**
		 * One corner, allocated only when a face first wants it. The key packs
		 * the position, the kind of face, and the horizontal normal.
		 */
		int vertex(int x, double y, int z, int nx, int ny, int nz, float shade, int id) {
			float offsetY = (float) (y - originY);
			// Bits 52 and up hold x, bits 40-51 hold z, and bits 32-39 hold kind and normal (at
			// most 42). Field coordinates must stay within -2048..2047, or keys collide.
			long key = ((long) (x + 2048) << 52) ^ ((long) (z + 2048) << 40)
					^ ((long) (id * 16 + (nx + 1) * 4 + (nz + 1)) << 32)
					^ (Float.floatToRawIntBits(offsetY) & 4294967295L);// raw float bits, taken as unsigned
			// Missing keys read as -1, from the default set in the constructor.
			int found = seen.get(key);
			if (found >= 0) {
				return found;
			}
			int index = vertexCount++;
			seen.put(key, index);
			int at = index * FLOATS;
			if (at + FLOATS > vertices.length) {
				vertices = Arrays.copyOf(vertices, vertices.length * 2);
			}
			vertices[at] = x;
			vertices[at + 1] = offsetY;
			vertices[at + 2] = z;
			vertices[at + 3] = nx;
			vertices[at + 4] = ny;
			vertices[at + 5] = nz;
			vertices[at + 6] = shade;
			return index;
		}

		/** Two triangles of a four-cornered face. */
		void quad(int a, int b, int c, int d) {
			if (indexCount + 6 > indices.length) {
				indices = Arrays.copyOf(indices, indices.length * 2);
			}
			// Triangles a-b-c and c-d-a share the diagonal a-c.
			indices[indexCount++] = a;
			indices[indexCount++] = b;
			indices[indexCount++] = c;
			indices[indexCount++] = c;
			indices[indexCount++] = d;
			indices[indexCount++] = a;
		}
	}

	/** Commits a finished build to the GPU. Render thread only. */
	@SuppressWarnings("deprecation")
	private void upload(Mesh cut) {
		RenderSystem.assertOnRenderThread();
		ByteBuffer vertexBytes = MemoryUtil.memAlloc(cut.vertexCount * FLOATS * 4);
		IntBuffer indexBuffer = MemoryUtil.memAllocInt(cut.indexCount);
		try {
			// Writing through a float view leaves the byte buffer's position at 0, so all of it is
			// sent. The int buffer is written directly and needs the flip.
			vertexBytes.asFloatBuffer().put(cut.vertices, 0, cut.vertexCount * FLOATS);
			indexBuffer.put(cut.indices, 0, cut.indexCount).flip();
			if (vao == 0) {
				vao = GlStateManager._glGenVertexArrays();
				vbo = GlStateManager._glGenBuffers();
				ebo = GlStateManager._glGenBuffers();
				GlStateManager._glBindVertexArray(vao);
				GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
				// The element buffer binding is recorded in the VAO. Rebinding the VAO below
				// therefore also restores the element buffer for the index upload.
				GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
				int stride = FLOATS * 4;
				GL20.glEnableVertexAttribArray(0);
				// Stride is 28 bytes: position at 0, normal at 12, shade at 24.
				GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
				GL20.glEnableVertexAttribArray(1);
				GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 12L);
				GL20.glEnableVertexAttribArray(2);
				GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 24L);
			} else {
				// Buffers exist: rebind them and refill their contents
				GlStateManager._glBindVertexArray(vao);
				GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			}
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBytes, GL15.GL_DYNAMIC_DRAW);
			GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL15.GL_DYNAMIC_DRAW);
			VertexBuffer.m_85931_();// unbind VAO
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
			// Origin and eye are set only after a successful upload, so ready() measures against
			// the mesh now on the GPU.
			indices = cut.indexCount;
			originX = cut.originX;
			originZ = cut.originZ;
			originY = cut.originY;
			radius = cut.radius;
			eyeX = cut.eyeX;
			eyeZ = cut.eyeZ;
		} finally {
			MemoryUtil.memFree(vertexBytes);
			MemoryUtil.memFree(indexBuffer);
		}
	}

	int originX() {
		return originX;
	}

	int originZ() {
		return originZ;
	}

	double originY() {
		return originY;
	}

	/** Everything one pool draw needs, staged for {@link #draw}. */
	record Draw(ColossusPoolGpu mesh, ColossusSurface.Snapshot surface, float originX, float originY, float originZ, float lift, float red, float green, float blue, float centreX, float centreZ, float reach,
			float light, float[] ringOne, float[] ringTwo, float[] shafts, boolean shafted) {

	}

	static void draw(RenderType type, Draw draw) {
		type.m_110185_();
		ShaderInstance instance = ColossusSurface.poolShader();
		draw.surface.applyPool(instance); // the surface's shared pool uniforms
		instance.m_173348_("Origin").m_5889_(draw.originX, draw.originY, draw.originZ);
		instance.m_173348_("GroundLift").m_5985_(draw.lift);
		instance.m_173348_("PoolColour").m_5889_(draw.red, draw.green, draw.blue);
		instance.m_173348_("Pool").m_5805_(draw.centreX, draw.centreZ, draw.reach, draw.light);
		instance.m_173348_("RingOne").m_5889_(draw.ringOne[0], draw.ringOne[1], draw.ringOne[2]);
		instance.m_173348_("RingTwo").m_5889_(draw.ringTwo[0], draw.ringTwo[1], draw.ringTwo[2]);
		instance.m_173348_("Shafted").m_5985_(draw.shafted ? 1f : 0f);
		instance.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
		instance.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
		instance.f_173312_.m_5941_(RenderSystem.getShaderColor());
		instance.m_173363_(); // apply() uploads the matrix/colour uniforms set above
		// The location is cached in statics shared by all meshes.
		if (program != instance.m_108943_()) { // look the location up again only when the program changes
			program = instance.m_108943_();
			raysLocation = Uniform.m_85624_(program, "Shafts");
		}
		// A location of -1 means the shader has no Shafts uniform.
		if (draw.shafted && raysLocation >= 0) {
			if (rays == null) {
				rays = MemoryUtil.memAllocFloat(RAYS * 4);
			}
			rays.clear();
			// shafts must hold at most RAYS * 4 = 72 floats, or the put overflows.
			rays.put(draw.shafts).flip();
			GL20.glUniform4fv(raysLocation, rays);
		}
		GlStateManager._glBindVertexArray(draw.mesh.vao);
		// Draws whatever the mesh last uploaded. Callers must only do this after ready() returned
		// true, since a zero vao draws nothing of the pool.
		GlStateManager._drawElements(GL11.GL_TRIANGLES, draw.mesh.indices, GL11.GL_UNSIGNED_INT, 0L);
		instance.m_173362_();
		VertexBuffer.m_85931_();
		type.m_110188_();
	}
}
