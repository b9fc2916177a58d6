/*
 * Declares an empty public class with no fields or methods.
 */
package com.eltenix.media;

public class MediaManager {
}
