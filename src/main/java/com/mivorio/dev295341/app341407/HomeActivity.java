/*
 * Builds the app's first screen from a string array of class names. onCreate looks up each name's
 * title string and fills a plain list, and a tap loads the class by reflection. A subclass of
 * Activity is started; any other class is created with its no-argument constructor, and its
 * runIntent(Context) is called with this screen. The menu adds an entry for the settings screen,
 * and the overrides tell MivorioActivity that this screen has a toolbar and no parent.
 */
package com.mivorio.dev295341.app341407;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: one entry per class that R.array.activity_000_classes lists. An entry opens its
 * screen, or calls runIntent(Context) of a class that is not a screen.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        // The id lets onCreate find the list again with findViewById.
        list.setId(android.R.id.list);
        setContentView(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The entry News needs a string resource named News_activity_title; getIdentifier
            // returns 0 when that resource is missing, and getString(0) then throws.
            titles[i] = getString(getResources().getIdentifier(
                    classNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Array entries are class names relative to the app's package.
            Class<?> section = Class.forName(getPackageName() + "." + classNames[position]);
            if (Activity.class.isAssignableFrom(section)) {
                startActivity(new Intent(this, section));
            } else {
                // A class that is not a screen needs a public no-argument constructor and a public
                // runIntent(Context) method.
                section.getMethod("runIntent", Context.class)
                        .invoke(section.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including a missing class or method, is rethrown unchecked
            // with the class name and its cause.
            throw new IllegalStateException("Cannot open " + classNames[position], e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item carries an intent, so tapping it starts SettingsActivity without a click
        // handler.
        menu.add(R.string.settings_title).setIntent(new Intent(this, SettingsActivity.class));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.home_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
