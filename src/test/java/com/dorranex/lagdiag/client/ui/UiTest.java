/*
 * Checks Ui's click regions. A region registered while a clip is active is cut to the clip
 * rectangle. Where regions overlap, the one registered last takes the click, and only button 0
 * triggers a handler.
 */
package com.dorranex.lagdiag.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

class UiTest {

    @Test
    void hitBoxesAreCutToTheClipAndTheLastRegisteredOnTopWins() {
        Ui ui = new Ui(new Font());
        // The cursor position 95,55 given here is what hovered() tests against.
        ui.begin(new GuiGraphicsExtractor(640, 360), 95, 55);
        List<String> clicked = new ArrayList<>();
        ui.clip(0, 0, 100, 50);
        // This box covers x 80 to 120 and y 40 to 60; the clip cuts it to x 80 to 100 and y 40 to
        // 50.
        ui.onClick(80, 40, 40, 20, () -> clicked.add("half hidden"));
        // Lies entirely below the clip (y 60 to 80), so nothing of it remains clickable.
        ui.onClick(10, 60, 20, 20, () -> clicked.add("hidden"));
        assertFalse(ui.hovered(80, 40, 40, 20), "the cursor is in the box but outside the clip");
        ui.unclip();
        ui.onClick(0, 0, 30, 30, () -> clicked.add("under"));
        ui.onClick(20, 20, 30, 30, () -> clicked.add("over"));

        assertTrue(ui.click(90, 45, 0));
        // 90,55 is inside the original box but in the part the clip removed.
        assertFalse(ui.click(90, 55, 0));
        assertFalse(ui.click(15, 65, 0));
        // 25,25 lies in both "under" and "over"; only "over", registered later, runs.
        assertTrue(ui.click(25, 25, 0));
        // Button 1 at the same spot returns false and adds nothing to the list.
        assertFalse(ui.click(25, 25, 1));
        assertEquals(List.of("half hidden", "over"), clicked);
    }
}
