package eu.pelnemex.conversations;

/**
 * App-wide settings: the key the app registers with at the calling SDK, and the count of quit
 * prompts shown since the last launch.
 */
public class AppConfig {

	public static String appKey = "voicecall";

	public static int quitCount = 0;
}
