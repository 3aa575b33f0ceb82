/*
 * Reads video settings once from a ConfigSource into final fields, using defaults for absent keys.
 */
package app.settings;

public class VideoConfig
{
	public final boolean parallelMode;
	public final int workerThreads;
	public final int viMode;
	public final int viInterpolation;
	public final boolean viHideOverscan;

	public VideoConfig(ConfigSource source)
	{
		// Only the exact string "True" counts as true, so "true" gives false.
		parallelMode = source.get("ParallelMode", "True").equals("True");
		workerThreads = ConfigHelper.getInt(source, "WorkerThreads", 1);
		viMode = ConfigHelper.getInt(source, "viMode", 0);
		viInterpolation = ConfigHelper.getInt(source, "viInterpolation", 0);
		viHideOverscan = source.get("viHideOverscan", "False").equals("True");
	}
}
