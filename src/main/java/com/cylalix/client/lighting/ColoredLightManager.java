package com.cylalix.client.lighting;

import com.cylalix.block.LightPanelBlock;
import com.cylalix.block.RgbTorchBlock;
import com.cylalix.block.RgbWallTorchBlock;
import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DiscoBallBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.FloorPadBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.pyro.PyroType;
import com.cylalix.registry.ModItems;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Coleccion CPU de luces de color cercanas a la camara: antorchas, lamparas, paneles de suelo,
 * bolas de disco, laseres, focos, llamas de pirotecnia y luces en mano. Cada luz guarda su color
 * ya animado por {@link LightAnimator}.
 *
 * <p>Las luces se recogen desde los {@link ColoredLightBlockEntity} rastreados por el cliente y
 * se ordenan por cercania a la camara.</p>
 */
public final class ColoredLightManager {
    public static final int MAX_LIGHTS = 64;
    /** Distancia de seleccion por bloque emisor. */
    private static final double COLLECT_RANGE = 80.0;
    /** Distancia de seleccion por jugador (antorchas en mano). */
    private static final double HANDHELD_RANGE = 48.0;

    private ColoredLightManager() {}

    /** Buffer plano de fuentes de luz, en coordenadas RELATIVAS a la camara (precision float). */
    public static final class Light {
        /**
         * Position is relative to the camera, so float precision holds far from the world origin.
         */
        public float x, y, z, radius, r, g, b, intensity;
        double sortKey;
    }

    /**
     * All 512 entries are allocated once and reused every frame. When the pool is full, add
     * returns null, so callers must null-check before overwriting colour. Candidates past the
     * limit are dropped in collection order, before sorting.
     */
    private static final Light[] POOL = new Light[512];
    private static int count;
    // Estado de animacion reutilizado entre evaluaciones.
    private static final LightAnimator.State STATE = new LightAnimator.State();
    private static final Comparator<Light> BY_DISTANCE = Comparator.comparingDouble(l -> l.sortKey);

    static {
        for (int i = 0; i < POOL.length; i++) POOL[i] = new Light();
    }

    /** Cuantas luces de {@link #get} son validas este frame. */
    public static int count() { return count; }

    /** Luz {@code i} (valida si {@code i < count()}); tratar como solo lectura. */
    public static Light get(int i) { return POOL[i]; }

