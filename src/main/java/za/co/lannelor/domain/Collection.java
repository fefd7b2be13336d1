/*
 * Carries a catalogue collection's id and names. It is linked to its parent and its children only
 * by id strings, so walking the tree needs a lookup by id elsewhere.
 */
package za.co.lannelor.domain;

import java.util.ArrayList;

/**
 * A collection (asset group) of the catalogue, with its parent and sub-collections by id.
 */
public class Collection {
    private String collectionId;
    private String collectionName;
    private String displayName;
    private String parentCollectionId;
    /**
     * Null until setSubCollectionIds is called.
     */
    private ArrayList<String> subCollectionIds;

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setParentCollectionId(String parentCollectionId) {
        this.parentCollectionId = parentCollectionId;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through here.
     */
    public void setSubCollectionIds(ArrayList<String> subCollectionIds) {
        this.subCollectionIds = subCollectionIds;
    }
}
