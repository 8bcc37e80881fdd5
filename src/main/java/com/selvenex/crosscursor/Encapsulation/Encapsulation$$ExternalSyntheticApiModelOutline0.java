/*
 * Declares an empty final class with no fields or methods.
 */
package com.selvenex.crosscursor.Encapsulation;

public final class Encapsulation$$ExternalSyntheticApiModelOutline0 {
}