    /** Recoge las luces del mundo. Llamar una vez por fotograma, con la camara ya posicionada. */
    public static void update(Camera camera, float partialTick) {
        // Reset first so that a missing level or an early return leaves zero valid lights rather
        // than last frame's.
        count = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = camera.getPosition();
        // Game ticks run at 20 per second. For example, tick 100 with partialTick 0.5 gives 5.025
        // s.
        double seconds = (level.getGameTime() + (double) partialTick) / 20.0;
        double rangeSq = COLLECT_RANGE * COLLECT_RANGE;

        for (ColoredLightBlockEntity light : ClientTrackedBlockEntities.lights()) {
            if (light.isRemoved() || light.getLevel() != level) continue;
            Vec3 center = Vec3.atCenterOf(light.getBlockPos());
            if (center.distanceToSqr(cam) > rangeSq) continue;
            // STATE is shared. evaluate overwrites r, g, b and brightness, and add reads those
            // values as the default colour.
            LightAnimator.evaluate(light, seconds, STATE);
            // Las baldosas de suelo aplican ademas su propia animacion.
            if (light instanceof FloorPadBlockEntity pad) {
                // Runs after the base evaluation so the pad animation has the last word on STATE.
                LightAnimator.evaluatePad(pad, seconds, STATE);
            }
            // Color cliente a partir de la misma evaluacion.
            light.clientR = STATE.r;
            light.clientG = STATE.g;
            light.clientB = STATE.b;
            light.clientBrightness = STATE.brightness;

            if (light instanceof LaserBlockEntity laser) {
                // A beam shorter than the maximum minus 0.5 hit something. The spot sits 0.2 back
                // from that hit, in front of the surface.
                SpotlightAnimator.update(laser, seconds, level);
                // Punto de color sobre la superficie donde pega el rayo.
                if (STATE.brightness > 0.01f && laser.clientBeamLength > 0.0f
                        && laser.clientBeamLength < CylaLixConfig.MAX_BEAM_LENGTH.get() - 0.5f) {
                    Vec3 dir = SpotlightAnimator.direction(laser);
                    add(SpotlightAnimator.pivot(laser).add(dir.scale(laser.clientBeamLength - 0.2)),
                            cam, 1.6f, STATE.brightness * 0.7f);
                }
                continue;
            }
            if (light instanceof FloorPadBlockEntity pad) {
                // Solo la baldosa central de cada patron de 3x3 emite.
                BlockPos p = pad.getBlockPos();
                // floorMod keeps negative coordinates in 0..2 (x = -2 gives 1), so exactly one pad
                // per 3x3 cell emits, 0.8 above its centre.
                if (Math.floorMod(p.getX(), 3) == 1 && Math.floorMod(p.getZ(), 3) == 1
                        && STATE.brightness > 0.05f) {
                    add(Vec3.atCenterOf(p).add(0.0, 0.8, 0.0), cam, pad.colorRadius(),
                            STATE.brightness * 0.7f);
                }
                continue;
            }
            if (light instanceof DiscoBallBlockEntity ball) {
                // Una luz por cada punto donde pega un espejo.
                updateDiscoBall(ball, seconds, level);
                if (STATE.brightness <= 0.01f) continue;
                double[] s = ball.clientSpots;
                // Spots are x, y, z triples. A NaN x marks a mirror ray that hit nothing.
                for (int i = 0; i + 2 < s.length; i += 3) {
                    if (Double.isNaN(s[i])) continue;
                    Light l = add(new Vec3(s[i], s[i + 1], s[i + 2]), cam, 1.4f, STATE.brightness);
                    // CYCLE rota el tinte por punto: cada rayo es un color distinto sobre la pista.
                    if (l != null && ball.getColorMode() == ColorMode.CYCLE) {
                        // i steps by 3, so neighbouring spots differ by 0.21 in hue.
                        int rgb = LightColors.hsvToRgb((float) (seconds * 0.1 + i * 0.07), 0.8f, 1.0f);
                        l.r = ((rgb >> 16) & 0xFF) / 255f;
                        l.g = ((rgb >> 8) & 0xFF) / 255f;
                        l.b = (rgb & 0xFF) / 255f;
                    }
                }
                continue;
            }
            if (light instanceof DiscoSpotlightBlockEntity spot) {
                SpotlightAnimator.update(spot, seconds, level);
                if (STATE.brightness <= 0.01f) continue;
                Vec3 pivot = SpotlightAnimator.pivot(spot);
                Vec3 dir = SpotlightAnimator.direction(spot);
                // Destello en la propia cabeza + mas fuerte donde corta el haz (charco proyectado).
                add(pivot.add(dir.scale(0.6)), cam, 2.5f, STATE.brightness * 0.8f);
                if (spot.clientBeamLength > 0.0f && spot.clientBeamLength < CylaLixConfig.MAX_BEAM_LENGTH.get() - 0.5f) {
                    double len = spot.clientBeamLength;
                    // Example: width 10 and length 20 give tan(10°)·20·1.6 + 1.2 ≈ 6.84, capped at
                    // 10.
                    float spotRadius = (float) (Math.tan(Math.toRadians(spot.getBeamWidth())) * len) * 1.6f + 1.2f;
                    Vec3 hit = pivot.add(dir.scale(0.45 + len - 0.35));
                    add(hit, cam, Math.min(spotRadius, 10.0f), STATE.brightness * 1.1f);
                }
                continue;
            }
            if (STATE.brightness <= 0.01f) continue;
            add(emissionPoint(light), cam, light.colorRadius(), STATE.brightness);
        }

        if (CylaLixConfig.HANDHELD_LIGHTS.get()) collectHandheld(mc, level, cam, seconds, partialTick);
        collectFlames(level, cam, seconds);

        // Only the used prefix is sorted, nearest sphere edge first, so a later cap on the count
        // keeps the closest lights.
        if (count > 1) Arrays.sort(POOL, 0, count, BY_DISTANCE);
    }

