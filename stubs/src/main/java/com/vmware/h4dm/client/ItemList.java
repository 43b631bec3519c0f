// Stand-in for the data mover client library's list results: the items of one listing.
package com.vmware.h4dm.client;

import java.util.List;

public class ItemList<T> {
    public final List<T> items;

    public ItemList(List<T> items) {
        this.items = items;
    }
}
