package app.content.item.node;

/**
 * Base class for content item nodes.
 */
public abstract class Node
{
}
