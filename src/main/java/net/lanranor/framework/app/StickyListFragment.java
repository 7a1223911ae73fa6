/*
 * Abstract list screen built on a StickyListHeadersListView whose first header holds an
 * empty-state view. Subclasses fill the list and call showEmptyView or hideEmptyView. Tapping a
 * row opens it through NavigationManager using mListEntity, the row id and the event slug. When
 * mIsRecommendation is set, the tap is also logged as a recommendation. The list reloads through
 * update() when the search query changes or when an "update" broadcast names this list's entity.
 * update(Intent) reads mListEntity, so mListEntity must be set before such a broadcast arrives.
 */
package net.lanranor.framework.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.framework.app.analytics.Analytics;
import net.lanranor.navigationmanager.NavigationManager;
import net.lanranor.util.KeyboardResources;
import net.lanranor.util.ResourceManager;
import net.lanranor.views.ColoredImageView;
import net.lanranor.views.ColoredTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class StickyListFragment extends ContentFragment {

    protected StickyListHeadersListView mListView;
    private View mEmptyView;

    protected static final String LIST_TYPE = "list_type";

    protected String mListType;

    protected String mListEntity;

    /**
     * Read once when the fragment object is constructed, so a later change of the current event
     * slug is not seen by this instance.
     */
    protected String mEventSlug = AppgradeApplication.getCurrentEventSlug();

    protected boolean mIsRecommendation = false;

    protected boolean mIsFavorite = false;

    /**
     * Starts empty, so setSearch("") on a fresh fragment does not trigger a reload.
     */
    protected String mSearch = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_list, container, false);

        mListView = view.findViewById(R.id.listView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Inflated without a parent, so its layout params are set by hand below.
        mEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_layout, null);

        // The empty view is wrapped in a FrameLayout and added as a non-selectable header, so it
        // scrolls with the list and ignores taps.
        FrameLayout headerContainer = new FrameLayout(getActivity());
        headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ViewGroup.LayoutParams emptyViewParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        mEmptyView.setLayoutParams(emptyViewParams);
        headerContainer.addView(mEmptyView);
        mListView.addHeaderView(headerContainer, null, false);

        // The adapter row id is used as the entity id, both for the analytics event and for
        // navigation.
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (mIsRecommendation) {
                Analytics.sendRecommendation("Clicked detail " + mListType, String.valueOf(id), mListEntity, String.valueOf(id));
            }
            KeyboardResources.hideKeyboard(getActivity());
            NavigationManager.INSTANCE.open(getBaseActivity(), mListEntity, id, mEventSlug);
        });

        // getBaseActivity is already set here, because onAttach runs before onCreateView.
        getBaseActivity().setBannerBehavior(0);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void update(Intent intent) {
        // A null intent always reloads. Otherwise the list reloads only if the callback type extra
        // equals mListEntity ignoring case, e.g. "Session" matches "session". A missing extra
        // gives null, equalsIgnoreCase(null) is false, and nothing reloads.
        if (intent == null) {
            update();
        } else {
            String type = intent.getStringExtra("net.lanranor.genericCallback.type");
            if (mListEntity.equalsIgnoreCase(type)) {
                update();
            }
        }
    }

    protected void showEmptyView(boolean isSearch, boolean showRecommendations) {

        String title;
        String description;
        int imageId;
        // Search wins over favorites: when isSearch is true, the search texts show even if
        // mIsFavorite is set.
        if (isSearch) {
            title = ResourceManager.getString(R.string.search_empty_title);
            description = ResourceManager.getString(R.string.search_empty_description);
            imageId = R.drawable.search_empty_image;
        } else if (mIsFavorite) {
            title = ResourceManager.getString(R.string.favorite_empty_title);
            description = ResourceManager.getString(R.string.favorite_empty_description);
            imageId = R.drawable.favorite_empty_image;
        } else {
            // Keys are built from the list type; for example, mListType "speaker" looks up
            // "speaker_empty_title" and "speaker_empty_description".
            String titleKey = mListType + "_empty_title";
            String descriptionKey = mListType + "_empty_description";
            title = ResourceManager.getString(titleKey);
            description = ResourceManager.getString(descriptionKey);
            imageId = R.drawable.no_content_image;
        }

        mEmptyView.setVisibility(View.VISIBLE);
        ((ColoredTextView) mEmptyView.findViewById(R.id.empty_title)).setText(title);
        ((TextView) mEmptyView.findViewById(R.id.empty_description)).setText(description);
        ((ColoredImageView) mEmptyView.findViewById(R.id.empty_image)).setImageResource(imageId);

        // The recommendations header shows only when the caller asks for it, whichever empty state
        // was chosen above.
        ColoredTextView recommendationListTitle = mEmptyView.findViewById(R.id.empty_recommendation_list_title);
        if (showRecommendations) {
            recommendationListTitle.setVisibility(View.VISIBLE);
            recommendationListTitle.setText(ResourceManager.getString(R.string.favorite_empty_recommendation_header));
        } else {
            recommendationListTitle.setVisibility(View.GONE);
        }
    }

    /**
     * With its only child gone, the wrapper header collapses, so the list shows just its rows.
     */
    protected void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    public void setSearch(String query) {
        // Reloads only when the query actually changes, so typing the same query again causes no
        // extra update().
        if (!mSearch.equals(query)) {
            mSearch = query;
            update();
        }
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    /**
     * Needs arguments carrying LIST_TYPE. If no alias is found, the raw list type is wrapped in
     * single quotes; e.g. "speaker" with no "alias_speaker" returns "'speaker'".
     */
    protected String getEntityType() {
        String listType = getArguments().getString(LIST_TYPE);
        String entity = ResourceManager.getAlias("alias_" + listType);
        return TextUtils.isEmpty(entity) ? "'" + listType + "'" : entity;
    }
}
