/*
 * Declares the mod's common configuration: one shared builder collects a time scale, a one-tick
 * flag and a keyword blacklist, then turns them into a spec that the mod entry point registers.
 */
package com.dradalio.rtime;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = RTime.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config
{
    /**
     * Static fields initialise in textual order, so this builder must exist before any entry below
     * uses it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event)
    {
    }

    /**
     * Defaults to 1.0 and accepts only values from 0.01 through 100.0.
     */
    public static final ForgeConfigSpec.DoubleValue TIME_SCALE = BUILDER
            .comment("配方处理速度倍率，最小0.01，值越小越快")
            .defineInRange("time_scale", 1.0, 0.01, 100.0);

    /**
     * A boolean entry stored under the key force_one_tick, defaulting to true.
     */
    public static final ForgeConfigSpec.BooleanValue FORCE_ONE_TICK = BUILDER
            .comment("当速度倍率很小时强制所有处理在1tick内完成")
            .define("force_one_tick", true);

    /**
     * The element validator accepts only String entries, so a non-string item in the file's list
     * fails validation.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST_KEYWORDS = BUILDER
            .comment("配方类型ID或配方ID包含以下关键字时，将不进行修改（严格匹配模式）")
            .defineList("blacklist_keywords", Arrays.asList(
                    "steam_boiler",
                    "large_boiler",
                    "combustion_generator",
                    "diesel_generator",
                    "gas_turbine",
                    "steam_turbine",
                    "plasma_generator",
                    "plasma_fuel",
                    "radiation_chamber",
                    "decay_chamber",
                    "thermal_generator",
                    "semi_fluid_generator",
                    "semifluid_generator",
                    "supercritical",
                    "rocket_fuel",
                    "rocket_engine",
                    "naquadah_reactor",
                    "fission_reactor",
                    "annihilation_generator",
                    "hyper_reactor",
                    "dyson_sphere",
                    "dyson_swarm",
                    "botania",
                    "mythicbotany"
            ), o -> o instanceof String);

    /**
     * Built last so that every define above is part of the spec; an entry defined after this line
     * would not be included.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();
}
