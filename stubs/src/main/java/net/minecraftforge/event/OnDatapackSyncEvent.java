// Stand-in for Forge: posted on the Forge bus when datapacks are synced, as after a /reload.
package net.minecraftforge.event;

import net.minecraft.server.players.PlayerList;

public class OnDatapackSyncEvent
{
    private final PlayerList playerList;

    public OnDatapackSyncEvent(PlayerList playerList)
    {
        this.playerList = playerList;
    }

    public PlayerList getPlayerList()
    {
        return playerList;
    }
}
