/*
 * Runs /aerowarptics network subcommands and compares the exact chat lines they return. Two extra
 * players, Ann and Bob, are put on the server's player list for each test and taken off after it,
 * so commands can name them. Anchors bound to a network are made by loading a hand-written tag
 * into a freshly placed anchor. Each test disbands what it founded.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/** {@code /aerowarptics network}: founding, membership, renaming, handing on and disbanding. */
class NetworkCommandsTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();
    /**
     * Field initialisers run for each test instance, so each test gets a fresh Ann and Bob with
     * random UUIDs.
     */
    private final ServerPlayer ann = online("Ann");
    private final ServerPlayer bob = online("Bob");

    private ServerPlayer online(String name) {
        ServerPlayer player = new ServerPlayer(game.server, level, new GameProfile(UUID.randomUUID(), name));
        game.server.getPlayerList().add(player);
        return player;
    }

    @AfterEach
    void offline() {
        // Only these two are removed, and the list is changed directly rather than through a
        // disconnect.
        game.server.getPlayerList().getPlayers().removeAll(List.of(ann, bob));
    }

    private List<String> run(String command) {
        Console.drain();
        game.command("/aerowarptics network " + command);
        return Console.drain();
    }

    /** An anchor of {@code owner}'s standing on a network, as its saved data brings it back. */
    private WarpAnchorBlockEntity anchorOn(BlockPos pos, UUID owner, UUID network) {
        level.setBlockAndUpdate(pos, AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        WarpAnchorBlockEntity anchor = (WarpAnchorBlockEntity) level.getBlockEntity(pos);
        // The tag holds a random id, an owner, a network and NETWORK access, and is loaded after
        // the block is placed; the tick afterwards runs before the anchor registry is queried.
        CompoundTag saved = new CompoundTag();
        saved.putUUID("AnchorId", UUID.randomUUID());
        saved.putString("Name", "Quay");
        saved.putUUID("Owner", owner);
        saved.putUUID("Network", network);
        saved.putString("Access", "NETWORK");
        anchor.loadWithComponents(saved, level.registryAccess());
        game.tick();
        return anchor;
    }

    private static UUID network(String name) {
        // The method is static, so the game is reached through Game.current() rather than the
        // instance field; it throws when no network has that name, because byName's null result is
        // dereferenced.
        return WarpNetworkRegistry.get(Game.current().server).byName(name).id();
    }

    @Test
    void foundAddRemoveRenameHandOnAndList() {
        assertEquals(List.of("[chat] Founded Harbour for Dev."), run("create Harbour Dev"));
        assertEquals(List.of("[chat] Ann added to Harbour."), run("add Harbour Ann"));
        assertEquals(List.of("[chat] Bob added to Harbour."), run("add Harbour Bob"));
        assertEquals(List.of("[chat] Bob removed from Harbour, and 0 of their machine(s) taken off it."),
                run("remove Harbour Bob"));
        assertEquals(List.of("[chat] Harbour is now Haven."), run("rename Harbour Haven"));
        // Handing Haven to Ann keeps Dev as a member, so info then shows Ann as owner and Dev
        // among members, and list counts both as 2 in it.
        assertEquals(List.of("[chat] Haven is Ann's now; Dev stays in it."), run("owner Haven Ann"));
        UUID id = network("Haven");
        assertEquals(List.of("[chat] Haven (" + id + ")\n  Owner: Ann\n  Members: Dev\n  On it: 0 anchor(s), 0 gate(s)"),
                run("info Haven"));
        assertTrue(run("list").contains("[chat]   Haven - Ann's, 2 in it"));
        // Disbanding at the end leaves no Haven behind.
        run("disband Haven");
    }

    @Test
    void disbandingTakesItsAnchorsOffAndRemovingAMemberTakesOnlyTheirs() {
        run("create Wharf Dev");
        run("add Wharf Ann");
        UUID id = network("Wharf");
        // One anchor belongs to the player with Game.PLAYER_ID and one to Ann, both on Wharf, so
        // info counts 2.
        WarpAnchorBlockEntity mine = anchorOn(new BlockPos(4000, 64, 4000), Game.PLAYER_ID, id);
        WarpAnchorBlockEntity hers = anchorOn(new BlockPos(4004, 64, 4000), ann.getUUID(), id);
        WarpAnchorRegistry anchors = WarpAnchorRegistry.get(game.server);
        assertTrue(run("info Wharf").get(0).endsWith("On it: 2 anchor(s), 0 gate(s)"));

        // Removing Ann takes off only her anchor: hers loses its network while the other keeps
        // Wharf's id.
        assertEquals(List.of("[chat] Ann removed from Wharf, and 1 of their machine(s) taken off it."),
                run("remove Wharf Ann"));
        assertNull(anchors.byId(hers.anchorId()).network());
        assertEquals(id, anchors.byId(mine.anchorId()).network());

        assertEquals(List.of("[chat] Wharf disbanded, and 1 machine(s) taken off it."), run("disband Wharf"));
        assertNull(anchors.byId(mine.anchorId()).network());
        // After disbanding, the anchor's own saved tag must lack the Network key, not just its
        // registry entry.
        assertTrue(mine.saveWithoutMetadata(level.registryAccess()).getAllKeys().stream().noneMatch("Network"::equals));
        assertNull(WarpNetworkRegistry.get(game.server).byName("Wharf"));
        level.removeBlock(mine.getBlockPos(), false);
        level.removeBlock(hers.getBlockPos(), false);
    }

    @Test
    void refusesAnUnknownNetworkATakenNameAndOneMemberTooMany() {
        assertEquals(List.of("[chat] There is no network called Nowhere."), run("info Nowhere"));
        assertEquals(List.of("[chat] There is no network called Nowhere."), run("add Nowhere Ann"));
        run("create Dock Dev");
        // Names clash regardless of case: both dock and DOCK collide with Dock.
        assertEquals(List.of("[chat] A network called Dock already exists."), run("create dock Ann"));
        run("create Pier Dev");
        assertEquals(List.of("[chat] A network called Dock already exists."), run("rename Pier DOCK"));
        run("disband Pier");
        // With a limit of 2, Dev and Ann fill Dock, so Bob is refused and the size stays 2; the
        // limit is restored in finally even if an assertion throws.
        AWConfig.MAX_NETWORK_MEMBERS.set(2);
        try {
            assertEquals(List.of("[chat] Ann added to Dock."), run("add Dock Ann"));
            assertEquals(List.of("[chat] The network is full."), run("add Dock Bob"));
        } finally {
            AWConfig.MAX_NETWORK_MEMBERS.set(AWConfig.MAX_NETWORK_MEMBERS.getDefault());
        }
        assertEquals(2, WarpNetworkRegistry.get(game.server).byName("Dock").size());
        run("disband Dock");
    }
}
