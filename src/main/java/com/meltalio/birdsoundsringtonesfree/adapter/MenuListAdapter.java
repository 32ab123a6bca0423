/*
 * Feeds an expandable side menu from two caller-owned collections: an ordered list of (icon
 * resource id, title) pairs for the groups, and a map from title to the HTML strings listed under
 * that group. Group positions index the list directly. Child lookups go from the group's title
 * into the map, so the two collections must agree on titles. Rows are reused when a convertView is
 * passed and inflated otherwise. Child texts render as HTML with tappable links, while the child
 * rows themselves are not selectable.
 */
package com.meltalio.birdsoundsringtonesfree.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.meltalio.birdsoundsringtonesfree.R;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Pair;

/**
 * Side menu adapter: each group is an icon and a title, and its children are HTML texts looked up
 * by that title.
 */
public final class MenuListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Pairs of icon drawable id and title, in display order.
     */
    private final ArrayList<Pair<Integer, String>> headers;
    /**
     * Keyed by header title, so two headers with the same title would share one child list. The
     * adapter keeps the caller's list and map objects as given rather than copying them.
     */
    private final HashMap<String, ArrayList<String>> children;

    public MenuListAdapter(Context context, ArrayList<Pair<Integer, String>> headers, HashMap<String, ArrayList<String>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the group's title, then the list stored under it. A title with no key in
        // children gives null here, and size() then throws NullPointerException, so every header
        // title needs an entry.
        return children.get(headers.get(groupPosition).getSecond()).size();
    }

    @Override
    public Pair<Integer, String> getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition).getSecond()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list view cannot rely on
        // an id following the same item after the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the parent supply layout params while the list
        // view attaches the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_menu_group, parent, false);
        Pair<Integer, String> header = getGroup(groupPosition);
        ImageView icon = view.findViewById(R.id.menuGroupIcon);
        icon.setImageResource(header.getFirst());
        TextView title = view.findViewById(R.id.menuGroupTitle);
        title.setText(header.getSecond());
        return view;
    }

    /**
     * The text is HTML, and the movement method makes its links open on tap.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_menu_child, parent, false);
        TextView text = view.findViewById(R.id.menuChildText);
        // Each bind parses the child's HTML again, which also replaces whatever a recycled row
        // showed last.
        text.setText(HtmlCompat.fromHtml(getChild(groupPosition, childPosition), HtmlCompat.FROM_HTML_MODE_LEGACY));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so a tap on a child acts only through the links handled by
        // the movement method.
        return false;
    }
}
