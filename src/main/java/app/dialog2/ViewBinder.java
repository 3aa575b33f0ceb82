/*
 * Declares no methods; ItemListAdapter takes one and casts it to ItemLists.Binder.
 */
package app.dialog2;

public interface ViewBinder<T>
{
}
