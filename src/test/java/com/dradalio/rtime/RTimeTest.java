/*
 * Tests for the recipe time mod, each run through the host's steps in order: load() writes an
 * optional TOML file into a fresh config folder and runs the loading step, and start() fills the
 * recipe manager and posts ServerStartedEvent. The assertions then read recipe fields that the
 * listeners changed in place. Most numeric fields start at 200, so a halving shows as 100 and an
 * untouched field stays at 200. The event bus, the recipe type registry, the Config values and the
 * dump file all outlive a single test, so tests reset what they check.
 */
package com.dradalio.rtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.gregtechceu.gtceu.api.recipe.GTRecipeTypes;

import net.minecraft.nbt.CompoundTag;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test goes the host's way: the loading step, the config file, then the server's events. */
class RTimeTest
{
    /**
     * Resolved against the working directory, not the temp folder, so the file survives from one
     * test to the next; tests that assert whether it exists delete it first.
     */
    private static final Path DUMP = Path.of("rtime_recipe_types.txt");

    /**
     * JUnit gives each test its own folder, so a test's first load() finds no gto-rtime.toml
     * unless one is passed in.
     */
    @TempDir
    Path dir;

    /**
     * A nested object, used to show that scaling reaches fields of objects a recipe holds (200
     * becomes 100 at scale 0.5).
     */
    static class Stage
    {
        int duration = 200;
    }

    /**
     * Time-like fields start at 200 across int, long, Integer, Long, Double and double, beside
     * non-time numbers (energy, tier, count at 200, width and height at 3), so one run at 0.5
     * shows which kinds of field are scaled.
     */
    static class TestRecipe implements Recipe<Object>
    {
        final ResourceLocation id;
        final RecipeType<?> type;
        int cookingTime = 200;
        long processTicks = 200;
        Integer duration = 200;
        Long maxDuration = 200L;
        Double baseDuration = 200.0;
        double time = 200.0;
        int energy = 200;
        int tier = 200;
        int count = 200;
        int width = 3;
        int height = 3;
        Stage recipeStage = new Stage();
        CompoundTag data = new CompoundTag();

