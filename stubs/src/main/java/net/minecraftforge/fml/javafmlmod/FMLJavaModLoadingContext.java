// Stand-in for Forge's mod loader: the context a mod is constructed with, and the host's loading step.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class FMLJavaModLoadingContext
{
    private final EventBus modEventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Path configDir;

    private FMLJavaModLoadingContext(Path configDir)
    {
        this.configDir = configDir;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName)
    {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /**
     * The host's loading step: constructs the @Mod class, registers each @Mod.EventBusSubscriber
     * class on the bus it names, then loads the mod's configs from configDir.
     */
    public static FMLJavaModLoadingContext load(Path configDir, Class<?>... modClasses) throws ReflectiveOperationException, IOException
    {
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(configDir);
        for (Class<?> modClass : modClasses)
        {
            if (modClass.isAnnotationPresent(Mod.class)) modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        }
        for (Class<?> modClass : modClasses)
        {
            Mod.EventBusSubscriber subscriber = modClass.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.modEventBus : MinecraftForge.EVENT_BUS).register(modClass);
        }
        context.loadConfigs();
        return context;
    }

    /** Reads every registered config file again and posts a ModConfigEvent for each on the mod bus. */
    public void loadConfigs() throws IOException
    {
        Files.createDirectories(configDir);
        for (ModConfig config : configs)
        {
            config.spec().load(configDir.resolve(config.fileName()));
            modEventBus.post(new ModConfigEvent());
        }
    }
}
