/*
 * Checks how Color parses hex strings, how dimming sets lightness while keeping alpha, and how a
 * percent becomes an alpha hex string.
 */
package it.velvotra.ebu.model;

import it.velvotra.ebu.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ColorTest extends AppTestBase {

    @Test
    public void hexConstructorKeepsTheDefaultsOutsideItsPattern() {
        assertEquals("#CC0000FF", new Color("#CC0000FF").getHexRepresentation());
        // Any input the pattern rejects keeps the default #00FFFFFF: here a DD alpha, a missing
        // hash and only seven digits.
        assertEquals("#00FFFFFF", new Color("#DD0000FF").getHexRepresentation());
        assertEquals("#00FFFFFF", new Color("CC0000FF").getHexRepresentation());
        assertEquals("#00FFFFFF", new Color("#CC0000F").getHexRepresentation());
    }

    @Test
    public void dimmingSetsTheLightnessAndKeepsTheAlpha() {
        Color blue = new Color("#330000FF");
        // Pure blue already sits at 50% lightness, so this changes nothing. At 90% the chroma is
        // 0.2 over a base of 0.8, giving CC CC FF. At 10% the base is 0 and blue is 0.2 × 255 = 51
        // = 0x33.
        blue.setDim(50);
        assertEquals("#330000FF", blue.getHexRepresentation());
        blue.setDim(90);
        assertEquals("#33CCCCFF", blue.getHexRepresentation());
        blue.setDim(10);
        assertEquals("#33000033", blue.getHexRepresentation());
    }

    @Test
    public void alphaFromPercent() {
        // The percent is scaled to 0–255 and rounded: 50 gives 127.5, rounded to 128 = 0x80, and 5
        // gives 12.75, rounded to 13 = 0x0D. Nothing is clamped, so 200 gives 510 = 0x1FE.
        assertEquals("80", Color.getAlphaHexStringFromPercent(50));
        assertEquals("0D", Color.getAlphaHexStringFromPercent(5));
        assertEquals("00", Color.getAlphaHexStringFromPercent(0));
        assertEquals("1FE", Color.getAlphaHexStringFromPercent(200));
    }
}
