/*
 * Checks that the theme yields the primary text colour, the primary font name and the two colours
 * of the first button gradient. It also checks that the font name is found through the React style
 * module.
 */
package com.lanravo.util.themeStyleManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;

import com.lanravo.react.ReactStyleManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeStyleManagerTest {

    @Test
    public void colourFontAndGradientComeFromTheTheme() {
        Context context = RuntimeEnvironment.getApplication();
        // The theme's primary text colour is white, #FFFFFF.
        assertEquals(Color.parseColor("#FFFFFF"), ThemeStyleManager.getTextColorPrimary(context));
        assertEquals("DejaVuSans", ReactStyleManagerModule.getFontForConstant("fontPrimary", context));
        assertNotNull(ThemeStyleManager.getFontPrimary(context));
        // The gradient holds exactly two colours, #66BB6A then #2E7D32, in that order.
        assertArrayEquals(new int[]{Color.parseColor("#66BB6A"), Color.parseColor("#2E7D32")},
                ThemeStyleManager.getBtnGradientOne(context).getColors());
    }
}
