// Stand-in for Minecraft 1.21.1 (not the real game): a client particle with position, motion, age and block collision, ticked by the engine.
package net.minecraft.client.particle;

import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the particle each tick by its motion under gravity and friction, with block collision, and
 * marks it removed once its age passes its lifetime.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected boolean onGround;
    protected boolean hasPhysics = true;
    private boolean removed;
    private boolean stoppedByCollision;
    protected float bbWidth = 0.6F, bbHeight = 1.8F;
    protected int age, lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected float roll, oRoll;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // The given motion is kept as it is, while the game first adds a random spread and a small
        // upward push.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public void move(double dx, double dy, double dz) {
        if (stoppedByCollision) return;
        double ox = dx, oy = dy, oz = dz;
        if (hasPhysics && (dx != 0 || dy != 0 || dz != 0) && dx * dx + dy * dy + dz * dz < 100 * 100) {
            Vec3 v = Entity.collideBoundingBox(null, new Vec3(dx, dy, dz), bb, level, List.of());
            dx = v.x;
            dy = v.y;
            dz = v.z;
        }
        if (dx != 0 || dy != 0 || dz != 0) {
            setBoundingBox(bb.move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(oy) >= 1e-5 && Math.abs(dy) < 1e-5) stoppedByCollision = true;
        onGround = oy != dy && oy < 0;
        if (ox != dx) xd = 0;
        if (oz != dz) zd = 0;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected void setSize(float width, float height) {
        if (width == bbWidth && height == bbHeight) return;
        bbWidth = width;
        bbHeight = height;
        double cx = (bb.minX + bb.maxX) / 2, cz = (bb.minZ + bb.maxZ) / 2;
        setBoundingBox(new AABB(cx - width / 2, bb.minY, cz - width / 2, cx + width / 2, bb.minY + height, cz + width / 2));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected void setLocationFromBoundingbox() {
        x = (bb.minX + bb.maxX) / 2;
        y = bb.minY;
        z = (bb.minZ + bb.maxZ) / 2;
    }

    /** Packed block and sky light at the particle. */
    protected int getLightColor(float partialTick) {
        // The game gives 0 light where the chunk at this position is not loaded, but this stub
        // always reads the level's brightness.
        BlockPos pos = BlockPos.containing(x, y, z);
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public abstract ParticleRenderType getRenderType();
}
