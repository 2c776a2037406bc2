/*
 * Immutable width and height pair.
 */
package com.example.mymod.client.itemsheet;

public record Size(int width, int height) {
}
