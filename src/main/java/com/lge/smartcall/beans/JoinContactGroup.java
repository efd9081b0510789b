/*
 * Groups one parent JoinContactItem with a list of child items, so that a whole group can be
 * serialized or passed along as a single object.
 */
package com.lge.smartcall.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JoinContactGroup implements Serializable {
    private JoinContactItem parent;
    private List<JoinContactItem> children;

    /**
     * Starts with an empty list so that addChild works at once, while the parent stays null until
     * setParent is called.
     */
    public JoinContactGroup() {
        children = new ArrayList<JoinContactItem>();
    }

    /**
     * Keeps the list reference it is given, so addChild writes into the caller's list, and a null
     * list makes addChild throw.
     */
    public JoinContactGroup(JoinContactItem parent,
            List<JoinContactItem> children) {
        this.parent = parent;
        this.children = children;
    }

    public JoinContactItem getParent() {
        return parent;
    }

    public void setParent(JoinContactItem parent) {
        this.parent = parent;
    }

    public List<JoinContactItem> getChildren() {
        return children;
    }

    public void addChild(JoinContactItem child) {
        children.add(child);
    }

}
