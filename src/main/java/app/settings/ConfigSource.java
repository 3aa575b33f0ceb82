package app.settings;

/**
 * A source of string settings by key.
 */
public interface ConfigSource
{
	/**
	 * The value stored under key, or def when there is none.
	 */
	String get(String key, String def);
}
