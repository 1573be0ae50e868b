package com.garrenix.showcaseviewlib.config;

/**
 * Where the guide's message goes: auto = below the target when it sits in the upper half of the
 * screen, above it otherwise.
 */
public enum Gravity {
    auto
}
