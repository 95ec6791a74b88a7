package com.vellenia.ledcontrol.botany.activity;

import com.vellenia.ledcontrol.R;

/**
 * Help page of the plant light.
 */
public class HelpActivity extends com.vellenia.ledcontrol.activity.HelpActivity {

    @Override
    protected int getHelpText() {
        return R.string.help_plant;
    }
}
