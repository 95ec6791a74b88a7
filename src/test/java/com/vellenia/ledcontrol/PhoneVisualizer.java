package com.vellenia.ledcontrol;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The phone's audio capture hardware, which Robolectric lacks: the capture sizes and rate a phone's
 * Visualizer reports. Use it with {@code @Config(shadows = PhoneVisualizer.class)}; feed data with
 * {@code ((ShadowVisualizer) Shadow.extract(visualizer)).setSource(...)} and {@code triggerDataCapture()}.
 */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
