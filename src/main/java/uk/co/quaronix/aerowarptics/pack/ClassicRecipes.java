package uk.co.quaronix.aerowarptics.pack;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The optional built-in "classic recipes" data pack, registered as a feature
 * pack that is not always active.
 */
public final class ClassicRecipes {
    public static final String PATH = "datapacks/classic_recipes";

    private ClassicRecipes() {
    }

    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The false argument keeps the pack from being always active, so each world chooses
        // whether to enable it. TOP places it above the packs it is listed with.
        event.addPackFinders(AeroWarptics.id(PATH), PackType.SERVER_DATA,
                AWLang.component("pack.classic_recipes.title"), PackSource.FEATURE, false, Pack.Position.TOP);
    }
}
