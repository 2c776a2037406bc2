/*
 * Runs a client-side lock-on for the bow. Pressing the left button with the bow in the main hand
 * starts a session tied to the current level, player and game time. Each client tick then counts
 * down the animation timers, and every scanInterval ticks it adds one lock on the hostile mob or
 * player best aligned with the view, up to MAX_ARROWS locks. Releasing sends either a cancel
 * packet or a volley packet built from lockedTargets, and clearLock then removes the glow and
 * resets all state. The public float methods turn the countdowns into 0–1 progress values using
 * the partial tick.
 */
package com.example.mymod.Superlight;

import com.example.mymod.MyMod;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.Superlight.client.SuperlightScannerHud;
import com.example.mymod.client.FovKicks;
import com.example.mymod.gentleman.client.GentlemanClientTargets;
import com.example.mymod.kingarmor.legion.client.ClientLegionIdentityRegistry;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightFireVolleyPacket;
import com.example.mymod.networking.SuperlightLockPacket;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SuperlightClientInputHandler {
    private SuperlightClientInputHandler() {}

    /**
     * Set only on press and cleared only in clearLock. onClientTick and onComputeFov both do
     * nothing while it is false.
     */
    public static boolean isHoldingLeftClick = false;

    public static final int MAX_ARROWS = 8;
    /**
     * Maps entity id to lock count. The same entity can win several scans, so totalLocks sums the
     * values and not the keys. LinkedHashMap keeps the order in which entities were first locked.
     */
    public static final Map<Integer, Integer> lockedTargets = new LinkedHashMap<>();

    public static final int LOCK_ANIMATION_TICKS = 14;
    public static final int FULL_LOCK_ANIMATION_TICKS = 24;

    /**
     * Semitone offsets used only by scanner style 1, one for each lock slot.
     */
    private static final int[] PENTATONIC = {0, 2, 4, 7, 9, 12, 14, 16};
    /**
     * One countdown per lock slot, indexed by how many locks existed before that lock was added.
     */
    private static final int[] lockNodeAnimationTicks = new int[MAX_ARROWS];
    private static int lockTicks = 0;
    private static long lockStarted;
    private static ClientLevel lockLevel;
    private static LocalPlayer lockPlayer;
    private static int lockAcquirePulse = 0;
    private static int fullLockAnimationTicks = 0;
    private static int lastLockedEntityId = -1;
    /**
     * Recomputed on every tick of a session from the bow's enchantment level. The value 10 applies
     * only until the first tick. sinceScan restarts at 0 on each scan.
     */
    private static int scanInterval = 10;
    private static int sinceScan = 0;

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            return;
        }
        if (!player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) {
            return;
        }

        // In GLFW terms, button 0 is the left button, action 1 is press and action 0 is release.
        if (event.getButton() == 0) {
            if (event.getAction() == 1) {
                isHoldingLeftClick = true;
                resetAnimation();
                lockTicks = 0;
                // The start time is later measured against SuperlightLockWindow.accepts in
                // currentLock, so a session held too long becomes stale.
                lockStarted = mc.f_91073_.m_46467_();
                lockLevel = mc.f_91073_;
                lockPlayer = player;
                sinceScan = 0;
                lockedTargets.clear();
                SuperlightScannerHud.onStart();

                ModMessages.sendToServer(new SuperlightLockPacket(true));

                // Cancelling stops the normal left-click handling while a lock is starting.
                if (event.isCancelable()) event.setCanceled(true);

            } else if (event.getAction() == 0) {
                // Only a release that follows a press seen here does anything, so releases from
                // clicks started with another item are ignored.
                if (isHoldingLeftClick) {
                    // A stale session or an empty map sends the cancel packet and gives the HUD an
                    // empty map. Otherwise the locks are fired. clearLock runs in both cases.
                    if (!currentLock(mc) || lockedTargets.isEmpty()) {
                        ModMessages.sendToServer(new SuperlightLockPacket(false));
                        SuperlightScannerHud.onRelease(Map.of());
                    } else {
                        SuperlightScannerHud.onRelease(lockedTargets);
                        ModMessages.sendToServer(new SuperlightFireVolleyPacket(lockedTargets));
                    }
                    clearLock();
                }
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !isHoldingLeftClick) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // A false currentLock short-circuits before player is used, which covers a null player.
        if (!currentLock(mc) || !player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) {
            SuperlightScannerHud.onRelease(Map.of());
            // The cancel packet is sent only when the current player started the session and
            // m_91403_ is non-null.
            if (player != null && player == lockPlayer && mc.m_91403_() != null) {
                ModMessages.sendToServer(new SuperlightLockPacket(false));
            }
            clearLock();
            return;
        }

        ItemStack stack = player.m_21205_();
        lockTicks++;
        sinceScan++;
        if (lockAcquirePulse > 0) {
            lockAcquirePulse--;
        }
        if (fullLockAnimationTicks > 0) {
            fullLockAnimationTicks--;
        }
        for (int i = 0; i < lockNodeAnimationTicks.length; i++) {
            if (lockNodeAnimationTicks[i] > 0) {
                lockNodeAnimationTicks[i]--;
            }
        }

        scanInterval = SuperlightLockWindow.scanInterval(stack.getEnchantmentLevel(Enchantments.f_44988_));
        // A scan runs when lockTicks is a multiple of the interval and free slots remain. With an
        // interval of 10, scans fall on ticks 10, 20 and so on, so eight locks take at least 80
        // ticks, and only if every scan finds a target.
        if (lockTicks % scanInterval == 0 && totalLocks() < MAX_ARROWS) {
            sinceScan = 0;
            scanAndAddSingleLock(player, mc, SuperlightAppearanceResolver.scannerStyle(stack));
        }
    }

    /**
     * The session stays valid only while the level and player are the same objects captured at
     * press, the player is alive, and the elapsed game time is accepted by SuperlightLockWindow.
     */
    private static boolean currentLock(Minecraft mc) {
        return lockLevel != null
                && lockLevel == mc.f_91073_
                && lockPlayer == mc.f_91074_
                && lockPlayer.m_6084_()
                && SuperlightLockWindow.accepts(mc.f_91073_.m_46467_() - lockStarted);
    }

    private static void clearLock() {
        isHoldingLeftClick = false;
        resetAnimation();
        if (lockLevel != null) {
            // The glow is removed before lockedTargets is cleared, because clearAllGlow needs the
            // stored ids.
            clearAllGlow(lockLevel);
        }
        lockedTargets.clear();
        lockLevel = null;
        lockPlayer = null;
    }

    private static void resetAnimation() {
        lockAcquirePulse = 0;
        fullLockAnimationTicks = 0;
        lastLockedEntityId = -1;
        Arrays.fill(lockNodeAnimationTicks, 0);
    }

    /**
     * Adds at most one lock per call. Mobs and players compete for the same best dot product
     * inside a 15-degree cone; cos 15° is about 0.966, so a target 10° off with a dot of about
     * 0.985 qualifies. nearestDot starts at -1, so any target inside the cone can win.
     */
    private static void scanAndAddSingleLock(LocalPlayer player, Minecraft mc, int scannerStyle) {
        // 💡 スキャン判定の計算開始時点のアイレベルっぽい基準点を取ります。
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double range = 50.0D;
        double cone = 15.0;

        // 自分を中心とした立方体の捜索範囲 (AABB) を作成します
        AABB searchAABB = player.m_20191_().m_82400_(range);
        // The search box is a cube, so its corners reach about 86.6 blocks away. The distance test
        // in the filter trims candidates to the 50-block radius.
        List<Mob> mobs = mc.f_91073_.m_6443_(Mob.class, searchAABB,
                e -> e.m_6084_()
                        && !ClientLegionIdentityRegistry.isOwnedBy(e.m_19879_(), player.m_20148_())
                        && (e instanceof Enemy || e instanceof EnderDragon || GentlemanClientTargets.hostile(e))
                        && player.m_142582_(e)
                        // 💡 判定は「自分からまっすぐの距離」でします。
                        && e.m_20270_(player) <= range);

        LivingEntity nearest = null;
        double nearestDot = -1.0;

        for (LivingEntity e : mobs) {
            double dot = targetDot(eye, look, e);
            // 見ている方向と、自分から敵へのベクトルの内積で判定します
            double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0D, 1.0D)));
            if (angle <= cone && dot > nearestDot) {
                nearestDot = dot;
                nearest = e;
            }
        }

        // Players pass through their own filters, including m_7099_, and are ranked against the
        // mob winner, so a better-aligned player replaces a mob.
        for (Player target : mc.f_91073_.m_6907_()) {
            if (target == player || !target.m_6084_() || target.m_5833_() || target.m_7500_()
                    || target.m_20270_(player) > range || !player.m_142582_(target)) {
                continue;
            }
            if (!player.m_7099_(target)) continue;
            double dot = targetDot(eye, look, target);
            double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0D, 1.0D)));
            if (angle <= cone && dot > nearestDot) {
                nearestDot = dot;
                nearest = target;
            }
        }

        if (nearest != null && totalLocks() < MAX_ARROWS) {
            // nodeIndex is the lock count before this lock is added, 0 to 7. It selects the
            // animation slot and raises the sound pitch.
            int nodeIndex = totalLocks();
            lockedTargets.merge(nearest.m_19879_(), 1, Integer::sum);
            lockAcquirePulse = LOCK_ANIMATION_TICKS;
            lockNodeAnimationTicks[nodeIndex] = LOCK_ANIMATION_TICKS;
            lastLockedEntityId = nearest.m_19879_();
            // The flag set here stays on until clearAllGlow resets it for every stored id.
            nearest.m_146915_(true);
            // The lock that fills the eighth slot also starts the full-lock animation and adds the
            // extra full-lock sound.
            boolean full = totalLocks() == MAX_ARROWS;
            if (full) {
                fullLockAnimationTicks = FULL_LOCK_ANIMATION_TICKS;
            }
            playLockSound(player, scannerStyle, nodeIndex, full);
        }
    }

    /**
     * Each style raises the pitch as nodeIndex grows. Style 0 runs from 1.1 to 1.8.
     */
    private static void playLockSound(LocalPlayer player, int scannerStyle, int nodeIndex, boolean full) {
        switch (scannerStyle) {
            case 0 -> {
                player.m_5496_(SoundEvents.f_12215_.m_203334_(), 0.55F, 1.1F + nodeIndex * 0.1F);
                if (full) {
                    player.m_5496_(SoundEvents.f_12210_.m_203334_(), 0.5F, 1.0F);
                }
            }
            case 1 -> {
                // The pitch is 0.7 × 2^(offset/12). For example, node 3 uses offset 7, giving
                // about 1.05, and node 7 uses offset 16, giving about 1.76. The Math.min keeps the
                // index inside the table.
                float pitch = 0.7F * (float) Math.pow(2.0D, PENTATONIC[Math.min(nodeIndex, PENTATONIC.length - 1)] / 12.0D);
                player.m_5496_(SoundEvents.f_12214_.m_203334_(), 0.6F, pitch);
                if (full) {
                    player.m_5496_(SoundEvents.f_12214_.m_203334_(), 0.45F, 0.94F);
                    player.m_5496_(SoundEvents.f_12211_.m_203334_(), 0.35F, 1.41F);
                }
            }
            case 2 -> {
                player.m_5496_(SoundEvents.f_11942_, 0.55F, 0.9F + nodeIndex * 0.1F);
                if (full) {
                    player.m_5496_(SoundEvents.f_11874_, 0.35F, 1.25F);
                }
            }
            case 3 -> {
                player.m_5496_(SoundEvents.f_144243_, 0.8F, 0.8F + nodeIndex * 0.12F);
                if (full) {
                    player.m_5496_(SoundEvents.f_11739_, 0.35F, 1.4F);
                }
            }
            default -> {
                player.m_5496_(SoundEvents.f_11871_, 0.5F, 0.5F + nodeIndex * 0.15F);
                if (full) {
                    player.m_5496_(SoundEvents.f_12011_, 0.6F, 2.0F);
                }
            }
        }
    }

    private static double targetDot(Vec3 eye, Vec3 look, LivingEntity entity) {
        // Returns the dot product of look with the normalized direction from the eye to the
        // target's mid-height.
        return look.m_82526_(entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D).m_82546_(eye).m_82541_());
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (isHoldingLeftClick) {
            FovKicks.offer(event, 0.85F); // 少しだけズームインします
        }
    }

    public static int totalLocks() {
        int total = 0;
        for (int count : lockedTargets.values()) total += count;
        return total;
    }

    /**
     * Returns 0 just after a lock and 1 once its countdown has ended. For example, 7 ticks left at
     * partial tick 0 gives 1 − 7/14 = 0.5. An index outside the slots returns 1.
     */
    public static float nodeArrival(int index, float partialTick) {
        if (index < 0 || index >= MAX_ARROWS) {
            return 1.0F;
        }
        return 1.0F - Mth.m_14036_((lockNodeAnimationTicks[index] - partialTick) / LOCK_ANIMATION_TICKS, 0.0F, 1.0F);
    }

    public static float acquirePulse(float partialTick) {
        // Runs the opposite way to nodeArrival: it starts at 1 on each new lock and falls to 0
        // over 14 ticks.
        return Mth.m_14036_((lockAcquirePulse - partialTick) / LOCK_ANIMATION_TICKS, 0.0F, 1.0F);
    }

    public static float fullAnimation(float partialTick) {
        return Mth.m_14036_((fullLockAnimationTicks - partialTick) / (float) FULL_LOCK_ANIMATION_TICKS, 0.0F, 1.0F);
    }

    public static float scanPhase(float partialTick) {
        // Rises from 0 to 1 between scans. Math.max keeps the divisor at 1 or more.
        return Mth.m_14036_((sinceScan + partialTick) / Math.max(1, scanInterval), 0.0F, 1.0F);
    }

    public static int lastLockedEntityId() {
        return lastLockedEntityId;
    }

    private static void clearAllGlow(ClientLevel level) {
        // Ids whose entity is no longer in the level are skipped.
        for (Integer id : lockedTargets.keySet()) {
            Entity entity = level.m_6815_(id);
            if (entity != null) entity.m_146915_(false);
        }
    }
}
