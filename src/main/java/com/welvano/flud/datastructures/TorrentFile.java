/*
 * Builds and maintains a tree of a torrent's files: addChild splits slash-separated paths into
 * folder nodes and leaf nodes, adding each file's size and one to the leaf count of every node on
 * the path. Leaves hold real priorities, while a folder's priority is derived: it equals the value
 * its children share, or MIXED_PRIORITY when they differ. The setters push a new value down to
 * descendants and recompute folder values up to the root, so the derived values stay consistent.
 * Leaf order is the order files were added, and both calculateInitialChecked (reading priorities
 * in) and getPriorities (writing them out) walk the leaves depth-first in that same order.
 */
package com.welvano.flud.datastructures;

import com.welvano.flud.R;
import com.welvano.libtorrent.TorrentDataFile;
import com.welvano.utils.Assert;

import java.util.ArrayList;

public class TorrentFile {

    /**
     * A larger value means a higher priority, and setPriorityNonReduce relies on that ordering;
     * MIXED_PRIORITY marks folders whose children disagree, and since it is the lowest value any
     * raise succeeds over it.
     */
    public static final byte MAX_PRIORITY = 7;
    public static final byte HIGH_PRIORITY = 5;
    public static final byte NORMAL_PRIORITY = 1;
    public static final byte DONT_DOWNLOAD_PRIORITY = 0;
    public static final byte MIXED_PRIORITY = -1;

    public String name;
    public TorrentFile parent;
    protected ArrayList<TorrentFile> children;

    /**
     * Counts the addChild calls that passed through this node, that is, the files below it; leaves
     * are created by addChild but never receive a call, so theirs stays 0.
     */
    protected int totalLeafCount;

    /**
     * For a leaf this is the file size; for a folder it is the sum of the sizes of all files added
     * beneath it.
     */
    public long size;
    public byte priority;

    public TorrentFile(String name, TorrentFile parent) {
        this.name = name;
        this.parent = parent;
        this.children = new ArrayList<TorrentFile>();
        this.totalLeafCount = 0;
    }

    public String getName() {
        return this.name;
    }

    public int getTotalLeafCount() {
        return this.totalLeafCount;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }

    public TorrentFile getParent() {
        return this.parent;
    }

    public TorrentFile[] getChildren() {
        TorrentFile[] children = new TorrentFile[this.children.size()];
        this.children.toArray(children);
        return children;
    }

    public byte getPriority() {
        return this.priority;
    }

    /**
     * Returns false without touching the tree if the value is unchanged. Ancestors are recomputed
     * before the children are overwritten, which is fine because they read only this node's new
     * value; every descendant then gets the same value.
     */
    public boolean setPriority(byte priority) {
        if (this.priority == priority) {
            return false;
        }
        this.priority = priority;

        if (this.parent != null) {
            this.parent.updatePrioritiesRecursiveToRoot();
        }

        if (!isLeaf()) {
            for (TorrentFile child : children) {
                child.setPriorityNoNotify(priority);
            }
        }
        return true;
    }

    // only raises the priority, or sets it to "don't download"
    public boolean setPriorityNonReduce(byte priority) {
        boolean changed = false;
        if (this.priority != priority) {
            if (priority == DONT_DOWNLOAD_PRIORITY
                    || this.priority <= priority) {
                // A folder's own value is not assigned here: children that already held a higher
                // value keep it, so the folder is recomputed afterwards. For example, raising a
                // MIXED (-1) folder whose children are 1 and 7 to 5 gives children 5 and 7, so the
                // folder stays MIXED, yet true is returned.
                if (!isLeaf()) {
                    for (TorrentFile child : children) {
                        child.setPriorityNoNotifyNonReduce(priority);
                    }
                } else {
                    this.priority = priority;
                }
                changed = true;
            }
        }

        // A folder recomputes itself and then its ancestors; a leaf only needs its ancestors
        // recomputed.
        if (changed && !isLeaf()) {
            updatePrioritiesRecursiveToRoot();
        } else if (changed && this.parent != null) {
            this.parent.updatePrioritiesRecursiveToRoot();
        }

        return changed;
    }

    /**
     * Any value other than the four named levels, including MIXED_PRIORITY, maps to the mixed
     * label.
     */
    public int getPriorityStringResourceId() {
        int resId;
        switch (this.priority) {
            case TorrentFile.DONT_DOWNLOAD_PRIORITY:
                resId = R.string.dont_download;
                break;
            case TorrentFile.NORMAL_PRIORITY:
                resId = R.string.normal_prio;
                break;
            case TorrentFile.HIGH_PRIORITY:
                resId = R.string.high_prio;
                break;
            case TorrentFile.MAX_PRIORITY:
                resId = R.string.max_prio;
                break;
            case TorrentFile.MIXED_PRIORITY:
            default:
                resId = R.string.mixed_prio;
                break;
        }
        return resId;
    }

    /**
     * Holds one entry per file below this node, filled depth-first in the order the files were
     * added.
     */
    public byte[] getPriorities() {
        byte[] priorities = new byte[this.totalLeafCount];
        getPrioritiesInternal(priorities, 0);
        return priorities;
    }

    /**
     * Returns how many slots it filled, so each sibling writes right after the previous one; e.g.
     * a folder holding leaf a and then a subfolder with two leaves writes a at index and the
     * subfolder's leaves at index+1 and index+2.
     */
    private int getPrioritiesInternal(byte[] priorities, int index) {
        if (isLeaf()) {
            priorities[index] = this.priority;
            return 1;
        }
        int copied = 0;
        for (TorrentFile child : this.children) {
            copied += child.getPrioritiesInternal(priorities, index + copied);
        }
        return copied;
    }

