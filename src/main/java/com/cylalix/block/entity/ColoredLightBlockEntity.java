package com.cylalix.block.entity;

import com.cylalix.block.LightBlockHelper;
import com.cylalix.block.LightPanelBlock;
import com.cylalix.block.RgbTorchBlock;
import com.cylalix.block.RgbWallTorchBlock;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightType;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Estado compartilhado por todas as famílias de luz: ligada/desligada, cor RGB, intensidade (%),
 * modo de cor e velocidade. O nível de luz vanilla é gravado na propriedade de bloco de
 * {@link LightBlockHelper}.
 *
 * <p>O servidor altera os valores e {@link #commit()} os sincroniza com os clientes, que apenas
 * renderizam.
 */
public class ColoredLightBlockEntity extends SyncedBlockEntity {
    /**
     * Defaults for a new light: on, blue 0x2050FF, 80% intensity, fixed colour, speed 1.0.
     */
    private boolean on = true;
    private int color = LightColors.BLUE;
    private int intensity = 80;
    private ColorMode colorMode = ColorMode.FIXED;
    private float speed = 1.0F;
    /** Número e variante da luz. */
    private int number;
    private int variant;

    /** Estado visual atual no cliente (o servidor não o utiliza): {@code r/g/b} 0..1 e
        {@code brightness} 0..1. */
    public float clientR = 1, clientG = 1, clientB = 1, clientBrightness = 0;

    public ColoredLightBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.COLORED_LIGHT.get(), pos, state);
    }

    protected ColoredLightBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- Leitura (seguro no cliente) -------------------------------------------------------

    public boolean isOn() {
        return on;
    }

    public int getColor() {
        return color;
    }

    public int getIntensity() {
        return intensity;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public float getSpeed() {
        return speed;
    }

    public int getNumber() {
        return number;
    }

    public int getVariant() {
        return variant;
    }

    public void setNumber(int n) {
        // Range 0..999. Out-of-range input is clamped, not rejected.
        this.number = Mth.clamp(n, 0, LightConfig.MAX_NUMBER);
    }

    public void setVariant(int v) {
        // Range 0..16. DiscoBallBlockEntity narrows this further to 4..16 spots.
        this.variant = Mth.clamp(v, 0, LightConfig.MAX_VARIANT);
    }

    /** Família visual/tipo de energia derivada do bloco para esta entidade. */
    public LightType lightType() {
        Block b = getBlockState().getBlock();
        // Standing and wall torches share TORCH. Any block that is neither torch nor panel falls
        // back to LAMP.
        if (b instanceof RgbTorchBlock || b instanceof RgbWallTorchBlock)
            return LightType.TORCH;
        if (b instanceof LightPanelBlock)
            return LightType.PANEL;
        return LightType.LAMP;
    }

    // ---- Setters (server-authoritative) ----------------------------------------------------

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setColor(int color) {
        // Keeps only the low 24 bits, dropping alpha: 0xFF112233 becomes 0x112233.
        this.color = color & 0xFFFFFF;
    }

    public void setIntensity(int intensity) {
        this.intensity = Mth.clamp(intensity, LightConfig.MIN_INTENSITY, LightConfig.MAX_INTENSITY);
    }

    public void setColorMode(ColorMode mode) {
        // Null falls back to FIXED.
        this.colorMode = mode == null ? ColorMode.FIXED : mode;
    }

    public void setSpeed(float speed) {
        // NaN is mapped to 1.0 explicitly, since clamping would pass it through. Otherwise
        // 0.05..4.0.
        this.speed = Float.isNaN(speed) ? 1.0F
                : Mth.clamp(speed, LightConfig.MIN_SPEED, LightConfig.MAX_SPEED);
    }

    /** Nível de luz real do bloco, linearizado pelo limite vanilla configurado. */
    public int vanillaLightLevel() {
        int max = CylaLixConfig.VANILLA_LIGHT_MAX.get();
        // Off, zero intensity, or a configured max of 0 or less all emit nothing.
        if (!on || intensity <= 0 || max <= 0)
            return 0;
        // Example with max 15: 80% gives 12. 3% gives 0.45, which rounds to 0 but is raised to 1
        // so a lit light always emits.
        return Mth.clamp(Math.round(intensity * max / 100f), 1, max);
    }

    /** Raio da contribuição de cor em blocos para esta intensidade (3..12). */
    public float colorRadius() {
        // 0% gives 3 blocks, 50% gives 7.5, 100% gives 12.
        return 3.0F
                + (intensity / 100f) * 9.0F;
    }

    /** Aplica estado ao mundo (nível de luz do bloco) e propaga ao cliente. */
    public void commit() {
        // Only the server writes the block state; sync() runs on either side.
        if (level != null && !level.isClientSide) {
            LightBlockHelper.updateLightState(level, worldPosition, vanillaLightLevel());
        }
        sync();
    }

    /** Ao carregar no servidor, agenda uma verificação que corrige o nível de luz do estado do
        bloco caso ele difira do valor calculado a partir dos dados salvos. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Deferred to the server task queue. By the time it runs the entity may be removed or
            // replaced, hence the identity check.
            server.getServer().execute(() -> {
                if (!isRemoved() && level.getBlockEntity(worldPosition) == this
                        && LightBlockHelper.lightEmission(getBlockState()) != vanillaLightLevel()) {
                    LightBlockHelper.updateLightState(level, worldPosition, vanillaLightLevel());
                }
            });
        }
    }

    /** Aplica uma configuração de luz e a confirma. */
    public void applyConfig(LightConfig config) {
        config.applyTo(this);
        commit();
    }

    // ---- Persistência ----------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag lightTag = new CompoundTag();
        lightTag.putBoolean("On", on);
        lightTag.putInt("Color", color);
        lightTag.putInt("Intensity", intensity);
        // Saved by ordinal, so reordering ColorMode changes what existing saves load as.
        lightTag.putInt("ColorMode", colorMode.ordinal());
        lightTag.putFloat("Speed", speed);
        lightTag.putInt("Number", number);
        lightTag.putInt("Variant", variant);
        tag.put("Light", lightTag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Light")) {
            CompoundTag lightTag = tag.getCompound("Light");
            // Loaded values go through the setters, so bad saved data is clamped. Without a
            // "Light" tag the defaults stay.
            on = lightTag.getBoolean("On");
            setColor(lightTag.getInt("Color"));
            setIntensity(lightTag.getInt("Intensity"));
            setColorMode(ColorMode.byId(lightTag.getInt("ColorMode")));
            // A missing Speed would read as 0 and clamp to 0.05, so it defaults to 1.0 instead.
            setSpeed(lightTag.contains("Speed") ? lightTag.getFloat("Speed") : 1.0F);
            setNumber(lightTag.getInt("Number"));
            setVariant(lightTag.getInt("Variant"));
        }
    }
}
