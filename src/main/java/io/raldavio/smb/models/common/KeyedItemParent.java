/*
 * A KeyedItem that also carries a child list, which starts empty. The from method copies key, name
 * and type but no children. getItems returns the live list, so changes a caller makes to it show
 * up in the parent.
 */
package io.raldavio.smb.models.common;

import java.util.ArrayList;
import java.util.List;

public class KeyedItemParent extends KeyedItem {

    private List<KeyedItem> items;

    public static KeyedItemParent from(KeyedItem keyedItem) {
        return new KeyedItemParent(keyedItem.getKey(), keyedItem.getName(), keyedItem.getType());
    }

    protected KeyedItemParent(String key, String name, String type) {
        super(key, name, type);
        this.items = new ArrayList<>();
    }

    public List<KeyedItem> getItems() {
        return items;
    }

    public void addItem(KeyedItem item) {
        items.add(item);
    }
}
