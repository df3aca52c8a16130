/*
 * A ConstraintLayout whose position can be read and set as fractions of the screen's pixel size.
 * Each construction stores the display size in static fields shared by all instances. The setters
 * multiply the fraction by that size and then call AppPreferences.refreshView on the view.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.AppPreferences;

public class JGConstraintLayout extends ConstraintLayout {
    public static float screenWidth;
    public static float screenHeight;

    public JGConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readScreenSize();
    }

    private void readScreenSize()
    {
        screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public float getXFraction()
    {
        // Example: x at 540 on a 1080-px-wide screen gives 0.5; a zero size gives 0.
        return (screenWidth != 0) ? this.getX() / screenWidth : 0;
    }

    public float getYFraction()
    {
        return (screenHeight != 0) ? this.getY() / screenHeight : 0;
    }

    public void setXFraction(float fraction)
    {
        // Example: a fraction of 0.25 on a 1080-px-wide screen sets x to 270; with no size
        // recorded, x becomes 0.
        if (screenWidth > 0) {
            this.setX(screenWidth * fraction);
        } else {
            this.setX(0);
        }
        AppPreferences.refreshView(this);
    }

    public void setYFraction(float fraction)
    {
        if (screenHeight > 0) {
            this.setY(screenHeight * fraction);
        } else {
            this.setY(0);
        }
        AppPreferences.refreshView(this);
    }
}
