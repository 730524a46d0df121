/*
 * Backs a list of audio settings: the constructor looks up the "audio-speed" setting in the app
 * state and keeps it only if it exists, so the list holds zero or one row. Each row is a new
 * TextView showing the setting's id.
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.scripture.model.AppState;

/**
 * The audio settings menu: the audio settings the configuration offers.
 */
public class AudioAdapter extends BaseAdapter {
    private final Context context;
    private final List<Setting> settings = new ArrayList<Setting>();

    public AudioAdapter(Context context, AppState appState) {
        this.context = context;
        // A missing setting leaves the list empty, so getCount returns 0 and the menu shows no
        // rows.
        Setting speed = appState.getSettings().getSetting("audio-speed");
        if (speed != null) {
            settings.add(speed);
        }
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; a new view is built on every call, and its padding is in
        // pixels.
        TextView view = new TextView(context);
        view.setText(settings.get(position).getId());
        view.setPadding(24, 24, 24, 24);
        return view;
    }
}
