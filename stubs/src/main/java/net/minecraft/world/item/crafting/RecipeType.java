// Stand-in for Minecraft's recipe type: named by its id.
package net.minecraft.world.item.crafting;

public class RecipeType<T>
{
    private final String id;

    public RecipeType(String id)
    {
        this.id = id;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
