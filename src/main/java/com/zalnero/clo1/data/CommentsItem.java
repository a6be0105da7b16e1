/*
 * Holds one comment's text, set once in the constructor and read by CommentsListAdapter.
 */
package com.zalnero.clo1.data;

/**
 * One comment of the comments list.
 */
public class CommentsItem {

    private String comment;

    public CommentsItem(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
