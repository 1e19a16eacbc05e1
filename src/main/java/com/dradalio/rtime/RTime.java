/*
 * Mod entry point: its constructor registers the common config under a fixed file name and
 * subscribes the instance to the Forge event bus.
 */
package com.dradalio.rtime;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * RTime - 配方处理时间缩放模组
 */
@Mod(RTime.MODID)
public class RTime
{
    public static final String MODID = "rtime";
    private static final Logger LOGGER = LogUtils.getLogger();

    public RTime(FMLJavaModLoadingContext context)
    {
        // 注册配置
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC, "gto-rtime.toml");

        // 注册事件总线
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("RTime mod initialized");
    }
}
