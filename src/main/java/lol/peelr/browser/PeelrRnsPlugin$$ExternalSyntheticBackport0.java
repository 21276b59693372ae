/*
 * An empty final class in this package, declaring no fields or methods.
 */
package lol.peelr.browser;

public final class PeelrRnsPlugin$$ExternalSyntheticBackport0 {}
