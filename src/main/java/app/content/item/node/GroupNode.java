package app.content.item.node;

import app.content.item.ItemInfo;

import java.util.List;

/**
 * Node with a list of text references and a count.
 */
public class GroupNode extends Node
{
    /**
     * Text references; count is a separate field, not derived from the list size.
     */
    public List<ItemInfo.TextRef> children;
    public int count;
}
