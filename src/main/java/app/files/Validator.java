/*
 * Single-method interface for an object that reports a pass-or-fail check through validate.
 */
package app.files;

public interface Validator {
	public boolean validate();
}