    /**
     * Needs at least one child; the first child's value is kept only if every other child matches
     * it.
     */
    protected void updatePriorities() {
        Assert.assertFalse(isLeaf());
        byte priority = this.children.get(0).priority;
        for (int i = 1; i < this.children.size(); i++) {
            if (this.children.get(i).priority != priority) {
                priority = MIXED_PRIORITY;
                break;
            }
        }
        this.priority = priority;
    }

    protected void updatePrioritiesRecursiveToRoot() {
        updatePriorities();
        if (this.parent != null) {
            this.parent.updatePrioritiesRecursiveToRoot();
        }
    }

    /**
     * Top-down variant used by setPriority, which handles the ancestors itself.
     */
    private boolean setPriorityNoNotify(byte priority) {
        if (this.priority == priority) {
            return false;
        }
        this.priority = priority;
        if (!isLeaf()) {
            for (TorrentFile child : children) {
                child.setPriorityNoNotify(priority);
            }
        }
        return true;
    }

    /**
     * Works bottom-up: children are raised first, so a folder's recomputed value reflects which of
     * them actually changed.
     */
    private boolean setPriorityNoNotifyNonReduce(byte priority) {
        boolean changed = false;
        if (this.priority != priority) {
            if (priority == DONT_DOWNLOAD_PRIORITY
                    || this.priority <= priority) {
                for (TorrentFile child : children) {
                    child.setPriorityNoNotifyNonReduce(priority);
                }
                if (isLeaf()) {
                    this.priority = priority;
                } else {
                    updatePriorities();
                }
                changed = true;
            }
        }
        return changed;
    }

    protected void setSize(long size) {
        Assert.assertTrue(isLeaf());
        this.size = size;
    }

    /**
     * Adds one file whose relative path begins at index start of path. For example, 'docs/a.txt'
     * from 0 creates or reuses child 'docs' and recurses with start 5 to place leaf 'a.txt'. Only
     * the last child is compared with the next segment, so files sharing a folder must be added
     * one after another, or that folder gets a second node.
     */
    public void addChild(String path, int start, long size) {
        int pathLen = path.length();
        boolean different = false;
        StringBuilder curNameBuilder = new StringBuilder();

        this.size += size;

        // if we have kids
        if (this.children.size() > 0) {

            TorrentFile lastChild = children.get(children.size() - 1);
            String lastChildName = lastChild.getName();
            int lastChildNameLen = lastChildName.length();

            int nameIndex = 0;
            for (; start < pathLen; ++start) {
                char ch = path.charAt(start);

                // A mismatch at any position within the existing name marks the segment as new; a
                // segment of different length is caught by the length check below.
                if (nameIndex < lastChildNameLen && ch != lastChildName.charAt(nameIndex)) {
                    different = true;
                }

                if (ch == '/') {
                    // Skips the separator so that start points at the next segment for the
                    // recursive call.
                    start++;
                    break;
                }

                curNameBuilder.append(ch);
                ++nameIndex;
            }

            if (different || curNameBuilder.length() != lastChildName.length()) {
                TorrentFile newKid = new TorrentFile(curNameBuilder.toString(), this);
                children.add(newKid);
                if (start < pathLen) {
                    newKid.addChild(path, start, size);
                } else {
                    newKid.setSize(size);
                }
            } else {
                if (start < pathLen) {
                    lastChild.addChild(path, start, size);
                } else {
                    lastChild.setSize(size);
                }
            }
        } else { // no kids
            for (; start < pathLen; ++start) {
                char ch = path.charAt(start);
                if (ch == '/') {
                    start++;
                    break;
                }

                curNameBuilder.append(ch);
            }

            // new kid
            TorrentFile newKid = new TorrentFile(curNameBuilder.toString(), this);

            // add it
            children.add(newKid);

            // If characters remain, there are more segments and the new child becomes a folder;
            // otherwise it is the file itself.
            if (start < pathLen) {
                newKid.addChild(path, start, size);
            } else {
                newKid.setSize(size);
            }
        }
        this.totalLeafCount += 1;
    }

    /**
     * Consumes files from index in the same depth-first order as getPriorities and returns how
     * many it used. For example, a folder with two leaves whose entries hold 1 and 0 becomes
     * MIXED_PRIORITY and returns 2.
     */
    protected int innerCalculateInitialChecked(TorrentDataFile[] files, int index) {
        if (isLeaf()) {
            this.priority = files[index].priority;
            return 1;
        } else {
            int fileIndex = index;

            // process first child
            fileIndex += children.get(0).innerCalculateInitialChecked(files, fileIndex);

            // process the rest
            byte priority = children.get(0).getPriority();

            boolean priorityChanged = false;
            for (int i = 1; i < children.size(); ++i) {
                TorrentFile child = children.get(i);
                fileIndex += child.innerCalculateInitialChecked(files, fileIndex);
                if (priority != child.priority) {
                    priorityChanged = true;
                }
            }

            this.priority = priorityChanged ? MIXED_PRIORITY : priority;
            return fileIndex - index;
        }
    }

    public void calculateInitialChecked(TorrentDataFile[] files) {
        innerCalculateInitialChecked(files, 0);
    }
}
