// Stand-in for Sable: why a sub-level left its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    UNLOADED,
    REMOVED
}
