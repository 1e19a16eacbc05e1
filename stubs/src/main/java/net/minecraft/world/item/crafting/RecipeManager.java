// Stand-in for Minecraft's recipe manager: holds the recipes of the loaded datapacks.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

public class RecipeManager
{
    private Collection<Recipe<?>> recipes = List.of();

    /** All recipes. */
    public Collection<Recipe<?>> m_44051_()
    {
        return recipes;
    }

    /** The host's side: a datapack load or /reload hands the manager its recipes. */
    public void replaceRecipes(Collection<? extends Recipe<?>> recipes)
    {
        this.recipes = List.copyOf(recipes);
    }
}
