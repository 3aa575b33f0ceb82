/*
 * apply accepts a confirm callback and a value and does nothing with either.
 */
package app.dialog2;

final public class DialogHelper
{
	public static void apply(DialogUtils.ConfirmCallback listener, int value)
	{
	}
}
