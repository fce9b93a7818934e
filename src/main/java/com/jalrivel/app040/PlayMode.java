/*
 * The two choices are stored by name and read back with valueOf.
 */
package com.jalrivel.app040;

/**
 * How a downloadable episode that is not cached yet is played.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
