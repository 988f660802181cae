// Stand-in for Minecraft: a kind of item.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize;
    private final DataComponentMap components;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.components = properties.components;
        this.craftingRemainder = properties.craftingRemainder;
    }

    @Override public Item asItem() { return this; }
    /// The item's number: its place in the item registry; -1 for an unregistered item.
    public static int getId(Item item) { return List.copyOf(BuiltInRegistries.ITEM.values()).indexOf(item); }
    /// The item with that number; air when none has it.
    public static Item byId(int id) {
        List<Item> all = List.copyOf(BuiltInRegistries.ITEM.values());
        return id >= 0 && id < all.size() ? all.get(id) : Items.AIR;
    }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public DataComponentMap components() { return components; }
    public Item getCraftingRemainingItem() { return craftingRemainder; }
    public boolean hasCraftingRemainingItem() { return craftingRemainder != null; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    /**
     * Always passes in this stub; Minecraft starts eating when the item has a food component.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }
    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { }
    /**
     * Never glints here, where Minecraft glints an enchanted stack.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    /**
     * Never shown in this stub; Minecraft shows the bar on a damaged stack, sized and coloured by
     * its durability.
     */
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getBarWidth(ItemStack stack) { return 13; }
    public int getBarColor(ItemStack stack) { return 0xFFFFFF; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int left) { }
    public boolean canAttackBlock(net.minecraft.world.level.block.state.BlockState state, Level level, net.minecraft.core.BlockPos pos, Player player) { return true; }

    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        net.minecraft.core.HolderLookup.Provider registries();

        static TooltipContext of(Level level) { return level == null ? EMPTY : level::registryAccess; }
    }

    public static class Properties {
        int maxStackSize = 64;
        final DataComponentMap components = new DataComponentMap();
        Item craftingRemainder;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        /**
         * Only caps the stack at one; Minecraft also sets n as the maximum damage.
         */
        public Properties durability(int n) { maxStackSize = 1; return this; }
        /**
         * Ignored here, as are fireResistant and setNoRepair, where Minecraft keeps each on the
         * item.
         */
        public Properties rarity(Rarity r) { return this; }
        public Properties fireResistant() { return this; }
        public Properties setNoRepair() { return this; }
        public Properties craftRemainder(Item item) { craftingRemainder = item; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
    }
}
