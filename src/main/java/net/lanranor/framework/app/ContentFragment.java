/*
 * Base fragment that keeps its host activity as a BaseActivity, reports a page view to Analytics
 * once the activity is created, and refreshes itself on local "update" broadcasts. Page tracking
 * runs only when a subclass returns both a page name and an entity. The broadcast receiver is
 * registered in onResume and removed in onPause, so broadcasts sent while the fragment is paused
 * are not delivered. Subclasses react by overriding update() or update(Intent).
 */
package net.lanranor.framework.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import net.lanranor.framework.app.analytics.Analytics;
import net.lanranor.model.Entity;

public abstract class ContentFragment extends Fragment {

    private BaseActivity mBaseActivity;

    protected Entity mEntity;

    /**
     * Returns null here, so no page is tracked unless a subclass overrides both this and
     * getPageName.
     */
    protected Entity getEntity() {
        return null;
    }

    protected String getPageName() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        setBaseActivity((BaseActivity) getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getPageName() != null && getEntity() != null) {
            trackPage(getPageName(), getEntity().getEntity(), String.valueOf(getEntity().getId()));
        }
    }

    protected void trackPage(String pageName, String entity, String id) {
        Analytics.trackPage(pageName, entity, id);
    }



    public BaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
    }

    protected void update() {

    }

    /**
     * The default ignores the intent and calls update().
     */
    protected void update(Intent intent) {
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("update"));
    }

    @Override
    public void onPause() {
        // Removing the receiver before super.onPause balances the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };
}
