/*
 * Drives the mod from a text script. `main` starts the host game, prints what the mod registered,
 * then reads standard input line by line, echoing each line before handing it to `run`. `run`
 * sends slash lines to the server's commands and dispatches every other line on its first word to
 * one private method per verb. All verbs act through the one game's player and server, parse their
 * arguments with the shared helpers `id`, `lookup`, `pos` and `face`, and print their outcome
 * under a bracketed tag. A runtime exception from one line is printed and the script goes on with
 * the next.
 */
package uk.co.quaronix.aerowarptics.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import com.mojang.brigadier.tree.CommandNode;

import host.Game;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The host's part: loads the mod in the stand-in host, then reads lines from standard input and
 * plays them as the player, printing what the player would see.
 */
public final class Example {
    /**
     * The one host game every verb acts through: its player is who places, uses, breaks and moves,
     * and its server runs commands and holds the player list. It is stopped once the input ends.
     */
    private final Game game;

    private Example(Game game) {
        this.game = game;
    }

    public static void main(String[] args) throws IOException {
        // The game is started before anything else because `summary` and every verb read the
        // registries, server and player it sets up.
        Example example = new Example(Game.start());
        example.summary();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reads until end of input. Each line is stripped first, so leading spaces never hide a
        // comment marker or turn a blank line into a command.
        while ((line = in.readLine()) != null) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped without being echoed, so scripts
            // can carry notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // quit is echoed like any other line and then leaves the loop just as end of input
            // does, so the game is stopped either way.
            if (line.equals("quit")) break;
            // Any RuntimeException from a verb is printed and the next line still runs. Examples
            // are a NumberFormatException from a bad number, an ArrayIndexOutOfBoundsException
            // from a missing argument, or the IllegalArgumentException thrown by `lookup` or
            // `face`.
            try {
                example.run(line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
        }
        example.game.stop();
    }

    /**
     * Prints one line per kind of mod content, so a script's output begins with what loaded.
     * Registry lists go through `ours`, and every list is sorted so the output reads the same from
     * run to run.
     */
    private void summary() {
        System.out.println("[mod] aerowarptics loaded");
        System.out.println("[mod] blocks: " + ours(BuiltInRegistries.BLOCK));
        System.out.println("[mod] items: " + ours(BuiltInRegistries.ITEM));
        System.out.println("[mod] block entities: " + ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        System.out.println("[mod] menus: " + ours(BuiltInRegistries.MENU));
        // Each renderer in the map prints as its block entity type's path, an equals sign and the
        // renderer's simple class name. The map is not filtered, so renderers of other namespaces
        // are listed too.
        System.out.println("[mod] block entity renderers (client): " + net.minecraft.client.renderer.blockentity.BlockEntityRenderers.RENDERERS.entrySet().stream()
                .map(e -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(e.getKey()).getPath() + "=" + e.getValue().getClass().getSimpleName()).sorted().collect(Collectors.joining(", ")));
        // Payload types are listed by path only, so their namespaces do not appear.
        System.out.println("[mod] payloads: " + host.Network.types().keySet().stream().map(ResourceLocation::getPath).sorted().collect(Collectors.joining(", ")));
        // Each pack prints its id, its quoted title and its source name in lower case. It then
        // shows "always on" when the pack is required and "off until chosen" otherwise.
        game.packs.forEach(pack -> System.out.println("[mod] data pack: " + pack.id() + " \"" + pack.title().getString() + "\" ("
                + pack.source().name().toLowerCase(Locale.ROOT) + (pack.required() ? ", always on)" : ", off until chosen)")));
        // `getChild` returns null when no aerowarptics literal is registered, and that case prints
        // "(missing)" instead of the sorted child names.
        CommandNode<CommandSourceStack> root = game.server.getCommands().getDispatcher().getRoot().getChild("aerowarptics");
        System.out.println("[mod] commands: /aerowarptics" + (root == null ? " (missing)"
                : " " + root.getChildren().stream().map(CommandNode::getName).sorted().collect(Collectors.joining(", "))));
    }

    /**
     * Keeps only ids in the aerowarptics namespace and sorts their paths. For example, no entries
     * give "0", and two entries give "2 (a, b)".
     */
    private static String ours(Registry<?> registry) {
        List<String> names = registry.keySet().stream().filter(id -> id.getNamespace().equals("aerowarptics"))
                .map(ResourceLocation::getPath).sorted().toList();
        return names.size() + (names.isEmpty() ? "" : " (" + String.join(", ", names) + ")");
    }

    /**
     * Lines starting with / go to the server whole, slash included. Every other line is split on
     * runs of whitespace and `a[0]` picks the verb; each verb reads its arguments from fixed
     * positions after it.
     */
    private void run(String line) {
        if (line.startsWith("/")) {
            game.command(line);
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "give" -> give(a);
            case "place" -> place(a);
            case "use" -> use(a);
            case "hold" -> hold(a);
            case "break" -> breakBlock(a);
            case "power" -> power(a);
            case "set" -> set(a);
            case "insert" -> insert(a);
            case "tp" -> tp(a);
            // tick with no count advances one tick; "tick 40" advances forty.
            case "tick" -> game.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "look" -> look(a);
            case "pipe" -> pipe(a);
            case "dial" -> dial(a);
            case "link" -> link(a);
            case "drain" -> drain(a);
            case "fan" -> fan(a);
            // Only the exact word "on" turns sneaking on; any other second word turns it off, and
            // a missing one throws.
            case "sneak" -> {
                game.player.setShiftKeyDown(a[1].equals("on"));
                host.Client.follow();
                System.out.println("[sneak] " + (game.player.isShiftKeyDown() ? "on" : "off"));
            }
            case "view" -> view();
            case "wear" -> wear(a);
            case "spin" -> {
                // Form is "spin x y z rpm". The speed is set directly on the kinetic block entity
                // at that spot, and the printed value is read back from it.
                BlockPos at = pos(a, 1);
                if (game.player.serverLevel().getBlockEntity(at) instanceof com.simibubi.create.content.kinetics.base.KineticBlockEntity kinetic) {
                    kinetic.setSpeed(Float.parseFloat(a[4]));
                    System.out.println("[host] " + at.toShortString() + " turns at " + kinetic.getSpeed() + " rpm");
                } else System.out.println("[host] nothing kinetic at " + at.toShortString());
            }
            case "assemble" -> {
                // Form is "assemble x1 y1 z1 x2 y2 z2 [name]". The two corners come from `a[1..3]`
                // and `a[4..6]`; an eighth word names the ship, otherwise the name passed is null.
                var ship = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(game.player.serverLevel())
                        .assemble(pos(a, 1), pos(a, 4), a.length > 7 ? a[7] : null);
                // `ship` is null when the region held nothing to assemble, and both prints branch
                // on that.
                var at = ship == null ? null : ship.logicalPose().position();
                System.out.println(ship == null ? "[host] no blocks there to assemble" : String.format(Locale.ROOT,
                        "[host] airship %s%s assembled, centred at (%.1f, %.1f, %.1f)", ship.getUniqueId(),
                        ship.getName() == null ? "" : " '" + ship.getName() + "'", at.x(), at.y(), at.z()));
                // The plot offset is the pose's rotation point minus its world position, rounded
                // per axis. For example, a rotation point at x 1000.4 with the ship centred at x
                // 10.0 prints 990; y is always printed as 0.
                if (ship != null) System.out.println(String.format(Locale.ROOT, "[host] its blocks lie in plot space, moved by (%d, 0, %d)",
                        (int) Math.round(ship.logicalPose().rotationPoint().x() - at.x()), (int) Math.round(ship.logicalPose().rotationPoint().z() - at.z())));
            }
            case "screen" -> host.Screens.describe().forEach(System.out::println);
            case "click" -> {
                // Two numeric words after "click" are taken as screen coordinates, e.g. "click 120
                // 45.5". Anything else passes the text after the five letters of "click",
                // stripped, as one string.
                if (a.length == 3 && a[1].matches("-?\\d+(\\.\\d+)?") && a[2].matches("-?\\d+(\\.\\d+)?")) host.Screens.click(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                else host.Screens.click(line.substring(5).strip());
            }
            // Everything after the four letters of "type", stripped, is sent as one string, so
            // inner spaces survive even though the line was split.
            case "type" -> host.Screens.type(line.substring(4).strip());
            case "key" -> host.Screens.key(a[1]);
            case "join" -> {
                // Another player comes online beside the player (a second member for networks, wards, ...).
                var other = new net.minecraft.server.level.ServerPlayer(game.server, game.player.serverLevel(),
                        new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), a[1]));
                // The new player is placed at the acting player's position with yaw and pitch 0,
                // then added to the server's player list so it counts as online.
                other.moveTo(game.player.getX(), game.player.getY(), game.player.getZ(), 0, 0);
                game.server.getPlayerList().add(other);
                System.out.println("[host] " + a[1] + " is online");
            }
            // An unknown verb is reported rather than thrown, so it never reaches the error
            // handler in `main`.
            default -> System.out.println("[host] unknown verb: " + a[0]);
        }
    }

    /**
     * A bare name goes into the aerowarptics namespace, so "brass" becomes aerowarptics:brass. A
     * name with a colon is parsed as a full id, e.g. minecraft:stone.
     */
    private static ResourceLocation id(String name) {
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath("aerowarptics", name);
    }

    /**
     * Tries the mod's namespace first. Only for bare names does it fall back to the default
     * minecraft namespace, so "stone" finds minecraft:stone unless the mod registers its own
     * stone. A name still not found throws "unknown: name".
     */
    private static <T> T lookup(Registry<T> registry, String name) {
        T found = registry.getOptional(id(name)).orElse(null);
        if (found == null && !name.contains(":")) found = registry.getOptional(ResourceLocation.withDefaultNamespace(name)).orElse(null);
        if (found == null) throw new IllegalArgumentException("unknown: " + name);
        return found;
    }

    /**
     * Reads three integers from `a[from]`, `a[from+1]` and `a[from+2]`. Verbs pass 1 when x y z
     * follow the verb directly, 2 when a name comes first, and 4 for a second position.
     */
    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /**
     * A missing word at that index means UP. Otherwise the word is lower-cased, so NORTH and north
     * both work, and an unknown name throws instead of returning null.
     */
    private static Direction face(String[] a, int at) {
        if (a.length <= at) return Direction.UP;
        Direction d = Direction.byName(a[at].toLowerCase(Locale.ROOT));
        if (d == null) throw new IllegalArgumentException("unknown face: " + a[at]);
        return d;
    }

    /**
     * Form is "give name [count]", with count defaulting to 1. The new stack replaces whatever was
     * in the main hand, and the old stack is discarded.
     */
    private void give(String[] a) {
        Item item = lookup(BuiltInRegistries.ITEM, a[1]);
        ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        System.out.println("[hand] " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(item));
    }

    /** The player stands off the given face, looking at it. */
    private void face(BlockPos pos, Direction face) {
        // The eye sits two blocks out from the block's centre along the face. For example, block 0
        // 64 0 with face up puts the eye at (0.5, 66.5, 0.5).
        Vec3 centre = Vec3.atCenterOf(pos), eye = centre.relative(face, 2.0);
        // A block in a ship's plot: the player stands by where the ship's pose puts it in the world, as a player aboard does.
        var ship = dev.ryanhcode.sable.Sable.HELPER.getContaining(game.player.level(), pos);
        // `getContaining` returns null unless `pos` lies in a ship's plot; only then are both
        // points carried through the ship's pose.
        if (ship != null) {
            eye = ship.logicalPose().transformPosition(eye);
            centre = ship.logicalPose().transformPosition(centre);
        }
        // Looking at the block's centre (through the ship's turn, aboard).
        Vec3 look = centre.subtract(eye);
        // `flat` is the horizontal length of the look vector. Looking straight up or down it is
        // zero, and atan2 then gives no usable heading.
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        // Yaw is atan2(z, x) minus 90 degrees, matching the game's rule that yaw 0 faces +z.
        // Looking toward +z gives atan2(2, 0) = 90, so yaw 0. When `flat` is near zero the
        // player's current yaw is kept.
        float yaw = flat < 1e-6 ? game.player.getYRot() : (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90F;
        // Pitch is negated because positive pitch looks down in the game. In the face-up example
        // the look is (0, -2, 0), so pitch = -atan2(-2, 0) = 90 degrees, straight down.
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, flat));
        // `moveTo` positions the feet, so the eye height is subtracted to put the eyes exactly at
        // `eye`.
        game.player.moveTo(eye.x, eye.y - game.player.getEyeHeight(), eye.z, yaw, pitch);
        host.Client.follow();
    }

