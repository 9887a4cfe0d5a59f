/*
 * onCreate reads the path id and starts PathWS, and MessagesWS as well when online. A successful
 * PathWS answer fills the text views, stores pathBO and enables Run. Run checks whether
 * <files>/<id>/<id>.json exists. If it does, RunActivity starts at once. If not, the steps go
 * download, then DownloadWS, then unzip, then addOfflinePath, then getOffline with every saved id.
 * The OfflineWS answer is stored, the map download is started and the run opens. One progress
 * dialog spans the chain from the download to the OfflineWS answer, and each failing branch
 * dismisses it itself. pathBO, written by the PathWS listener, is read in getOffline, where it is
 * handed to OfflineUtils.
 */
package com.valdafen.android.runtheworld;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.android.runtheworld.bo.MessageBO;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.utils.OfflineUtils;
import com.valdafen.android.runtheworld.utils.ZipUtils;
import com.valdafen.android.runtheworld.ws.DownloadWS;
import com.valdafen.android.runtheworld.ws.MessagesWS;
import com.valdafen.android.runtheworld.ws.OfflineWS;
import com.valdafen.android.runtheworld.ws.PathWS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one path (the "pathId" extra) with its wall messages and runs it. A path not yet on disk
 * is downloaded and unzipped first, added to the offline paths, and its offline data and map
 * area are fetched before RunActivity opens.
 */
public class PathDetailActivity extends RtwBaseActivity {

    private String pathId;
    private PathBO pathBO;

