package app.settings;

/**
 * The MemCardSettings section of a core's preference file: the card type, the file names of the
 * core's two memory cards, the preference key that enables card 2, and the core whose cards can
 * be shared with their file names.
 */
public class MemCardConfig {
	public String type;
	public String card1Name;
	public String card2Name;
	public String card2EnabledKey;
	public String sharedCore;
	public String sharedCoreCard1Name;
	public String sharedCoreCard2Name;
}
