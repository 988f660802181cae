// Stand-in for Minecraft: the condition part of an advancement criterion.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}
