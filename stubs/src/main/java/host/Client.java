// Stand-in host: the client half of the one process: its level mirrors the server's, its player is the server player's twin.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.IContainerFactory;

public final class Client {
    private static ServerPlayer serverPlayer;

    private Client() {
    }

    public static ServerPlayer serverPlayer() { return serverPlayer; }
    public static LocalPlayer player() { return Minecraft.getInstance().player; }
    public static ClientLevel level() { return Minecraft.getInstance().level; }

    /** Joins the client to the server player's level: a fresh client level with every block and block entity mirrored. */
    public static void join(ServerPlayer player) {
        serverPlayer = player;
        ServerLevel from = player.serverLevel();
        ClientLevel level = new ClientLevel(from.dimension(), from.dimensionType(), from.getRecipeManager());
        level.terrain = from.terrain;
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.playerList().add(local);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer old = mc.player;
        mc.level = level;
        mc.player = local;
        // A level change builds a new client player, as the game's respawn packet does.
        if (old != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.Clone(old, local));
        from.listener = new ServerLevel.Listener() {
            @Override public void blockChanged(ServerLevel server, BlockPos pos, BlockState state) { mirror(server, pos, state); }
            @Override public void blockUpdated(ServerLevel server, BlockPos pos) { sync(server, pos); }
        };
        for (var e : from.blocksView().entrySet()) mirror(from, e.getKey(), e.getValue());
    }

    private static void mirror(ServerLevel server, BlockPos pos, BlockState state) {
        ClientLevel level = level();
        if (level == null || level.dimension() != server.dimension()) return;
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        sync(server, pos);
    }

    /** A block entity's update tag goes to the client copy, as the game's update packet does. */
    private static void sync(ServerLevel server, BlockPos pos) {
        ClientLevel level = level();
        if (level == null || level.dimension() != server.dimension()) return;
        BlockEntity theirs = server.getBlockEntity(pos);
        BlockEntity mine = level.getBlockEntity(pos);
        if (theirs != null && mine != null) mine.handleUpdateTag(theirs.getUpdateTag(server.registryAccess()), server.registryAccess());
    }

    /** Keeps the local player where the server player is. */
    public static void follow() {
        LocalPlayer local = player();
        if (local == null || serverPlayer == null) return;
        if (level().dimension() != serverPlayer.level().dimension()) join(serverPlayer);
        // Each call copies the server player's position, rotation, held item and sneaking onto the
        // local player, whereas in the game the client moves its own player and reports that
        // movement to the server.
        local.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        local.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, serverPlayer.getMainHandItem());
        local.setShiftKeyDown(serverPlayer.isShiftKeyDown());
    }

    @SuppressWarnings("unchecked")
    static AbstractContainerMenu makeMenu(MenuType<?> type, int id, RegistryFriendlyByteBuf extra) {
        LocalPlayer local = player();
        if (local == null) return null;
        if (type instanceof MenuType<?> t && extra != null && t.factory() instanceof IContainerFactory<?> f)
            return f.create(id, local.getInventory(), extra);
        return type.create(id, local.getInventory());
    }
}
