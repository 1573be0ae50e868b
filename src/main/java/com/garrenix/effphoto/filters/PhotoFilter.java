/*
 * Fixed set of filter choices passed to FilterListener. NONE is declared first, so its ordinal is
 * 0.
 */
package com.garrenix.effphoto.filters;

public enum PhotoFilter {
  NONE,
  AUTO_FIX,
  BLACK_WHITE,
  BRIGHTNESS,
  CONTRAST,
  CROSS_PROCESS,
  DOCUMENTARY,
  DUE_TONE,
  FILL_LIGHT,
  FISH_EYE,
  FLIP_VERTICAL,
  FLIP_HORIZONTAL,
  GRAIN,
  GRAY_SCALE,
  LOMISH,
  NEGATIVE,
  POSTERIZE,
  ROTATE,
  SATURATE,
  SEPIA,
  SHARPEN,
  TEMPERATURE,
  TINT,
  VIGNETTE
}
