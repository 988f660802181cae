// Stand-in for Ponder: builds a scene by recording its instructions in order, to be played later.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SceneBuilder {
    private final List<String> instructions = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final World world = new World();
    private final Overlay overlay = new Overlay();
    private final Effects effects = new Effects();
    private String id = "";
    private String title = "";
    private int ticks;
    private int keyFrames;
    private int links;

    public void title(String sceneId, String title) {
        this.id = sceneId;
        this.title = title;
    }

    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        say("base plate " + basePlateSize + " at " + xOffset + "," + zOffset);
    }

    public void showBasePlate() { say("show base plate"); }

    public void idle(int ticks) {
        if (ticks < 0) throw new IllegalArgumentException("idle of " + ticks + " ticks");
        this.ticks += ticks;
    }

    public World world() { return world; }
    public Overlay overlay() { return overlay; }
    public Effects effects() { return effects; }

    // What the scene built, for the host.
    public String id() { return id; }
    public String titleText() { return title; }
    public int ticks() { return ticks; }
    public int keyFrames() { return keyFrames; }
    public List<String> texts() { return texts; }
    public List<String> instructions() { return instructions; }

    private void say(String instruction) { instructions.add(ticks + ": " + instruction); }

    private static String at(BlockPos pos) { return pos.getX() + "," + pos.getY() + "," + pos.getZ(); }

    public class World {
        public void showSection(Selection selection, Direction fadeInDirection) {
            say("show " + selection.positions().size() + " block(s) from " + fadeInDirection);
        }

        public void hideSection(Selection selection, Direction fadeOutDirection) {
            say("hide " + selection.positions().size() + " block(s) to " + fadeOutDirection);
        }

        /**
         * In this stub stateFunc and addParticles are ignored and only the position is logged,
         * whereas Ponder applies stateFunc to that block in the scene's world.
         */
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean addParticles) {
            say("modify " + at(pos));
        }

        public void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean addParticles) {
            say("modify " + selection.positions().size() + " block(s)");
        }

        /**
         * Here no block is placed and the particles flag is ignored; Ponder sets each selected
         * block to the state.
         */
        public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
            say("set " + selection.positions().size() + " block(s) to " + state);
        }

        public void destroyBlock(BlockPos pos) { say("destroy " + at(pos)); }

        public void toggleRedstonePower(Selection selection) {
            say("toggle power of " + selection.positions().size() + " block(s)");
        }

        public ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack) {
            say("item " + stack + " at " + location);
            return new ElementLink<>("item" + links++);
        }

        /**
         * The callback is never called in this stub, unlike Ponder, which runs it on each matching
         * entity in the scene.
         */
        public <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack) {
            say("modify every " + entityClass.getSimpleName());
        }

        public ElementLink<WorldSectionElement> makeSectionIndependent(Selection selection) {
            say("section of " + selection.positions().size() + " block(s) made independent");
            return new ElementLink<>("section" + links++);
        }

        /**
         * Only logged here; in Ponder the linked section moves by the offset over the duration.
         */
        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
            say("move " + link + " by " + offset + " over " + duration + " ticks");
        }
    }

    public class Overlay {
        public Text showText(int duration) { return new Text(duration); }

        public Input showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            say("controls at " + sceneSpace + " pointing " + direction + " for " + duration);
            return new Input();
        }

        public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
            say("outline " + slot + " of " + selection.positions().size() + " block(s) in " + color);
        }
    }

    public class Text {
        private final int index;

        Text(int duration) {
            index = texts.size();
            texts.add("");
            say("text " + index + " for " + duration);
        }

        public Text text(String text) {
            texts.set(index, text);
            return this;
        }

        /**
         * These three ignore their argument and only return this here, whereas Ponder sets where
         * the text points, its placement and its colour.
         */
        public Text pointAt(Vec3 vec) { return this; }
        public Text placeNearTarget() { return this; }
        public Text colored(PonderPalette color) { return this; }

        public Text attachKeyFrame() {
            keyFrames++;
            return this;
        }
    }

    public class Input {
        /**
         * Each of these ignores its input here and only returns this; in Ponder they set what the
         * controls hint shows.
         */
        public Input rightClick() { return this; }
        public Input scroll() { return this; }
        public Input withItem(ItemStack stack) { return this; }
    }

    public class Effects {
        public void indicateRedstone(BlockPos pos) { say("redstone at " + at(pos)); }
        public void indicateSuccess(BlockPos pos) { say("success at " + at(pos)); }
    }
}
