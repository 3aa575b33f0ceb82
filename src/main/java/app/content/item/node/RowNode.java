package app.content.item.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Node with a list of child nodes.
 */
public class RowNode extends Node
{
    /**
     * Starts as an empty list, so entries can be added without a null check.
     */
    public List<Node> entries = new ArrayList<>();
}
