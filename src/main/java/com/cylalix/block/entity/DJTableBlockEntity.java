/*
 * Holds a two-deck DJ table's playback state plus crossfader and master volume, saved to NBT and
 * pushed to clients through sync(). Server code changes these values and then calls commit(),
 * which mirrors whether any deck is playing into the block's PLAYING property before syncing.
 * serverTick polls the decks for finished tracks and commits only when one of them changed.
 */
package com.cylalix.block.entity;

import com.cylalix.block.DJTableBlock;
import com.cylalix.dj.DeckState;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Estado da mesa de DJ: dois decks ({@link DeckState} A e B), crossfader e volume master.
 */
public class DJTableBlockEntity extends SyncedBlockEntity {
    public static final int DECKS = 2;

    private final DeckState[] decks = new DeckState[] { new DeckState(), new DeckState() };
    /** Crossfader entre os decks, 0..1. */
    private float crossfader = 0.5F;
    private float master = 0.8F;

    public DJTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DJ_TABLE.get(), pos, state);
    }

    public DeckState deck(int i) {
        // Out-of-range indices are clamped, so deck(-3) returns deck A and deck(5) returns deck B
        // instead of throwing.
        return decks[Mth.clamp(i, 0, 1)];
    }

    public float getCrossfader() {
        return crossfader;
    }

    public float getMaster() {
        return master;
    }

    public void setCrossfader(float v) {
        // NaN resets to the 0.5 default; other values clamp to 0..1, e.g. 1.7 becomes 1.
        this.crossfader = Float.isNaN(v) ? 0.5F : Mth.clamp(v, 0F, 1F);
    }

    public void setMaster(float v) {
        // Same rule as the crossfader, but NaN falls back to 0.8.
        this.master = Float.isNaN(v) ? 0.8F : Mth.clamp(v, 0F, 1F);
    }

    /** Algum dos decks está tocando? */
    public boolean isAnyDeckPlaying() {
        return decks[0].isPlaying() || decks[1].isPlaying();
    }

    /** Confirma e mantém a propriedade de bloco {@code PLAYING} em dia. */
    public void commit() {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            boolean playing = isAnyDeckPlaying();
            // Writes only when the property exists and differs, so a commit does not trigger a
            // block update when nothing changed.
            if (state.hasProperty(DJTableBlock.PLAYING) && state.getValue(DJTableBlock.PLAYING) != playing) {
                level.setBlock(worldPosition, state.setValue(DJTableBlock.PLAYING, playing), Block.UPDATE_ALL);
            }
        }
        sync();
    }

    /** A cada 10 ticks verifica se as faixas dos decks terminaram. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DJTableBlockEntity be) {
        // Runs only on game times divisible by 10, e.g. 20, 30, 40.
        if (level.getGameTime() % 10 != 0) return;
        boolean changed = false;
        for (DeckState d : be.decks) {
            // The non-short-circuit |= still calls tickEnd on deck B after deck A reports a
            // change.
            changed |= d.tickEnd(level.getGameTime());
        }
        if (changed) be.commit();
    }

    /** Caixa de renderização um pouco maior que o bloco. */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(0.5);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("DeckA", decks[0].save());
        tag.put("DeckB", decks[1].save());
        tag.putFloat("Crossfader", crossfader);
        tag.putFloat("Master", master);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        decks[0].load(tag.getCompound("DeckA"));
        decks[1].load(tag.getCompound("DeckB"));
        // Missing keys fall back to the defaults, and saved values pass through the setters, so
        // NaN or out-of-range data is corrected on load.
        setCrossfader(tag.contains("Crossfader") ? tag.getFloat("Crossfader") : 0.5F);
        setMaster(tag.contains("Master") ? tag.getFloat("Master") : 0.8F);
    }
}
