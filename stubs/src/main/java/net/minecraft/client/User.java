// Stand-in for Minecraft 1.21.1 (not the real game): the signed-in user.
package net.minecraft.client;

public record User(String name) {
    public String getName() {
        return name;
    }
}
