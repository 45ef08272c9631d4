package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the angads25 toggle library (not served by any registry): a two-state switch
 * showing its on or off label, on by default, toggled by a click.
 */
public class LabeledSwitch extends TextView {
    private boolean on = true;
    private String labelOn = "ON", labelOff = "OFF";

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setPadding(24, 12, 24, 12);
        mostrar();
    }

    public void setLabelOn(String label) {
        labelOn = label;
        mostrar();
    }

    public void setLabelOff(String label) {
        labelOff = label;
        mostrar();
    }

    @Override
    public boolean performClick() {
        on = !on;
        mostrar();
        return super.performClick();
    }

    private void mostrar() {
        setText(on ? labelOn : labelOff);
        setTextColor(Color.WHITE);
        setBackgroundColor(on ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x9E, 0x9E, 0x9E));
    }
}
