/*
 * A deprecated holder of static animation constants: a color table, several curve coefficient
 * arrays and step durations in milliseconds. Most fields are final. totalDuration, frameDivisor,
 * frameDuration and colorsCopy can be reassigned, but frameDuration is computed only once, when
 * the class loads.
 */
package com.ralrilin.booster.config;

@Deprecated
public class AnimationConfig {
    public static final int[] colors = {-370621, -301258, -231896, -162789, -93427, -24064, -2513398, -5002476, -7491811,
            -9980889, -12470223, -13323686, -14177149, -15030355, -15883818, -16737281};
    public static final float[] scaleCurve = {0.03f, 1.1f, 0.91f, 1.0f};
    public static final long[] stepDurations = {550L, 510L, 470L};
    public static final long[] altStepDurations = {510L, 510L, 460L};
    public static final float[] curveA = new float[]{1f, 0.5f, 0f, 0, 50, -107, 9200};
    public static final float[] curveB = new float[]{1f, 0.3f, 20, -30, 0, 0, 9200};
    public static final float[] curveC = new float[]{1f, 0.1f, -15, 25, 30, -54, 9200};
    public static final long durationW = 300;
    public static long totalDuration = 3000;
    public static int frameDivisor = 6;
    /**
     * Evaluated once when the class loads, giving 3000 / 6 = 500. Assigning totalDuration or
     * frameDivisor later does not update it.
     */
    public static long frameDuration = totalDuration / frameDivisor;
    /**
     * Points to the same array as colors rather than a copy, so changing an element through either
     * name changes both.
     */
    public static int[] colorsCopy = colors;
    public static final float[] alphaCurve = {0.026999999f, 0.873f, 0.80999994f, 0.9f, 0.9f};

    /**
     * longValue truncates the float toward zero. These values are whole numbers, so 833.0f becomes
     * 833.
     */
    public static final long durationH = Float.valueOf(833.0f).longValue();
    public static final long durationI = Float.valueOf(292.0f).longValue();
    public static final long durationJ = Float.valueOf(208.0f).longValue();
    public static final long durationK = Float.valueOf(3042.0f).longValue();
    public static final long durationL = Float.valueOf(208.0f).longValue();
    public static final long durationM = Float.valueOf(292.0f).longValue();
    public static final long durationN = Float.valueOf(208.0f).longValue();
    public static final long durationO = Float.valueOf(125.0f).longValue();
    public static final long durationP = Float.valueOf(1500.0f).longValue();
    public static final long durationQ = Float.valueOf(1417.0f).longValue();
    public static final long durationR = Float.valueOf(125.0f).longValue();
    public static final long durationS = Float.valueOf(1542.0f).longValue();
}
