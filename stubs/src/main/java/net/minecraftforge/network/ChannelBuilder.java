// Stand-in for Forge 1.21.1 (not the real loader): builds a channel (one process, so both ends share the protocol version).
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

public final class ChannelBuilder {
    private ChannelBuilder() {}

    public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(); }

    public ChannelBuilder networkProtocolVersion(int version) { return this; }

    public SimpleChannel simpleChannel() { return new SimpleChannel(); }
}
