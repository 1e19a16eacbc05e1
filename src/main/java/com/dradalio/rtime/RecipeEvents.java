/*
 * Calls RecipeTimeScaler.scaleCookingTimes once the server has started and again on each datapack
 * sync.
 */
package com.dradalio.rtime;

import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 事件监听器 - 在服务器启动和数据包同步时处理配方
 */
@Mod.EventBusSubscriber(modid = RTime.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RecipeEvents {

    /**
     * 服务器启动时处理配方
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStarted(ServerStartedEvent event) {
        // HIGHEST priority runs this before other listeners of this event.
        RecipeTimeScaler.scaleCookingTimes(event.getServer().m_129894_());
    }

    /**
     * 数据包同步时处理配方
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // This event does not pass a server directly, so the server is reached through the player
        // list.
        RecipeTimeScaler.scaleCookingTimes(event.getPlayerList().m_7873_().m_129894_());
    }
}
