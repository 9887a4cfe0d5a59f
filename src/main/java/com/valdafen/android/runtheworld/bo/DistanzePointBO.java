/*
 * Pairs a double distanse with an int point in a plain mutable holder.
 */
package com.valdafen.android.runtheworld.bo;

public class DistanzePointBO {

    public double distanse;
    public int point;
    public DistanzePointBO(double mDistanse, int mPoint)
    {
        distanse = mDistanse;
        point = mPoint;
    }

}
