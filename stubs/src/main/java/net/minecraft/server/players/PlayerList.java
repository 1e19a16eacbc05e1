// Stand-in for Minecraft's player list: only the way back to its server.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;

public class PlayerList
{
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server)
    {
        this.server = server;
    }

    /** The server this list belongs to. */
    public MinecraftServer m_7873_()
    {
        return server;
    }
}