    /**
     * Form is "place name x y z [face]", with face defaulting to up. The block's item is used on
     * the block at x y z from that face, as a click would be, and the block's own placement rules
     * decide where it lands.
     */
    private void place(String[] a) {
        Block block = lookup(BuiltInRegistries.BLOCK, a[1]);
        BlockPos pos = pos(a, 2);
        Direction face = face(a, 5);
        ItemStack held = game.player.getMainHandItem();
        Item item = block.asItem();
        // A block without an item, or whose item is air, cannot be placed this way and throws.
        if (item == null || item == net.minecraft.world.item.Items.AIR) throw new IllegalArgumentException(a[1] + " has no item");
        // What is in hand is placed when it is that block's item (a bound button keeps its binding).
        ItemStack stack = held.is(item) ? held : new ItemStack(item);
        // A fresh stack holds one item and is only in hand for the use; the old stack is put back
        // afterwards. A matching held stack is used in place and keeps any change to its count.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        face(pos, face);
        // The hit point is the centre of the clicked face: the block's centre moved half a block
        // along the face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        // `useOn` is called on the item directly, and its result name is printed in lower case.
        InteractionResult result = item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        if (stack != held) game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        System.out.println("[place] " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.toShortString() + ": " + result.name().toLowerCase(Locale.ROOT));
    }

