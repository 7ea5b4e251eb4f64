package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the stored log. Loading happens off the UI thread, and results come back through
 * logHandler.
 */
public class Logs extends WallpaperShuffler {

    RecyclerView logRecyclerView;
    LinearLayoutManager initialLayoutManager;
    LinearLayoutManager logLayoutManager;
    /**
     * Starts empty so the list already has an adapter before the background load finishes.
     */
    LogAdapter logAdapter = new LogAdapter(new ArrayList<LogItem>());
    String logTag = "Beldenia Logs";
    Logs.LogLoader logLoader;
    Thread loaderThread;

    Context activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        // Store activity.
        activity = this;

        // Set layout manager.
        initialLayoutManager = new LinearLayoutManager(this);
        logRecyclerView = findViewById(R.id.LOG_RV_Main);
        logRecyclerView.setLayoutManager(initialLayoutManager);
        logRecyclerView.setAdapter(logAdapter);

        logLayoutManager = new LinearLayoutManager(this);
        logRecyclerView.setLayoutManager(logLayoutManager);

        // Thread to load data in background.
        logLoader = new Logs.LogLoader();
        loaderThread = new Thread(logLoader);
        loaderThread.start();

        // Toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Receives the loaded log entries on the UI thread and hands them to the adapter.
     */
    public Handler logHandler = new Handler() {
        @Override
        public final void handleMessage(Message m) {
            // The handler is created with the activity on the main thread, so this runs on the UI
            // thread. what 1 carries an ArrayList<LogItem>. what 0 means an empty log and leaves
            // the adapter empty.
            switch (m.what) {
                case 1:
                    logAdapter.updateLogData((ArrayList<LogItem>) m.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the log in the background and posts it to the handler.
     */
    public final class LogLoader implements Runnable {

        public LogLoader() {
            Log.i(logTag, "Inside Thread Constructor");
        }

        /**
         * The activity field is set in onCreate before this thread starts, so it is never null
         * here.
         */
        @Override
        public final void run() {
            Log.i(logTag, "Inside Thread");
            ArrayList<LogItem> allLog = getLog(activity);
            Log.i(logTag, "Log Size:" + allLog.size());

            //Sending back to UI Thread
            Message mainMessage = Message.obtain();

            // If log is empty, Don't do anything.
            if (allLog.isEmpty()) {
                mainMessage.what = 0;
            } else {
                mainMessage.what = 1;
                mainMessage.obj = allLog;
            }
            logHandler.sendMessage(mainMessage);
        }
    }

    /**
     * Closes this screen.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
