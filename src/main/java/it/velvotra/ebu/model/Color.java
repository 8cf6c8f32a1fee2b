/*
 * Holds a color as two-digit hex strings for alpha, red, green and blue, plus a numeric id and a
 * dim percentage, defaulting to #00FFFFFF. The components come from a validated #AARRGGBB string
 * or from the setters, and getHexRepresentation joins them back in that order. Setting dim
 * rewrites red, green and blue by forcing HSL lightness and leaves alpha alone.
 */
package it.velvotra.ebu.model;

import android.support.v4.graphics.ColorUtils;

import org.apache.commons.lang3.StringUtils;

public class Color {
    public static final int WHITE_COLOR_ID = 1;
    public static final int BLUE_COLOR_ID = 2;
    public static final int YELLOW_COLOR_ID = 3;
    public static final int GREEN_COLOR_ID = 4;

    /**
     * The default dim of 90 is not applied to these defaults until setDim or calculateDimming
     * runs.
     */
    private Integer id = WHITE_COLOR_ID;
    private String alpha = "00";
    private String red = "FF";
    private String green = "FF";
    private String blue = "FF";
    private int dim = 90;

    public Color(){}

    public Color(String hexRepresentation){
        // Input that fails the check keeps the defaults; "#80FF0000" yields alpha 80, red FF,
        // green 00 and blue 00.
        if (checkHexColor(hexRepresentation)) {
            alpha = StringUtils.substring(hexRepresentation, 1, 3);
            red = StringUtils.substring(hexRepresentation, 3, 5);
            green = StringUtils.substring(hexRepresentation, 5, 7);
            blue = StringUtils.substring(hexRepresentation, 7, 9);
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getA() {
        return alpha;
    }

    public void setA(String alpha) {
        // Pads a single digit, so "A" becomes "0A" and the hex representation keeps eight digits.
        this.alpha = alpha.length() < 2 ? "0" + alpha : alpha;
    }

    public String getR() {
        return red;
    }

    public void setR(String red) {
        this.red = red;
    }

    public String getG() {
        return green;
    }

    public void setG(String green) {
        this.green = green;
    }

    public String getB() {
        return blue;
    }

    public void setB(String blue) {
        this.blue = blue;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
        // Lightness is replaced rather than scaled, and hue and saturation come from the current
        // RGB, so repeated calls don't compound.
        calculateDimming(this.dim);
    }

    public String getHexRepresentation() {
        return "#" + this.alpha + this.red + this.green + this.blue;
    }

    private static boolean checkHexAlpha(String hexAlpha) {
        String componentRegex = "[0-9A-ca-c]{2}";
        return hexAlpha.matches(componentRegex);
    }

    private static boolean checkHexRGB(String hexComponent) {
        String componentRegex = "[0-9A-Fa-f]{6}";
        return hexComponent.matches(componentRegex);
    }

    // Expects "#AARRGGBB", with the alpha digits limited to 0-C.
    private static boolean checkHexColor(String hexColor) {
        String regex = "[#]{1}" + "[0-9A-Ca-c]{2}" + "[0-9A-Fa-f]{6}";
        return hexColor.matches(regex);
    }

    public static String getAlphaHexStringFromPercent(int percent) {
        // Maps 0-100 onto 0-255 and rounds: 50 gives 127.5, rounded to 128, hex "80"; 4 gives
        // 10.2, so 10, "A", padded to "0A".
        int alpha = (int) Math.round(percent / 100.0 * 255.0);
        String alphaString = Integer.toHexString(alpha).toUpperCase();
        if (alphaString.length() < 2) {
            alphaString = "0" + alphaString;
        }
        return alphaString;
    }

    // Sets the HSL lightness to the given percentage and keeps the resulting RGB components.
    public void calculateDimming(int percentage) {
        float[] hslColor = new float[3];
        ColorUtils.colorToHSL(android.graphics.Color.parseColor(this.getHexRepresentation()), hslColor);
        hslColor[2] = (float) percentage / 100;
        int color = ColorUtils.HSLToColor(hslColor);
        // HSLToColor returns an opaque color, so this string has eight digits and the first two
        // are alpha; only the RGB pairs are kept.
        String hexColor = Integer.toHexString(color).toUpperCase();
        this.red = StringUtils.substring(hexColor, 2, 4);
        this.green = StringUtils.substring(hexColor, 4, 6);
        this.blue = StringUtils.substring(hexColor, 6, 8);
    }
}
