package com.garrenix.showcaseviewlib.config;

/**
 * Where a tap dismisses the guide: anywhere = any tap on the screen.
 */
public enum DismissType {
    anywhere
}
