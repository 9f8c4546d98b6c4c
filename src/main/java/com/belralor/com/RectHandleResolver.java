/*
 * Hit-tests a point against an axis-aligned rectangle and gives drag offsets for the result.
 * findNearestHandle tries the four corners first, then the edges, then the interior, and reports
 * the first match as a HandleType, or null. computeHandleDelta takes that HandleType and writes
 * into a caller-supplied PointF the vector from the touch point to the matching anchor. Both
 * methods are static and keep no state; the caller supplies min/max bounds with y growing
 * downward, so TOP is the min-y edge.
 */
package com.belralor.com;

import android.graphics.PointF;

public abstract class RectHandleResolver
{
    /**
     * Expects pMinX <= pMaxX and pMinY <= pMaxY. Because the comparisons are strict, on equal
     * corner distances the earlier corner wins, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    public static HandleType findNearestHandle(float pX, float pY, float pMinX, float pMinY, float pMaxX, float pMaxY,
            float TOLERANCE)
    {
        float minDistance = Float.POSITIVE_INFINITY;
        HandleType retHandle = null;
        // Find nearest corner handle
        float dist = GeometryUtils.distance(pX, pY, pMinX, pMinY);
        if (dist < minDistance)
        {
            retHandle = HandleType.TOP_LEFT;
            minDistance = dist;
        }

        dist = GeometryUtils.distance(pX, pY, pMaxX, pMinY);
        if (dist < minDistance)
        {
            retHandle = HandleType.TOP_RIGHT;
            minDistance = dist;
        }

        dist = GeometryUtils.distance(pX, pY, pMinX, pMaxY);
        if (dist < minDistance)
        {
            retHandle = HandleType.BOTTOM_LEFT;
            minDistance = dist;
        }

        dist = GeometryUtils.distance(pX, pY, pMaxX, pMaxY);
        if (dist < minDistance)
        {
            retHandle = HandleType.BOTTOM_RIGHT;
            minDistance = dist;
        }
        // The tolerance is inclusive: a corner exactly TOLERANCE away still counts.
        if (minDistance <= TOLERANCE)
        {
            return retHandle;
        }
        // Now, if not in handle, we can be on a border, or inside the rectangle
        if (isOnHorizontalEdge(pX, pY, pMinX, pMaxX, pMinY, TOLERANCE))
        {
            return (HandleType.TOP);
        }
        if (isOnHorizontalEdge(pX, pY, pMinX, pMaxX, pMaxY, TOLERANCE))
        {
            return (HandleType.BOTTOM);
        }
        if (isOnVerticalEdge(pX, pY, pMinX, pMinY, pMaxY, TOLERANCE))
        {
            return (HandleType.LEFT);
        }
        if (isOnVerticalEdge(pX, pY, pMaxX, pMinY, pMaxY, TOLERANCE))
        {
            return (HandleType.RIGHT);
        }
        // Interior bounds are inclusive; for the bounds above, (50,25) gives CENTER.
        if (isInsideRect(pX, pY, pMinX, pMinY, pMaxX, pMaxY))
        {
            return (HandleType.CENTER);
        }
        // Null means the point is outside the rectangle and beyond tolerance of every edge;
        // callers must handle it.
        return (null);
    }

    /**
     * Writes into pResult, not a new object. pHandleType must not be null, since switching on a
     * null enum throws NullPointerException. For TOP_LEFT at (10,20) and a touch at (13,24) the
     * result is (-3,-4). Edge handles zero the axis they do not move along.
     */
    public static void computeHandleDelta(HandleType pHandleType, float pX, float pY, float pLeft, float pTop,
            float pRight, float pBottom, PointF pResult)
    {
        float dltX = 0, dltY = 0;
        // Result is the delta point from actual point we will move the Handle to
        // In this calculation, we assume the delta point to be used as
        // translation vector, so we will compute the "delta" to be applied to the point
        // to move.
        switch (pHandleType)
        {
        case TOP_LEFT:
            dltX = pLeft - pX;
            dltY = pTop - pY;
            break;

        case TOP_RIGHT:
            dltX = pRight - pX;
            dltY = pTop - pY;
            break;

        case BOTTOM_LEFT:
            dltX = pLeft - pX;
            dltY = pBottom - pY;
            break;

        case BOTTOM_RIGHT:
            dltX = pRight - pX;
            dltY = pBottom - pY;
            break;

        case LEFT:
            dltX = pLeft - pX;
            dltY = 0;
            break;

        case BOTTOM:
            dltX = 0;
            dltY = pBottom - pY;
            break;

        case RIGHT:
            dltX = pRight - pX;
            dltY = 0;
            break;

        case TOP:
            dltX = 0;
            dltY = pTop - pY;
            break;

        case CENTER:
            // CENTER measures from the rectangle's midpoint: bounds (0,0)-(100,50) and a touch at
            // (40,30) give (10,-5).
            float centerX = (pRight + pLeft) / 2;
            float centerY = (pTop + pBottom) / 2;
            dltX = centerX - pX;
            dltY = centerY - pY;
            break;

        // Not reached for the nine handle values; it would leave the result at (0,0).
        default:
            break;
        }
        pResult.x = dltX;
        pResult.y = dltY;
    }

    private static boolean isOnHorizontalEdge(float pX, float pY, float pX0, float pX1, float pY0, float TOLERANCE)
    {
        return ((pX > pX0) && (pX < pX1) && (Math.abs(pY - pY0) <= TOLERANCE));
    }

    private static boolean isOnVerticalEdge(float pX, float pY, float pX0, float pY0, float pY1, float TOLERANCE)
    {
        return ((pY > pY0) && (pY < pY1) && (Math.abs(pX - pX0) <= TOLERANCE));
    }

    private static boolean isInsideRect(float pX, float pY, float pMinX, float pMinY, float pMaxX, float pMaxY)
    {
        return ((pX >= pMinX) && (pX <= pMaxX) && (pY >= pMinY) && (pY <= pMaxY));
    }
}
