/*
 * Builds an open polyline: the flat x,y array goes to the polygon base, which is then marked
 * unclosed.
 */
package com.valvirel.android.kage.renderable;

import android.graphics.Point;

public class LinesRenderable extends PolygonRenderable {

    public LinesRenderable(int... verticies) {
        super(verticies);
        setUnclosed();
    }

    public LinesRenderable(Point... points) {
        this(convertPointsToVerticies(points));
    }

    private static int[] convertPointsToVerticies(Point[] points) {
        // Two ints per point, so points (1,2),(3,4) become {1,2,3,4}.
        final int[] verticies = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            verticies[i * 2] = points[i].x;
            verticies[i * 2 + 1] = points[i].y;
        }
        return verticies;
    }

}
