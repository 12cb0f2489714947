/*
 * Dialog listener that applies the search type picked in SearchActivity. The clicked row's
 * MenuItemDetails code picks the owner's searchType, with codes 0 to 8 mapped and anything else
 * giving None. Code 6 also shows the document hint, and code 7 relabels the add-parameters button
 * for choosing a location. It then refreshes the header and parameter layout for the new type, and
 * runs the search at once when force_search is set. Last, it reports the click with the code
 * appended to searchtype_.
 */
package com.zaltatro.app;

import android.content.DialogInterface;

import com.zaltatro.app.SearchActivity.SearchType;

import java.util.ArrayList;

public class SearchActivity$SearchTypeChoice implements DialogInterface.OnClickListener {
    public final SearchActivity owner;
    public final ArrayList menus;
    public final boolean force_search;

    public SearchActivity$SearchTypeChoice(SearchActivity searchActivity, ArrayList menus, boolean force_search) {
        this.owner = searchActivity;
        this.menus = menus;
        this.force_search = force_search;
    }

    /**
     * which is the row index into menus, so menus must list the dialog's rows in the same order.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (((MenuItemDetails) this.menus.get(which)).code) {
            case 0:
                this.owner.searchType = SearchType.Audio;
                break;
            case 1:
                this.owner.searchType = SearchType.Video;
                break;
            case 2:
                this.owner.searchType = SearchType.User;
                break;
            case 3:
                this.owner.searchType = SearchType.Group;
                break;
            case 4:
                this.owner.searchType = SearchType.Message;
                break;
            case 5:
                this.owner.searchType = SearchType.News;
                break;
            case 6:
                this.owner.docSearchHint();
                this.owner.searchType = SearchType.Doc;
                break;
            case 7:
                this.owner.searchType = SearchType.Photo;
                this.owner.btn_add_parameters.setText(R.string.str_choose_location);
                break;
            case 8:
                this.owner.searchType = SearchType.Mentions;
                break;
            default:
                this.owner.searchType = SearchType.None;
                break;
        }
        this.owner.setHeaderTitleByType();
        this.owner.showAddParamsLayoutByType();
        if (this.force_search) {
            this.owner.onSearch();
        }
        Helper.reportItemClick(this.owner.getClass().getSimpleName(), "searchtype_" + ((MenuItemDetails) this.menus.get(which)).code);
    }
}
