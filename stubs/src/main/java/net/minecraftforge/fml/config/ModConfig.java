// Stand-in for Forge's mod loader: a config that a mod registered.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String fileName)
{
    public enum Type
    {
        COMMON, CLIENT, SERVER
    }
}
