/*
 * Node subtype without fields, distinguished from other nodes by class.
 */
package app.content.item.node;

public class ImageNode extends Node
{
}
