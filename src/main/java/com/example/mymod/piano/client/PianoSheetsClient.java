package com.example.mymod.piano.client;

import com.example.mymod.piano.PianoScore;
import com.example.mymod.piano.PianoSheets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The sheet-music pieces this client knows, as synced from the server. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoSheetsClient {
    /**
     * Replaced wholesale and never changed in place, so a set returned by knownIds stays a fixed
     * snapshot that PianoRadio compares against.
     */
    private static Set<String> known = Set.of();

    private PianoSheetsClient() {}

    public static boolean known(String pieceId) {
        return pieceId != null && known.contains(pieceId);
    }

    public static Set<String> knownIds() {
        return known;
    }

    /** Whole-set replacement from the server. */
    public static void sync(Collection<String> ids) {
        Set<String> old = known;
        // Keeps the server's order, drops duplicates and cannot be changed by callers.
        known = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
        // Only a removal stops autoplay. Additions alone, including the first sync after an empty
        // set, do not.
        if (!known.containsAll(old)) {
            // A piece was removed: stop local autoplay.
            PianoClient.stopLocalAuto();
        }
    }

    /** A sheet was just learned: show a toast, play a rising chord on the
     *  piece's tonic and queue the piece on the radio. */
    public static void learned(String pieceId, PianoSheets.Source source) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing without a local player or for a piece PianoScore does not have.
        if (mc.f_91074_ == null || PianoScore.get(pieceId) == null) {
            return;
        }
        mc.m_91300_().m_94922_(new PianoSheetToast(pieceId));
        // Folds the tonic into 60..71: tonic 50 gives 60 + floorMod(-10, 12) = 62.
        int root = 60 + Math.floorMod(PianoScore.get(pieceId).tonic - 60, 12);
        // Octave below, fifth below, root, major third, fifth and octave: root 62 gives 50, 57,
        // 62, 66, 69, 74.
        int[] chord = {root - 12, root - 5, root, root + 4, root + 7, root + 12};
        for (int i = 0; i < chord.length; i++) {
            // Each note a little louder and 70 ms after the previous one.
            PianoClient.chorusLater(mc.f_91074_.m_19879_(), chord[i],
                    0.32f + i * 0.04f, 2.4f, i * 70);
        }
        PianoRadio.fresh(pieceId);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing is known after logging out until the next sync.
        known = Set.of();
    }
}
