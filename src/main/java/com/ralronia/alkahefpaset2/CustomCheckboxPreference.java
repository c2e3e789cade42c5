/*
 * Binds a checkbox preference as usual and then lets its title wrap across several lines instead
 * of being cut to one. Every constructor just forwards to CheckBoxPreference.
 */
package com.ralronia.alkahefpaset2;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // A custom layout may have no view with the standard title id; the null check skips the
        // change in that case.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
