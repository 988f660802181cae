/*
 * Checks the mod's hooks into Ponder and Curios inside a started game. The first test gathers the
 * Ponder entries under the mod's namespace. It programs each storyboard into a fresh SceneBuilder
 * and checks its id, texts and timing, and finally its component path and scene id against a fixed
 * list in index order. The second test puts the goggles on by using them and then through the
 * Curios head slot, checking RiftGogglesItem.isWorn after each. It also checks that Create's
 * goggle curio renderer is registered for them.
 */
package uk.co.quaronix.aerowarptics.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.simibubi.create.compat.curios.GogglesCurioRenderer;

import host.Game;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import uk.co.quaronix.aerowarptics.fissure.RiftGogglesItem;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** Ponder's scenes, and the goggles on the head and in Curios' head slot, as the game joins them. */
class CompatTest {
    /**
     * JUnit makes a new instance per test method by default, so each test calls Game.start().
     */
    private final Game game = Game.start();

    @Test
    void thePonderPluginRegistersSevenScenesAndEachBuilds() {
        // Only entries whose component lies in the aerowarptics namespace are kept.
        List<PonderIndex.Entry> scenes = PonderIndex.scenes().stream()
                .filter(entry -> entry.component().getNamespace().equals("aerowarptics")).toList();
        assertEquals(7, scenes.size());
        List<String> built = new ArrayList<>();
        for (PonderIndex.Entry entry : scenes) {
            // Each scene gets its own builder, so texts and key frames from one scene never count
            // toward the next.
            SceneBuilder scene = new SceneBuilder();
            entry.storyBoard().program(scene, new SceneBuildingUtil());
            // A scene's schematic is named as its title id.
            assertEquals(entry.schematic().getPath(), scene.id());
            // Fails when a scene shows no text, or when any of its texts is the empty string.
            assertFalse(scene.texts().isEmpty() || scene.texts().contains(""), scene.id() + " says something each time");
            assertTrue(scene.keyFrames() > 0 && scene.ticks() > 0, scene.id());
            // Records component path and scene id; the collapse cradle component appears twice,
            // once for cradle_folding and once for collapse_cradle.
            built.add(entry.component().getPath() + "/" + scene.id());
        }
        // The order compared is the order PonderIndex.scenes() returns them in.
        assertEquals(List.of("rift_sunderer/rift_sunderer", "spatial_wave_detector/spatial_wave_detector",
                "spatial_stabiliser/spatial_stabiliser", "rift_gate/rift_gate_rail", "rift_brazier/rift_brazier",
                "collapse_cradle/cradle_folding", "collapse_cradle/collapse_cradle"), built);
    }

    @Test
    void gogglesPutOnTheHeadOrInTheCuriosHeadSlotCountAsWornAndAreDrawnWithCreatesRenderer() {
        ItemStack goggles = new ItemStack(AWItems.RIFT_GOGGLES.get());
        // The player starts with nothing counted as worn.
        assertFalse(RiftGogglesItem.isWorn(game.player));
        // Used, they go on the head, as Create's goggles do.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, goggles.copy());
        // The item is used while a copy sits in the main hand, and that held copy is what moves to
        // the head.
        goggles.getItem().use(game.player.level(), game.player, InteractionHand.MAIN_HAND);
        assertTrue(RiftGogglesItem.isWorn(game.player) && game.player.getMainHandItem().isEmpty());
        // Clearing the helmet slot means the Curios checks below cannot pass because of goggles
        // still on the head.
        game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // The mod's data gives the player a Curios head slot that takes them; the client's player, whom the scar
        // zone's sparks ask, wears them too.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(game.player).orElseThrow();
        // Slot index 0 of the head slot type must accept the goggles.
        assertTrue(CuriosApi.isStackValid(new SlotContext("head", game.player, 0, false, true), goggles));
        curios.setEquippedCurio("head", 0, goggles);
        // The finally block clears the curio even if the assertion fails, and the later isWorn
        // check then confirms the slot was emptied.
        try {
            // This reads the client's player, not the server player the curio was equipped on.
            assertTrue(RiftGogglesItem.isWorn(host.Client.player()));
        } finally {
            curios.setEquippedCurio("head", 0, ItemStack.EMPTY);
        }
        assertFalse(RiftGogglesItem.isWorn(game.player));
        assertTrue(CuriosRendererRegistry.getRenderer(AWItems.RIFT_GOGGLES.get()).orElseThrow() instanceof GogglesCurioRenderer);
    }
}
