/*
 * Base screen for a transfer queue: a list, a progress bar with percentage text, an empty-state
 * text, and menu items for cancel-all and up. Subclasses supply the adapter, refresh and
 * cancelAll. While resumed, refresh runs on the UI thread once a second through a one-thread
 * scheduler that onPause shuts down. The progress methods rely on views bound in initLayout.
 */
package com.lanvelix.micasa.ui.activities.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.micasa.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TransferQueueRenderer extends AuthenticatedActivity {

    private View mProgressContainer;
    private TextView mEmptyText;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Enable back ability
        ActionBar supportActionBar = getSupportActionBar();
        // Up presses arrive as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        supportActionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void initLayout() {

        // The layout must hold these ids, or the view fields stay null and the progress methods
        // fail.
        setContentView(R.layout.transfer_queue_renderer);

        // The toolbar is optional; when present it becomes the action bar before Up is enabled.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mListView = (ListView) findViewById(R.id.list);
        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfer_queue_renderer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Cancel-all goes to the subclass and home finishes; other items return false so they stay
        // unhandled.
        switch (item.getItemId()) {
            case R.id.action_cancel_all:
                cancelAll();
                handled = true;
                break;
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    protected void showTransferProgress(boolean showBar) {
        showTransferProgress(showBar, false);
    }

    /**
     * Showing swaps the empty text for the progress area and sets the bar's mode. Hiding with
     * indeterminate true changes nothing: (false, true) leaves the visibility as it was.
     */
    protected void showTransferProgress(boolean showBar, boolean indeterminate) {
        if (showBar) {
            mProgressContainer.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);

            mProgressBar.setIndeterminate(indeterminate);
            // postInvalidate queues a redraw and may be called off the UI thread.
            mProgressBar.postInvalidate();
        } else {
            if(!indeterminate) {
                mProgressContainer.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTransferProgress(int progress) {
        mProgressBar.setProgress(progress);
        // "%%" is a literal percent sign, so 42 shows as "42%".
        mProgressText.setText(String.format("%s%%", progress));
    }

    protected void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelRefresh();
    }

    /**
     * Non-null only between onResume and onPause; a new one is built on each resume.
     */
    private ScheduledExecutorService mScheduledTaskExecutor;

    private void scheduleRefresh() {
        // The null check stops a second resume without a pause from starting a second scheduler.
        if (mScheduledTaskExecutor == null) {
            mScheduledTaskExecutor = Executors.newScheduledThreadPool(1);
            // Initial delay 0, then every 1 second; each run posts refresh to the UI thread
            // because refresh works with views.
            mScheduledTaskExecutor.scheduleAtFixedRate(
                new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refresh();
                            }
                        });
                    }
                }, 0, 1, TimeUnit.SECONDS);
        }
    }

    private void cancelRefresh() {

        if(mScheduledTaskExecutor != null) {
            // shutdown stops future runs, but a refresh already posted to the UI thread can still
            // run.
            mScheduledTaskExecutor.shutdown();
            mScheduledTaskExecutor = null;
        }
    }

    /**
     * Called on the UI thread about once a second while resumed; cancelAll is called from the menu
     * action.
     */
    protected abstract void refresh();
    protected abstract void cancelAll();
}