    /** A right click as the game does it: the client side first, then the server. */
    private void use(String[] a) {
        // Form is "use x y z [face [dx dy dz]]", with face defaulting to up.
        BlockPos pos = pos(a, 1);
        Direction face = face(a, 4);
        face(pos, face);
        // An optional hit point inside the block, each 0..1 from its lowest corner; else the face's centre.
        Vec3 at = a.length > 7 ? Vec3.atLowerCornerOf(pos).add(Double.parseDouble(a[5]), Double.parseDouble(a[6]), Double.parseDouble(a[7]))
                : Vec3.atCenterOf(pos).relative(face, 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        // The client player's result is discarded; only the server's result is printed.
        Game.use(host.Client.player(), host.Client.level(), hit);
        InteractionResult result = Game.use(game.player, game.player.level(), hit);
        System.out.println("[use] " + pos.toShortString() + ": " + result.name().toLowerCase(Locale.ROOT));
    }

    /** The player holds use on the top of the block (a flight lever's handle) for n ticks (default 20), then lets go. */
    private void hold(String[] a) {
        BlockPos pos = pos(a, 1);
        // Form is "hold x y z [ticks]". Ticks default to 20, one second at the normal 20 ticks per
        // second.
        int ticks = a.length > 4 ? Integer.parseInt(a[4]) : 20;
        face(pos, Direction.UP);
        // The client's use key stays down across the ticks and is released in `finally`, so an
        // exception during the ticks never leaves it held.
        net.minecraft.client.Minecraft.getInstance().options.keyUse.setDown(true);
        try {
            game.tick(ticks);
        } finally {
            net.minecraft.client.Minecraft.getInstance().options.keyUse.setDown(false);
        }
        System.out.println("[hold] " + pos.toShortString() + " for " + ticks + " ticks");
    }

    private void breakBlock(String[] a) {
        BlockPos pos = pos(a, 1);
        ServerLevel level = game.player.serverLevel();
        BlockState state = level.getBlockState(pos);
        // The block entity is read before removal, because removing the block takes it away and
        // `playerDestroy` still needs it.
        BlockEntity be = level.getBlockEntity(pos);
        // The break is first posted as a NeoForge BreakEvent. If a listener cancels it, nothing in
        // the world changes.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, game.player)).isCanceled()) {
            System.out.println("[break] " + pos.toShortString() + ": not allowed");
            return;
        }
        // `playerWillDestroy` may return a different state. That returned state is the one
        // `destroy`, `playerDestroy` and the printed id use.
        state = state.getBlock().playerWillDestroy(level, pos, state, game.player);
        // `removeBlock` reports whether anything was removed. `destroy` and `playerDestroy` run
        // only when it was, with the main-hand item passed to `playerDestroy`.
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            state.getBlock().destroy(level, pos, state);
            state.getBlock().playerDestroy(level, game.player, pos, state, be, game.player.getMainHandItem());
        }
        // When nothing was removed it prints "nothing there" instead of a block id.
        System.out.println("[break] " + pos.toShortString() + ": " + (removed ? BuiltInRegistries.BLOCK.getKey(state.getBlock()) : "nothing there"));
    }

    /** A block appears there as the world made it (a fissure, say): no item, no placement logic. */
    private void set(String[] a) {
        Block block = lookup(BuiltInRegistries.BLOCK, a[1]);
        BlockPos pos = pos(a, 2);
        // Sets the block's default state with neighbour updates. No item is spent and the item's
        // placement logic never runs.
        game.player.serverLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        System.out.println("[set] " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.toShortString());
    }

    /** What is in hand goes into the block's item handler on that face, as a funnel would put it. */
    private void insert(String[] a) {
        BlockPos pos = pos(a, 1);
        Direction face = face(a, 4);
        // The handler is requested for the given face, default up, so a block with sided
        // inventories answers for that side.
        var handler = game.player.serverLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, face);
        ItemStack held = game.player.getMainHandItem();
        if (handler == null) { System.out.println("[insert] " + pos.toShortString() + ": takes no items"); return; }
        ItemStack left = held;
        // Slots are tried in order; each insert returns what it could not take, and the loop stops
        // when the remainder is empty or the slots run out. For example, 64 in hand with slot 0
        // taking 32 and slot 1 taking 16 leaves 16 and prints "took 48 of 64".
        for (int slot = 0; slot < handler.getSlots() && !left.isEmpty(); slot++) left = handler.insertItem(slot, left, false);
        System.out.println("[insert] " + pos.toShortString() + ": took " + (held.getCount() - left.getCount()) + " of " + held.getCount());
        // The hand ends up holding only the remainder, which is empty when everything went in.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, left);
    }

    private void power(String[] a) {
        BlockPos pos = pos(a, 1);
        ServerLevel level = game.player.serverLevel();
        // Form is "power x y z on|off". "on" puts a redstone block at the spot and any other word
        // puts air; either way it replaces whatever was there.
        boolean on = a[4].equals("on");
        level.setBlockAndUpdate(pos, on ? Blocks.REDSTONE_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState());
        System.out.println("[power] " + pos.toShortString() + " " + (on ? "on" : "off"));
    }

    /** Where the player stands, whether streaks fill the view, and the stack in hand with its item properties' values. */
    private void view() {
        // The vertex count comes from the frames counter for the named render type, and it is read
        // only when the streaks report themselves visible.
        System.out.println(String.format(Locale.ROOT, "[view] from (%.1f, %.1f, %.1f); hyperspace streaks: ",
                game.player.getX(), game.player.getY(), game.player.getZ()) + (uk.co.quaronix.aerowarptics.client.fx.HyperspaceStreaks.visible()
                ? host.Frames.drawn("aerowarptics_rift_fire") + " vertices drawn" : "none"));
        host.Client.follow();
        var local = host.Client.player();
        // The held stack is read from the client's player after the client has followed. Every
        // item property registered for that item is then evaluated against it and printed to three
        // decimals; an item with no properties prints only its id.
        ItemStack held = local.getMainHandItem();
        if (held.isEmpty()) return;
        System.out.println("[view] in hand: " + BuiltInRegistries.ITEM.getKey(held.getItem()) + net.minecraft.client.renderer.item.ItemProperties.PROPERTIES
                .getOrDefault(held.getItem(), java.util.Map.of()).entrySet().stream().map(e -> String.format(Locale.ROOT, ", %s %.3f",
                        e.getKey(), e.getValue().call(held, host.Client.level(), local, local.getId()))).collect(Collectors.joining()));
    }

    private void tp(String[] a) {
        // Form is "tp x y z [dimension]". Coordinates may be fractional; the dimension must be a
        // full id such as minecraft:the_nether, and an unknown one throws before the player moves.
        double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
        ServerLevel to = game.player.serverLevel();
        if (a.length > 4) {
            to = game.server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(a[4])));
            if (to == null) throw new IllegalArgumentException("unknown dimension: " + a[4]);
        }
        ServerLevel from = game.player.serverLevel();
        // Yaw and pitch are kept, and the empty set marks no coordinate as relative.
        game.player.teleportTo(to, x, y, z, java.util.Set.of(), game.player.getYRot(), game.player.getXRot());
        // The changed-dimension event is posted only when the level before and the level after
        // differ.
        if (from != to) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(game.player, from.dimension(), to.dimension()));
        host.Client.follow();
        System.out.println("[tp] " + to.dimension().location() + " " + x + " " + y + " " + z);
    }

    /** What a Display Link on the block would show: each source, set to each of its modes in turn. */
    private void link(String[] a) {
        BlockPos pos = pos(a, 1);
        ServerLevel level = game.player.serverLevel();
        var sources = com.simibubi.create.api.behaviour.display.DisplaySource.getAll(level, pos);
        if (sources.isEmpty()) System.out.println("[link] " + pos.toShortString() + ": nothing to read");
        for (var found : sources) {
            // A link saves its source by its key in Create's registry, and reads it back by that key.
            var id = com.simibubi.create.api.registry.CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(found);
            // Looking the source up again by its key gives what a saved link would read back. A
            // source with no key, or none found for it, is reported and skipped.
            var source = com.simibubi.create.api.behaviour.display.DisplaySource.get(id);
            System.out.println("[link] " + (source == null ? "a source with no registry key, which a link can't save"
                    : source.getName().getString() + " (saved as " + id + ")"));
            if (source == null) continue;
            var context = new com.simibubi.create.content.redstone.displayLink.DisplayLinkContext(level, pos);
            var line = new com.simibubi.create.foundation.gui.ModularGuiLineBuilder();
            // The configuration widgets are built into a throwaway line builder only to learn
            // which choices it offers under "Mode".
            source.initConfigurationWidgets(context, line, true);
            // A source with no Mode choices gets a single placeholder entry, so it is still read
            // once, with mode 0.
            var modes = line.selections().getOrDefault("Mode", List.of(net.minecraft.network.chat.Component.literal("-")));
            for (int mode = 0; mode < modes.size(); mode++) {
                // Each mode index is written into the context's source config before
                // `provideText`, so every mode is read against the same block; the returned lines
                // are joined with " | ".
                context.sourceConfig().putInt("Mode", mode);
                var text = source.provideText(context, new com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats(4, 32));
                System.out.println("[link] " + modes.get(mode).getString() + ": "
                        + String.join(" | ", text.stream().map(net.minecraft.network.chat.Component::getString).toList()));
            }
        }
    }

    /** What is in hand goes into that Curios slot of the player (its first), as the Curios screen puts it; what was there comes to hand. */
    private void wear(String[] a) {
        ItemStack hand = game.player.getMainHandItem();
        var curios = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(game.player);
        // Form is "wear slot". Only index 0 of the named curios slot is ever used, both for the
        // validity check and for the swap.
        var slot = curios.flatMap(inventory -> inventory.getStacksHandler(a[1]));
        String what = hand.isEmpty() ? "nothing" : BuiltInRegistries.ITEM.getKey(hand.getItem()).toString();
        if (slot.isEmpty()) System.out.println("[wear] " + game.player.getGameProfile().getName() + " has no curios slot '" + a[1] + "'");
        else if (hand.isEmpty() || !top.theillusivec4.curios.api.CuriosApi.isStackValid(
                new top.theillusivec4.curios.api.SlotContext(a[1], game.player, 0, false, true), hand))
            System.out.println("[wear] " + what + " does not go in the curios '" + a[1] + "' slot");
        else {
            ItemStack was = slot.get().getStacks().getStackInSlot(0);
            // Copies go both ways, so the worn stack and the stack returned to hand are separate
            // objects from the ones they replaced.
            curios.get().setEquippedCurio(a[1], 0, hand.copy());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, was.copy());
            host.Client.follow();
            System.out.println("[wear] " + game.player.getGameProfile().getName() + " wears " + what + " in the curios '" + a[1] + "' slot"
                    + (was.isEmpty() ? "" : "; " + BuiltInRegistries.ITEM.getKey(was.getItem()) + " comes back to hand"));
        }
    }

    /** A Create pipe pours fluid into the block there, through its fluid capability. */
    private void pipe(String[] a) {
        BlockPos pos = pos(a, 1);
        var fluid = lookup(BuiltInRegistries.FLUID, a[4]);
        // Form is "pipe x y z fluid amount". The fluid handler is requested with no side.
        var tank = game.player.serverLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, pos, null);
        // No capability means 0 is reported as filled. Otherwise `fill` executes for real and
        // returns the amount accepted; for example, offering 1000 to a tank with 250 mB of room
        // prints "took 250".
        int filled = tank == null ? 0 : tank.fill(new net.neoforged.neoforge.fluids.FluidStack(fluid, Integer.parseInt(a[5])),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        System.out.println("[pipe] " + pos.toShortString() + (tank == null ? ": takes no fluid" : ": took " + filled + " mB"));
    }

    /** A pipe draws up to that many mB out of the block through its fluid capability. */
    private void drain(String[] a) {
        BlockPos pos = pos(a, 1);
        // Form is "drain x y z amount [face]". Without a face the capability is requested with no
        // side, because `face()` would otherwise fall back to up.
        var tank = game.player.serverLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, pos, a.length > 5 ? face(a, 5) : null);
        // EMPTY is used when no capability exists. An empty result prints "gave 0 mB" with no
        // fluid name.
        var out = tank == null ? net.neoforged.neoforge.fluids.FluidStack.EMPTY
                : tank.drain(Integer.parseInt(a[4]), net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        System.out.println("[drain] " + pos.toShortString() + (tank == null ? ": holds no fluid"
                : ": gave " + out.getAmount() + " mB" + (out.isEmpty() ? "" : " of " + BuiltInRegistries.FLUID.getKey(out.getFluid()))));
    }

    /** Create's encased fan at the block blows along the direction for n ticks; what is in hand is dropped at the player's feet first. */
    private void fan(String[] a) {
        ServerLevel level = game.player.serverLevel();
        BlockPos at = pos(a, 1);
        Direction along = face(a, 4);
        // The air current is built directly from the given position and direction.
        var air = new com.simibubi.create.content.kinetics.fan.AirCurrent(level, at, along);
        // Ticks default to one more than `PROCESSING_TICKS`.
        int ticks = a.length > 5 ? Integer.parseInt(a[5]) : com.simibubi.create.content.kinetics.fan.AirCurrent.PROCESSING_TICKS + 1;
        ItemStack held = game.player.getMainHandItem();
        if (!held.isEmpty()) {
            // A held stack is dropped as an item entity at the player's feet, and the hand is then
            // emptied.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, game.player.getX(), game.player.getY(), game.player.getZ(), held));
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        var segments = air.segments();
        // Segment i lies i + 1 blocks from the fan. A line is printed only where a processing type
        // starts or changes; for example, segments null, A, A, B print A from the second block and
        // B from the fourth.
        for (int i = 0; i < segments.size(); i++)
            if (segments.get(i) != null && (i == 0 || segments.get(i) != segments.get(i - 1)))
                System.out.println("[fan] " + BuiltInRegistries.byKey(com.simibubi.create.api.registry.CreateRegistries.FAN_PROCESSING_TYPE).getKey(segments.get(i))
                        + " air from " + at.relative(along, i + 1).toShortString());
        System.out.println("[fan] blows " + along.getName() + " " + segments.size() + " blocks for " + ticks + " ticks");
        for (int t = 0; t < ticks; t++) {
            // The current is ticked by hand before each game tick.
            air.tick();
            game.tick(1);
        }
        // Afterwards every item entity inside the current's bounds is listed with its position,
        // count and item id.
        for (var item : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, air.bounds()))
            System.out.println(String.format(Locale.ROOT, "[fan] in the air at (%.1f, %.1f, %.1f): %d %s", item.getX(), item.getY(), item.getZ(),
                    item.getItem().getCount(), BuiltInRegistries.ITEM.getKey(item.getItem().getItem())));
    }

    /** Create's part: a train held at the gate at the first position asks it to open to the gate at the second. */
    private void dial(String[] a) {
        ServerLevel level = game.player.serverLevel();
        BlockEntity from = level.getBlockEntity(pos(a, 1));
        BlockEntity to = level.getBlockEntity(pos(a, 4));
        try {
            // Reflection calls `gateId` on the second block entity, then `dialForTrain` with that
            // id on the first. An absent block entity or a null answer raises a
            // NullPointerException and a missing method raises a reflective exception; both print
            // "no gates there".
            Object far = to.getClass().getMethod("gateId").invoke(to);
            Object answer = from.getClass().getMethod("dialForTrain", java.util.UUID.class).invoke(from, far);
            System.out.println("[dial] a train asks " + pos(a, 1).toShortString() + " to open to " + pos(a, 4).toShortString() + ": " + answer.toString().toLowerCase(Locale.ROOT));
        } catch (ReflectiveOperationException | NullPointerException e) {
            System.out.println("[dial] no gates there");
        }
    }

    private void look(String[] a) {
        BlockPos pos = pos(a, 1);
        ServerLevel level = game.player.serverLevel();
        System.out.println("[look] " + pos.toShortString() + ": " + level.getBlockState(pos));
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            // Prints the block entity's saved NBT without its id and position metadata.
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            System.out.println("[look] " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + " " + tag);
        }
        BlockState state = level.getBlockState(pos);
        if (state.hasAnalogOutputSignal()) System.out.println("[look] comparator " + state.getAnalogOutputSignal(level, pos));
        // Goggles read the client's copy of the block entity, as Create's overlay does.
        List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        // Goggle lines are printed only when the client's block entity offers them and
        // `addToGoggleTooltip` returns true. The player's sneak state is passed along.
        if (host.Client.level().getBlockEntity(pos) instanceof com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation goggles
                && goggles.addToGoggleTooltip(lines, game.player.isShiftKeyDown()))
            lines.forEach(l -> System.out.println("[goggles] " + l.getString()));
        // The ship line appears only when the position lies in a ship's plot.
        var ship = dev.ryanhcode.sable.Sable.HELPER.getContaining(level, pos);
        if (ship != null) System.out.println(String.format(Locale.ROOT, "[look] aboard airship '%s', centred at (%.1f, %.1f, %.1f)",
                ship.getName(), ship.logicalPose().position().x(), ship.logicalPose().position().y(), ship.logicalPose().position().z()));
    }
}
