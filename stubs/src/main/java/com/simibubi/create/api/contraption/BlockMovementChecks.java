// Stand-in for Create: the checks that decide whether a block may move with a contraption.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMovementChecks {
    private static final List<AllowedCheck> ALLOWED = new ArrayList<>();

    private BlockMovementChecks() {
    }

    public enum CheckResult { SUCCESS, FAIL, PASS }

    @FunctionalInterface
    public interface AllowedCheck {
        CheckResult isMovementAllowed(BlockState state, Level level, BlockPos pos);
    }

    public static void registerMovementAllowedCheck(AllowedCheck check) { ALLOWED.add(check); }

    /** Whether the block may move: the first check that does not pass decides. */
    public static boolean isMovementAllowed(BlockState state, Level level, BlockPos pos) {
        for (AllowedCheck check : ALLOWED) {
            CheckResult r = check.isMovementAllowed(state, level, pos);
            if (r != CheckResult.PASS) return r == CheckResult.SUCCESS;
        }
        return !state.isAir();
    }
}
