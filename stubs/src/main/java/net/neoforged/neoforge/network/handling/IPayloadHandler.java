// Stand-in for NeoForge 1.21.1 (not the real loader): handles a received payload (on the main thread).
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
