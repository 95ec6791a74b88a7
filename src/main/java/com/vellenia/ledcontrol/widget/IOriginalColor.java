/*
 * Fully opaque ARGB colors (alpha byte FF) used as sweep stops and default paints by the views
 * that implement this interface.
 */
package com.vellenia.ledcontrol.widget;

public interface IOriginalColor {
    /**
     * 原生的颜色，如RED。
     */

    public static final int RED = 0xFFFF0000;
    public static final int PURPLE = 0xFFFF00FF;
    public static final int BLUE = 0xFF0000FF;
    public static final int CYAN = 0xFF00FFFF;
    public static final int GREEN = 0xFF00FF00;
    public static final int YELLOW = 0xFFFFFF00;
    public static final int ORANGE = 0xFFFFC000;
    public static final int WHITE = 0xFFFFFFFF;

}
