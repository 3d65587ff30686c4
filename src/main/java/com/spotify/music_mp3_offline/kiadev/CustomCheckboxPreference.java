/*
 * A checkbox preference that behaves like its base class except that its title text may wrap onto
 * several lines rather than being cut to one.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

    /**
     * All four constructors pass straight through, so it can be inflated from XML with or without
     * style arguments.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int styleAttr,
        int styleRes)
    {

        super(context, attrs, styleAttr, styleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int styleAttr)
    {
        super(context, attrs, styleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The null check covers layouts that have no view with the standard title id.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null)
        {
            // let the title wrap onto several lines
            title.setSingleLine(false);
        }
    }
}
