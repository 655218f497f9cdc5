/*
 * Base screen for transfer queues that shows a list, a progress panel and a cancel button.
 * onCreate looks up the views, and the progress and adapter helpers depend on that lookup, so
 * subclasses must call super.onCreate before using them. While the screen is resumed, a
 * single-thread scheduler calls the subclass's refresh on the UI thread once a second. onPause
 * shuts the scheduler down, and the next onResume starts a new one.
 */
package com.lanvelix.micasa.ui.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.ui.compat.ActionActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TransferQueueRenderer extends ActionActivity
{
	/**
	 * Non-null only between scheduleRefresh and cancelRefresh, which is how repeated resumes avoid
	 * starting a second timer.
	 */
	private ScheduledExecutorService mScheduledTaskExecutor;
	private ListView mListView;
	private View mProgressContainer;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private TextView mEmptyText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_queue_renderer);

        mListView = (ListView) findViewById(R.id.list);
        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);        
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        
        Button cancel = (Button) findViewById(R.id.cancel_button);
        
        cancel.setOnClickListener(
        		new View.OnClickListener()
        		{
					@Override
					public void onClick(View v)
					{
						// Subclasses decide what cancelling means; this class only forwards the
						// click.
						cancelAll();
					}
        		}
        );
    }

    protected void showTransferProgress(boolean transfer) 
    {
    	showTransferProgress(transfer, false);
    }
    
    protected void showTransferProgress(boolean transfer, boolean indeterminate) 
    {          
		// Showing the panel hides the empty-state text, and hiding it brings that text back. A
		// call with transfer false and indeterminate true matches neither branch and leaves both
		// views unchanged.
		if (transfer)
		{
			mProgressContainer.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
			mProgressBar.setIndeterminate(indeterminate);
			mProgressBar.postInvalidate();
		} 
		else if (!indeterminate)
		{
			mProgressContainer.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		}
    }

    protected void setTransferProgress(int progress) 
    {                    
    	mProgressBar.setProgress(progress);
    	// The value is shown as a percentage, e.g. 42 becomes "42%"; the bar's range is left at
    	// the layout's setting.
    	mProgressText.setText(String.format("%s%%", progress));
    }
    
    protected void setAdapter(ListAdapter adapter)
    {
        mListView.setAdapter(adapter);        
    }
        
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	scheduleRefresh();
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	cancelRefresh();
    }  
    
    private void scheduleRefresh()
    {
    	if (mScheduledTaskExecutor == null)
    	{
    		mScheduledTaskExecutor = Executors.newScheduledThreadPool(1);
    		// The first run has zero delay and then repeats every second; each tick posts refresh
    		// to the UI thread because refresh touches views.
    		mScheduledTaskExecutor.scheduleAtFixedRate(
    				new Runnable() 
    				{
    					public void run() 
    					{
    						runOnUiThread(new Runnable()
    						{

								@Override
								public void run()
								{
									refresh();
								}
    							
    						});
    					}
    				}, 0, 1, TimeUnit.SECONDS);    		
    	}
    }
    
    private void cancelRefresh()
    {
    	if (mScheduledTaskExecutor != null)
    	{
    		// After shutdown, a periodic task is not run again. The field is cleared so the next
    		// onResume creates a new executor.
    		mScheduledTaskExecutor.shutdown();
    		mScheduledTaskExecutor = null;
    	}
    }    
    
    protected abstract void refresh();
    protected abstract void cancelAll();
}
