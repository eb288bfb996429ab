// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (a player's outgoing packets).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final Consumer<Packet> connection;

    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet> connection) {
        this.connection = connection;
        player.connection = this;
    }

    public void send(Packet packet) {
        connection.accept(packet);
    }
}
