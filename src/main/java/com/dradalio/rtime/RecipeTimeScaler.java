/*
 * Scales recipe processing times by a configured factor. It walks recipe objects, and the
 * registries and static fields that hold them, through reflection, and rewrites numeric values
 * whose names look like durations. The entry point first scans a set of named classes, their
 * static fields and every registered recipe type, then walks each recipe the manager returns. The
 * walk is mutual recursion: scanAndModify filters and deduplicates an object and descends into
 * containers and wrappers, while adjustObjectFields rewrites the object's own fields and hands
 * chosen reference fields back to scanAndModify. Per-class field lists are cached, and every new
 * integer value comes from calculateTarget.
 */
package com.dradalio.rtime;

import com.mojang.logging.LogUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Holds only static state and methods; the reflection cache, the log-once set and the debug
 * counter are never cleared, so a second call to scaleCookingTimes reuses them.
 */
public class RecipeTimeScaler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String[] VANILLA_FIELDS = {"cookingTime", "cookTime", "f_43530_", "f_43732_"};
    /**
     * Used only for CompoundTag keys in step 4 of adjustObjectFields; field names are matched by
     * isDurationField instead.
     */
    private static final String[] GENERIC_DURATION_FIELDS = {
            "duration",
            "processingTime",   // 处理时间
            "tickTime",         // 刻时间
            "cookingTime",
            "totalCookingTime",
            "time",
            "minDuration",
            "maxDuration",
            "baseDuration"
    };

    // [防抖] 用于记录已经显示过日志的类，防止刷屏
    private static final Set<String> LOGGED_CLASSES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Depth limit shared by both recursive methods: scanAndModify rejects depths above 12, while
     * adjustObjectFields already stops at 12, so an object reached at depth 12 is entered but its
     * own fields stay as they are, and its children at depth 13 are rejected.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Ceiling on the identity set of visited objects; once the set holds more than this many
     * entries, scanAndModify returns false for every further object in that walk.
     */
    private static final int MAX_VISITED_SIZE = 5000000;
    
    // 反射缓存类结构
    private static final Map<Class<?>, ClassAnalysis> REFLECTION_CACHE = new ConcurrentHashMap<>();

    /**
     * Result of analysing one class. The two lists are disjoint, since a field goes to
     * recursiveFields only when isDurationField refuses it, and both hold only instance fields
     * already made accessible.
     */
    private static class ClassAnalysis {
        final List<Field> durationFields = new ArrayList<>();
        final List<Field> recursiveFields = new ArrayList<>();
    }

    // 全局调试计数器
    private static int debugDumpedCount = 0;
    private static boolean debugDumped = false;

    /**
     * Entry point, run against a loaded recipe manager. It reads the scale and the force flag from
     * Config, fixes registry-held objects first, dumps the recipe types, then walks each recipe
     * with its own visited set and counts the recipes in which scanAndModify changed at least one
     * value.
     */
    public static void scaleCookingTimes(RecipeManager recipeManager) {
        double scale = Config.TIME_SCALE.get();
        boolean forceOneTick = Config.FORCE_ONE_TICK.get();

        // Skips all work when the scale is within 0.001 of 1 and forcing is off; for example a
        // scale of 1.0005 returns here, while a scale of 1.0 with forceOneTick set still runs,
        // though calculateTarget only forces 1 when the scale is below 0.1.
        if (Math.abs(scale - 1.0) < 0.001 && !forceOneTick) return;

        LOGGER.warn("RTime: 开始调整配方时间 (Scale={}, ForceOneTick={})", scale, forceOneTick);

        // Runs before the recipe loop with its own visited set, so objects reached from static
        // fields and registered recipe types are handled here, and each recipe walk below starts
        // with an empty set.
        fixGTRegistries(scale, forceOneTick);

        // The manager's collection of all recipes; dumpRecipeTypes iterates it twice and the loop
        // below once more.
        Collection<Recipe<?>> allRecipes = recipeManager.m_44051_();
        LOGGER.warn("RTime: RecipeManager 中包含 {} 个配方", allRecipes.size());

        int modifiedCount = 0;
        int debugCounter = 0;

        int gtRecipeFoundCount = 0;

        // Runs before any recipe is modified, so the dump lists type ids and classes exactly as
        // loaded.
        dumpRecipeTypes(allRecipes);

        for (Recipe<?> recipe : allRecipes) {
            String className = recipe.getClass().getName();
            ResourceLocation typeId = ForgeRegistries.RECIPE_TYPES.getKey(recipe.m_6671_());
            String typeIdStr = typeId != null ? typeId.toString() : recipe.m_6671_().toString();
            
            // [Debug] 扩大探测范围：识别所有 GregTech 相关配方
            if ((typeIdStr.startsWith("gtceu:") || className.contains("GTRecipe") || className.contains("gregtech")) && gtRecipeFoundCount < 50) {
                 // Logging here is capped at 50 recipes matched by the gtceu: type prefix or the
                 // GTRecipe and gregtech class-name fragments, and only the first five of them
                 // also get a full field dump.
                 LOGGER.warn("RTime: [FOUND GT RECIPE] Type: {} | Class: {} | ID: {}", typeIdStr, className, recipe.m_6423_());
                 
                 // [Debug] 如果是前5个，dump字段
                 if (gtRecipeFoundCount < 5) {
                    dumpObjectFields(recipe);
                 }
                 gtRecipeFoundCount++;
            }

            // Logs the class and id of the first 100 recipes; the same counter also gates the
            // blacklist and success messages below, which stop appearing once it reaches 50.
            if (debugCounter < 100) {
                LOGGER.warn("RTime: [Scanning] Recipe Class: {} | ID: {}", className, recipe.m_6423_());
                debugCounter++;
            }

            String recipeIdStr = recipe.m_6423_().toString();
            
            // 这里只检查配方类型 ID (typeIdStr)
            if (isBlacklisted(typeIdStr)) {
                if (debugCounter < 50) {
                    LOGGER.warn("RTime: [黑名单] 跳过配方类型: {} (Recipe: {})", typeIdStr, recipeIdStr);
                    debugCounter++;
                }
                // Only the type id is tested here; scanAndModify also tests the recipe's own id
                // through isBlacklistedRecipe, so a recipe whose id matches a keyword is left
                // unchanged without being reported as skipped here.
                continue;
            }

            // Identity-based set: the same object reached twice within this recipe's walk is
            // handled once, which also stops reference cycles, while distinct objects that are
            // equal are each visited.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

            // True when any value anywhere in the recipe's reachable graph changed, so
            // modifiedCount counts recipes, not fields.
            if (scanAndModify(recipe, scale, forceOneTick, visited, 0)) {
                modifiedCount++;
                if (debugCounter < 50) {
                    LOGGER.warn("RTime: [成功] 修改配方对象: {}", recipeIdStr);
                    debugCounter++;
                }
            } else {
                 // 如果是 GT 配方但未修改，记录一下失败信息
                 if (className.contains("GTRecipe") && gtRecipeFoundCount < 20) {
                     // Reached for GTRecipe classes that scanAndModify left unchanged, including
                     // ones stopped by a blacklist match, and only while fewer than 20 matching
                     // recipes have been counted above.
                     LOGGER.error("RTime: [GT FAILURE] Failed to modify GT Recipe: {}", recipeIdStr);
                 }
            }
        }

        LOGGER.warn("RTime: RecipeManager 调整完成. 共修改了 {} 个配方.", modifiedCount);
    }

    /**
     * [Debug] 导出对象所有字段
     */
    private static void dumpObjectFields(Object obj) {
        // Logs every declared field of the object's class chain with its value; called for the
        // first five matched recipes.
        if (obj == null) return;
        LOGGER.warn("RTime: [DEBUG] Dumping fields for object: {} (Class: {})", obj, obj.getClass().getName());
        try {
            Class<?> clazz = obj.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field f : clazz.getDeclaredFields()) {
                    // A single exception from setAccessible or get ends the whole dump through the
                    // catch below rather than skipping just that field.
                    f.setAccessible(true);
                    Object val = f.get(obj);
                    LOGGER.warn("  Field: {} ({}) = {}", f.getName(), f.getType().getSimpleName(), val);
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Exception e) {
            LOGGER.error("RTime: Dump failed", e);
        }
    }

    /**
     * Case-insensitive substring match against the configured keywords, read from Config on every
     * call; for example id "modid:smelting" matches keyword "SMELT". A null id never matches.
     */
    private static boolean isBlacklisted(String id) {
        if (id == null) return false;
        List<? extends String> blacklist = Config.BLACKLIST_KEYWORDS.get();
        
        String lowerId = id.toLowerCase(Locale.ROOT);
        for (String keyword : blacklist) {
            if (lowerId.contains(keyword.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether any object met in the walk, not only a recipe, must be left alone. Every
     * lookup failure is swallowed and falls through to the next check, so an object whose details
     * cannot be read counts as not blacklisted.
     */
    private static boolean isBlacklistedRecipe(Object recipe) {
        if (recipe == null) return false;
        
        String className = recipe.getClass().getName();
        // For Recipe instances both the registered type id (or the type's toString when
        // unregistered) and the recipe's own id are matched.
        if (recipe instanceof Recipe<?> r) {
            try {
                ResourceLocation typeId = ForgeRegistries.RECIPE_TYPES.getKey(r.m_6671_());
                String typeIdStr = (typeId != null) ? typeId.toString() : r.m_6671_().toString();
                String recipeIdStr = r.m_6423_().toString();
                
                if (isBlacklisted(typeIdStr) || isBlacklisted(recipeIdStr)) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        
        // Objects whose class name contains RecipeType are matched by their toString and by a
        // public registryName field.
        if (className.contains("GTRecipeType") || className.contains("RecipeType")) {
             if (isBlacklisted(recipe.toString())) {
                 return true;
             }
             
             try {
                 // getField finds public fields only, including inherited ones; a private field of
                 // that name raises NoSuchFieldException, which is ignored.
                 Field f = recipe.getClass().getField("registryName");
                 Object reg = f.get(recipe);
                 if (reg != null && isBlacklisted(reg.toString())) return true;
             } catch (Exception ignored) {}
        }
        
        if (className.contains("GTRecipe")) {
             try {
                 // For GTRecipe-named classes, the result of a public no-argument getType method
                 // is matched through its toString.
                 Method getType = recipe.getClass().getMethod("getType");
                 Object type = getType.invoke(recipe);
                 if (type != null) {
                     if (isBlacklisted(type.toString())) return true;
                 }
             } catch (Exception ignored) {}
        }
        
        return false;
    }

    /**
     * Builds the lists of duration fields and of reference fields to recurse into, walking
     * superclasses up to Object. computeIfAbsent runs this analysis only on the first request for
     * a class; later calls get the same cached lists.
     */
    private static ClassAnalysis getAnalysis(Class<?> clazz) {
        return REFLECTION_CACHE.computeIfAbsent(clazz, k -> {
            ClassAnalysis analysis = new ClassAnalysis();
            Class<?> current = k;
            while (current != null && current != Object.class) {
                // Classes from the listed library packages contribute no fields, but the loop
                // still moves on to their superclass, so ancestors above a skipped class are still
                // analysed.
                String pkg = current.getPackage() != null ? current.getPackage().getName() : "";
                
                // 过滤系统包
                if (pkg.startsWith("java.") || pkg.startsWith("javax.") || pkg.startsWith("sun.") || pkg.startsWith("jdk.") ||
                    pkg.startsWith("com.google.") || pkg.startsWith("org.apache.") || pkg.startsWith("org.slf4j.") ||
                    pkg.startsWith("io.netty.")) {
                    current = current.getSuperclass();
                    continue;
                }

                for (Field field : current.getDeclaredFields()) {
                    // setAccessible runs before the static test, so static fields are made
                    // accessible too; an exception thrown here escapes computeIfAbsent, no
                    // analysis is cached, and the calling adjustObjectFields ends in its outer
                    // catch.
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers())) continue;

                    String name = field.getName().toLowerCase();
                    Class<?> type = field.getType();

                    // Names are lowercased before matching. Fields accepted by isDurationField go
                    // to durationFields whatever their type; other reference types that are not
                    // enums, String, Boolean or a Number subclass become recursion candidates, and
                    // the rest are dropped.
                    if (isDurationField(name, type)) {
                        analysis.durationFields.add(field);
                    } else if (!type.isPrimitive() && !type.isEnum() && type != String.class && type != Boolean.class && !Number.class.isAssignableFrom(type)) {
                        analysis.recursiveFields.add(field);
                    }
                }
                current = current.getSuperclass();
            }
            return analysis;
        });
    }

    /**
     * 验证字段是否适合作为通用时间字段
     */
    private static boolean isValidField(String fieldName) {
        // Name filter for the primitive scan in adjustObjectFields: a field is accepted only if
        // its lowercased name contains none of these fragments. For example processTicks passes,
        // energyUse is refused for containing energy, and voltageTier for containing voltage.
        String name = fieldName.toLowerCase();
        return !name.contains("id") && 
               !name.contains("color") && 
               !name.contains("xp") && 
               !name.contains("experience") && 
               !name.contains("slot") && 
               !name.contains("count") && 
               !name.contains("amount") && 
               !name.contains("temp") && 
               !name.contains("energy") && 
               !name.contains("eu") && 
               !name.contains("voltage") && 
               !name.contains("tier") &&
               !name.contains("chance") &&
               !name.contains("probability") &&
               !name.contains("weight") &&
               !name.contains("capacity") &&
               !name.contains("storage") &&
               !name.contains("width") &&
               !name.contains("height");
    }

    /**
     * 遍历并修改对象字段
     */
    private static boolean adjustObjectFields(Object recipe, double scale, boolean forceOneTick, Set<Object> visited, int depth) {
        // Rewrites one object's own fields and returns true if any value changed. It works in four
        // steps on the cached analysis: a name-filtered scan of int and long fields for top-level
        // recipes, recursion into chosen reference fields, scaling of duration fields, and scaling
        // of duration keys inside a data or tag CompoundTag. Any exception outside the per-field
        // catches ends the method with the result collected so far.
        if (recipe == null) return false;
        if (depth >= MAX_DEPTH) return false;
        // scanAndModify runs the same blacklist test before calling here; a match is logged only
        // at depth 0.
        if (isBlacklistedRecipe(recipe)) {
             // [Debug] 只在 depth 0 记录黑名单拦截，避免刷屏
             if (depth == 0) LOGGER.info("RTime: [黑名单拦截] 递归中发现黑名单配方: {}", recipe.getClass().getName());
             return false;
        }
        boolean anyModified = false;

        try {
            Class<?> clazz = recipe.getClass();
            
            // [Debug] 动态发现目标配方的真实字段名 (最多导出 50 次)
             String className = clazz.getName();
             boolean isTargetDebugClass = className.contains("GTRecipe") || className.contains("gtocore") || className.contains("ToolHeadReplaceRecipe")
                     || className.contains("Furnace") || className.contains("Macerator") || className.contains("Vacuum")
                     || className.contains("Laser") || className.contains("Drill") || className.contains("Bender");
             // Dumps fields for class names containing any of these fragments, at most 50 times in
             // the whole run because debugDumpedCount is static and never reset; each read has its
             // own catch, so one unreadable field does not stop the dump.
             if (isTargetDebugClass && debugDumpedCount < 50) {
                 debugDumpedCount++;
                 LOGGER.warn("RTime: [DEBUG] Dumping Recipe fields for: {}", className);
                 Class<?> tempClass = clazz;
                 while (tempClass != null && tempClass != Object.class) {
                     for (Field f : tempClass.getDeclaredFields()) {
                         f.setAccessible(true);
                         try {
                             Object val = f.get(recipe);
                             LOGGER.warn("  Field: {} ({}) = {}", f.getName(), f.getType().getSimpleName(), val);
                         } catch (Exception e) {
                             LOGGER.warn("  Field: {} ({}) = <error>", f.getName(), f.getType().getSimpleName());
                         }
                     }
                     tempClass = tempClass.getSuperclass();
                 }
             }
            
            ClassAnalysis analysis = getAnalysis(clazz);

            // 1. 处理基本类型字段 (int/long)
            // 这里的逻辑主要是为了捕获那些没有标准命名但是是时间的字段
            if (depth == 0 && recipe instanceof Recipe) {
                 // Only top-level Recipe objects get this scan of every declared int and long
                 // field, catching durations whose names isDurationField does not recognise; it
                 // reads declared fields directly, so the package filter in getAnalysis does not
                 // apply.
                 Class<?> tempClass = clazz;
                 while (tempClass != null && tempClass != Object.class && tempClass != Recipe.class) {
                     for (Field f : tempClass.getDeclaredFields()) {
                        // Fields already in durationFields are skipped so that step 3 scales them
                        // once; without this check a cookingTime of 200 would be scaled twice at a
                        // scale of 0.5 and end at 50.
                        if (Modifier.isStatic(f.getModifiers()) || analysis.durationFields.contains(f)) continue;
                        f.setAccessible(true);
                        
                        Class<?> type = f.getType();
                        if (type == int.class) {
                            int val = f.getInt(recipe);
                            // Values from 1 to 7200000 are considered; zero, negatives and larger
                            // numbers stay as they are. Example: 200 in an accepted field becomes
                            // 100 at a scale of 0.5.
                            if (val >= 1 && val <= 7200000) {
                                // 再次严格检查字段名
                                if (isValidField(f.getName())) {
                                    int target = calculateTarget(val, scale, forceOneTick);
                                    if (val != target) {
                                        f.setInt(recipe, target);
                                        anyModified = true;
                                        LOGGER.info("RTime: [通用扫描(int)] 修改配方 {}.{} : {} -> {}", 
                                                clazz.getSimpleName(), f.getName(), val, target);
                                    }
                                } else {
                                     // [Debug] 如果是 Furnace 且被过滤了，打印一下
                                     if (clazz.getSimpleName().contains("Furnace") || clazz.getSimpleName().contains("GTRecipe")) {
                                         LOGGER.info("RTime: [Debug] Ignored field {}.{} (value={}) because isValidField=false", clazz.getSimpleName(), f.getName(), val);
                                     }
                                }
                            }
                        } else if (type == long.class) {
                             long val = f.getLong(recipe);
                             if (val >= 1 && val <= 7200000) {
                                 if (isValidField(f.getName())) {
                                     // The long is narrowed to int for calculateTarget, and the
                                     // int result is widened back for the comparison and the
                                     // write.
                                     long target = calculateTarget((int)val, scale, forceOneTick);
                                     if (val != target) {
                                         f.setLong(recipe, target);
                                         anyModified = true;
                                         LOGGER.info("RTime: [通用扫描(long)] 修改配方 {}.{} : {} -> {}", 
                                                 clazz.getSimpleName(), f.getName(), val, target);
                                     }
                                 } else {
                                      if (clazz.getSimpleName().contains("Furnace") || clazz.getSimpleName().contains("GTRecipe")) {
                                         LOGGER.info("RTime: [Debug] Ignored field {}.{} (value={}) because isValidField=false", clazz.getSimpleName(), f.getName(), val);
                                     }
                                 }
                             }
                        }
                     }
                     tempClass = tempClass.getSuperclass();
                 }
            }

            // 2. 递归扫描复杂对象
            for (Field field : analysis.recursiveFields) {
                try {
                    // Errors reading or recursing into one field are swallowed by the catch below,
                    // so the remaining fields are still processed.
                    Object value = field.get(recipe);
                    if (value == null) continue;
                    String fname = field.getName().toLowerCase();
                    
                    // 递归判定
                    boolean shouldRecurse = false;
                    // Recursion is chosen by any one of three tests (container type, a field name
                    // containing recipe or manager, or a value class from the listed packages),
                    // and the veto checks that follow always override it.
                    if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
                        shouldRecurse = true; // 容器总是要遍历元素
                    } 
                    else if (fname.contains("recipe") || fname.contains("manager")) {
                        shouldRecurse = true; // 明确的配方相关字段
                    }
                    else {
                        String pkgName = value.getClass().getPackage() != null ? value.getClass().getPackage().getName() : "";
                        if (pkgName.startsWith("com.gregtech") || pkgName.startsWith("com.gtolib") || 
                            pkgName.startsWith("com.lowdragmc") || pkgName.startsWith("com.gtocore")) {
                            shouldRecurse = true;
                        }
                    }
                    
                    // 过滤掉 RecipeType 本身，防止递归到类型注册表
                    if (value instanceof RecipeType || value instanceof RecipeManager) {
                        // Recipe types and recipe managers reached through fields are never
                        // entered, even when the field name contains recipe.
                        shouldRecurse = false;
                    }
                    String valueClassName = value.getClass().getName();
                    
                    // 过滤 ForgeRegistry 和 Registry 类，它们包含大量无关数据
                    if (valueClassName.contains("net.minecraftforge.registries") || valueClassName.contains("Registry")) {
                        // 跳过注册表，除非它是 gtceu 的自定义注册表
                        if (!valueClassName.contains("com.gregtech") && !valueClassName.contains("gtocore")) {
                            // Any value class whose name contains Registry is skipped unless the
                            // name also contains com.gregtech or gtocore.
                            shouldRecurse = false;
                        }
                    }
                    
                    // 过滤常见的 Item/Block/Entity 类
                    if (valueClassName.startsWith("net.minecraft.world.item.Item") || 
                        valueClassName.startsWith("net.minecraft.world.level.block.Block") ||
                        valueClassName.startsWith("net.minecraft.world.entity.Entity")) {
                        // These are prefix tests on the full class name, so
                        // net.minecraft.world.item.ItemStack, whose name begins with the Item
                        // prefix, is skipped as well.
                        shouldRecurse = false;
                    }
                    
                    if (shouldRecurse) {
                        // Depth grows by one per field hop, and the shared visited set keeps an
                        // object reached through several fields from being processed twice.
                        if (scanAndModify(value, scale, forceOneTick, visited, depth + 1)) {
                            anyModified = true;
                        }
                    }
                } catch (Exception ignored) {}
            }

            // 3. 修改 Duration 字段
            for (Field field : analysis.durationFields) {
                try {
                    // Values are read boxed, so primitive and wrapper fields share one path; a
                    // null wrapper is skipped.
                    Object value = field.get(recipe);
                    if (value == null) continue; // 字段存在但值为空，跳过

                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) {
                        int original = (Integer) value;
                        // Only values above 1 are scaled, so 0, 1 and negatives stay as they are.
                        // Example: 300 at a scale of 0.25 gives 75, written through set, which
                        // unboxes into a primitive int field.
                        if (original > 1) {
                            int target = calculateTarget(original, scale, forceOneTick);
                            if (original != target) {
                                field.set(recipe, target);
                                anyModified = true;
                                logModification(clazz, field.getName(), original, target);
                            }
                        }
                    } else if (type == long.class || type == Long.class) {
                        long original = (Long) value;
                        if (original > 1) {
                             // The int result is widened to long, so set receives a Long, which
                             // suits both long and Long fields.
                             long target = calculateTarget((int)original, scale, forceOneTick);
                             if (original != target) {
                                 field.set(recipe, target);
                                 anyModified = true;
                                 logModification(clazz, field.getName(), original, target);
                             }
                        }
                    } else if (type == double.class || type == Double.class) {
                        double original = (Double) value;
                        if (original > 1.0) { // 假设浮点时间也是计数
                            // Floating durations are scaled without truncation: 40.0 at 0.5 gives
                            // 20.0, while 2.0 at 0.25 gives 0.5, which the clamp below raises to
                            // 1.
                            double target = original * scale;
                            // As in calculateTarget, forceOneTick sets 1 only when scale is below 0.1.
                            if (forceOneTick && scale < 0.1) target = 1;
                            // 针对浮点数，至少保持 1
                            target = Math.max(1, target);
                            
                            // Differences of 0.001 or less count as unchanged, so they are neither
                            // written nor logged.
                            if (Math.abs(original - target) > 0.001) {
                                field.set(recipe, target);
                                anyModified = true;
                                logModification(clazz, field.getName(), original, target);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // 4. 处理 NBT (如果存在)
            try {
                // The tag field is looked up by name, first data and then tag, across the whole
                // class chain and apart from the cached analysis; a value that is not a
                // CompoundTag is ignored.
                Field dataField = findFieldRecursively(clazz, "data");
                if (dataField == null) dataField = findFieldRecursively(clazz, "tag");
                
                if (dataField != null) {
                    dataField.setAccessible(true);
                    Object dataObj = dataField.get(recipe);
                    if (dataObj instanceof CompoundTag tag) {
                        for (String key : GENERIC_DURATION_FIELDS) {
                            // Each key is tried in three spellings; for example duration gives
                            // duration, Duration and DURATION, and cookingTime gives cookingTime,
                            // CookingTime and COOKINGTIME.
                            String[] keys = {key, key.substring(0,1).toUpperCase() + key.substring(1), key.toUpperCase()};
                            for (String k : keys) {
                                // The m_128425_ check with the literal 99 must pass before the
                                // value is read with m_128451_ and written back with m_128405_; a
                                // key that fails it is left alone.
                                if (tag.m_128425_(k, 99)) {
                                    int original = tag.m_128451_(k);
                                    if (original > 1) {
                                        int target = calculateTarget(original, scale, forceOneTick);
                                        if (original != target) {
                                            tag.m_128405_(k, target);
                                            anyModified = true;
                                            // Logged once per class and key through the shared
                                            // LOGGED_CLASSES set; the NBT_ prefix keeps these
                                            // entries apart from field entries with the same name.
                                            if (LOGGED_CLASSES.add("SUCCESS_NBT_" + clazz.getName() + "." + k)) {
                                                LOGGER.warn("RTime: [成功] 修改配方 NBT {}.{} : {} -> {}", clazz.getSimpleName(), k, original, target);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

        } catch (Exception ignored) {}
        // The result covers changes to this object and to everything reached from its fields.
        return anyModified;
    }

    /**
     * Classifies a lowercased field name as a duration. Boolean and String types never qualify,
     * the exclusion fragments are tested before the keywords, and tick names need extra checks.
     * Examples: processingtime matches on process, inputtime is refused for containing input, and
     * tickspercycle is refused for containing per.
     */
    private static boolean isDurationField(String name, Class<?> type) {
        if (type == boolean.class || type == Boolean.class || type == String.class) return false;
        
        // 排除列表
        if (name.contains("id") || name.contains("color") || name.contains("slot") ||
            name.contains("level") || name.contains("tier") || name.contains("voltage") ||
            name.contains("eu") || name.contains("energy") || name.contains("power") ||
            name.contains("rf") || name.contains("mana") || name.contains("steam") ||
            name.contains("output") || name.contains("input") || name.contains("amount") ||
            name.contains("count") || name.contains("quantity") || name.contains("yield") ||
            name.contains("chance") || name.contains("probability") || name.contains("weight")) {
            return false;
        }

        // 核心关键词
        if (name.contains("time") || name.contains("duration") || name.contains("process")) {
            return true;
        }

        // Tick 特殊处理: 必须排除 "per", "rate", "cost" 等非持续时间词汇
        if (name.contains("tick")) {
            return !name.contains("per") && !name.contains("rate") && !name.contains("cost");
        }
        
        return false;
    }

    /**
     * Logs a change only the first time a class and field pair is seen, using the result of add on
     * the synchronized set.
     */
    private static void logModification(Class<?> clazz, String fieldName, Number original, Number target) {
        if (LOGGED_CLASSES.add("SUCCESS_" + clazz.getName() + "." + fieldName)) {
            LOGGER.warn("RTime: [成功] 修改配方 {}.{} : {} -> {}", clazz.getSimpleName(), fieldName, original, target);
        }
    }

    /**
     * Lists each distinct recipe type id once, with the class of the first recipe seen for it,
     * first to the log and then to a text file in the working directory. An I/O failure is logged
     * and does not stop scaling.
     */
    private static void dumpRecipeTypes(Collection<Recipe<?>> allRecipes) {
        LOGGER.warn("=== RTime Recipe Type Dump Start ===");
        Set<String> typeIds = new HashSet<>();
        for (Recipe<?> recipe : allRecipes) {
            ResourceLocation id = ForgeRegistries.RECIPE_TYPES.getKey(recipe.m_6671_());
            String typeId = (id != null) ? id.toString() : recipe.m_6671_().toString();
            if (typeIds.add(typeId)) {
                 LOGGER.warn("Type ID: {} | Class: {}", typeId, recipe.getClass().getName());
            }
        }
        LOGGER.warn("=== RTime Recipe Type Dump End ===");
        
        // try-with-resources closes the writer; FileWriter opens without append, so each call
        // overwrites the file.
        try (PrintWriter writer = new PrintWriter(new FileWriter("rtime_recipe_types.txt"))) {
            writer.println("=== Detected Recipe Types and Classes ===");
            Set<String> fileTypeIds = new HashSet<>();
            for (Recipe<?> recipe : allRecipes) {
                ResourceLocation id = ForgeRegistries.RECIPE_TYPES.getKey(recipe.m_6671_());
                String typeId = (id != null) ? id.toString() : recipe.m_6671_().toString();
                if (fileTypeIds.add(typeId)) {
                    writer.println("Type ID: " + typeId + " | Class: " + recipe.getClass().getName());
                }
            }
            writer.println("=== End Dump ===");
            LOGGER.info("RTime: Dumped recipe types to rtime_recipe_types.txt");
        } catch (IOException e) {
            LOGGER.error("RTime: Failed to dump recipe types", e);
        }
    }

    /**
     * Scales objects reachable from static fields of named classes and from every registered
     * recipe type. All steps share one visited set, so an object is processed at most once across
     * them, and classes that fail to load are skipped without a message.
     */
    private static void fixGTRegistries(double scale, boolean forceOneTick) {
        try {
            LOGGER.warn("RTime: 尝试直接访问并修复 GTCEu 内部配方注册表...");
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            
            // 1. 扫描 GTRecipeType
            attemptScanStaticFields("com.gregtechceu.gtceu.api.recipe.GTRecipeType", scale, forceOneTick, visited);
            
            // 2. 扫描 GTRecipe
            attemptScanStaticFields("com.gregtechceu.gtceu.api.recipe.GTRecipe", scale, forceOneTick, visited);

            // 3. 扫描 GTRegistries
            attemptScanStaticFields("com.gregtechceu.gtceu.api.registry.GTRegistries", scale, forceOneTick, visited);
            
            // 4. 尝试查找 GTRecipeTypes (多个可能的类名和位置，取第一个存在的)
            Class<?> typesClass = null;
            // Candidate names are tried in order, and the loop stops at the first that loads, so
            // at most one of them is scanned here.
            String[] possibleClassNames = {
                "com.gregtechceu.gtceu.api.recipe.GTRecipeTypes",
                "com.gregtechceu.gtceu.common.data.GTRecipeTypes",
                "com.gregtechceu.gtceu.common.recipe.GTRecipeTypes",
                "com.gtolib.api.recipe.RecipeTypes"
            };
            
            for (String className : possibleClassNames) {
                try {
                    typesClass = Class.forName(className);
                    LOGGER.warn("RTime: 找到 GTRecipeTypes 类: {}", className);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            if (typesClass != null) {
                 LOGGER.warn("RTime: 正在详细扫描 GTRecipeTypes 静态字段结构...");
                 // 遍历所有静态字段
                 for (Field field : typesClass.getDeclaredFields()) {
                     if (Modifier.isStatic(field.getModifiers())) {
                         field.setAccessible(true);
                         // This loop has no catch of its own: an exception from setAccessible or
                         // get leaves it for the outer catch, which also skips the registry scan
                         // below.
                         Object value = field.get(null);
                         if (value != null) {
                             // scanAndModify 可以处理复杂结构 (Map/Array/Supplier)，也会扫描对象自身字段
                             scanAndModify(value, scale, forceOneTick, visited, 0);
                         }
                     }
                 }
            }

            // 尝试备用位置
            attemptScanStaticFields("com.gregtechceu.gtceu.api.recipe.GTRecipeTypes", scale, forceOneTick, visited);

            // 5. 遍历所有注册了的 RecipeType，确保不仅仅是静态字段中的
            try {
                LOGGER.warn("RTime: 扫描 ForgeRegistries.RECIPE_TYPES 以查找 GT 类型...");
                // Registered types are walked at depth 0 with the shared set, so types already
                // reached through static fields return at once from scanAndModify; the inner catch
                // logs a failure here without reaching the outer one.
                for (RecipeType<?> type : ForgeRegistries.RECIPE_TYPES) {
                     scanAndModify(type, scale, forceOneTick, visited, 0);
                }
            } catch (Exception e) {
                LOGGER.error("RTime: 扫描全局 RecipeType 注册表出错", e);
            }
        } catch (Exception e) {
            LOGGER.error("RTime: GT 注册表修复过程中出错", e);
        }
    }

    /**
     * Loads the class by name, which initialises it, and walks each non-null static field value at
     * depth 0 with the caller's visited set. A missing class is ignored, and any other exception
     * is logged and ends the scan of that class.
     */
    private static void attemptScanStaticFields(String className, double scale, boolean forceOneTick, Set<Object> visited) {
        try {
            Class<?> clazz = Class.forName(className);
            LOGGER.warn("RTime: 成功加载类: {}, 正在扫描静态字段...", className);
            
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value != null) {
                        scanAndModify(value, scale, forceOneTick, visited, 0);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // 忽略类未找到
        } catch (Exception e) {
            LOGGER.error("RTime: 扫描 {} 出错", className, e);
        }
    }

    /**
     * 递归扫描并修改对象
     */
    private static boolean scanAndModify(Object obj, double scale, boolean forceOneTick, Set<Object> visited, int depth) {
        // Filters an object, lets adjustObjectFields rewrite its fields, then descends by shape:
        // map values, collection elements, object-array elements, a Supplier's result, or the get
        // or value result of a holder-like wrapper. Each child is one level deeper and shares the
        // visited set.
        if (obj == null) return false;
        if (depth > MAX_DEPTH) return false;
        if (visited.size() > MAX_VISITED_SIZE) return false;
        // The object is recorded before the blacklist and package checks, so a refused object is
        // tested only once and is never tested again in this walk.
        if (!visited.add(obj)) return false; // visited.add 返回 false 说明已存在，从而避免死循环
        if (isBlacklistedRecipe(obj)) return false;

        // 黑名单包名过滤 - 跳过不需要扫描的系统/库包
        Class<?> clazz = obj.getClass();
        // Objects from these packages are neither modified nor descended into.
        String pkgName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
        if (pkgName.startsWith("java.") || pkgName.startsWith("javax.") || 
            pkgName.startsWith("org.slf4j") || pkgName.startsWith("org.apache.logging") ||
            pkgName.startsWith("net.minecraft.client") || pkgName.startsWith("net.minecraft.server") ||
            pkgName.startsWith("com.mojang.blaze3d") || pkgName.startsWith("me.shedaniel") ||
            pkgName.startsWith("jei")) {
            return false;
        }

        boolean modified = false;
        try {
            // 先修改当前对象字段 (Duration, NBT 等)
            if (adjustObjectFields(obj, scale, forceOneTick, visited, depth)) {
                modified = true;
            }

            // The package test above has already refused java.util maps and collections such as
            // HashMap and ArrayList, so these two branches only see implementations from other
            // packages.
            if (obj instanceof Map) {
                for (Object val : ((Map<?, ?>) obj).values()) {
                    if (scanAndModify(val, scale, forceOneTick, visited, depth + 1)) modified = true;
                }
            } else if (obj instanceof Collection) {
                for (Object val : ((Collection<?>) obj)) {
                    if (scanAndModify(val, scale, forceOneTick, visited, depth + 1)) modified = true;
                }
            } else if (obj.getClass().isArray()) {
                // Only arrays of references are walked; primitive arrays such as int[] are left
                // untouched.
                if (obj instanceof Object[]) {
                    for (Object val : (Object[]) obj) {
                        if (scanAndModify(val, scale, forceOneTick, visited, depth + 1)) modified = true;
                    }
                }
            } else if (obj instanceof Supplier) {
                 if (scanAndModify(((Supplier<?>)obj).get(), scale, forceOneTick, visited, depth+1)) modified = true;
            } else {
                // 处理 RegistryEntry / Holder / RegistryObject 等包装
                String className = obj.getClass().getName();
                // Wrappers are recognised by class-name fragments. A public get method is tried
                // first, and value is tried only if looking up or calling get throws.
                if (className.contains("RegistryEntry") || className.contains("Holder") || className.contains("RegistryObject")) {
                     try {
                         Method getMethod = obj.getClass().getMethod("get");
                         getMethod.setAccessible(true);
                         Object value = getMethod.invoke(obj);
                         if (scanAndModify(value, scale, forceOneTick, visited, depth + 1)) {
                             modified = true;
                         }
                     } catch (Exception e) {
                         // 尝试 value() 方法
                         try {
                             // getMethod finds public methods only; any failure here is ignored,
                             // and the wrapper adds nothing to the result.
                             Method valueMethod = obj.getClass().getMethod("value");
                             valueMethod.setAccessible(true);
                             Object value = valueMethod.invoke(obj);
                             if (scanAndModify(value, scale, forceOneTick, visited, depth + 1)) {
                                 modified = true;
                             }
                         } catch (Exception ignored) {}
                     }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return modified;
    }

    /**
     * Returns the first declared field of any access matching one of the names, checking all names
     * in a class before moving to its superclass; returns null when none is found below Object.
     */
    private static Field findFieldRecursively(Class<?> clazz, String... names) {
        while (clazz != null && clazz != Object.class) {
            for (String name : names) {
                try {
                    return clazz.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {}
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Maps a tick count to its scaled value: forcing with a scale below 0.1 gives 1; otherwise the
     * product is truncated toward zero and clamped to at least 1. Examples: 200 at 0.5 gives 100,
     * 3 at 0.2 gives 0.6, truncated to 0 and raised to 1, and 200 at 0.05 with forcing gives 1.
     */
    private static int calculateTarget(int original, double scale, boolean forceOneTick) {
        if (forceOneTick && scale < 0.1) return 1;
        int target = (int) (original * scale);
        return Math.max(1, target);
    }
}
