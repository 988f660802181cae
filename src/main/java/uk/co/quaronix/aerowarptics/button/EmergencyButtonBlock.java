/*
 * Defines the emergency button block, with a facing plus PRESSED and OPEN state, and its outline,
 * shape and click routing. Its shapes are built once from CoverGeometry's pixel geometry facing
 * north, and VoxelShaper rotates them to each horizontal facing. OPEN chooses between the shut and
 * lifted shapes, and PRESSED chooses which outline is drawn. A click's world position is turned
 * into model pixels, un-rotated by the facing, and classified by CoverGeometry.partAt. Body hits
 * pass; cover and button hits go to the block entity's use on the server.
 */
package uk.co.quaronix.aerowarptics.button;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The emergency button: a pedestal with a hinged cover over a button. Clicks on the
 * cover or the button are handed to the block entity; clicks on the body pass.
 */
public class EmergencyButtonBlock extends PedestalBlock
        implements IBE<EmergencyButtonBlockEntity> {
    public static final MapCodec<EmergencyButtonBlock> CODEC = simpleCodec(EmergencyButtonBlock::new);

    /** Whether the button is drawn pressed */
    public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");

    /** Whether the cover is open; chooses the model and the shape */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    /**
     * The pedestal body's shape is built once when the class loads and shared by both the shut and
     * lifted shapes.
     */
    private static final VoxelShape BODY_SHAPE = ModelPart.shapeOf(PedestalModels.EMERGENCY_BODY, 0.5D, true);

    /** The body with the cover shut */
    private static final VoxelShaper SHUT = VoxelShaper.forHorizontal(
            Shapes.or(BODY_SHAPE, EmergencyButtonBlock.cover(0.0D)), Direction.NORTH);

    /** The body with the button and the cover lifted */
    private static final VoxelShaper LIFTED = VoxelShaper.forHorizontal(
            Shapes.or(EmergencyButtonBlock.BODY_SHAPE, EmergencyButtonBlock.buttonShape(), EmergencyButtonBlock.cover(110.0D)),
            Direction.NORTH);

    /**
     * Both outlines are built up front. outline() returns the one built with true while PRESSED is
     * set, and the other otherwise.
     */
    private static final List<ModelPart> OUTLINE_UP
            = PedestalModels.emergencyButton(false);
    private static final List<ModelPart> OUTLINE_DOWN
            = PedestalModels.emergencyButton(true);

    public EmergencyButtonBlock(final BlockBehaviour.Properties properties) {
        // The pedestal base takes the body parts; FACING comes from PedestalBlock.
        super(properties, PedestalModels.EMERGENCY_BODY);
        // A new block starts facing north, unpressed and shut.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(EmergencyButtonBlock.PRESSED, false)
                .setValue(EmergencyButtonBlock.OPEN, false));
    }

    @Override
    public List<ModelPart> outline(final BlockState state) {
        return state.getValue(EmergencyButtonBlock.PRESSED) ? OUTLINE_DOWN : OUTLINE_UP;
    }

    /** The cover's shape, lifted by {@code swing} degrees */
    private static VoxelShape cover(final double swing) {
        // A swing of 0 gives the shut cover. The lifted shape uses 110, the same angle
        // coverBox(true) uses for hit testing, so the shape and the clickable region line up.
        return ModelPart.shapeOf(CoverGeometry.coverParts(swing), 0.5D, false);
    }

    /** The tilted button's shape, built from its depth slices */
    private static VoxelShape buttonShape() {
        // Each depth slice from buttonSteps becomes one axis-aligned box. The union forms a
        // staircase that follows the slanted button more closely than the single bounding box from
        // buttonBox.
        VoxelShape out = Shapes.empty();
        for (final double[] step : CoverGeometry.buttonSteps()) {
            out = Shapes.or(out, EmergencyButtonBlock.box(step));
        }
        return out;
    }

    private static VoxelShape box(final double[] xyz) {
        // Arrays are min x, y, z then max x, y, z, all in pixels. Block.box scales pixels to block
        // units.
        return Block.box(xyz[0], xyz[1], xyz[2], xyz[3], xyz[4], xyz[5]);
    }

    @Override
    protected MapCodec<EmergencyButtonBlock> codec() {
        return EmergencyButtonBlock.CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // PRESSED and OPEN are added after the parent's properties, so FACING stays registered.
        builder.add(new Property[]{EmergencyButtonBlock.PRESSED, EmergencyButtonBlock.OPEN});
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        // The shapes are stored facing north, and the shaper hands back the copy rotated to this
        // block's facing.
        return (state.getValue(EmergencyButtonBlock.OPEN)
                ? EmergencyButtonBlock.LIFTED : EmergencyButtonBlock.SHUT).get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Hits on the body fall through, so clicks that miss the cover and button behave as on a
        // plain pedestal.
        final CoverGeometry.Part part = EmergencyButtonBlock.partHit(state, pos, hit.getLocation());
        if (part == CoverGeometry.Part.BODY) {
            return InteractionResult.PASS;
        }

        // Only a ServerPlayer reaches the block entity. The client still returns success so the
        // hand swings.
        if (!level.isClientSide && player instanceof final ServerPlayer presser) {
            this.withBlockEntityDo(level, pos, be -> be.use(presser, part));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Which part a hit at a world position landed on, read in the model's frame in pixels */
    static CoverGeometry.Part partHit(final BlockState state, final BlockPos pos, final Vec3 where) {
        // The hit's offset inside the block is scaled to pixels. For example, x = 10.25 in a block
        // at x = 10 gives 4 pixels.
        final double x = (where.x - pos.getX()) * 16.0D;
        final double y = (where.y - pos.getY()) * 16.0D;
        final double z = (where.z - pos.getZ()) * 16.0D;

        // The facing is undone as quarter turns. EAST gives yaw 90, and one turn maps (x, z) to
        // (z, 16 - x), so a hit at (4, 12) reads as (12, 12). y is unaffected.
        final int yaw = EmergencyButtonBlock.modelYaw(state.getValue(FACING));
        final double[] local = CoverGeometry.toModel(x, z, yaw);

        return CoverGeometry.partAt(local[0], y, local[1], state.getValue(EmergencyButtonBlock.OPEN));
    }

    /** The model's rotation for a facing, in degrees */
    public static int modelYaw(final Direction facing) {
        // NORTH and any non-horizontal facing fall to 0, which means no rotation.
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
                            final BlockState newState, final boolean moved) {
        // Removal is delegated to Create's IBE helper, which takes care of the block entity when
        // the block is replaced.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<EmergencyButtonBlockEntity> getBlockEntityClass() {
        return EmergencyButtonBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends EmergencyButtonBlockEntity> getBlockEntityType() {
        // This is the registered type that IBE uses to find and create this block's entity.
        return AWBlockEntities.EMERGENCY_BUTTON.get();
    }
}
