// Stand-in for Minecraft 1.21.1 (not the real game): the view: at the local player's eyes, turned as the player looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    public Vec3 getPosition() {
        var player = Minecraft.getInstance().player;
        return player == null ? Vec3.ZERO : player.getEyePosition();
    }

    public Quaternionf rotation() {
        var player = Minecraft.getInstance().player;
        float deg = (float) (Math.PI / 180);
        return player == null ? new Quaternionf()
                : new Quaternionf().rotationYXZ((float) Math.PI - player.getYRot() * deg, -player.getXRot() * deg, 0);
    }
}