        TestRecipe(String id, String type)
        {
            this.id = new ResourceLocation(id);
            this.type = new RecipeType<>(type);
            // The int tag that serverStartScalesNestedAndTagTimesButNotOtherNumbers reads back to
            // check that NBT times are scaled.
            data.m_128405_("duration", 200);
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

    /**
     * A recipe type with its own duration field, registered in
     * registryScanScalesRegisteredTypesAndStaticFields to check that type objects are scaled, not
     * only recipes.
     */
    static class TimedRecipeType extends RecipeType<TestRecipe>
    {
        int duration = 200;

        TimedRecipeType(String id)
        {
            super(id);
        }
    }

    /** Loads the mod with this config file (none when null) in a fresh config folder. */
    private void load(String toml) throws Exception
    {
        Path config = Files.createDirectories(dir.resolve("config"));
        // With null no file is written, so loading leaves the defaults in the folder.
        if (toml != null) Files.writeString(config.resolve("gto-rtime.toml"), toml);
        // The event bus keeps a set of registered targets, so calling load() again within one test
        // re-reads the config without adding the listeners twice.
        FMLJavaModLoadingContext.load(config, RTime.class, Config.class, RecipeEvents.class);
    }

    private static MinecraftServer start(Recipe<?>... recipes)
    {
        MinecraftServer server = new MinecraftServer();
        // The recipes must be in the manager before the event is posted, because the listeners
        // find them there when the event arrives.
        server.m_129894_().replaceRecipes(List.of(recipes));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    private static TestRecipe recipe()
    {
        return new TestRecipe("example:iron_ingot", "example:smelting");
    }

    /**
     * Returns the same instance that was handed to the server, so the caller sees the fields
     * changed in place.
     */
    private TestRecipe scaled(String toml) throws Exception
    {
        load(toml);
        TestRecipe recipe = recipe();
        start(recipe);
        return recipe;
    }

    @Test
    void startRegistersConfigFileAndServerListener() throws Exception
    {
        Files.deleteIfExists(DUMP);
        load(null);
        assertTrue(Files.exists(dir.resolve("config/gto-rtime.toml")));
        // No recipes are given, yet the dump is still expected, so it comes from starting the
        // server alone.
        start();
        assertTrue(Files.exists(DUMP));
    }

    @Test
    void configFileIsWrittenWithDefaultsAndInvalidValuesAreReplaced() throws Exception
    {
        load(null);
        Path file = dir.resolve("config/gto-rtime.toml");
        String written = Files.readString(file);
        assertTrue(written.contains("#配方处理速度倍率，最小0.01，值越小越快\n#Range: 0.01 ~ 100.0\ntime_scale = 1.0\n"));
        assertTrue(written.contains("#当速度倍率很小时强制所有处理在1tick内完成\nforce_one_tick = true\n"));
        assertTrue(written.contains("blacklist_keywords = [\"steam_boiler\", "));

        // Each value is invalid: 500.0 is above the range maximum of 100, "yes" is not a boolean
        // and [1, 2] holds no strings. Each is replaced by its default, and the file is saved
        // again with time_scale = 1.0.
        load("time_scale = 500.0\nforce_one_tick = \"yes\"\nblacklist_keywords = [1, 2]\n");
        assertEquals(1.0, Config.TIME_SCALE.get());
        assertTrue(Config.FORCE_ONE_TICK.get());
        assertTrue(Config.BLACKLIST_KEYWORDS.get().contains("steam_boiler"));
        assertTrue(Files.readString(file).contains("time_scale = 1.0\n"));
    }

    @Test
    void serverStartScalesNestedAndTagTimesButNotOtherNumbers() throws Exception
    {
        // At 0.5, each 200 becomes 100 in the nested object and in the tag, while the other
        // numbers keep their values.
        TestRecipe recipe = scaled("time_scale = 0.5");
        assertEquals(100, recipe.recipeStage.duration);
        assertEquals(100, recipe.data.m_128451_("duration"));
        assertEquals(200, recipe.energy);
        assertEquals(200, recipe.tier);
        assertEquals(200, recipe.count);
        assertEquals(3, recipe.width);
        assertEquals(3, recipe.height);
    }

    @Test
    void forceOneTickOnlyBelowTenthAndNeverBelowOneAndNothingAtIdentity() throws Exception
    {
        // At 0.05 the forced path applies, so the int cookingTime and the double time both end at
        // 1 rather than at 10.
        TestRecipe forced = scaled("time_scale = 0.05");
        assertEquals(1, forced.cookingTime);
        assertEquals(1.0, forced.time);

        // With forcing off at 0.01: cookingTime 50 × 0.01 = 0.5 is raised to the floor of 1, and
        // duration 200 × 0.01 = 2 stays 2.
        load("time_scale = 0.01\nforce_one_tick = false");
        TestRecipe floored = recipe();
        floored.cookingTime = 50;
        start(floored);
        assertEquals(1, floored.cookingTime);
        assertEquals(2, floored.duration);

        // Only forcing is set, so the scale keeps its default of 1.0; the test expects no dump at
        // that scale.
        load("force_one_tick = false");
        Files.deleteIfExists(DUMP);
        start(recipe());
        assertFalse(Files.exists(DUMP));
    }

    @Test
    void datapackSyncScalesTheReloadedRecipes() throws Exception
    {
        load("time_scale = 0.5");
        TestRecipe first = recipe();
        MinecraftServer server = start(first);
        TestRecipe reloaded = recipe();
        // The manager now holds only the new recipe, so the event reaches reloaded and leaves
        // first untouched.
        server.m_129894_().replaceRecipes(List.of(reloaded));
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(new PlayerList(server)));
        assertEquals(100, reloaded.recipeStage.duration);
        // first keeps 100 from the server start; it is not halved again to 50.
        assertEquals(100, first.recipeStage.duration);
    }

    @Test
    void blacklistedTypeOrRecipeIdIsLeftAlone() throws Exception
    {
        // The keyword "Turbine" catches the type steam_turbine and the id TURBINE_blade, so the
        // test expects matching to ignore case and to cover both type and id.
        load("time_scale = 0.5\nblacklist_keywords = [\"Turbine\"]");
        TestRecipe byType = new TestRecipe("example:steam", "example:steam_turbine");
        TestRecipe byId = new TestRecipe("example:TURBINE_blade", "example:smelting");
        TestRecipe other = recipe();
        start(byType, byId, other);
        assertEquals(200, byType.recipeStage.duration);
        assertEquals(200, byId.recipeStage.duration);
        assertEquals(100, other.recipeStage.duration);
    }

    @Test
    void dumpListsEachRecipeTypeOnce() throws Exception
    {
        load(null);
        // Two of the recipes share example:smelting, and the expected dump lists it once, in the
        // order the types were first seen.
        start(recipe(), new TestRecipe("example:gold_ingot", "example:smelting"), new TestRecipe("example:steel", "example:blasting"));
        String recipeClass = " | Class: " + TestRecipe.class.getName();
        assertEquals(List.of("=== Detected Recipe Types and Classes ===",
                "Type ID: example:smelting" + recipeClass,
                "Type ID: example:blasting" + recipeClass,
                "=== End Dump ==="), Files.readAllLines(DUMP));
    }

    @Test
    void registryScanScalesRegisteredTypesAndStaticFields() throws Exception
    {
        load("time_scale = 0.5");
        TimedRecipeType mixer = ForgeRegistries.RECIPE_TYPES.register(new ResourceLocation("example:mixer"), new TimedRecipeType("example:mixer"));
        TimedRecipeType turbine = ForgeRegistries.RECIPE_TYPES.register(new ResourceLocation("example:gas_turbine"), new TimedRecipeType("example:gas_turbine"));
        // MIXER is static and lives for the whole JVM, so it is set back to 200 in case an earlier
        // test halved it.
        GTRecipeTypes.MIXER.duration = 200;
        start();
        assertEquals(100, mixer.duration);
        // No keyword list is set here, so the test expects the default list to exclude
        // example:gas_turbine from scaling.
        assertEquals(200, turbine.duration);
        assertEquals(100, GTRecipeTypes.MIXER.duration);
    }

    @Test
    void intAndLongTimeFieldsAreScaledOnce() throws Exception
    {
        TestRecipe recipe = scaled("time_scale = 0.5");
        // 100 rather than 50 shows that each field is scaled exactly once in a single pass.
        assertEquals(100, recipe.cookingTime);
        assertEquals(100, recipe.processTicks);
    }

    @Test
    void boxedTimeFieldsAreScaled() throws Exception
    {
        TestRecipe recipe = scaled("time_scale = 0.5");
        // Boxed values are scaled too: Integer 200 → 100, Long 200L → 100L, Double 200.0 → 100.0.
        assertEquals(100, recipe.duration);
        assertEquals(100L, recipe.maxDuration);
        assertEquals(100.0, recipe.baseDuration);
    }

    @Test
    void doubleTimeIsNotForcedToOneAtDefaultScale() throws Exception
    {
        // At the default scale of 1.0 the double keeps 200.0; it is not forced down to 1.
        assertEquals(200.0, scaled(null).time);
    }
}
