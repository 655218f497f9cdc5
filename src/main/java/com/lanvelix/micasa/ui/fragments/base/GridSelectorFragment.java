/*
 * Grid version of the selector fragment. It inflates a grid with a progress bar and an empty view.
 * After the first layout with a non-zero width, it works out the column count, spacing and column
 * width from the thumbnail width and the gap dimension. showProgress switches between the loading,
 * results and empty views. showItems attaches the adapter once and then restores the first visible
 * position that onSaveInstanceState stored in StateManager.
 */
package com.lanvelix.micasa.ui.fragments.base;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.StateManager;

/**
 * Fragment that displays a grid of items.
 */
public abstract class GridSelectorFragment extends SelectorFragment {



    // Constants

    public static final String SCROLL_POSITION = "scrollPosition";
    public static final int ACTION_BROWSER = 1;







    // Layout Views

    private GridView mGrid;
    private ProgressBar mProgressBar;
    private View mEmptyText;

    /**
     * Set in onTreeLayout and possibly narrowed there; it is 0 until the first layout, and
     * getColumnSize returns it.
     */
    private int mColumnWidth;






    @Override
    protected int getFragmentResource(){
        return R.layout.fragment_grid_selector;
    }

    protected GridView getGrid(){
        return mGrid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentResource(), container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);


        mGrid = (GridView) v.findViewById(R.id.grid);

        // Below Lollipop the grid gets the list item drawable as its selector; newer versions keep
        // the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mGrid.setSelector(R.drawable.bg_list_item);
        }

        mEmptyText = v.findViewById(R.id.empty);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getIntent();

        // The fragment itself serves as both the click listener and the long-click listener.
        mGrid.setOnItemClickListener(this);
        mGrid.setOnItemLongClickListener(this);


        // lay out the columns once the grid has a width
        mGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mGrid.getWidth();
                        if (width > 0) {
                            mGrid.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            onTreeLayout();
                        }
                    }
                });


    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The position goes to StateManager under this fragment and key, not into the bundle;
        // restoreScrollPosition reads it back.
        StateManager.getInstance().put(this, SCROLL_POSITION, mGrid.getFirstVisiblePosition());
    }


    protected void onTreeLayout(){

        mColumnWidth = getThumbnailSize().getWidth();
        int gap = Math.round(getActivity().getResources().getDimension(R.dimen.thumbnail_gap));

        int iWidth =  mGrid.getWidth();

        if(iWidth>0){

            // Example: a width of 1080 and a thumbnail width of 200 give 5 columns.
            int iCols = (int) Math.floor((mGrid.getWidth()) / mColumnWidth);

            mGrid.setNumColumns(iCols);
            Log.d(getClass().getName(), iCols + " columns");

            if(iCols > 1){

                // Leftover width divided among the gaps: (1080 - 5*200) / 4 = 20.
                int iSpacing = (int) Math.floor( (mGrid.getWidth() - (mColumnWidth * iCols)) / (iCols-1) );

                if(iSpacing > gap){ //spacing too big

                    iSpacing = gap;

                    // Capping spacing at a gap of 8 widens each column to floor((1080 - 8*4) / 5)
                    // = 209, which is stored for getColumnSize.
                    int iNewColWidth = (int) Math.floor( (float)(iWidth - (gap * (iCols-1))) / iCols );
                    mColumnWidth = iNewColWidth;
                }


                mGrid.setHorizontalSpacing(iSpacing);
                mGrid.setVerticalSpacing(iSpacing);

                setGridPadding(iSpacing);

            }else{
                mGrid.setVerticalSpacing(gap);
                setGridPadding(gap);
            }


        }


    }

    /**
     * Only the top padding changes; the left, right and bottom padding keep their current values.
     */
    private void setGridPadding(int padding){
        try {
            mGrid.setPadding(mGrid.getPaddingLeft(),
                    padding,
                    mGrid.getPaddingRight(),
                    mGrid.getPaddingBottom());
        }catch (Exception e){
            Log.w(getClass().getName(), e.toString());
        }
    }




    public int getColumnSize(){
        return mColumnWidth;
    }



    // state PROGRESS_ON: loading, PROGRESS_OFF: results, PROGRESS_EMPTY: empty
    protected void showProgress(int state){



        // Any other state hides all three views.
        mProgressBar.setVisibility(state == PROGRESS_ON ? View.VISIBLE : View.INVISIBLE);
        mGrid.setVisibility(state == PROGRESS_OFF ? View.VISIBLE : View.INVISIBLE);

        mEmptyText.setVisibility(state == PROGRESS_EMPTY ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * The first call, when the grid has no adapter, attaches it and restores the scroll position.
     * Later calls only refresh the data. Before onCreateView the grid is null and nothing happens.
     */
    protected void showItems(){

        if(mGrid!=null){
            if(mGrid.getAdapter()==null){
                mGrid.setAdapter(getAdapter());

                restoreScrollPosition();

            }else{
                getAdapter().notifyDataSetChanged();
                mGrid.refreshDrawableState();
            }
        }
    }

    private void restoreScrollPosition(){

        // Defaults to 0, the top of the grid, when no position was saved for this fragment.
        final int scrollPosition = (Integer) StateManager.getInstance().get(this,
                SCROLL_POSITION, 0);

        // The Handler posts to the calling thread's looper; setSelection runs 60 ms after the
        // adapter was set.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGrid.setSelection(scrollPosition);
            }
        }, 60);
    }

}
