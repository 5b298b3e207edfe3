package fr.evvoto.panosp;

import fr.evvoto.panosp.accessibility.PanOSPAccessibilityServiceCore;

/**
 * Accessibility Service for detecting system shade and suppressing if needed.
 */
public final class PanOSPAccessibilityService extends PanOSPAccessibilityServiceCore {}
