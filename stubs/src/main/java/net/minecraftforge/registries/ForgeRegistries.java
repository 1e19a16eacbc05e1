// Stand-in for Forge's registries: only the recipe types.
package net.minecraftforge.registries;

import net.minecraft.world.item.crafting.RecipeType;

public class ForgeRegistries
{
    public static final ForgeRegistry<RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>();
}
