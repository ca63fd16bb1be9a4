/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.velrotia.player;

public final class MainActivity$$ExternalSyntheticBackport0 {}
