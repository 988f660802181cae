// Stand-in for Create: the key a behaviour is found by on its block entity.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
