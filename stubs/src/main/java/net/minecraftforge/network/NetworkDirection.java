// Stand-in for Forge 1.21.1 (not the real loader): which side a play message goes to.
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
