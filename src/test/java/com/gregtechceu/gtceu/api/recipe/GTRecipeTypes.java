// Test input: stands for a class that RecipeTimeScaler.fixGTRegistries scans for static fields.
package com.gregtechceu.gtceu.api.recipe;

public class GTRecipeTypes
{
    public static final Timing MIXER = new Timing();

    public static class Timing
    {
        public int duration = 200;
    }
}
