/*
 * List version of the selector fragment. It inflates a list with a progress bar and an empty view,
 * and switches among them with showProgress. showItems attaches the adapter on its first call,
 * then restores the first visible position that onSaveInstanceState stored in StateManager under
 * this fragment.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.StateManager;

/**
 * Fragment that displays a list of items.
 */
public abstract class ListSelectorFragment extends SelectorFragment {



    /**
     * The same key text as in the grid version; stored values stay apart because StateManager also
     * keys them by fragment.
     */
    private static final String SCROLL_POSITION = "scrollPosition";



    // Layout Views

    private ListView mList;
    private ProgressBar mProgressBar;
    private View mEmptyText;

    @Override
    protected int getFragmentResource(){
        return R.layout.fragment_list_selector;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentResource(), container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);


        mList = (ListView) v.findViewById(R.id.list);

        // Below Lollipop the list gets the list item drawable as its selector.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mList.setSelector(R.drawable.bg_list_item);
        }

        mEmptyText = v.findViewById(R.id.empty);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);

    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved into StateManager rather than into the bundle; restoreScrollPosition reads it back
        // with a default of 0.
        StateManager.getInstance().put(this, SCROLL_POSITION, mList.getFirstVisiblePosition());
    }





    // state PROGRESS_ON: loading, PROGRESS_OFF: results, PROGRESS_EMPTY: empty
    protected void showProgress(int state){



        // Any other state hides all three views.
        mProgressBar.setVisibility(state == PROGRESS_ON ? View.VISIBLE : View.INVISIBLE);
        mList.setVisibility(state == PROGRESS_OFF ? View.VISIBLE : View.INVISIBLE);

        mEmptyText.setVisibility(state == PROGRESS_EMPTY ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Later calls only notify the adapter; a null list, before onCreateView, does nothing.
     */
    protected void showItems(){

        if(mList!=null){
            if(mList.getAdapter()==null){
                mList.setAdapter(getAdapter());

                restoreScrollPosition();

            }else{
                getAdapter().notifyDataSetChanged();
                mList.refreshDrawableState();
            }
        }
    }

    private void restoreScrollPosition(){

        final int scrollPosition = (Integer) StateManager.getInstance().get(this,
                SCROLL_POSITION, 0);

        // Selection is applied 60 ms later on the calling thread's looper, after setAdapter.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mList.setSelection(scrollPosition);
            }
        }, 60);
    }

}
