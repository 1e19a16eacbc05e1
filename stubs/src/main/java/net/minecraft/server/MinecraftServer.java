// Stand-in for Minecraft's server: only what the mod reaches, its RecipeManager.
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer
{
    private final RecipeManager recipeManager = new RecipeManager();

    /** The server's RecipeManager. */
    public RecipeManager m_129894_()
    {
        return recipeManager;
    }
}
