/*
 * Tracks a batch of work items through three stages, pending, current and processed, so a worker
 * can take one at a time while the UI reads overall progress. Producers push. The worker calls pop
 * to finish the current item and take the next one, and clean or cancel reset the batch. Every
 * method that touches the lists is synchronized on the queue, and subclasses must supply both
 * lists before use.
 */
package com.lanvelix.micasa.managers;

import android.util.Log;

import java.util.ArrayList;

public class ProcessingQueue<T> {
    private ArrayList<T> mPendingItems;
    private T mCurrentItem;
    private ArrayList<T> mProcessedItems;

    private boolean mIsCancelled = false;

    protected synchronized void setPendingItems(ArrayList<T> photos) { mPendingItems = photos; }
    public synchronized ArrayList<T> getPendingItems() { return mPendingItems; }
    public synchronized T getCurrentItem() { return mCurrentItem; }

    protected synchronized void setProcessedItems(ArrayList<T> photos) { mProcessedItems = photos; }
    public synchronized ArrayList<T> getProcessedItems() { return mProcessedItems; }

    /**
     * Only the single-item push checks this; the array and list pushes always append.
     */
    protected boolean preventDuplicates() { return false; }

    public synchronized void push(T item) {
        // Pushing new work clears an earlier cancellation.
        mIsCancelled = false;

        if(preventDuplicates()) {
            if(mPendingItems != null) {
                for(int i = 0; i < mPendingItems.size(); i++) {
                    T pendingItem = mPendingItems.get(i);

                    if(pendingItem.equals(item)) {
                        // The newer object takes the old one's place and keeps its position in the
                        // queue.
                        mPendingItems.set(i, item);
                        Log.d(getClass().getName(), "Duplicate item in the queue.");
                        return;
                    }
                }
            }
        }

        mPendingItems.add(item);

        Log.d(getClass().getName(), String.format("%s items in the queue", mPendingItems.size()));
    }

    public synchronized void push(T[] items) {
        mIsCancelled = false;
        for(T item : items) {
            mPendingItems.add(item);
        }

        Log.d(getClass().getName(), String.format("%s items in the queue", mPendingItems.size()));
    }

    public synchronized void push(ArrayList<T> items) {
        mIsCancelled = false;
        mPendingItems.addAll(items);
        Log.d(getClass().getName(), String.format("%s items in the queue", mPendingItems.size()));
    }

    /**
     * Moves the current item to processed, then makes the head of pending the new current item.
     * Once pending is empty it returns null, and the processed items stay until clean.
     */
    public synchronized T pop() {
        if(mCurrentItem != null) {
            mPendingItems.remove(mCurrentItem);
            mProcessedItems.add(mCurrentItem);

            mCurrentItem = null;
        }

        if(mPendingItems.size() > 0) {
            mCurrentItem = mPendingItems.get(0);
            // remove drops the first element equal to the head. If that fails, the head is removed
            // by index so the queue still moves on.
            boolean success = mPendingItems.remove(mCurrentItem);

            if(!success) {
                Log.e(getClass().getName(), "Cannot remove item from queue");
                mPendingItems.remove(0);
            }
        }

        return mCurrentItem;
    }

    public synchronized void clean() {

        // Processed items and the current item are kept while work remains, so progress is not
        // reset in the middle of a batch.
        if(mPendingItems.size() == 0) {
            mProcessedItems.clear();
            mCurrentItem = null;
        }

        Log.d(getClass().getName(), String.format("After cleanup: %s items in the queue", mPendingItems.size()));
    }

    public synchronized void cancel() {
        mPendingItems.removeAll(mPendingItems);
        clean();

        mIsCancelled = true;
    }

    /**
     * Counts every item in the batch: 2 processed, 1 current and 3 pending give 6.
     */
    protected synchronized int size() {
        int total = mProcessedItems.size() +
                mPendingItems.size() +
                (getCurrentItem() == null?0:1);

        return total;
    }

    public synchronized float getProgress() {
        float progress = 0;
        int total = size();

        if (total > 0 ) {
            progress = ((float)mProcessedItems.size())/total;
        }

        return progress;
    }

    public synchronized int getProgressPercent() {
        // Floors the fraction, so 0.4167 gives 41.
        return (int)Math.floor(getProgress()*100);
    }

    public synchronized boolean isCancelled() {
        return mIsCancelled;
    }
}
