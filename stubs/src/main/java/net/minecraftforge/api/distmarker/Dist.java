// Stand-in for Forge 1.21.1 (not the real loader): the physical side.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