    /** Angulo de giro (grados) de una bola para un instante. */
    public static float discoBallAngle(DiscoBallBlockEntity ball, double seconds) {
        // 40 grados/segundo a velocidad 1.
        return (float) ((seconds * ball.getSpeed() * 40.0) % 360.0);
    }

    // Raycast de los espejos de la bola, como mucho una vez por tick de juego.
    private static void updateDiscoBall(DiscoBallBlockEntity ball, double seconds, ClientLevel level) {
        long tick = level.getGameTime();
        // At most one raycast pass per game tick, however many frames are drawn.
        if (tick == ball.clientLastRaycast) return;
        ball.clientLastRaycast = tick;

        int n = ball.spots();
        // Resize only when the spot count changes. Every x slot is rewritten below.
        if (ball.clientSpots.length != n * 3) ball.clientSpots = new double[n * 3];

        // Centro de la bola, un poco por debajo del centro del bloque.
        Vec3 c = Vec3.atCenterOf(ball.getBlockPos()).add(0.0, -0.25, 0.0);
        double rot = Math.toRadians(discoBallAngle(ball, seconds));
        for (int i = 0; i < n; i++) {
            // Reparto tipo Fibonacci (angulo aureo) de azimutes y elevaciones.
            double az = rot + i * 2.39996;
            // Elevations spread between -70° and +15°.
            double el = Math.toRadians(-70.0 + 85.0 * ((i * 0.618034) % 1.0));
            Vec3 dir = new Vec3(Math.cos(el) * Math.cos(az), Math.sin(el), Math.cos(el) * Math.sin(az));
            // El rayo arranca fuera de la bola.
            float len = SpotlightAnimator.clip(level, c.add(dir.scale(0.4)), dir, 24.0f);
            // A ray reaching 23.5 of its 24-block limit counts as a miss.
            if (len >= 23.5f) {
                ball.clientSpots[i * 3] = Double.NaN;
            } else {
                // Pulled back 0.15 so the light sits in front of the hit surface.
                Vec3 hit = c.add(dir.scale(0.4 + len - 0.15));
                ball.clientSpots[i * 3] = hit.x;
                ball.clientSpots[i * 3 + 1] = hit.y;
                ball.clientSpots[i * 3 + 2] = hit.z;
            }
        }
    }

    // Cada tobera de llama activa emite dos puntos calidos en el sentido de salida, con parpadeo.
    private static void collectFlames(ClientLevel level, Vec3 cam, double seconds) {
        long time = level.getGameTime();
        for (PyroMachineBlockEntity m : ClientTrackedBlockEntities.pyro()) {
            if (m.isRemoved() || m.getLevel() != level) continue;
            if (m.pyroType() != PyroType.FLAME || !m.isActive(time)) continue;
            Direction f = m.facing();
            for (int k = 0; k < 2; k++) {
                // Two points, 2.0 and 4.6 blocks out along the facing.
                double along = k == 0 ? 2.0 : 4.6;
                Vec3 p = Vec3.atCenterOf(m.getBlockPos()).add(f.getStepX() * along, f.getStepY() * along,
                        f.getStepZ() * along);
                if (p.distanceToSqr(cam) > COLLECT_RANGE * COLLECT_RANGE) continue;
                // Flicker spans 0.6..1.0 at 29 or 36 rad/s. Phase comes from the block position,
                // so machines do not pulse in sync; it is cut to 0..255 so that it doesn't swamp
                // the time term.
                float flicker = 0.8f + 0.2f * (float) Math.sin(seconds * (29 + k * 7)
                        + (m.getBlockPos().hashCode() & 0xFF));
                Light l = add(p, cam, 11.0f, 1.4f * flicker);
                // add copied STATE from the last block light, so the colour must be overwritten
                // here.
                if (l != null) {
                    l.r = 1.0f;
                    l.g = 0.42f + 0.06f * k;
                    l.b = 0.06f;
                }
            }
        }
    }

