// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (the client's outgoing packets).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {

    private final Consumer<Packet> connection;

    public ClientPacketListener(Consumer<Packet> connection) {
        this.connection = connection;
    }

    public void send(Packet packet) {
        // Packets go straight to the consumer, not a network connection.
        connection.accept(packet);
    }
}
