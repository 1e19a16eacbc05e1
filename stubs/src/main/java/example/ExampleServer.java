// The example start: plays a dedicated server's part for the mod, with the working directory as the game directory.
package example;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradalio.rtime.Config;
import com.dradalio.rtime.RTime;
import com.dradalio.rtime.RecipeEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Runs the mod outside the game. It loads the mod classes with ./config as the config directory,
 * builds fresh recipes from the "recipeId,typeId,ticks" arguments, and hands them to the server's
 * RecipeManager. It posts a server-start event, then a datapack sync as after /reload, and after
 * each prints every recipe's ticks as given next to its cookingTime as it stands.
 */
public class ExampleServer
{
    /** One small recipe: its id, its type and its cooking time in ticks. */
    static class ExampleRecipe implements Recipe<Object>
    {
        private final ResourceLocation id;
        private final RecipeType<?> type;
        int cookingTime;

        ExampleRecipe(ResourceLocation id, RecipeType<?> type, int cookingTime)
        {
            this.id = id;
            this.type = type;
            this.cookingTime = cookingTime;
        }

        @Override
        public RecipeType<?> m_6671_()
        {
            return type;
        }

        @Override
        public ResourceLocation m_6423_()
        {
            return id;
        }
    }

    private static final Map<String, RecipeType<?>> TYPES = new HashMap<>();

    /** Each argument is one recipe: recipeId,typeId,ticks. */
    public static void main(String[] args) throws Exception
    {
        FMLJavaModLoadingContext.load(Path.of("config"), RTime.class, Config.class, RecipeEvents.class);
        MinecraftServer server = new MinecraftServer();

        List<ExampleRecipe> recipes = recipes(args);
        server.m_129894_().replaceRecipes(recipes);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        print("Server started", recipes, args);

        recipes = recipes(args);
        server.m_129894_().replaceRecipes(recipes);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(new PlayerList(server)));
        print("After /reload", recipes, args);
    }

    private static List<ExampleRecipe> recipes(String[] args)
    {
        List<ExampleRecipe> recipes = new ArrayList<>();
        for (String arg : args)
        {
            String[] parts = arg.split(",");
            RecipeType<?> type = TYPES.computeIfAbsent(parts[1], id -> ForgeRegistries.RECIPE_TYPES.register(new ResourceLocation(id), new RecipeType<>(id)));
            recipes.add(new ExampleRecipe(new ResourceLocation(parts[0]), type, Integer.parseInt(parts[2])));
        }
        return recipes;
    }

    private static void print(String title, List<ExampleRecipe> recipes, String[] args)
    {
        System.out.println(title + ":");
        for (int i = 0; i < recipes.size(); i++)
        {
            ExampleRecipe recipe = recipes.get(i);
            System.out.println("  " + recipe.id + " (" + recipe.type + "): " + args[i].split(",")[2] + " -> " + recipe.cookingTime);
        }
    }
}
