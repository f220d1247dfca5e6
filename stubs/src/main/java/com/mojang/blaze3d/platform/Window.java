// Stand-in for Minecraft 1.21.1 (not the real game): a fixed 1920x1080 window at GUI scale 2 (960x540 scaled).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 1920, height = 1080;
    private final double guiScale = 2;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
