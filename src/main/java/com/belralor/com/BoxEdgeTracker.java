/*
 * Moves the tracked edge by the drag delta, then splits a length difference evenly between the TOP
 * and BOTTOM targets. When either of those two edges leaves the bounds and the box rejects it, the
 * opposite edge is shifted by the negated offset and the scale is applied again.
 */
package com.belralor.com;

import android.graphics.RectF;

class BoxEdgeTracker extends BorderTracker {

  private Edge box;

  BoxEdgeTracker(Edge box) {
    super(null, box);
    this.box = box;
  }

  @Override
  void adjustEdges(float dx, float dy, float rotation, RectF bounds, float margin) {
    box.update(dx, dy, bounds, margin, rotation);

    Edge edge = Edge.TOP;
    float y = edge.getPosition();
    Edge edge2 = Edge.BOTTOM;
    float y2 = edge2.getPosition();
    // Half of this difference goes to each side: TOP's target drops by it and BOTTOM's rises by
    // it, so the span between them changes by the whole difference.
    float minLength = RangeMath.divide(Edge.getMaxLength(), rotation) - Edge.getMinLength();
    float shrinkWeight = minLength / 2.0f;
    edge.setTarget(y - shrinkWeight);
    edge2.setTarget(y2 + shrinkWeight);

    if (edge.isOutOfBounds(bounds, margin)) {
      if (!box.isValidEdge(edge, bounds, rotation)) {
        // Shift the opposite edge to compensate.
        float correction = -edge.getOffset(bounds);
        edge2.setPosition(edge2.getPosition() + correction);
        box.applyScale(rotation);
      }
    }

    if (edge2.isOutOfBounds(bounds, margin)) {
      if (!box.isValidEdge(edge2, bounds, rotation)) {
        // Shift the opposite edge to compensate.
        float correction = -edge2.getOffset(bounds);
        edge.setPosition(edge.getPosition() + correction);
        box.applyScale(rotation);
      }
    }
  }
}
