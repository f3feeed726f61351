/*
 * Provides the scrollable left-hand list of UnsupportedTreesScreen. Each row shows the entry's
 * name, its status right-aligned in the status colour, the mod and path, and the shape profile.
 * The screen rebuilds the rows through setEntries whenever its filter or drafts change, passing
 * the id it wants selected. A left click selects a row locally and reports its tree id through
 * owner.onTreeSelected, so selection state lives in the screen and this widget only mirrors it.
 */
package net.Rentezo.dynamictreescompat.client.screen;

import java.util.List;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class UnsupportedTreeListWidget extends ObjectSelectionList<UnsupportedTreeListWidget.Entry> {
    private final UnsupportedTreesScreen owner;

    UnsupportedTreeListWidget(Minecraft minecraft, int x, int y, int width, int height, UnsupportedTreesScreen owner) {
        // Rows are 36 pixels tall, which fits the three text lines drawn at offsets 3, 15 and 25.
        // The list spans from y to y + height.
        super(minecraft, width, height, y, y + height, 36);
        this.m_93507_(x);
        this.owner = owner;
        this.m_93488_(false);
    }

    /**
     * Clears and rebuilds every row in the given order. If selectedTreeId matches an entry, that
     * row is selected and also passed to m_93498_. Otherwise, a non-empty list selects its first
     * row without that second call. With duplicate tree ids the last matching row wins, because
     * the loop keeps overwriting selected.
     */
    void setEntries(List<UnsupportedTreeEntry> entries, @Nullable ResourceLocation selectedTreeId) {
        this.m_93516_();
        Entry selected = null;
        for (UnsupportedTreeEntry entry : entries) {
            Entry listEntry = new Entry(entry);
            this.m_7085_(listEntry);
            if (selectedTreeId != null && selectedTreeId.equals(entry.treeId())) {
                selected = listEntry;
            }
        }
        if (selected != null) {
            this.m_6987_(selected);
            this.m_93498_(selected);
        } else if (!entries.isEmpty()) {
            this.m_6987_(this.m_6702_().get(0));
        }
    }

    @Override
    public int m_5759_() {
        return this.f_93388_ - 14;
    }

    @Override
    protected int m_5756_() {
        return this.getRight() - 6;
    }

    @OnlyIn(Dist.CLIENT)
    final class Entry extends ObjectSelectionList.Entry<Entry> {
        private final UnsupportedTreeEntry entry;

        private Entry(UnsupportedTreeEntry entry) {
            this.entry = entry;
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Only button 0 is handled. Any other button returns false and leaves the selection
            // unchanged.
            if (button != 0) {
                return false;
            }
            UnsupportedTreeListWidget.this.m_6987_(this);
            // onTreeSelected only stores the id and resyncs the detail controls. It does not
            // rebuild this list, so the row objects stay the same.
            UnsupportedTreeListWidget.this.owner.onTreeSelected(this.entry.treeId());
            return true;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(this.entry.modId() + " " + this.entry.treeId());
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            guiGraphics.m_280614_(UnsupportedTreeListWidget.this.f_93386_.f_91062_, this.entry.displayName(), left + 4, top + 3, 0xFFFFFF, false);
            // The status is right-aligned with a 4-pixel margin: x = left + width - textWidth - 4.
            // For example, a row width of 206 and a text width of 40 give left + 162.
            guiGraphics.m_280614_(
                    UnsupportedTreeListWidget.this.f_93386_.f_91062_,
                    this.entry.status().displayName(),
                    left + width - UnsupportedTreeListWidget.this.f_93386_.f_91062_.m_92852_(this.entry.status().displayName()) - 4,
                    top + 3,
                    this.entry.status().color(),
                    false
            );
            guiGraphics.m_280614_(
                    UnsupportedTreeListWidget.this.f_93386_.f_91062_,
                    Component.m_237113_(this.entry.modId() + " - " + this.entry.treeId().m_135815_()),
                    left + 4,
                    top + 15,
                    0xB8B8B8,
                    false
            );
            // A null profile shows the translatable "unassigned" key, the same key
            // ShapeOption.label uses in the screen.
            guiGraphics.m_280614_(
                    UnsupportedTreeListWidget.this.f_93386_.f_91062_,
                    this.entry.shapeProfile() == null
                            ? Component.m_237115_("screen.dynamictreescompat.unsupported.shape.unassigned")
                            : this.entry.shapeProfile().displayName(),
                    left + 4,
                    top + 25,
                    0x909090,
                    false
            );
        }

    }
}
