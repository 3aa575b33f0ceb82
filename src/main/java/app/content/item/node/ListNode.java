package app.content.item.node;

import app.content.item.ItemInfo;

import java.util.List;

/**
 * Node with a list of text references.
 */
public class ListNode extends Node
{
    /**
     * Text references in list order; null until assigned.
     */
    public List<ItemInfo.TextRef> items;
}
