// Stand-in for Minecraft's ObjectSelectionList (with AbstractSelectionList's part): a scrolling list of rows with one selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>>
        implements GuiEventListener, Renderable, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int itemHeight;
    protected int f_93388_;
    protected int height;
    protected int y0;
    protected int y1;
    protected int x0;
    protected int x1;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private boolean renderBackground = true;
    @Nullable
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.height = height;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
    }

    public void m_93507_(int left) {
        this.x0 = left;
        this.x1 = left + this.f_93388_;
    }

    /**
     * The flag is stored but not read here; the game uses it to decide whether to draw the list's
     * background.
     */
    public void m_93488_(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    protected final void m_93516_() {
        this.children.clear();
        this.selected = null;
    }

    protected int m_7085_(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    public void m_6987_(@Nullable E entry) {
        this.selected = entry;
    }

    protected void m_93498_(E entry) {
        setScrollAmount(this.children.indexOf(entry) * this.itemHeight + this.itemHeight / 2.0 - (this.y1 - this.y0) / 2.0);
    }

    public final List<E> m_6702_() {
        return this.children;
    }

    public int getRight() {
        return this.x1;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return this.f_93388_ / 2 + 124;
    }

    // Scrolls the row into view if needed and clicks (left button) the middle of it; returns what the entry answered.
    public boolean clickEntry(int index) {
        E entry = this.children.get(index);
        int top = rowTop(index);
        if (top < this.y0) {
            setScrollAmount(this.scrollAmount - (this.y0 - top));
        } else if (top + this.itemHeight > this.y1) {
            setScrollAmount(this.scrollAmount + (top + this.itemHeight - this.y1));
        }
        return entry.m_6375_(rowLeft() + m_5759_() / 2.0, rowTop(index) + (this.itemHeight - 4) / 2.0, 0);
    }

    /**
     * Only the rows in view are drawn here; the game's list also draws its background, scrollbar
     * and the selected row's highlight.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = rowLeft();
        int width = m_5759_();
        for (int i = 0; i < this.children.size(); i++) {
            int top = rowTop(i);
            if (top + this.itemHeight >= this.y0 && top <= this.y1) {
                boolean hovered = mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY < top + this.itemHeight
                        && mouseY >= this.y0 && mouseY <= this.y1;
                this.children.get(i).m_6311_(guiGraphics, i, top, left, width, this.itemHeight - 4,
                        mouseX, mouseY, hovered, partialTick);
            }
        }
    }

    private int rowLeft() {
        return this.x0 + this.f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    private int rowTop(int index) {
        return this.y0 + 4 - (int) this.scrollAmount + index * this.itemHeight;
    }

    private void setScrollAmount(double amount) {
        int maxScroll = Math.max(0, this.children.size() * this.itemHeight - (this.y1 - this.y0 - 4));
        this.scrollAmount = Math.max(0, Math.min(amount, maxScroll));
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component m_142172_();
    }
}
