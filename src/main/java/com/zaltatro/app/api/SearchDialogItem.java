/*
 * Data holder for a search result, with user, chat, group and email slots and an SDIType tag that
 * has one constant per slot.
 */
package com.zaltatro.app.api;

public class SearchDialogItem {
    public User user;
    public Message chat;
    public Group group;
    public String email;
    public SDIType type;

    public static enum SDIType {
        USER, CHAT, EMAIL, GROUP
    }
}
