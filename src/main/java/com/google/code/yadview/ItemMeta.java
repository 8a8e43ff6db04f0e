package com.google.code.yadview;

/**
 * The extent of one item that LayoutNode places in lanes: its start and end on the two axes.
 */
public interface ItemMeta {
    boolean isVertical();

    long getStartX();

    long getEndX();

    long getStartY();

    long getEndY();
}
