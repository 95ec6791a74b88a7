/*
 * Sets up a toolbar with an up arrow and fills one text view from getHelpText. Subclasses for each
 * product line override only that method, so layout, title and back handling stay shared. The
 * string id is read once, in onCreate.
 */
package com.vellenia.ledcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vellenia.ledcontrol.R;

/**
 * Help page of the car light; the up arrow closes it.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar can return null, in which case the arrow and title are skipped and
        // the help text is still set.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.help);
        }
        ((TextView) findViewById(R.id.help_text)).setText(getHelpText());
    }

    /**
     * @return the help text of this product line
     */
    protected int getHelpText() {
        return R.string.help_car;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a declared parent, so the
        // user returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
