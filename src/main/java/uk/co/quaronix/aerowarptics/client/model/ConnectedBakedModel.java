package uk.co.quaronix.aerowarptics.client.model;

import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.DOWN;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.DOWN_LEFT;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.DOWN_RIGHT;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.LEFT;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.RIGHT;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.UP;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.UP_LEFT;
import static uk.co.quaronix.aerowarptics.client.model.ConnectedLayout.UP_RIGHT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A connected-texture model.
 * <p>
 * Each face picks its tile from the neighbours that join it: a full model draws one whole quad per
 * face from the full tile set, a compact model draws four quarter quads, each from the compact set.
 */
@OnlyIn(Dist.CLIENT)
public final class ConnectedBakedModel implements IDynamicBakedModel {

    /**
     * The join mask the model data carries, one word per face, neighbours ordered up, down, left,
     * right, up-left, up-right, down-left, down-right, seen from outside the face.
     */
    static final ModelProperty<int[]> JOINS = new ModelProperty<>();

    /**
     * The side, upright and corner bits each quarter reads, quarters ordered up-left, up-right,
     * down-left, down-right.
     */
    static final int[][] QUARTERS = {
            {LEFT, UP, UP_LEFT},
            {RIGHT, UP, UP_RIGHT},
            {LEFT, DOWN, DOWN_LEFT},
            {RIGHT, DOWN, DOWN_RIGHT}
    };

    /**
     * Whether each face is one whole quad from the full tile set rather than four quarters from the
     * compact one.
     */
    private final boolean full;
    /**
     * The quads, ordered face, then quarter, then tile.
     */
    private final BakedQuad[][][] quads;
    /**
     * An empty list joins only to blocks of the same kind, in any state. A non-empty one joins
     * only to the listed blocks, and not to this block's own kind unless it is listed.
     */
    private final List<Match> connectWith;
    private final TextureAtlasSprite particle;
    private final boolean ambientOcclusion;
    private final boolean gui3d;
    private final boolean blockLight;
    private final ItemTransforms transforms;
    private final RenderTypeGroup renderTypes;
    private final ItemOverrides overrides;

    /**
     * A block the model reaches across to, with properties it must match. An empty property map
     * reaches across to any state of the block.
     */
    record Match(ResourceLocation block, Map<String, String> properties) {

        /**
         * The other block must have every listed property, and each must match by its value's
         * name, for example "true" or "north". A property the block lacks fails the match.
         */
        boolean test(BlockState state) {
            if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(this.block)) {
                return false;
            }
            for (Map.Entry<String, String> wanted : this.properties.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (property == null || !wanted.getValue().equals(value(state, property))) {
                    return false;
                }
            }
            return true;
        }

