package com.cylalix.light;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.config.CylaLixConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Gestion de grupos de luces: el ambito es un cubo de {@code ±range} en x/y/z
 * alrededor del controlador, parametrizado por {@link CylaLixConfig#CONTROL_RADIUS}.
 * Las operaciones se aplican a todo el grupo o solo a las luces de un tipo.
 */
public final class LightGroupService {

    private LightGroupService() {}

    /** Rango actual de control (configurable). */
    public static int range() {
        return CylaLixConfig.CONTROL_RADIUS.get();
    }

    /** True si {@code pos} cae dentro del cubo del controlador. */
    public static boolean inArea(BlockPos center, BlockPos pos, int range) {
        // Inclusive on every axis, so range 16 gives a cube 33 blocks wide.
        return Math.abs(pos.getX() - center.getX()) <= range
                && Math.abs(pos.getY() - center.getY()) <= range
                && Math.abs(pos.getZ() - center.getZ()) <= range;
    }

    /**
     * Devuelve todos los block entities del tipo pedido en el cubo alrededor del
     * controlador. Solo recorre chunks ya cargados (no fuerza su carga).
     */
    public static <T extends BlockEntity> List<T> findInArea(Level level, BlockPos center, int range,
                                                            Class<T> type) {
        List<T> result = new ArrayList<>();
        // Chunk bounds come from the cube's edges. For example, center x 10 with range 16 covers
        // blocks -6..26, which is chunks -1..1.
        int minCx = SectionPos.blockToSectionCoord(center.getX() - range);
        int maxCx = SectionPos.blockToSectionCoord(center.getX() + range);
        int minCz = SectionPos.blockToSectionCoord(center.getZ() - range);
        int maxCz = SectionPos.blockToSectionCoord(center.getZ() + range);
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // getChunkNow returns null for chunks that are not loaded; those are skipped
                // without loading, so their lights are left out.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Positions are rechecked because the chunks reach beyond the cube. Removed
                    // block entities are skipped.
                    if (type.isInstance(be) && !be.isRemoved() && inArea(center, be.getBlockPos(), range)) {
                        result.add(type.cast(be));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Todas las luces del grupo (en el rango) de cualquier tipo.
     *
     * @return la lista de BE ya cargadas dentro del rango
     */
    public static List<ColoredLightBlockEntity> findLights(Level level, BlockPos center, int range) {
        return findInArea(level, center, range, ColoredLightBlockEntity.class);
    }

    /**
     * Luces del grupo filtradas por tipo: el resultado de
     * {@link #findLights(Level, BlockPos, int)} sin las luces de otros tipos.
     *
     * @param type tipo exacto de luz a devolver
     * @return la lista filtrada de BE ya cargadas
     */
    public static List<ColoredLightBlockEntity> findLights(Level level, BlockPos center, int range,
                                                           LightType type) {
        List<ColoredLightBlockEntity> all = findLights(level, center, range);
        // findInArea returns a new list, so filtering it in place is fine.
        all.removeIf(l -> l.lightType() != type);
        return all;
    }

    /** Aplica un ambiente a todo el grupo. @return numero de luces tocadas */
    public static int applyAmbient(Level level, BlockPos center, AmbientMode mode, LightConfig custom) {
        return forEach(findLights(level, center, range()), light -> mode.apply(light, custom));
    }

    /** Enciende/apaga todo el grupo. @return numero de luces tocadas */
    public static int setAllOn(Level level, BlockPos center, boolean on) {
        return forEach(findLights(level, center, range()), light -> light.setOn(on));
    }

    /** Aplica un estilo solo a las luces de un tipo concreto. */
    public static int applyToType(Level level, BlockPos center, LightType type, LightConfig config) {
        return forEach(findLights(level, center, range(), type), config::applyTo);
    }

    /** Enciende/apaga solo las luces de un tipo concreto. */
    public static int setTypeOn(Level level, BlockPos center, LightType type, boolean on) {
        return forEach(findLights(level, center, range(), type), light -> light.setOn(on));
    }

    private static int forEach(List<ColoredLightBlockEntity> lights, Consumer<ColoredLightBlockEntity> action) {
        for (ColoredLightBlockEntity light : lights) {
            action.accept(light);
            // Commits each light right after its change.
            light.commit();
        }
        // Counts every light the action ran on, even if its state did not change.
        return lights.size();
    }

    /**
     * Numera, por tipo, las luces del rango sin numero (&lt;= 0) o con un numero
     * repetido, usando el primer hueco libre hasta {@link LightConfig#MAX_NUMBER}.
     *
     * @return numero de luces renumeradas
     */
    public static int ensureNumbers(Level level, BlockPos center) {
        int changed = 0;
        List<ColoredLightBlockEntity> all = findLights(level, center, range());
        // Estable y determinista: 1,2,3… en orden de numero y, a igualdad, de posicion.
        all.sort(Comparator.comparingInt((ColoredLightBlockEntity l)
                -> l.getNumber() <= 0 ? Integer.MAX_VALUE : l.getNumber())
                .thenComparingLong(l -> l.getBlockPos().asLong()));
        // Numeracion independiente por tipo: cada familia de luz tiene su propio 1, 2, 3…
        for (LightType type : LightType.values()) {
            Set<Integer> used = new HashSet<>();
            List<ColoredLightBlockEntity> pending = new ArrayList<>();
            for (ColoredLightBlockEntity l : all) {
                if (l.lightType() != type) {
                    continue;
                }
                // add returns false for a repeated number, so later duplicates fall through to
                // pending.
                if (l.getNumber() > 0 && used.add(l.getNumber())) {
                    continue;
                }
                pending.add(l);
            }
            int next = 1;
            for (ColoredLightBlockEntity l : pending) {
                while (used.contains(next)) {
                    next++;
                }
                // Past 999, the remaining lights of this type keep their number. The break ends
                // only this type's loop.
                if (next > LightConfig.MAX_NUMBER) {
                    break;
                }
                l.setNumber(next);
                used.add(next);
                l.sync();
                changed++;
            }
        }
        return changed;
    }

    /**
     * Renumera una luz del grupo con semantica de intercambio: si otra luz del
     * mismo tipo ya usaba ese numero, le cede el numero anterior de la luz movida
     * (o un hueco libre si la movida no tenia numero).
     *
     * @return la luz intercambiada, o null si no hubo intercambio
     */
    public static ColoredLightBlockEntity renumber(Level level, BlockPos center,
                                                   ColoredLightBlockEntity target, int newNumber) {
        // Clamped to 1..999; for example, 0 becomes 1 and 1500 becomes 999.
        int n = Math.max(1, Math.min(newNumber, LightConfig.MAX_NUMBER));
        int old = target.getNumber();
        if (old == n) {
            return null;
        }
        ColoredLightBlockEntity other = null;
        // Only the first loaded light of the same type holding n is swapped.
        for (ColoredLightBlockEntity l : findLights(level, center, range(), target.lightType())) {
            if (l != target && l.getNumber() == n) {
                other = l;
                break;
            }
        }
        // The target is set before the other light, so ensureNumbers sees the target already
        // holding n.
        target.setNumber(n);
        target.sync();
        if (other != null) {
            // A negative old number is stored as 0, so the other light counts as unnumbered.
            other.setNumber(old > 0 ? old : 0);
            other.sync();
            if (old <= 0) {
                // La movida no tenia numero: la otra queda sin numero y recibe un hueco libre.
                ensureNumbers(level, center);
            }
        }
        return other;
    }
}
