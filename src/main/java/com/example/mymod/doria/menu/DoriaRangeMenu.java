/*
 * A container menu that adds no item slots and carries the state of a ritual core screen: a
 * context, the core position, an integrity value and, for some contexts, a record with names,
 * inscription, size and status. The buffer constructor decodes this state through readOpening into
 * an Opening record. Every other constructor funnels into the seventeen-argument one, which clamps
 * and null-checks each value. Validity checks and the close hook defer to DoriaRitualManager, and
 * markCommitted stops that hook from running on close. applySanctuaryState and the two setters
 * change the few mutable fields after the menu opens.
 */
package com.example.mymod.doria.menu;

import com.example.mymod.MenuTypeInit;
import com.example.mymod.doria.DoriaRitualManager;
import com.example.mymod.doria.DoriaSanctuarySize;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class DoriaRangeMenu extends AbstractContainerMenu {
    /**
     * readOpening picks the buffer layout from this value: SANCTUARY and RESONANCE select the long
     * layout, PLACEMENT adds one size, and RECALL reads nothing past the common header.
     */
    public enum Context {
        PLACEMENT,
        RECALL,
        SANCTUARY,
        RESONANCE
    }

    /**
     * The long buffer layout is the only one that reads this from the buffer; every other path,
     * and any null argument, ends up as UNVERIFIED.
     */
    public enum CoreStatus {
        PRESENT,
        UNVERIFIED,
        MISSING
    }

    private final Context context;
    private final BlockPos corePos;
    private int displayedIntegrity;
    private final UUID recordId;
    private final UUID menuSessionId;
    private final boolean ownerView;
    private final String ownerName;
    /**
     * Both are replaced by applySanctuaryState and are never null, because null arguments become
     * empty strings.
     */
    private String sanctuaryName;
    private String inscription;
    private final long createdAt;
    private boolean boundaryPreview;
    private final CoreStatus coreStatus;
    private final int remoteRecallBlockedTicks;
    /**
     * Changed after construction through setTrackingActive; only the long buffer layout sends a
     * starting value.
     */
    private boolean trackingActive;
    /**
     * The main constructor overwrites this initializer and substitutes MEDIUM for null, so the
     * field is never null.
     */
    private DoriaSanctuarySize selectedSize = DoriaSanctuarySize.MEDIUM;
    /**
     * Set by markCommitted and never cleared; while it is true, closing skips
     * DoriaRitualManager.onMenuClosed.
     */
    private boolean committed;

    /**
     * Used when the menu is built from a buffer. readOpening must read the bytes in the same order
     * the writer wrote them, and the private constructor then unpacks the resulting record.
     */
    public DoriaRangeMenu(int id, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(id, playerInventory, readOpening(extraData));
    }

    private DoriaRangeMenu(int id, Inventory playerInventory, Opening opening) {
        this(
                id,
                playerInventory,
                opening.context(),
                opening.corePos(),
                opening.integrity(),
                opening.recordId(),
                opening.menuSessionId(),
                opening.ownerView(),
                opening.ownerName(),
                opening.sanctuaryName(),
                opening.inscription(),
                opening.size(),
                opening.createdAt(),
                opening.boundaryPreview(),
                opening.coreStatus(),
                opening.remoteRecallBlockedTicks(),
                opening.trackingActive()
        );
    }

    /**
     * Shortest form: both the record id and the session id become new UUID(0L, 0L), and the next
     * constructor supplies the other defaults.
     */
    public DoriaRangeMenu(int id, Inventory playerInventory, Context context, BlockPos corePos,
            int displayedIntegrity) {
        this(id, playerInventory, context, corePos, displayedIntegrity, new UUID(0L, 0L));
    }

    /**
     * Fills the record fields with defaults: not an owner view, empty owner name, sanctuary name
     * and inscription, MEDIUM size, createdAt 0 and no boundary preview.
     */
    public DoriaRangeMenu(int id, Inventory playerInventory, Context context, BlockPos corePos,
            int displayedIntegrity, UUID menuSessionId) {
        this(
                id,
                playerInventory,
                context,
                corePos,
                displayedIntegrity,
                new UUID(0L, 0L),
                menuSessionId,
                false,
                "",
                "",
                "",
                DoriaSanctuarySize.MEDIUM,
                0L,
                false
        );
    }

    /**
     * Adds the status defaults: UNVERIFIED, zero blocked ticks and tracking off.
     */
    public DoriaRangeMenu(int id, Inventory playerInventory, Context context, BlockPos corePos,
            int displayedIntegrity, UUID recordId, UUID menuSessionId, boolean ownerView,
            String ownerName, String sanctuaryName, String inscription,
            DoriaSanctuarySize selectedSize, long createdAt, boolean boundaryPreview) {
        this(
                id,
                playerInventory,
                context,
                corePos,
                displayedIntegrity,
                recordId,
                menuSessionId,
                ownerView,
                ownerName,
                sanctuaryName,
                inscription,
                selectedSize,
                createdAt,
                boundaryPreview,
                CoreStatus.UNVERIFIED,
                0,
                false
        );
    }

    /**
     * Normalises every argument. Negative integrity, createdAt and blocked ticks clamp to 0, so an
     * integrity of -5 is stored as 0. Null UUIDs become new UUID(0L, 0L), null strings become
     * empty, a null size becomes MEDIUM and a null status becomes UNVERIFIED.
     */
    public DoriaRangeMenu(int id, Inventory playerInventory, Context context, BlockPos corePos,
            int displayedIntegrity, UUID recordId, UUID menuSessionId, boolean ownerView,
            String ownerName, String sanctuaryName, String inscription,
            DoriaSanctuarySize selectedSize, long createdAt, boolean boundaryPreview,
            CoreStatus coreStatus, int remoteRecallBlockedTicks, boolean trackingActive) {
        super(MenuTypeInit.DORIA_RANGE_MENU.get(), id);
        this.context = context;
        this.corePos = corePos.m_7949_();
        this.displayedIntegrity = Math.max(0, displayedIntegrity);
        this.recordId = recordId == null ? new UUID(0L, 0L) : recordId;
        this.menuSessionId = menuSessionId == null ? new UUID(0L, 0L) : menuSessionId;
        this.ownerView = ownerView;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.sanctuaryName = sanctuaryName == null ? "" : sanctuaryName;
        this.inscription = inscription == null ? "" : inscription;
        this.selectedSize = selectedSize == null ? DoriaSanctuarySize.MEDIUM : selectedSize;
        this.createdAt = Math.max(0L, createdAt);
        this.boundaryPreview = boundaryPreview;
        this.coreStatus = coreStatus == null ? CoreStatus.UNVERIFIED : coreStatus;
        this.remoteRecallBlockedTicks = Math.max(0, remoteRecallBlockedTicks);
        this.trackingActive = trackingActive;
    }

    /**
     * Validity is decided entirely by DoriaRitualManager.isMenuValid for this player and this
     * menu.
     */
    @Override
    public boolean m_6875_(Player player) {
        return DoriaRitualManager.isMenuValid(player, this);
    }

    /**
     * No slots exist to move, so every index yields ItemStack.f_41583_.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * The superclass handler runs first. DoriaRitualManager.onMenuClosed is then called only when
     * the level's f_46443_ flag is false and markCommitted has not been called, so a committed
     * menu closes without that call.
     */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_ && !committed) {
            DoriaRitualManager.onMenuClosed(player, this);
        }
    }

    public Context context() {
        return context;
    }

    public BlockPos corePos() {
        return corePos;
    }

    public int displayedIntegrity() {
        return displayedIntegrity;
    }

    public UUID recordId() {
        return recordId;
    }

    public UUID menuSessionId() {
        return menuSessionId;
    }

    public boolean ownerView() {
        return ownerView;
    }

    public String ownerName() {
        return ownerName;
    }

    public String sanctuaryName() {
        return sanctuaryName;
    }

    public String inscription() {
        return inscription;
    }

    public long createdAt() {
        return createdAt;
    }

    public boolean boundaryPreview() {
        return boundaryPreview;
    }

    public CoreStatus coreStatus() {
        return coreStatus;
    }

    public int remoteRecallBlockedTicks() {
        return remoteRecallBlockedTicks;
    }

    public boolean trackingActive() {
        return trackingActive;
    }

    public void setTrackingActive(boolean trackingActive) {
        this.trackingActive = trackingActive;
    }

    public DoriaSanctuarySize selectedSize() {
        return selectedSize;
    }

    /**
     * A null size is ignored and the previous selection is kept.
     */
    public void setSelectedSize(DoriaSanctuarySize selectedSize) {
        if (selectedSize != null) {
            this.selectedSize = selectedSize;
        }
    }

    /**
     * Refreshes the mutable sanctuary fields in one call, using the constructor's rules: integrity
     * below 0 becomes 0 and null strings become empty. A null size leaves the current size
     * unchanged rather than resetting it to MEDIUM.
     */
    public void applySanctuaryState(
            int integrity,
            String sanctuaryName,
            String inscription,
            DoriaSanctuarySize selectedSize,
            boolean boundaryPreview
    ) {
        this.displayedIntegrity = Math.max(0, integrity);
        this.sanctuaryName = sanctuaryName == null ? "" : sanctuaryName;
        this.inscription = inscription == null ? "" : inscription;
        if (selectedSize != null) {
            this.selectedSize = selectedSize;
        }
        this.boundaryPreview = boundaryPreview;
    }

    /**
     * Once set, the flag is never cleared, so every later close of this instance skips
     * onMenuClosed.
     */
    public void markCommitted() {
        committed = true;
    }

    // Sanctuary and resonance openings carry the full record; placement only adds the size.
    private static Opening readOpening(FriendlyByteBuf extraData) {
        // Every layout starts with context, core position, integrity and session id. A writer must
        // emit them in exactly this order, or every later field is misread.
        Context nextContext = extraData.m_130066_(Context.class);
        BlockPos nextCorePos = extraData.m_130135_();
        int nextIntegrity = extraData.m_130242_();
        UUID nextMenuSessionId = extraData.m_130259_();
        if (nextContext == Context.SANCTUARY || nextContext == Context.RESONANCE) {
            // In the long layout the record id follows the session id in the buffer, although the
            // constructor lists it first. After it come owner view, then owner name, sanctuary
            // name and inscription (read with arguments 64, 64 and 96), then size, createdAt,
            // preview, core status, blocked ticks and the tracking flag.
            return new Opening(
                    nextContext,
                    nextCorePos,
                    nextIntegrity,
                    extraData.m_130259_(),
                    nextMenuSessionId,
                    extraData.readBoolean(),
                    extraData.m_130136_(64),
                    extraData.m_130136_(64),
                    extraData.m_130136_(96),
                    extraData.m_130066_(DoriaSanctuarySize.class),
                    extraData.m_130258_(),
                    extraData.readBoolean(),
                    extraData.m_130066_(CoreStatus.class),
                    extraData.m_130242_(),
                    extraData.readBoolean()
            );
        }

        // RECALL sends nothing more, so its size defaults to MEDIUM.
        DoriaSanctuarySize nextSize = nextContext == Context.PLACEMENT
                ? extraData.m_130066_(DoriaSanctuarySize.class)
                : DoriaSanctuarySize.MEDIUM;
        // The short layout uses the twelve-argument Opening constructor, which fills in
        // UNVERIFIED, zero blocked ticks and tracking off.
        return new Opening(
                nextContext,
                nextCorePos,
                nextIntegrity,
                new UUID(0L, 0L),
                nextMenuSessionId,
                false,
                "",
                "",
                "",
                nextSize,
                0L,
                false
        );
    }

    /**
     * Carries values from readOpening to the private constructor and does no clamping or null
     * checks of its own; the main menu constructor does those.
     */
    private record Opening(
            Context context,
            BlockPos corePos,
            int integrity,
            UUID recordId,
            UUID menuSessionId,
            boolean ownerView,
            String ownerName,
            String sanctuaryName,
            String inscription,
            DoriaSanctuarySize size,
            long createdAt,
            boolean boundaryPreview,
            CoreStatus coreStatus,
            int remoteRecallBlockedTicks,
            boolean trackingActive
    ) {
        private Opening(Context context, BlockPos corePos, int integrity, UUID recordId,
                UUID menuSessionId, boolean ownerView, String ownerName,
                String sanctuaryName, String inscription,
                DoriaSanctuarySize size, long createdAt, boolean boundaryPreview) {
            this(
                    context,
                    corePos,
                    integrity,
                    recordId,
                    menuSessionId,
                    ownerView,
                    ownerName,
                    sanctuaryName,
                    inscription,
                    size,
                    createdAt,
                    boundaryPreview,
                    CoreStatus.UNVERIFIED,
                    0,
                    false
            );
        }
    }
}
