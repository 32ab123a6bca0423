/*
 * Builds a menu as an expandable list of seven groups, each an icon and a title, with text
 * children, and runs actions for three of those groups when they are clicked. onCreateView fills
 * the header and child collections through initListData, then hands both to a MenuListAdapter. The
 * click listener switches on group position, so the order of headers in initListData must match
 * its case numbers. The host context must implement FragmentInteractionListener or attaching
 * fails, and instances are made through Companion.newInstance, which stores two strings in the
 * argument Bundle.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meltalio.birdsoundsringtonesfree.adapter.MenuListAdapter;
import com.meltalio.birdsoundsringtonesfree.utils.AppUtils;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public final class MenuFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static holder whose newInstance is the factory for this fragment.
     */
    public static final Companion Companion = new Companion();

    private ExpandableListAdapter adapter;
    /**
     * Each header pairs a drawable resource id with its localized title, and its index in this
     * list is the group position the click handler switches on.
     */
    private ArrayList<Pair<Integer, String>> listDataHeader;
    /**
     * Child rows are keyed by header title, so two headers with the same title would share one
     * entry, and the later put would replace the earlier list.
     */
    private HashMap<String, ArrayList<String>> listDataChild;
    private ExpandableListView expandableList;

    private FragmentInteractionListener listener;
    private HashMap cache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_menu, container, false);

        TextView tvTitle = fragmentView.findViewById(R.id.txtAppName);
        TextView tvVersion = fragmentView.findViewById(R.id.txtAppVersion);
        tvTitle.setText(getString(R.string.app_name));
        tvVersion.setText("2.29");
        // Must run before the adapter is built, because the adapter receives the two collections
        // this call fills.
        initListData();
        adapter = new MenuListAdapter(getContext(), listDataHeader, listDataChild);

        expandableList = fragmentView.findViewById(R.id.expandableList);

        expandableList.setAdapter(adapter);
        // Privacy policy, share and more-apps groups run an action when clicked
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Case numbers are header indexes from initListData, so reordering headers there
                // changes which group runs which action; other positions run nothing here.
                switch (groupPosition) {
                    case 3:
                        try {
                            Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://apps.example/privacy-policy/"));
                            // handler stays null if the fragment has no activity or package
                            // manager, or if resolveActivity finds no installed app for the view
                            // intent, and then the error toast is shown instead of calling
                            // startActivity.
                            ComponentName handler = null;
                            Activity activity = getActivity();
                            if (activity != null) {
                                PackageManager packageManager = activity.getPackageManager();
                                if (packageManager != null) {
                                    handler = privacyPolicyIntent.resolveActivity(packageManager);
                                }
                            }
                            if (handler != null) {
                                startActivity(privacyPolicyIntent);
                            } else
                                Toast.makeText(getContext(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            // A failure while resolving or starting the intent shows the same
                            // error toast and is recorded in Crashlytics as a non-fatal exception.
                            Toast.makeText(getContext(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        break;

                    // The braces give appName and activity their own scope inside the switch.
                    case 5: {
                        String appName = getString(R.string.app_name);
                        Activity activity = getActivity();
                        // The share template is filled with the app name and the package name;
                        // when the fragment has no activity, null is passed in place of the
                        // package name.
                        AppUtils.AppHelpers.shareText(
                                getString(
                                        R.string.share_template,
                                        appName,
                                        activity != null ? activity.getPackageName() : null
                                ), getContext()
                        );
                        break;
                    }

                    case 6:
                        AppUtils.AppHelpers.openDeveloperPage(getContext());
                        break;
                }
                // Returning false keeps the default expand and collapse behaviour even after an
                // action runs; the three action groups have empty child lists, so nothing opens
                // beneath them.
                return false;
            }
        });

        return fragmentView;
    }

    private void initListData() {
        // New collections are made on each call, so when the view is created again the old headers
        // are replaced rather than added to.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // The order of these adds fixes group positions 0 to 6, which the click switch depends on.
        listDataHeader.add(new Pair<>(R.drawable.ic_alarm, getString(R.string.alarm_sounds_title_guide)));
        listDataHeader.add(new Pair<>(R.drawable.ic_widget, getString(R.string.widget_title_guide)));
        listDataHeader.add(new Pair<>(R.drawable.ic_key, getString(R.string.permissions)));
        listDataHeader.add(new Pair<>(R.drawable.ic_lock, getString(R.string.privacy_policy)));
        listDataHeader.add(new Pair<>(R.drawable.ic_legal, getString(R.string.legal_notice)));
        listDataHeader.add(new Pair<>(R.drawable.ic_share, getString(R.string.share)));
        listDataHeader.add(new Pair<>(R.drawable.ic_more_apps, getString(R.string.moreapps)));

        ArrayList<String> alarmSound = new ArrayList<>();
        alarmSound.add(getString(R.string.alarm_sound_text_guide));

        ArrayList<String> widget = new ArrayList<>();
        // The guide text is formatted with the app name, and its newlines are turned into <br> to
        // match the markup used in the other child strings.
        widget.add(String.format(getResources().getString(R.string.widget_text_guide),
                getResources().getString(R.string.app_name)).replace("\n", "<br>"));

        ArrayList<String> permissions = new ArrayList<>();
        // Each block is a bold group name, then "-&nbsp;" permission titles, each followed by its
        // explanation.
        permissions.add("<b>" + getString(R.string.contacts) + "</b><br>-&nbsp;" +
                getString(R.string.permission_contacts_modify_title) + "<br>" +
                getString(R.string.permission_contacts));
        // The same storage explanation follows both the read title and the modify title.
        permissions.add("<b>" + getString(R.string.storage) + "</b><br>-&nbsp;" +
                getString(R.string.permission_storage_read_title) + "<br>" +
                getString(R.string.permission_storage) + "<br>-&nbsp;" +
                getString(R.string.permission_storage_modify_title) + "<br>" +
                getString(R.string.permission_storage));
        // The one network explanation is repeated after each of the three network titles, and the
        // settings permission ends the block.
        permissions.add("<b>" + getString(R.string.other) + "</b><br>-&nbsp;" +
                getString(R.string.permission_network_receive_data_title) + "<br>" +
                getString(R.string.permission_network) + "<br>-&nbsp;" +
                getString(R.string.permission_network_connections_title) + "<br>" +
                getString(R.string.permission_network) + "<br>-&nbsp;" +
                getString(R.string.permission_network_access_title) + "<br>" +
                getString(R.string.permission_network) + "<br>-&nbsp;" +
                getString(R.string.permission_modify_settings_title) + "<br>" +
                getString(R.string.permission_modify_settings));

        // The action groups get empty child lists so that every header still has an entry in the
        // map.
        ArrayList<String> privacy = new ArrayList<>();

        ArrayList<String> legalNotice = new ArrayList<>();
        // A blank line of two <br> tags separates the license details from the license link.
        legalNotice.add(getString(R.string.widget_license_details) + "<br><br>" + getString(R.string.licenselink));

        ArrayList<String> share = new ArrayList<>();

        ArrayList<String> more = new ArrayList<>();

        // Keys are read from the headers themselves, so looking a header's title up in the map
        // finds its children.
        listDataChild.put(listDataHeader.get(0).getSecond(), alarmSound);
        listDataChild.put(listDataHeader.get(1).getSecond(), widget);
        listDataChild.put(listDataHeader.get(2).getSecond(), permissions);
        listDataChild.put(listDataHeader.get(3).getSecond(), privacy);
        listDataChild.put(listDataHeader.get(4).getSecond(), legalNotice);
        listDataChild.put(listDataHeader.get(5).getSecond(), share);
        listDataChild.put(listDataHeader.get(6).getSecond(), more);
    }

    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement FragmentInteractionListener, attaching fails with a
        // RuntimeException whose message names the context.
        if (!(context instanceof FragmentInteractionListener)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        listener = (FragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public interface FragmentInteractionListener {}

    public static final class Companion {

        private Companion() {}

        /**
         * Both values go through the argument Bundle, which the system keeps when it recreates the
         * fragment, unlike constructor parameters.
         */
        public final MenuFragment newInstance(String param1, String param2) {
            MenuFragment fragment = new MenuFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PARAM1, param1);
            args.putString(ARG_PARAM2, param2);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
