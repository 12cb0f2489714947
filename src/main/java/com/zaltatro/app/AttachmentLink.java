package com.zaltatro.app;

/**
 * A link found in a comment's text. CommentsActivity takes the list from Helper.extractUrl and
 * hands it on whole to Helper.displayLinksMenu, so the type itself is all it needs.
 */
public class AttachmentLink {
}
