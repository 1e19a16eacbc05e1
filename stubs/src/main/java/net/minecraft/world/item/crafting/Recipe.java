// Stand-in for Minecraft's recipe interface.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface Recipe<C>
{
    /** The recipe's type. */
    RecipeType<?> m_6671_();

    /** The recipe's id. */
    ResourceLocation m_6423_();
}
