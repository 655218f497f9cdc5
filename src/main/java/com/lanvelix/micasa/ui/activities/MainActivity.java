/*
 * Main screen: a navigation drawer lists MENU_OPTIONS, and picking one either shows that option's
 * fragment in the master frame or starts another activity for it. The selected position is kept
 * across instance state and can be set at launch by an intent action that names a menu label. Once
 * AuthenticatedActivity reports that authentication is complete, that position picks the view to
 * show. MenuAdapter reads the same position to highlight the current drawer row.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.StateManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;
import com.lanvelix.micasa.ui.util.MenuOption;

import java.util.Arrays;

public class MainActivity extends AuthenticatedActivity {

    /**
     * Launch actions are this prefix followed by "." and the integer resource id of a menu label;
     * see checkForStartupOptions.
     */
    public static final String STARTUP_OPTION = "com.lanvelix.micasa.startup";

    private static final String TAG = "MainActivity";
    private static final String SELECTED_POSITION = "SELECTED_POSITION";

    /**
     * Fallback view when the saved position is out of range, and also the first drawer entry.
     */
    public static final MenuOption DEFAULT_OPTION =
            new MenuOption(R.string.menu_web_albums, 
                            R.drawable.ic_menu_web_albums, true);
    
    /**
     * Drawer entries in display order; mSelectedPosition, the saved state and the adapter ids all
     * refer to positions in this array. Options whose isTopLevel() is true become the highlighted
     * selection when clicked.
     */
    public static final MenuOption[] MENU_OPTIONS = { 
        DEFAULT_OPTION,
        new MenuOption(R.string.menu_local_photos,
                        R.drawable.ic_menu_local_photos, true),
        new MenuOption(R.string.menu_local_videos,
                        R.drawable.ic_menu_local_videos, true),
        new MenuOption(R.string.menu_camera,
                        R.drawable.ic_menu_camera, false),
        new MenuOption(R.string.menu_contacts,
                R.drawable.ic_menu_contacts, true),
        new MenuOption(R.string.menu_recent,
                R.drawable.ic_menu_recent, true),
        new MenuOption(R.string.menu_settings,
                        R.drawable.ic_menu_settings, false),
        new MenuOption(R.string.menu_help, 
                        R.drawable.ic_menu_help, false),
        new MenuOption(R.string.menu_about, 
                        R.drawable.ic_menu_about, false)
    };

    /**
     * Index into MENU_OPTIONS of the current view; it becomes -1 after showing an option not found
     * in the array, which showLastView treats as out of range.
     */
    private int mSelectedPosition = 0;
    private DrawerLayout mDrawerLayout;
    private MenuAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored position is read before checkForStartupOptions runs, so a matching startup
        // action overrides it.
        if (savedInstanceState != null) {
            mSelectedPosition = savedInstanceState.getInt(SELECTED_POSITION, 0);
        }
        checkForStartupOptions(getIntent());
        ensureDefaultAccount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_POSITION, mSelectedPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Parses the suffix after the last dot of a STARTUP_OPTION action as a label resource id and
     * selects the first MENU_OPTIONS entry with that label; for example, a suffix equal to
     * R.string.menu_camera selects position 3. With no match the position is left unchanged, and a
     * suffix that is not an integer makes parseInt throw.
     */
    private void checkForStartupOptions(Intent intent) {
        if (intent != null) {
            String action = intent.getAction(); 

            if (action != null && action.startsWith(STARTUP_OPTION)) {
                String optionString = action.substring(action.lastIndexOf(".") + 1);

                int requestedSelection = Integer.parseInt(optionString);

                for (int i = 0; i < MENU_OPTIONS.length; i++) {
                    if (MENU_OPTIONS[i].getLabel() == requestedSelection) {
                        mSelectedPosition = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main);

        final ListView list = (ListView)findViewById(R.id.list);
        mAdapter = new MenuAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                MenuOption option = MENU_OPTIONS[pos];

                showMasterView(option);

                // Only top-level options are recorded here as the highlighted selection; for the
                // others the position changes only if showMasterView found a fragment.
                // notifyDataSetChanged redraws the rows so the highlight moves.
                if (option.isTopLevel()) {
                    mSelectedPosition = pos;
                    StateManager.getInstance().put(this, SELECTED_POSITION, mSelectedPosition);

                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Before Lollipop the list uses bg_list_item as its selector; later versions keep the
        // default selector.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            list.setSelector(R.drawable.bg_list_item);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The toggle ties the toolbar's home icon to the drawer; opening or closing the drawer
            // invalidates the options menu so it is rebuilt for the new drawer state.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 
                                    toolbar, R.string.label_open_drawer, R.string.label_close_drawer) {

                public void onDrawerClosed(View view) {
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };

            mDrawerLayout.setDrawerListener(drawerToggle);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // syncState aligns the toggle's indicator with the drawer's current open or closed
            // state.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onAuthenticationComplete() {
        showLastView(isRecentlyAuthorized());

        setRecentlyAuthorized(false);
    }

    /**
     * Falls back to DEFAULT_OPTION when mSelectedPosition is outside 0 to length minus 1, for
     * example -1 after an option missing from MENU_OPTIONS was shown.
     */
    private void showLastView(boolean forceReload) {
        MenuOption option = DEFAULT_OPTION;

        if (mSelectedPosition > -1 && mSelectedPosition < MENU_OPTIONS.length) {
            option = MENU_OPTIONS[mSelectedPosition];
        }

        showMasterView(option, forceReload);
    }

    public void showMasterView(MenuOption option) {
        showMasterView(option, false);
    }

    /**
     * Options that createFragment maps to a fragment replace the master frame, with forceReload
     * passed inverted as showFragment's flag. Options with no fragment fall to the switch below,
     * which starts the matching activity. The drawer closes in both cases, and a null option does
     * nothing.
     */
    private void showMasterView(MenuOption option, boolean forceReload) {
        if (option != null) {
            ActionFragment fragment = super.createFragment(option.getLabel());

            if (fragment != null) {
                showFragment(fragment, R.id.frame_master, !forceReload);

                // indexOf compares with equals over MENU_OPTIONS and gives -1 for an option not in
                // the array.
                mSelectedPosition = Arrays.asList(MENU_OPTIONS).indexOf(option);
            }

            mDrawerLayout.closeDrawers();

            // Labels with no case here do nothing beyond closing the drawer.
            if (fragment == null) {
                switch(option.getLabel()) {
                    case R.string.menu_about: {
                        Intent intent = new Intent(this, AboutActivity.class);
                        startActivity(intent);

                        break;
                    }
                    case R.string.menu_camera: {
                        Intent intent = new Intent(this, CameraLauncher.class);
                        // Camera and settings are started for a result, but only
                        // REQUEST_CODE_SETTINGS is handled in onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_INSTANT_CAMERA);
                        break;
                    }
                    case R.string.menu_help: {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse("http://help.example/picasa/android/help/"));
                        startActivity(intent);
                        break;
                    }
                    case R.string.menu_settings: {
                        Intent intent = new Intent(this, SettingsActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_CODE_SETTINGS: {
                // On result code 1 from settings, the "userName" extra is dropped from the launch
                // intent. The last view is then reloaded if an account is set, otherwise
                // ensureDefaultAccount runs again, marked as recently authorized so that the
                // completion which follows reloads the last view for the new account.
                if (resultCode == RESULT_NEEDS_REFRESH) {
                    if (getIntent() != null) {
                        getIntent().removeExtra("userName");
                    }

                    PicasaAccount currentAccount = SettingsManager.getCurrentAccount(this);
                    if (currentAccount.isSet()) {
                        showLastView(true);
                    } else {
                        setRecentlyAuthorized(true);
                        ensureDefaultAccount();
                    }
                }

                break;
            }
        }
    }

    /**
     * Drawer list over the fixed MENU_OPTIONS array, so positions double as stable ids.
     */
    private class MenuAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public MenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return MENU_OPTIONS.length;
        }

        public MenuOption getItem(int position) {
            return MENU_OPTIONS[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        @SuppressLint("PrivateResource")
        public View getView(int position, View view, ViewGroup root) {
            if (view == null) {
                view = mInflater.inflate(R.layout.view_menu_item, root, false);
            }

            // Rows are recycled, so the background is reset to none for unselected rows; otherwise
            // a reused row could keep the selected highlight.
            if (position == mSelectedPosition) {
                view.setBackgroundResource(R.drawable.bg_list_item_selected);
            } else {
                view.setBackgroundResource(0);
            }

            MenuOption option = MENU_OPTIONS[position];

            TextView text = (TextView)view.findViewById(R.id.text);
            text.setText(getText(option.getLabel()));

            ImageView image = (ImageView)view.findViewById(R.id.image);
            image.setImageResource(option.getIcon());

            return view;
        }
    }
}
