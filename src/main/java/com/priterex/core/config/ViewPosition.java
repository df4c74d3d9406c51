/*
 * Lists three named placements that a view can take.
 */
package com.priterex.core.config;

public enum ViewPosition {
    PlayerCentered,
    Top,
    More
}
