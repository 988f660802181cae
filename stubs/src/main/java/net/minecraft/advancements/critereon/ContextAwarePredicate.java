// Stand-in for Minecraft: a player condition (the stand-in's always holds).
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
    public static final ContextAwarePredicate ANY = new ContextAwarePredicate();

    public boolean matches(Object context) { return true; }
}
