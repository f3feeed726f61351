/*
 * Edits the unsupported tree entries held by an UnsupportedTreeManager. The left side is a
 * searchable list; the right side shows details of the selected entry, with cycle buttons for its
 * shape profile and enabled flag; the footer saves. Edits go into draftEntries, a working copy of
 * the manager's entries, while savedEntries keeps the last loaded or saved snapshot, so the save
 * button is active only while the two differ. Selection is kept as a tree id rather than an index,
 * so it survives filtering and entry replacement. After each change, refreshList,
 * syncControlsFromSelection and updateSaveButton keep the list, controls and save button in step.
 */
package net.Rentezo.dynamictreescompat.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.unsupported.TreeShapeProfile;
import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeEntry;
import net.Rentezo.dynamictreescompat.unsupported.UnsupportedTreeManager;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UnsupportedTreesScreen extends Screen {
    private static final Component TITLE = Component.m_237115_("screen.dynamictreescompat.unsupported.title");
    private static final Component SEARCH_LABEL = Component.m_237115_("screen.dynamictreescompat.unsupported.search");
    private static final Component DETAILS_TITLE = Component.m_237115_("screen.dynamictreescompat.unsupported.details");
    private static final Component SHAPE_LABEL = Component.m_237115_("screen.dynamictreescompat.unsupported.field.shape");
    private static final Component ENABLED_LABEL = Component.m_237115_("screen.dynamictreescompat.unsupported.field.enabled");
    private static final Component EMPTY_STATE = Component.m_237115_("screen.dynamictreescompat.unsupported.empty");
    private static final Component SAVE_TEXT = Component.m_237115_("screen.dynamictreescompat.unsupported.save");
    private static final Component RESTART_REQUIRED_TEXT = Component.m_237113_(
            "Restart Minecraft to rebuild Dynamic Trees compat."
    );

    private final Screen parent;
    private final UnsupportedTreeManager manager;
    /**
     * Entries here are only replaced in place by index or reloaded wholesale, never added or
     * removed individually, so the order matches the manager's list.
     */
    private final List<UnsupportedTreeEntry> draftEntries = new ArrayList<>();
    /**
     * Baseline for the save button. List.equals compares it with draftEntries element by element
     * using each entry's equals.
     */
    private List<UnsupportedTreeEntry> savedEntries = List.of();

    @Nullable
    private ResourceLocation selectedTreeId;

    private UnsupportedTreeListWidget listWidget;
    private EditBox searchBox;
    private CycleButton<ShapeOption> shapeButton;
    private CycleButton<Boolean> enabledButton;
    private Button saveButton;
    /**
     * True while syncControlsFromSelection pushes values into the cycle buttons. If their
     * callbacks fire during that update, they skip writing the value back into the drafts and
     * re-entering refreshList.
     */
    private boolean syncingControls;
    /**
     * Once a save sets this, it stays true for the life of this screen object, keeping the restart
     * hint visible.
     */
    private boolean restartRequiredNotice;

    public UnsupportedTreesScreen(Screen parent, UnsupportedTreeManager manager) {
        super(TITLE);
        this.parent = parent;
        this.manager = manager;
        // Drafts load here, before any widget exists, so the first layout pass already has data to
        // list.
        this.reloadDrafts();
    }

    @Override
    protected void m_7856_() {
        int padding = 16;
        int top = 24;
        int footerHeight = 28;
        // The left panel is half the width minus 32, but never under 220. At width 854 this gives
        // 395, so rightPanelX is 427 and rightPanelWidth is 411; at width 400 it stays 220, giving
        // rightPanelX 252 and rightPanelWidth 132.
        int leftPanelWidth = Math.max(220, this.f_96543_ / 2 - 32);
        int listTop = 52;
        // The list ends 44 above the bottom edge, leaving room for the footer text and buttons.
        int listBottom = this.f_96544_ - footerHeight - padding;
        int rightPanelX = padding + leftPanelWidth + padding;
        int rightPanelWidth = this.f_96543_ - rightPanelX - padding;

        this.searchBox = new EditBox(
                this.f_96547_,
                padding,
                top,
                leftPanelWidth,
                20,
                SEARCH_LABEL
        );
        this.searchBox.m_94199_(128);
        // Each text change refilters with selectFirstIfNeeded false. The selection then moves only
        // if the filter hides it, in which case it jumps to the first match.
        this.searchBox.m_94151_(value -> this.refreshList(false));
        this.m_142416_(this.searchBox);

        this.listWidget = new UnsupportedTreeListWidget(
                this.f_96541_,
                padding,
                listTop,
                leftPanelWidth,
                listBottom - listTop,
                this
        );
        this.m_142416_(this.listWidget);

        // Options cycle in enum order starting at UNASSIGNED. The callback maps the chosen option
        // back to its profile (null for UNASSIGNED) and stores it on the selected draft.
        this.shapeButton = this.m_142416_(CycleButton.m_168894_(ShapeOption::label)
                .m_168961_(ShapeOption.values())
                .m_168948_(ShapeOption.UNASSIGNED)
                .m_168936_(rightPanelX, 52, rightPanelWidth, 20, SHAPE_LABEL, (button, option) -> {
                    if (!this.syncingControls) {
                        this.updateSelectedEntryShape(option.shapeProfile());
                    }
                }));

        // Starts at true, matching the neutral value syncControlsFromSelection shows when nothing
        // is selected.
        this.enabledButton = this.m_142416_(CycleButton.m_168916_(true)
                .m_168936_(rightPanelX, 78, rightPanelWidth, 20, ENABLED_LABEL, (button, enabled) -> {
                    if (!this.syncingControls) {
                        this.updateSelectedEntryEnabled(enabled);
                    }
                }));

        this.saveButton = this.m_142416_(Button.m_253074_(SAVE_TEXT, button -> this.saveChanges())
                .m_252987_(this.f_96543_ - padding - 210, this.f_96544_ - footerHeight, 100, 20)
                .m_253136_());
        // Done always saves before leaving, even with no edits. Every press therefore writes the
        // drafts through the manager and sets the restart notice.
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> {
                    this.saveChanges();
                    this.m_7379_();
                })
                .m_252987_(this.f_96543_ - padding - 100, this.f_96544_ - footerHeight, 100, 20)
                .m_253136_());

        // refreshList(true) picks the first visible entry when nothing is selected yet. The
        // controls and save button are then brought in line with that selection.
        this.refreshList(true);
        this.syncControlsFromSelection();
        this.updateSaveButton();
        this.m_264313_(this.searchBox);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one and does not save by itself; only the Done
        // button saves before calling this.
        this.f_96541_.m_91152_(this.parent);
    }

    void onTreeSelected(ResourceLocation treeId) {
        this.selectedTreeId = treeId;
        // The list is not rebuilt here; only the detail controls change.
        this.syncControlsFromSelection();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // The superclass draws first, so the labels and details below are painted over it.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int padding = 16;
        // Repeats the panel geometry from m_7856_. Both copies must change together, or the detail
        // text will no longer line up with the buttons.
        int leftPanelWidth = Math.max(220, this.f_96543_ / 2 - 32);
        int rightPanelX = padding + leftPanelWidth + padding;
        int rightPanelWidth = this.f_96543_ - rightPanelX - padding;

        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, padding, 2, 0xFFFFFF, false);
        guiGraphics.m_280614_(this.f_96547_, SEARCH_LABEL, padding, 14, 0xA0A0A0, false);
        guiGraphics.m_280614_(this.f_96547_, DETAILS_TITLE, rightPanelX, 10, 0xFFFFFF, false);

        UnsupportedTreeEntry selectedEntry = this.selectedEntry();
        if (selectedEntry == null) {
            guiGraphics.m_280554_(this.f_96547_, EMPTY_STATE, rightPanelX, 92, rightPanelWidth, 0xB8B8B8);
        } else {
            // Detail rows start at 104, below the cycle buttons at 52 and 78, which are each 20
            // high. Each renderDetail call adds 34, so the eight rows start at 104, 138, and so on
            // up to 342.
            int y = 104;
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.status"),
                    selectedEntry.status().displayName(), selectedEntry.status().color());
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.mod"),
                    Component.m_237113_(selectedEntry.modId()), 0xFFFFFF);
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.tree"),
                    Component.m_237113_(selectedEntry.treeId().toString()), 0xFFFFFF);
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.detection"),
                    Component.m_237113_(selectedEntry.detectionMode().name()), 0xD0D0D0);
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.log"),
                    Component.m_237113_(selectedEntry.logBlockId().toString()), 0xD0D0D0);
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.stripped_log"),
                    this.literalOrMissing(selectedEntry.strippedLogBlockId()), 0xD0D0D0);
            y = this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.leaves"),
                    Component.m_237113_(selectedEntry.leavesBlockId().toString()), 0xD0D0D0);
            this.renderDetail(guiGraphics, rightPanelX, y, rightPanelWidth,
                    Component.m_237115_("screen.dynamictreescompat.unsupported.field.sapling"),
                    this.literalOrMissing(selectedEntry.saplingBlockId()), 0xD0D0D0);
        }

        // The config path sits at height - 36 on the left, and the restart notice sits 12 below
        // it. The save and Done buttons take the right side of the footer.
        guiGraphics.m_280614_(
                this.f_96547_,
                Component.m_237110_("screen.dynamictreescompat.unsupported.config_path", this.manager.configPath()),
                padding,
                this.f_96544_ - 36,
                0x808080,
                false
        );

        if (this.restartRequiredNotice) {
            guiGraphics.m_280614_(
                    this.f_96547_,
                    RESTART_REQUIRED_TEXT,
                    padding,
                    this.f_96544_ - 24,
                    0xFFCC66,
                    false
            );
        }
    }

    /**
     * Takes manager.entries() as the saved baseline and copies it into the drafts. A selection
     * whose id no longer exists in the drafts is cleared.
     */
    private void reloadDrafts() {
        this.savedEntries = this.manager.entries();
        this.draftEntries.clear();
        this.draftEntries.addAll(this.savedEntries);
        if (this.selectedTreeId != null && this.draftEntries.stream().noneMatch(entry -> this.selectedTreeId.equals(entry.treeId()))) {
            this.selectedTreeId = null;
        }
    }

    /**
     * Recomputes the filtered view, repairs the selection, rebuilds the list, and resyncs the
     * controls and save button. It does nothing until m_7856_ has created the list. With
     * selectFirstIfNeeded, an empty selection takes the first match. Separately, a selection the
     * filter hides moves to the first match, or to null if nothing matches. Example: with oak
     * selected and a query matching only two birch entries, the selection moves to the first birch
     * entry.
     */
    private void refreshList(boolean selectFirstIfNeeded) {
        if (this.listWidget == null) {
            return;
        }

        List<UnsupportedTreeEntry> filteredEntries = this.filteredEntries();
        if (selectFirstIfNeeded && this.selectedTreeId == null && !filteredEntries.isEmpty()) {
            this.selectedTreeId = filteredEntries.get(0).treeId();
        }
        if (this.selectedTreeId != null && filteredEntries.stream().noneMatch(entry -> this.selectedTreeId.equals(entry.treeId()))) {
            this.selectedTreeId = filteredEntries.isEmpty() ? null : filteredEntries.get(0).treeId();
        }

        this.listWidget.setEntries(filteredEntries, this.selectedTreeId);
        this.syncControlsFromSelection();
        this.updateSaveButton();
    }

    private List<UnsupportedTreeEntry> filteredEntries() {
        // The query is trimmed and lowercased with Locale.ROOT, so matching ignores case whatever
        // the default locale is. A blank query returns all drafts.
        String query = this.searchBox == null ? "" : this.searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return List.copyOf(this.draftEntries);
        }

        // Matches a substring of the mod id, the full namespaced tree id or its path. For example,
        // "oak" matches an entry whose path is "dark_oak".
        return this.draftEntries.stream()
                .filter(entry -> entry.modId().toLowerCase(Locale.ROOT).contains(query)
                        || entry.treeId().toString().toLowerCase(Locale.ROOT).contains(query)
                        || entry.treeId().m_135815_().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    @Nullable
    private UnsupportedTreeEntry selectedEntry() {
        if (this.selectedTreeId == null) {
            return null;
        }
        for (UnsupportedTreeEntry entry : this.draftEntries) {
            if (this.selectedTreeId.equals(entry.treeId())) {
                return entry;
            }
        }
        return null;
    }

    private void updateSelectedEntryShape(@Nullable TreeShapeProfile shapeProfile) {
        // Only reached from the shape callback. The result of selectedEntry() is used without a
        // null check; syncControlsFromSelection sets f_93623_ on both buttons according to whether
        // an entry is selected.
        this.replaceSelectedEntry(this.selectedEntry().withShapeProfile(shapeProfile));
    }

    private void updateSelectedEntryEnabled(boolean enabled) {
        this.replaceSelectedEntry(this.selectedEntry().withEnabled(enabled));
    }

    /**
     * Swaps the first draft carrying the selected id for the replacement, then refreshes so the
     * row text, controls and save button show the change. A null replacement or an empty selection
     * leaves the drafts untouched.
     */
    private void replaceSelectedEntry(@Nullable UnsupportedTreeEntry replacement) {
        if (replacement == null || this.selectedTreeId == null) {
            return;
        }
        for (int i = 0; i < this.draftEntries.size(); i++) {
            if (this.selectedTreeId.equals(this.draftEntries.get(i).treeId())) {
                this.draftEntries.set(i, replacement);
                break;
            }
        }
        this.refreshList(false);
    }

    private void syncControlsFromSelection() {
        // The flag is reset in finally, so an exception during the update cannot leave the
        // callbacks muted for good.
        this.syncingControls = true;
        try {
            UnsupportedTreeEntry selectedEntry = this.selectedEntry();
            boolean active = selectedEntry != null;
            this.shapeButton.f_93623_ = active;
            this.enabledButton.f_93623_ = active;

            // With no selection, the buttons show UNASSIGNED and true as neutral values.
            if (selectedEntry != null) {
                this.shapeButton.m_168892_(ShapeOption.fromProfile(selectedEntry.shapeProfile()));
                this.enabledButton.m_168892_(selectedEntry.enabled());
            } else {
                this.shapeButton.m_168892_(ShapeOption.UNASSIGNED);
                this.enabledButton.m_168892_(Boolean.TRUE);
            }
        } finally {
            this.syncingControls = false;
        }
    }

    /**
     * Passes an independent copy of the drafts to the manager and keeps another copy as the new
     * baseline. Later edits to draftEntries therefore change neither.
     */
    private void saveChanges() {
        this.manager.saveEntries(List.copyOf(this.draftEntries));
        this.savedEntries = List.copyOf(this.draftEntries);
        this.restartRequiredNotice = true;
        this.updateSaveButton();
    }

    private void updateSaveButton() {
        if (this.saveButton != null) {
            // Active only while the drafts differ from the baseline. Editing a value and then
            // setting it back deactivates the button again.
            this.saveButton.f_93623_ = !this.draftEntries.equals(this.savedEntries);
        }
    }

    /**
     * Draws the label, then the value wrapped to width 10 pixels lower. It returns a fixed y + 34
     * however many lines the value wraps to.
     */
    private int renderDetail(GuiGraphics guiGraphics, int x, int y, int width, Component label, Component value, int valueColor) {
        guiGraphics.m_280614_(this.f_96547_, label, x, y, 0xA0A0A0, false);
        guiGraphics.m_280554_(this.f_96547_, value, x, y + 10, width, valueColor);
        return y + 34;
    }

    /**
     * A null id shows the translatable "missing" text instead of an id.
     */
    private Component literalOrMissing(@Nullable ResourceLocation id) {
        return id == null
                ? Component.m_237115_("screen.dynamictreescompat.unsupported.missing")
                : Component.m_237113_(id.toString());
    }

    /**
     * Cycle-button choices: eleven profiles plus UNASSIGNED, which stands for null. Declaration
     * order is the cycling order.
     */
    private enum ShapeOption {
        UNASSIGNED(null),
        OAK(TreeShapeProfile.OAK),
        BIRCH(TreeShapeProfile.BIRCH),
        PINE(TreeShapeProfile.PINE),
        JUNGLE(TreeShapeProfile.JUNGLE),
        BROAD_CANOPY(TreeShapeProfile.BROAD_CANOPY),
        ACACIA(TreeShapeProfile.ACACIA),
        MANGROVE(TreeShapeProfile.MANGROVE),
        PALM(TreeShapeProfile.PALM),
        SHRUB(TreeShapeProfile.SHRUB),
        MEGA(TreeShapeProfile.MEGA),
        DEAD(TreeShapeProfile.DEAD);

        @Nullable
        private final TreeShapeProfile shapeProfile;

        ShapeOption(@Nullable TreeShapeProfile shapeProfile) {
            this.shapeProfile = shapeProfile;
        }

        @Nullable
        public TreeShapeProfile shapeProfile() {
            return this.shapeProfile;
        }

        public Component label() {
            return this.shapeProfile == null
                    ? Component.m_237115_("screen.dynamictreescompat.unsupported.shape.unassigned")
                    : this.shapeProfile.displayName();
        }

        /**
         * Maps a profile back to its option by identity. A null profile, or one with no matching
         * option, yields UNASSIGNED.
         */
        public static ShapeOption fromProfile(@Nullable TreeShapeProfile profile) {
            if (profile == null) {
                return UNASSIGNED;
            }
            for (ShapeOption option : values()) {
                if (option.shapeProfile == profile) {
                    return option;
                }
            }
            return UNASSIGNED;
        }
    }
}