    /** Punto de emision real (punta de la llama de la antorcha), no el centro del bloque. */
    private static Vec3 emissionPoint(ColoredLightBlockEntity light) {
        BlockState state = light.getBlockState();
        Vec3 c = Vec3.atCenterOf(light.getBlockPos());
        if (state.getBlock() instanceof RgbWallTorchBlock) {
            // Offset 0.27 toward the supporting wall and 0.42 up.
            Direction back = state.getValue(WallTorchBlock.FACING).getOpposite();
            return c.add(back.getStepX() * 0.27, 0.42, back.getStepZ() * 0.27);
        }
        if (state.getBlock() instanceof RgbTorchBlock) return c.add(0.0, 0.15, 0.0);
        if (state.getBlock() instanceof LightPanelBlock) {
            Direction f = state.getValue(LightPanelBlock.FACING);
            // 0.2 against the panel's facing.
            return c.add(f.getStepX() * -0.2, f.getStepY() * -0.2, f.getStepZ() * -0.2);
        }
        return c;
    }

    /** Luz del objeto luminoso en mano, delante del jugador, con color animado local. */
    private static void collectHandheld(Minecraft mc, ClientLevel level, Vec3 cam, double seconds, float partialTick) {
        for (Player p : level.players()) {
            if (p.isSpectator()) continue;
            // Range is measured to the player, not to the light point.
            if (p.distanceToSqr(cam) > HANDHELD_RANGE * HANDHELD_RANGE) continue;
            if (!isLightItem(p.getMainHandItem()) && !isLightItem(p.getOffhandItem())) continue;
            Vec3 pos = p.getEyePosition(partialTick).add(p.getViewVector(partialTick).scale(0.4)).add(0.0, -0.35, 0.0);
            // Each player gets a hue offset of id·0.17, and the hue cycles once every 20 s.
            float hue = (float) ((seconds * 0.05 + p.getId() * 0.17) % 1.0);
            int rgb = LightColors.hsvToRgb(hue, 1.0f, 1.0f);
            Light l = add(pos, cam, 5.0f, 0.6f);
            // Colour is overwritten because add filled it from leftover STATE.
            if (l != null) {
                l.r = ((rgb >> 16) & 0xFF) / 255f;
                l.g = ((rgb >> 8) & 0xFF) / 255f;
                l.b = (rgb & 0xFF) / 255f;
            }
        }
    }

    private static boolean isLightItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item == ModItems.RGB_TORCH.get() || item == ModItems.RGB_LAMP.get()
                || item == ModItems.LIGHT_PANEL.get() || item == ModItems.FLOOR_PAD.get();
    }

    private static Light add(Vec3 worldPos, Vec3 cam, float radius, float intensity) {
        if (count >= POOL.length) return null;
        Light l = POOL[count++];
        l.x = (float) (worldPos.x - cam.x);
        l.y = (float) (worldPos.y - cam.y);
        l.z = (float) (worldPos.z - cam.z);
        l.radius = radius;
        l.r = STATE.r;
        l.g = STATE.g;
        l.b = STATE.b;
        l.intensity = intensity;
        double d = Math.sqrt(l.x * l.x + l.y * l.y + l.z * l.z);
        // Se ordena por distancia al borde de la esfera de la luz, no a su centro.
        l.sortKey = Math.max(0.0, d - radius);
        return l;
    }

    public static void clear() {
        count = 0;
    }
}
