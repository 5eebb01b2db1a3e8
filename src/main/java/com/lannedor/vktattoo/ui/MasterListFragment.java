/*
 * Shows masters near the user in a list grouped into sections, and offers users who are logged in
 * but are not masters a way to create a master profile. MasterTaskLoader loads users for the
 * current location, and onLoadFinished groups them through MasterPresentation and fills
 * MasterAdapter. EventBus events restart the loader when the GPS state or the data changes. A
 * one-time dialog and the options menu depend on whether SettingsManager holds a user id and marks
 * that user as a master.
 */
package com.lannedor.vktattoo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.GPSChangeEvent;
import com.lannedor.vktattoo.events.LoginEvent;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.services.GPSLocationService;
import com.lannedor.vktattoo.task.MasterTaskLoader;
import com.lannedor.vktattoo.ui.adapter.MasterAdapter;
import com.lannedor.vktattoo.util.MasterPresentation;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MasterListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<User>> {

    /**
     * One loader id is used for every start and restart of the master list.
     */
    private static final int ID_LOADER = 5;


    /**
     * Set from GPS events and null when GPS is off; each new loader is built with whatever value
     * it holds at that moment.
     */
    private Location userLocation;
    /**
     * The grouped list that also backs the adapter, so positions in onListItemClick index into it
     * directly.
     */
    private List<User> masters;


    /**
     * Cancelling and every button both mark the dialog as shown, so onCreate never offers it
     * again. A which of 0 opens MasterWizardActivity, and the negative button only dismisses.
     */
    private CreateMasterDialog createProfileDialog() {
        CreateMasterDialog instance = new CreateMasterDialog();
        instance.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SettingsManager.setCreateMasterDialogShown(getActivity());
                dialog.dismiss();
            }
        });
        instance.setCreateListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsManager.setCreateMasterDialogShown(getActivity());
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case 0:
                        getActivity().startActivity(new Intent(getActivity(), MasterWizardActivity.class));
                        dialog.dismiss();
                        break;
                }
            }
        });

        return instance;
    }

    @Override
    public Loader<List<User>> onCreateLoader(int i, Bundle bundle) {
        // Shows the spinner for each load, and onLoadFinished hides it again. The location is
        // fixed when the loader is built, which is why a location change restarts the loader
        // rather than reusing it.
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        return new MasterTaskLoader(getActivity(), userLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The prompt appears only for a logged-in user who is not yet a master and has not already
        // answered it.
        if (!TextUtils.isEmpty(SettingsManager.getUserId(getActivity()))
                && !SettingsManager.isUserMaster(getActivity())) {
            if (!SettingsManager.isCreateMasterDialogShown(getActivity())) {
                createProfileDialog().show(getFragmentManager(), "create profile");
            }
        }

        // Nothing in this fragment calls initLoader, so the list loads only when a GPSChangeEvent
        // restarts the loader.
        getActivity().startService(GPSLocationService.createIntent(getActivity()));

        // The banner belongs to the host activity, so it is looked up there and may be absent.
        LinearLayout banner = (LinearLayout) getActivity().findViewById(R.id.banner);
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLoaderReset(Loader<List<User>> listLoader) {
    }

    @Override
    public void onLoadFinished(Loader<List<User>> listLoader, List<User> users) {
        masters = MasterPresentation.groupUsers(users);
        // Both messages are hidden first, and the empty message is shown again only when grouping
        // leaves nothing; in that case the previous adapter is kept.
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        getView().findViewById(R.id.empty_message).setVisibility(View.GONE);

        if (masters.isEmpty()) {
            getView().findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
        } else {
            // The scroll position is saved from the old adapter and restored after the swap when a
            // state exists, so a reload does not jump back to the top.
            Parcelable listState = getListView().onSaveInstanceState();
            setListAdapter(new MasterAdapter(getActivity(), masters));
            if (listState != null) {
                getListView().onRestoreInstanceState(listState);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_master, menu);

        // Masters lose Add master, logged-out users lose Login, and a logged-in non-master keeps
        // both, while Photo is always removed. A LoginEvent reruns this through
        // invalidateOptionsMenu.
        if (SettingsManager.isUserMaster(getActivity())) {
            menu.removeItem(R.id.menu_add_master);
        } else if (TextUtils.isEmpty(SettingsManager.getUserId(getActivity()))) {
            menu.removeItem(R.id.menu_login);
        }

        menu.removeItem(R.id.menu_photo);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Section rows are not clickable, and a master row without a user id shows an alert
        // instead of opening a profile.
        if (!masters.get(position).isSection()) {
            if (!TextUtils.isEmpty(masters.get(position).getUserId())) {
                startActivity(MasterProfileActivity.createIntent(getActivity(), masters.get(position)));
            } else {
                Crouton.makeText(getActivity(), "User is not available", Style.ALERT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_add_master:
                // Logged-out users are sent to LoginActivity with the master title as its message.
                // Because it is started from the activity, request code 5 is delivered to the
                // activity's onActivityResult.
                if (TextUtils.isEmpty(SettingsManager.getUserId(getActivity()))) {
                    getActivity().startActivityForResult(LoginActivity.createIntent(getActivity(),
                            R.string.master_title), 5);
                } else {
                    getActivity().startActivity(new Intent(getActivity(), MasterWizardActivity.class));
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered once the activity and this fragment's view exist, because the handlers
        // restart the loader and onCreateLoader reads getView.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(GPSChangeEvent event) {
        if (event.getEnabled()) {
            userLocation = event.getLocation();
        } else {
            userLocation = null;
        }
        // Every GPS event, enabled or not, reloads the list, with a null location when GPS is off.
        getLoaderManager().restartLoader(ID_LOADER, null, this);
    }

    public void onEventMainThread(LoginEvent event) {
        getActivity().invalidateOptionsMenu();
    }

    public void onEventMainThread(UpdateEvent event) {
        // Reloads only if a loader already exists, so an update that arrives before the first GPS
        // event does not start one.
        Loader<List<User>> loader = getLoaderManager().getLoader(ID_LOADER);
        if (loader != null) {
            getLoaderManager().restartLoader(ID_LOADER, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
