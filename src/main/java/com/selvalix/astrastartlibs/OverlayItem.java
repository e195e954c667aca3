/*
 * Empty type; OverlayRenderer draws its two layers once for each item in the view's list.
 */
package com.selvalix.astrastartlibs;

public final class OverlayItem {
}
