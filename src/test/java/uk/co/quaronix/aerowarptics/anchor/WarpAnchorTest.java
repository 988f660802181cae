/*
 * Checks the warp anchor registry against anchors in the world. Anchors placed through their item
 * are listed with owner, dimension and distinct ids. An anchor loaded from a copied tag gets a
 * fresh id, and removing a block drops only its own record. The last two tests cover how a saved
 * network, given by id or by label, is resolved. place() uses the item as a player would and
 * restores the player's hand afterwards. standing() sets a bare anchor block, loads a saved tag
 * into its block entity and ticks. Every lookup goes back to WarpAnchorRegistry.get for the
 * server, so each read sees the registry as it is now.
 */
package uk.co.quaronix.aerowarptics.anchor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/** Warp anchors set down by a player, and the registry that knows them while they stand. */
class WarpAnchorTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** The player sets an anchor down through its item, as the example's {@code place} does. */
    private WarpAnchorBlockEntity place(BlockPos pos) {
        // Keeps whatever the player held, so the swap for the anchor item can be undone once it is
        // used.
        ItemStack held = game.player.getMainHandItem();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.WARP_ANCHOR.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
        AWItems.WARP_ANCHOR.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // One tick passes before the block entity is read back and its id looked up.
        game.tick();
        return (WarpAnchorBlockEntity) level.getBlockEntity(pos);
    }

    private static WarpAnchorRegistry anchors() {
        return WarpAnchorRegistry.get(Game.current().server);
    }

    @Test
    void twoPlacedAnchorsStandInTheRegistryWithOwnerAndDimension() {
        BlockPos a = new BlockPos(3000, 64, 3000);
        BlockPos b = new BlockPos(3004, 64, 3000);
        WarpAnchor first = anchors().byId(place(a).anchorId());
        WarpAnchor second = anchors().byId(place(b).anchorId());
        for (WarpAnchor anchor : new WarpAnchor[] { first, second }) {
            assertNotNull(anchor);
            assertTrue(anchor.isOwnedBy(Game.PLAYER_ID));
            assertEquals(Level.OVERWORLD, anchor.dimension());
            assertTrue(anchor.isInSameDimension(level));
            assertEquals("Warp Anchor", anchor.displayName());
            // A freshly placed anchor has the default name "Warp Anchor" and stands on no network.
            assertNull(anchor.network());
        }
        assertEquals(a, first.pos());
        assertEquals(b, second.pos());
        // Anchors placed four blocks apart get different ids.
        assertNotEquals(first.id(), second.id());
    }

    /** An anchor brought in with saved data, as a structure or a copied block brings it. */
    private WarpAnchorBlockEntity standing(BlockPos pos, CompoundTag saved) {
        // Clears the spot first. Setting a state identical to the one already there changes
        // nothing, so without this no fresh block entity would be made.
        level.removeBlock(pos, false);
        level.setBlockAndUpdate(pos, AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        WarpAnchorBlockEntity anchor = (WarpAnchorBlockEntity) level.getBlockEntity(pos);
        // Applies the saved tag to the new block entity, as a structure or copied block would.
        anchor.loadWithComponents(saved, level.registryAccess());
        game.tick();
        return anchor;
    }

    @Test
    void theRecordGoesWithTheBlockAndACopiedIdIsNotShared() {
        BlockPos a = new BlockPos(3010, 64, 3000);
        BlockPos copy = new BlockPos(3014, 64, 3000);
        UUID id = place(a).anchorId();
        // twin loads a's saved tag, a's anchor id included. The next check shows that the copy
        // ends up with its own id.
        WarpAnchorBlockEntity twin = standing(copy, level.getBlockEntity(a).saveWithoutMetadata(level.registryAccess()));
        assertNotEquals(id, twin.anchorId());
        assertEquals(a, anchors().byId(id).pos());
        assertEquals(copy, anchors().byId(twin.anchorId()).pos());

        // Removing a drops only a's record. The twin's record stays until its own block goes.
        level.removeBlock(a, false);
        assertNull(anchors().byId(id));
        assertNotNull(anchors().byId(twin.anchorId()));
        level.removeBlock(copy, false);
        assertNull(anchors().byId(twin.anchorId()));
    }

    @Test
    void aNetworkAnchorIsSeenByMembersWhileNetworksAreAllowedAndDropsAGoneNetwork() {
        WarpNetworkRegistry networks = WarpNetworkRegistry.get(game.server);
        // Both players have permission level 0, so no operator rights affect visibility. Only
        // member joins the network.
        ServerPlayer member = new ServerPlayer(game.server, level, new GameProfile(UUID.randomUUID(), "Member"));
        ServerPlayer stranger = new ServerPlayer(game.server, level, new GameProfile(UUID.randomUUID(), "Stranger"));
        member.setPermissionLevel(0);
        stranger.setPermissionLevel(0);
        WarpNetwork network = networks.create("Anchor Test Net", Game.PLAYER_ID, "Dev");
        networks.update(network.withMember(member.getUUID(), "Member"));

        BlockPos pos = new BlockPos(3020, 64, 3000);
        CompoundTag saved = place(pos).saveWithoutMetadata(level.registryAccess());
        // Writes the network id and NETWORK access into the tag, then reloads it at the same
        // position.
        saved.putUUID("Network", network.id());
        saved.putString("Access", "NETWORK");
        WarpAnchor anchor = anchors().byId(standing(pos, saved).anchorId());
        assertEquals(network.id(), anchor.network());
        assertTrue(anchor.isVisibleTo(member, networks));
        assertFalse(anchor.isVisibleTo(stranger, networks));
        // With anchor networks switched off, membership no longer shows the anchor, but the owner,
        // the test player, still sees it.
        AWConfig.ALLOW_ANCHOR_NETWORKS.set(false);
        try {
            assertFalse(anchor.isVisibleTo(member, networks));
            assertTrue(anchor.isVisibleTo(game.player, networks));
        } finally {
            // Config is shared with later tests, so it is restored even when an assertion fails.
            AWConfig.ALLOW_ANCHOR_NETWORKS.set(true);
        }

        // Brought back after its network went, the anchor stands on none.
        networks.remove(network.id());
        // Reloading the same tag after the network was removed leaves the anchor on no network.
        assertNull(anchors().byId(standing(pos, saved).anchorId()).network());
        level.removeBlock(pos, false);
    }

    @Test
    void anAnchorSavedWithANetworkLabelFoundsItAndAnotherJoinsIt() {
        BlockPos a = new BlockPos(3030, 64, 3000);
        BlockPos b = new BlockPos(3034, 64, 3000);
        CompoundTag saved = place(a).saveWithoutMetadata(level.registryAccess());
        // Gives the network as a plain label rather than a uuid. Loading founds a network with
        // that name, owned by the anchor's owner.
        saved.putString("Network", "Old Quay");
        UUID network = anchors().byId(standing(a, saved).anchorId()).network();
        WarpNetwork founded = WarpNetworkRegistry.get(game.server).byId(network);
        assertEquals("Old Quay", founded.name());
        assertEquals(Game.PLAYER_ID, founded.owner());
        // Saved again, the anchor names its network by id.
        assertEquals(network, level.getBlockEntity(a).saveWithoutMetadata(level.registryAccess()).getUUID("Network"));

        CompoundTag other = place(b).saveWithoutMetadata(level.registryAccess());
        // "old quay" differs from "Old Quay" only in case and resolves to the same network, so
        // label matching ignores case.
        other.putString("Network", "old quay");
        assertEquals(network, anchors().byId(standing(b, other).anchorId()).network());
        level.removeBlock(a, false);
        level.removeBlock(b, false);
    }
}
