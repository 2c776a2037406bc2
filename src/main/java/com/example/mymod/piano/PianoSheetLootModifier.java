/*
 * Adds a piano sheet to generated loot when the context's entity is a server player: PianoSheets
 * gives a percent chance for the queried table's namespace and path, one roll decides, and
 * PianoSheetService picks the piece, possibly none. The codec carries only the standard loot
 * conditions, and its type is registered as piano_sheet through a deferred register that must be
 * attached to the mod bus.
 */
package com.example.mymod.piano;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/** Loot modifier that may add a sheet to loot generated for a player: the
 *  chance per loot table comes from PianoSheets, the piece from the service. */
public final class PianoSheetLootModifier extends LootModifier {

    private static final Codec<PianoSheetLootModifier> CODEC = RecordCodecBuilder.create(inst ->
            codecStart(inst).apply(inst, PianoSheetLootModifier::new));

    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "fantasyweapons");

    static {
        // Runs at class initialization, so the entry exists before register hands TYPES to the mod
        // bus.
        TYPES.register("piano_sheet", () -> CODEC);
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    private PianoSheetLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext ctx) {
        // Without a server player in the context the loot is returned untouched.
        if (!(ctx.m_78953_(LootContextParams.f_81455_) instanceof ServerPlayer player)) {
            return generated;
        }
        ResourceLocation table = ctx.getQueriedLootTableId();
        int chance = PianoSheets.chestPercent(table.m_135827_(), table.m_135815_());
        // The roll yields 0 to 99, so a chance of 30 passes on 30 of 100 rolls and 100 or more
        // always passes; a chance of 0 or less skips the roll entirely.
        if (chance > 0 && ctx.m_230907_().m_188503_(100) < chance) {
            PianoSheetService.chestPiece(player, ctx.m_230907_())
                    .ifPresent(id -> generated.add(PianoSheetItem.forPiece(id)));
        }
        return generated;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
