package app.content.item.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Node allows 0 or more child nodes of different type.
 *
 */
public class ContainerNode extends Node
{
    /**
     * Starts as an empty list, so children can be added without a null check.
     */
    public List<Node> children = new ArrayList<>();
}
