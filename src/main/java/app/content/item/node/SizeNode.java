package app.content.item.node;

/**
 * Node with a width and a height.
 */
public class SizeNode extends Node
{
    /**
     * Both stay 0 until assigned; no unit is implied here.
     */
    public int width, height;
}
