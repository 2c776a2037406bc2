package com.example.mymod.dragontongue;

import com.example.mymod.dragontongue.remains.DragonRemains;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Heart-scars: slots a sentence can be cut into, at its full price, and later
 * spoken for free. A spoken slot rests until its day has passed; cutting is
 * refused during a fight.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonScars {

    private DragonScars() {}

    // ---- Memory ----

    private static final String CUT = "dragon_tongue.scar";
    /**
     * Resting state, stored per slot under this key plus the slot suffix.
     */
    private static final String SPENT = "dragon_tongue.scar_spent";
    /**
     * Where round-robin overwriting resumes once every slot is written.
     */
    private static final String NEXT = "dragon_tongue.scar_next";

    /** Most slots a player can have. */
    public static final int MOST = 4;

    private static long day(ServerPlayer player) {
        // Rest is counted in HeartScar days, not ticks.
        return HeartScar.day(player.f_8924_.m_129783_().m_46468_());
    }

    private static long number(ServerPlayer player, String path) {
        // Missing player data reads as 0, the same as an empty slot.
        return PlayerDataAccess.get(player)
                .map(data -> data.getSkillTimer(path)).orElse(0L);
    }

    private static void number(ServerPlayer player, String path, long value) {
        PlayerDataAccess.get(player).ifPresent(data -> data.setSkillTimer(path, value));
    }

    /**
     * Slot 0 uses the bare key and the others add ".1" to ".3", so slot 0 stays under the same key
     * as a single scar.
     */
    private static String key(String base, int slot) {
        return slot == 0 ? base : base + "." + slot;
    }

    public static int count(ServerPlayer player) {
        // One slot plus one per scar, capped at MOST. For example, 5 scars still give 4 slots.
        return Math.min(MOST, 1 + DragonInscription.scars(
                DragonSeriesWatch.known(player)));
    }

    private static boolean still(ServerPlayer player, int slot) {
        return HeartScar.still(number(player, key(SPENT, slot)), day(player));
    }

    /**
     * The slot a new cutting lands in: the first empty one that isn't
     * resting, else the next one not resting counting from the last cut,
     * or -1 when all rest.
     */
    private static int toCut(ServerPlayer player) {
        int count = count(player);
        for (int slot = 0; slot < count; slot++) {
            // A stored value of 0 means the slot is empty.
            if (number(player, key(CUT, slot)) == 0
                    && !still(player, slot)) return slot;
        }
        // floorMod keeps the start in range when NEXT is past the slot count. For example, NEXT 4
        // with 3 slots starts at 1.
        int start = Math.floorMod(number(player, NEXT), count);
        for (int i = 0; i < count; i++) {
            // When every slot is written, a resting slot is never overwritten; the first
            // non-resting one from the start wins.
            int slot = (start + i) % count;
            if (!still(player, slot)) return slot;
        }
        return -1;
    }

    // ---- engraving and casting ----

    /** How long after the caster's last hurt given or taken still counts as a fight. */
    private static final long REST_TICKS = 100;

    /**
     * These are plain maps: they are only touched from server-side events and ticks.
     */
    private static final Map<UUID, Long> FOUGHT = new HashMap<>();

    /** No hurt given or taken within the last {@link #REST_TICKS} ticks. */
    private static boolean atRest(ServerPlayer caster) {
        Long fought = FOUGHT.get(caster.m_20148_());
        if (fought == null) return true;
        long now = caster.m_9236_().m_46467_();
        // A stamp ahead of the game clock counts as rest.
        return now - fought >= REST_TICKS || now < fought;
    }

    private static void say(ServerPlayer caster, String outcome, Object... args) {
        caster.m_5661_(Component.m_237110_(
                "message.fantasyweapons.dragon_tongue.scar." + outcome, args), true);
    }

    /** Cuts a sentence into a free heart-slot, paying its full price. */
    static void engrave(ServerPlayer caster, DragonWord first, DragonWord second,
                        @Nullable DragonWord third, float echo) {
        Vec3 at = caster.m_20182_();
        int base = HeartScar.sentenceCost(first, second, third);
        int slot = toCut(caster);
        // The checks run in order, and only the first failing reason is reported.
        String blocked = !DragonRemains.full(caster) ? "not_whole"
                // Only engravable sentences, and not while a verse is engaged.
                : !HeartScar.engravable(first, second, third)
                        || DragonVerses.engaged(caster.m_20148_()) ? "not_this"
                // No slot free to cut into.
                : slot < 0 ? "still"
                // Not in the middle of a fight.
                : !atRest(caster) ? "not_at_rest" : null;
        // The voice must be able to carry the cost.
        float paid = DragonCasting.pay(caster, base + 10);
        String fail = blocked;
        if (fail == null && !Hoarseness.canSay(echo, paid)) fail = "hoarse";
        if (fail != null) {
            // A failed cutting settles a flat 4 on top of echo, whatever the sentence costs.
            DragonCasting.settle(caster, echo + 4.0f);
            DragonCasting.tell(caster, first, second, DragonWord.ENGRAVE,
                    1, at, 0.0f, 0, List.of());
            say(caster, fail);
            return;
        }
        // The slot is never -1 here, because a -1 already failed as "still".
        number(caster, key(CUT, slot), HeartScar.encode(first, second, third));
        // The next overwrite starts just after this slot; floorMod wraps it back into range.
        number(caster, NEXT, slot + 1);
        // Cutting costs the full price of the sentence.
        DragonCasting.settle(caster, echo + paid);
        DragonCasting.tell(caster, first, second, DragonWord.ENGRAVE,
                6, at, 0.0f, 0, List.of());
        say(caster, "cut", HeartScar.written(first, second, third));
        tell(caster);
    }

    /** Speaks the first written slot that isn't resting, at no cost. */
    public static void cast(ServerPlayer caster) {
        // Dead players and spectators are ignored silently.
        if (!caster.m_6084_() || caster.m_5833_()) return;
        if (!DragonRemains.full(caster)) return;
        int count = count(caster);
        int slot = -1;
        boolean written = false;
        // The loop stops at the first written, non-resting slot; "written" tells "still" apart
        // from "empty".
        for (int i = 0; i < count && slot < 0; i++) {
            if (HeartScar.decode(number(caster, key(CUT, i))) == null) continue;
            written = true;
            if (!still(caster, i)) slot = i;
        }
        if (slot < 0) { say(caster, written ? "still" : "empty"); return; }
        DragonWord[] word = HeartScar.decode(number(caster, key(CUT, slot)));
        // A muted caster can't speak a scar either; the slot stays unspent.
        if (DragonCasting.muted(caster)) { say(caster, "mute"); return; }
        // Free: the cut sentence was paid for when it was cut.
        if (!DragonCasting.castFree(caster, word[0], word[1], word[2])) {
            // A failed cast leaves the slot unspent, so it can be tried again at once.
            say(caster, "no_target"); return;
        }
        // The slot is marked spent only after a successful cast.
        number(caster, key(SPENT, slot), HeartScar.spent(day(caster)));
        tell(caster);
    }

    // ---- telling the client ----

    private static long state(ServerPlayer player) {
        int count = count(player);
        // The hash is seeded with the count, so gaining a slot changes it even while the new slot
        // is empty.
        long hash = count;
        for (int i = 0; i < count; i++) {
            // Both the cut sentence and the resting bit, so either change
            // is noticed.
            hash = hash * 31 + number(player, key(CUT, i)) * 2
                    + (still(player, i) ? 1 : 0);
        }
        return hash;
    }

    private static final Map<UUID, Long> TOLD = new HashMap<>();

    private static void tell(ServerPlayer player) {
        int count = count(player);
        int lit = 0;
        long[] slots = new long[count];
        for (int i = 0; i < count; i++) {
            slots[i] = number(player, key(CUT, i));
            // One resting bit per slot. MOST 4 keeps this well inside an int.
            if (still(player, i)) lit |= 1 << i;
        }
        // The state is recorded as it is when sent, so the tick only re-sends after a later
        // change.
        TOLD.put(player.m_20148_(), state(player));
        ModMessages.sendToPlayer(new DragonPackets.Scar(slots, lit), player);
    }

    /**
     * Mark who is in a fight: the hurt player and the attacking player are
     * both stamped with the current game time.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harm(LivingHurtEvent event) {
        // Lowest priority, so this sees the final amount and whether any earlier handler cancelled
        // the hurt.
        if (event.isCanceled() || event.getAmount() <= 0.0f) return;
        long now = event.getEntity().m_9236_().m_46467_();
        if (event.getEntity() instanceof ServerPlayer hurt) {
            FOUGHT.put(hurt.m_20148_(), now);
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer hit) {
            FOUGHT.put(hit.m_20148_(), now);
        }
    }

    /**
     * Once a second, re-sends the slots to each player whose slot state
     * changed since they were last told. Players never told, with nothing
     * cut in the first slot and without full remains, are skipped.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Runs once a second, on tick multiples of 20.
        if (event.getServer().m_129921_() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // The bare CUT key is slot 0 only.
            boolean has = TOLD.containsKey(player.m_20148_())
                    || number(player, CUT) != 0 || DragonRemains.full(player);
            if (!has) continue;
            Long told = TOLD.get(player.m_20148_());
            if (told == null || told != state(player)) tell(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by UUID; they are dropped here so they don't grow.
        FOUGHT.remove(event.getEntity().m_20148_());
        TOLD.remove(event.getEntity().m_20148_());
    }
}
