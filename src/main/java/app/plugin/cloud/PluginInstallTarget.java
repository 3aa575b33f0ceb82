/*
 * Pairs a downloader with a plugin name as a DownloadCallback; it declares no methods of its own.
 */
package app.plugin.cloud;

public class PluginInstallTarget implements S3PluginDownloader.DownloadCallback {
    public final S3PluginDownloader installer;
    public final String pluginName;
    public PluginInstallTarget(S3PluginDownloader installer, String name) {
        this.installer = installer;
        this.pluginName = name;
    }
}
