package com.vellenia.ledcontrol.ambient.activity;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.HelpActivity;

/**
 * Help page of the home (ambient) light.
 */
public class AmbientHelpActivity extends HelpActivity {

    @Override
    protected int getHelpText() {
        return R.string.help_home;
    }
}
