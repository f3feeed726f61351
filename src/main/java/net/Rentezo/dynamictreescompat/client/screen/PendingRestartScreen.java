/*
 * Shows a fixed notice that the generated compatibility pack needs a full restart before it takes
 * effect. It draws a centred title, a wrapped message and one button labelled "Quit Minecraft",
 * whose handler calls m_91395_ on f_96541_. The screen holds no state beyond its two constant
 * texts, so every instance looks and behaves the same.
 */
package net.Rentezo.dynamictreescompat.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PendingRestartScreen extends Screen {
    private static final Component TITLE = Component.m_237113_("Dynamic Trees Compat restart required");
    private static final Component MESSAGE = Component.m_237113_(
            "Your generated Dynamic Trees compatibility pack is ready, but Dynamic Trees can only register its tree blocks during startup. "
                    + "Quit Minecraft now and launch it again to activate all generated trees."
    );

    public PendingRestartScreen() {
        super(TITLE);
    }

    @Override
    protected void m_7856_() {
        // The button is 150 wide, so x = width / 2 - 75 centres it. At height 240 it sits at y =
        // 120 + 52 = 172, below the message block.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Quit Minecraft"), button -> this.f_96541_.m_91395_())
                .m_252987_(this.f_96543_ / 2 - 75, this.f_96544_ / 2 + 52, 150, 20)
                .m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 52, 0xFFFFFF);
        // The message wraps to a 320-pixel column that starts 160 left of centre, so it is centred
        // like the title. Its top is 30 pixels below the title's y (-22 against -52).
        guiGraphics.m_280554_(this.f_96547_, MESSAGE, this.f_96543_ / 2 - 160, this.f_96544_ / 2 - 22, 320, 0xE0E0E0);
        // The superclass call runs after the title and message are drawn, so anything it paints
        // lands on top of them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