        private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
            return property.getName(state.getValue(property));
        }
    }

    ConnectedBakedModel(
            boolean full,
            BakedQuad[][][] quads,
            List<Match> connectWith,
            TextureAtlasSprite particle,
            boolean ambientOcclusion,
            boolean gui3d,
            boolean blockLight,
            ItemTransforms transforms,
            RenderTypeGroup renderTypes,
            ItemOverrides overrides
    ) {
        this.full = full;
        this.quads = quads;
        this.connectWith = connectWith;
        this.particle = particle;
        this.ambientOcclusion = ambientOcclusion;
        this.gui3d = gui3d;
        this.blockLight = blockLight;
        this.transforms = transforms;
        this.renderTypes = renderTypes;
        this.overrides = overrides;
    }

    /**
     * A direction to the right of a face when you look at the face from outside the block.
     */
    static Direction right(Direction face) {
        // ConnectedGeometry also uses right() and up() to place the quarter boxes, so the join
        // bits and the drawn quarters agree only while both read these two methods. Example: seen
        // from outside the north face, right is west and up is up.
        return switch (face) {
            case UP, DOWN, SOUTH -> Direction.EAST;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.NORTH;
            case NORTH -> Direction.WEST;
        };
    }

    /**
     * The direction towards the top of a face when you look at the face from outside the block.
     */
    static Direction up(Direction face) {
        return switch (face) {
            case UP -> Direction.NORTH;
            case DOWN -> Direction.SOUTH;
            default -> Direction.UP;
        };
    }

    /**
     * Works out every join up front, so {@link #getQuads} only picks out bits.
     */
    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        int[] joins = new int[6];
        for (Direction face : Direction.values()) {
            Direction right = right(face);
            Direction up = up(face);
            // The bits are ConnectedLayout's: up 1, down 2, left 4, right 8, then the corners 16
            // to 128, so a mask never exceeds 255.
            int mask = 0;

            // Direct neighbours along the face.
            mask |= joins(level, state, pos.relative(up), face) ? UP : 0;
            mask |= joins(level, state, pos.relative(up.getOpposite()), face) ? DOWN : 0;
            mask |= joins(level, state, pos.relative(right.getOpposite()), face) ? LEFT : 0;
            mask |= joins(level, state, pos.relative(right), face) ? RIGHT : 0;
            // Diagonal neighbours along the face.
            mask |= joins(level, state, pos.relative(up).relative(right.getOpposite()), face) ? UP_LEFT : 0;
            mask |= joins(level, state, pos.relative(up).relative(right), face) ? UP_RIGHT : 0;
            mask |= joins(level, state, pos.relative(up.getOpposite()).relative(right.getOpposite()), face) ? DOWN_LEFT : 0;
            mask |= joins(level, state, pos.relative(up.getOpposite()).relative(right), face) ? DOWN_RIGHT : 0;
            // Indexed by get3DDataValue, the same index getQuads reads back.
            joins[face.get3DDataValue()] = mask;
        }
        return data.derive().with(JOINS, joins).build();
    }

    /**
     * A neighbour joins when it connects and the block in front of it, on the face's side, does not.
     */
    private boolean joins(BlockAndTintGetter level, BlockState self, BlockPos at, Direction face) {
        // The second test stops a face from joining a neighbour whose matching face is buried. If
        // a connecting block sits on top of the block beside this one, this top face does not join
        // it. A covering block that does not connect leaves the join in place.
        return connects(self, level.getBlockState(at))
                && !connects(self, level.getBlockState(at.relative(face)));
    }

    private boolean connects(BlockState self, BlockState other) {
        if (this.connectWith.isEmpty()) {
            return other.getBlock() == self.getBlock();
        }
        for (Match match : this.connectWith) {
            if (match.test(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource random,
            ModelData data,
            @Nullable RenderType renderType
    ) {
        // Every quad is baked with its own face as cull face, so the unculled pass gets nothing.
        if (side == null) {
            return List.of();
        }
        int[] joins = data.get(JOINS);
        // With no join data, for instance when the model is drawn without getModelData, the mask
        // is zero and every face shows its unjoined tile.
        int mask = joins == null ? 0 : joins[side.get3DDataValue()];
        BakedQuad[][] face = this.quads[side.get3DDataValue()];
        // A full model draws one quad per face, picked from the 47 tiles by the whole mask.
        if (this.full) {
            return List.of(face[0][ConnectedLayout.full(mask)]);
        }
        List<BakedQuad> parts = new ArrayList<>(4);
        for (int part = 0; part < 4; part++) {
            int[] reads = QUARTERS[part];
            // Following QUARTERS, the side bit becomes compact()'s across, the up or down bit its
            // upright, and the diagonal bit its corner. Example: an up-left quarter with left and
            // up joined but not up-left gives INSIDE_CORNER.
            parts.add(face[part][ConnectedLayout.compact(
                    (mask & reads[0]) != 0,
                    (mask & reads[1]) != 0,
                    (mask & reads[2]) != 0
            )]);
        }
        return parts;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // If the model names no render type, blocks draw solid and items fall back to the
        // interface's default.
        return this.renderTypes.isEmpty()
                ? ChunkRenderTypeSet.of(RenderType.solid())
                : ChunkRenderTypeSet.of(this.renderTypes.block());
    }

    @Override
    public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        if (this.renderTypes.isEmpty()) {
            return IDynamicBakedModel.super.getRenderTypes(stack, fabulous);
        }
        return List.of(fabulous ? this.renderTypes.entityFabulous() : this.renderTypes.entity());
    }

    @Override
    public boolean useAmbientOcclusion() {
        return this.ambientOcclusion;
    }

    @Override
    public boolean isGui3d() {
        return this.gui3d;
    }

    @Override
    public boolean usesBlockLight() {
        return this.blockLight;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return this.particle;
    }

    @Override
    public ItemTransforms getTransforms() {
        return this.transforms;
    }

    @Override
    public ItemOverrides getOverrides() {
        return this.overrides;
    }
}
