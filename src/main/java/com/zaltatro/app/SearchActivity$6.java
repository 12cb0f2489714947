package com.zaltatro.app;

import android.content.DialogInterface;

import com.zaltatro.app.SearchActivity.SearchType;

import java.util.ArrayList;

public class SearchActivity$6 implements DialogInterface.OnClickListener {
    public final SearchActivity this$0;
    public final ArrayList val$menus;
    public final boolean val$force_search;

    public SearchActivity$6(SearchActivity searchActivity, ArrayList arrayList, boolean z) {
        this.this$0 = searchActivity;
        this.val$menus = arrayList;
        this.val$force_search = z;
    }

    /**
     * Maps the chosen menu code to a search type, and any unknown code gives SearchType.None. The
     * header and parameter layout are refreshed before the optional search, so a forced search
     * uses the new type.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (((MenuItemDetails) this.val$menus.get(which)).code) {
            case 0:
                this.this$0.searchType = SearchType.Audio;
                break;
            case 1:
                this.this$0.searchType = SearchType.Video;
                break;
            case 2:
                this.this$0.searchType = SearchType.User;
                break;
            case 3:
                this.this$0.searchType = SearchType.Group;
                break;
            case 4:
                this.this$0.searchType = SearchType.Message;
                break;
            case 5:
                this.this$0.searchType = SearchType.News;
                break;
            case 6:
                // docSearchHint is called before searchType switches to Doc.
                this.this$0.docSearchHint();
                this.this$0.searchType = SearchType.Doc;
                break;
            case 7:
                this.this$0.searchType = SearchType.Photo;
                // Photo search relabels the parameters button for choosing a location. The other
                // types do not reset this label here.
                this.this$0.btn_add_parameters.setText(R.string.str_choose_location);
                break;
            case 8:
                this.this$0.searchType = SearchType.Mentions;
                break;
            default:
                this.this$0.searchType = SearchType.None;
                break;
        }
        this.this$0.setHeaderTitleByType();
        this.this$0.showAddParamsLayoutByType();
        if (this.val$force_search) {
            this.this$0.onSearch();
        }
        // The reported event carries the menu code, e.g. "searchtype_7" for photo search.
        Helper.reportItemClick(this.this$0.getClass().getSimpleName(), "searchtype_" + ((MenuItemDetails) this.val$menus.get(which)).code);
    }
}
