/*
 * Lists the downloads that the system download manager returns, one row each showing the URI and a
 * status word. The status is checked in order: the application's own record of completed downloads
 * comes first, then the manager's status column. The list is built once, when the view is created,
 * and does not update on its own.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;

/**
 * The app's downloads and their status. A download whose completion the app has received shows
 * as complete.
 */
public class DownloadsFragment extends Fragment {
    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> downloads = new ArrayList<String>();
        // An empty Query applies no filter, so the cursor holds every row the download manager
        // returns for this app.
        Cursor cursor = ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Status precedence: if the application has recorded the URI as complete, the row
            // reads Complete whatever the manager says. Otherwise STATUS_FAILED reads Failed and
            // STATUS_SUCCESSFUL reads Successful. Any other status, such as pending, running or
            // paused, reads Downloading.
            downloads.add(uri + "\n" + (((ScriptureApplication) getActivity().getApplication()).isDownloadComplete(uri) ? "Complete"
                    : status == DownloadManager.STATUS_FAILED ? "Failed" : status == DownloadManager.STATUS_SUCCESSFUL ? "Successful" : "Downloading"));
        }
        // The cursor is closed before the view is built because every row has already been copied
        // into the strings list.
        cursor.close();
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, downloads));
        return list;
    }
}
