package org.videolan.libvlc.util;

/** Stand-in for LibVLC's display manager; the app passes null. */
public class DisplayManager {}