    TextView name, description, km, distance;
    private Button btRun;
    private ArrayAdapter<String> messageAdapter;
    private ProgressDialog progressView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_detail);

        // The intent must carry extras with "pathId"; the id is sent in the requests and also
        // names the folder on disk.
        pathId = getIntent().getExtras().getString("pathId");

        name = (TextView) findViewById(R.id.twPathName);
        description = (TextView) findViewById(R.id.twPathDescription);
        km = (TextView) findViewById(R.id.twPathKm);
        distance = (TextView) findViewById(R.id.twPathDistance);

        // Starts empty; updateMessages fills it with "user: text" lines.
        messageAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView messageList = (ListView) findViewById(R.id.messageList);
        messageList.setAdapter(messageAdapter);

        btRun = (Button) findViewById(R.id.btRun);
        // Running needs the loaded path (OfflineUtils reads it), so the button waits for it.
        btRun.setEnabled(false);
        btRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runPath();
            }
        });

        updatePath();
        // Wall messages come only from the server.
        if (!ApplicationRTW.offline) {
            updateMessages();
        }
    }

    private void updatePath() {
        // The position may still be null when MainActivity found no fix or had no permission; it
        // is passed to PathWS as is.
        PathWS pathWS = new PathWS(app, context, app.getLoginBO().language, pathId, ApplicationRTW.position);
        pathWS.setOnPathsListener(new PathWS.PathsListener() {
            @Override
            public void OnPath(PathBO path, int serverResponseCode) {
                // PathWS reports 200 with a null path when the id is not in the answer.
                if (serverResponseCode == 200 && path != null) {
                    pathBO = path;
                    name.setText(path.name);
                    description.setText(path.description);
                    // Both values are shown raw with " km" added, so a distance of 0.031 appears
                    // as "0.031 km", while the path list turns the same value into "31 mt".
                    km.setText(path.km + " km");
                    distance.setText(path.distance + " km");
                    btRun.setEnabled(true);
                } else {
                    ConnectionErrorGoOffline(serverResponseCode);
                }
            }
        });
        pathWS.execute();
    }

    private void updateMessages() {
        MessagesWS messagesWS = new MessagesWS(app, context, pathId);
        messagesWS.setOnMessagesListener(new MessagesWS.MessagesListener() {
            @Override
            public void onMessageList(List<MessageBO> messageBOList, int statusCode) {
                if (statusCode == 200) {
                    // Clearing first makes a repeated answer replace the rows instead of adding to
                    // them.
                    messageAdapter.clear();
                    for (MessageBO m : messageBOList) {
                        messageAdapter.add(m.userName + ": " + m.text);
                    }
                } else {
                    ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        messagesWS.execute();
    }

    private void runPath() {
        // A downloaded path is the folder <files>/<id> holding <id>.json.
        File json = new File(getFilesDir(), pathId + "/" + pathId + ".json");
        if (json.exists()) {
            startRun();
        } else {
            download();
        }
    }

    private void download() {
        DownloadWS downloadWS = new DownloadWS(app, context, app.getLoginBO().language, pathId);
        downloadWS.setOnDownloaded(new DownloadWS.DownloadedListener() {
            @Override
            public void OnDownloaded(String filename, int responseCode) {
                if (responseCode == 200) {
                    try {
                        // Extracts <id>/<id>.json and the media into the files folder.
                        ZipUtils.unzip(context, new File(filename));
                    } catch (IOException e) {
                        // The unzip failure is reported as 500 so it goes the same way as a server
                        // error. The dialog is closed here because the chain stops and no later
                        // step will close it.
                        progressView.dismiss();
                        ConnectionErrorGoOffline(500);
                        return;
                    }
                    // The dialog stays up through OfflineWS; that listener dismisses it.
                    getOffline(addOfflinePath());
                } else {
                    progressView.dismiss();
                    ConnectionErrorGoOffline(responseCode);
                }
            }
        });
        progressView = ProgressDialog.show(this, "Loading...", "");
        downloadWS.execute();
    }

    /**
     * Adds this path to the "offline_paths" preference, a JSON array of path ids such as
     * ["3","5"], and returns the array's text.
     */
    private String addOfflinePath() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        JSONArray paths;
        try {
            // A missing key starts from "[]". A value that does not parse is replaced by an empty
            // array, so the ids stored before are dropped.
            paths = new JSONArray(prefs.getString(ApplicationRTW.OFFLINE_PATHS, "[]"));
        } catch (JSONException e) {
            paths = new JSONArray();
        }
        boolean found = false;
        // For stored ["3","5"] and pathId "5" found becomes true, nothing is added, and the same
        // text is written back.
        for (int i = 0; i < paths.length(); i++) {
            if (pathId.equals(paths.optString(i))) {
                found = true;
            }
        }
        if (!found) {
            paths.put(pathId);
        }
        // Written even when nothing changed; apply stores in the background, while the returned
        // text is used at once.
        prefs.edit().putString(ApplicationRTW.OFFLINE_PATHS, paths.toString()).apply();
        return paths.toString();
    }

    /**
     * Fetches the offline data of every saved path. The raw answer becomes "offline_path_json",
     * which the ws classes read in offline mode; then the path's map area is downloaded.
     */
    private void getOffline(String pathsStr) {
        // pathsStr is the whole array of saved ids, so the answer covers every saved path, not
        // only this one.
        OfflineWS offlineWS = new OfflineWS(app, context, pathsStr);
        offlineWS.setOnOfflineListener(new OfflineWS.OfflineListener() {
            @Override
            public void onPathList(String response, int statusCode) {
                progressView.dismiss();
                if (statusCode == 200) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    // The raw answer is kept as is. In the test it holds "Paths" and "Cities"
                    // arrays.
                    prefs.edit().putString(ApplicationRTW.OFFLINE_PATHS_JSON, response).apply();

                    // DownloadOfflineMap reads these static fields. pathBO is non-null here
                    // because Run is enabled only after PathWS delivered the path.
                    OfflineUtils.pathBO = pathBO;
                    // The application context outlives this activity while the map download goes
                    // on after RunActivity opens.
                    OfflineUtils.context = getApplicationContext();
                    new OfflineUtils.DownloadOfflineMap().execute();

                    // The run starts without waiting for the map download to end.
                    startRun();
                } else {
                    ConnectionErrorGoOffline(statusCode);
                }
            }
        });
        offlineWS.execute();
    }

    private void startRun() {
        Intent intent = new Intent(context, RunActivity.class);
        // Only the id is passed to RunActivity.
        intent.putExtra("pathId", pathId);
        startActivity(intent);
    }
}
