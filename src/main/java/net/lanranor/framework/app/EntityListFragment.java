/*
 * Lists one entity's rows for the current event, sorted by name under sticky initial-letter
 * headers. The entity and list type come from newInstance arguments. onCreateView attaches the
 * adapter and runs the first query. Each search keystroke and each favorite setting goes through
 * update, which rebuilds the SQL and swaps the adapter's cursor. onDestroyView releases the
 * cursor.
 */
package net.lanranor.framework.app;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lanranor.R;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.util.ResourceManager;
import net.lanranor.util.StringNormalizer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The rows of one entity's table in the event, by name under their initials.
 */
public class EntityListFragment extends StickyListFragment {

    /**
     * Bundle key for the table name shown by this list.
     */
    private static final String ENTITY = "entity";

    private EntityAdapter mAdapter;

    /**
     * The list type selects the title resource, while the entity selects the table.
     */
    public static EntityListFragment newInstance(String entity, String listType) {
        Bundle arguments = new Bundle();
        arguments.putString(ENTITY, entity);
        arguments.putString(LIST_TYPE, listType);
        EntityListFragment fragment = new EntityListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListEntity = getArguments().getString(ENTITY);
        mListType = getArguments().getString(LIST_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The title comes from the string resource named listType + "_title", for example
        // "speaker" gives "speaker_title". It is "" when no such resource exists.
        getBaseActivity().configureActionBar(ResourceManager.getString(mListType + "_title"));
        mAdapter = new EntityAdapter();
        mListView.setAdapter(mAdapter);
        // update needs mAdapter, so it must run after the adapter is created.
        update();
        return view;
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the current cursor, so it is not leaked when the view goes
        // away.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens as the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every character typed or deleted re-runs the query through setSearch.
                setSearch(query);
                return true;
            }
        });
        // The search field is always shown in the action bar.
        menu.add(R.string.search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    protected void update() {
        // A table name cannot be a bound parameter, so mListEntity is concatenated into the SQL.
        // Values go through "?" arguments in the same order as the placeholders.
        String sql = "SELECT _id, name, info FROM " + mListEntity + " WHERE event_slug = ?";
        List<String> arguments = new ArrayList<>();
        arguments.add(mEventSlug);
        // mSearch must be non-null here. An empty search adds no filter.
        if (!mSearch.isEmpty()) {
            sql += " AND search_ascii LIKE ?";
            // The query is normalized with the same StringNormalizer used to build search_ascii,
            // and wrapped in % so it matches anywhere in the text.
            arguments.add("%" + StringNormalizer.normalize(mSearch) + "%");
        }
        if (mIsFavorite) {
            // Keeps only ids with a favorite action set to 1 for this entity and event. Its two
            // placeholders follow the event and search arguments.
            sql += " AND _id IN (SELECT entity_id FROM actions WHERE entity = ? AND action = 'favorite' AND value = 1 AND event_slug = ?)";
            arguments.add(mListEntity);
            arguments.add(mEventSlug);
        }
        // Sorting by name keeps rows with the same initial next to each other, which the sticky
        // headers rely on.
        Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(sql + " ORDER BY name", arguments.toArray(new String[0]));
        // Replacing the cursor closes the one it held before.
        mAdapter.changeCursor(cursor);
        if (cursor.getCount() == 0) {
            // The empty view is told whether a search is active, so an empty search result can be
            // shown differently from an empty table.
            showEmptyView(!mSearch.isEmpty(), false);
        } else {
            hideEmptyView();
        }
    }

    /**
     * Binds the name and info columns to the two lines of a simple list item, and supplies header
     * views keyed by each name's initial.
     */
    private class EntityAdapter extends SimpleCursorAdapter implements StickyListHeadersAdapter {

        EntityAdapter() {
            // The adapter starts with no cursor until update runs. Flag 0 turns off automatic
            // requerying.
            super(getActivity(), android.R.layout.simple_list_item_2, null, new String[]{"name", "info"},
                    new int[]{android.R.id.text1, android.R.id.text2}, 0);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A recycled header view is reused instead of being inflated again.
            TextView header = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false));
            header.setBackgroundColor(getResources().getColor(R.color.list_section_color));
            header.setTextColor(Color.WHITE);
            // The header id is a character code, so it is cast back to a char for display.
            header.setText(String.valueOf((char) getHeaderId(position)));
            return header;
        }

        @Override
        public long getHeaderId(int position) {
            // Column 1 is name, because the query selects _id, name and info in that order.
            String name = ((Cursor) getItem(position)).getString(1);
            // The first letter is upper-cased. For example, "ana" gives 'A' (65), which shares a
            // header with "Ana". A null or empty name falls under a blank ' ' header.
            return name == null || name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
        }
    }
}
