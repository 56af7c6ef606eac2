// Stand-in for the game's ItemStack: an item and a count.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Null for EMPTY here; the game gives air.
     */
    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void grow(int by) { count += by; }
    public boolean isEmpty() { return item == null || count <= 0; }

    public ItemStack copy() { return new ItemStack(item, count); }

    @Override public String toString() { return isEmpty() ? "empty" : count + " " + item.id(); }
}
