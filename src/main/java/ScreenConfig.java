/**
 * Global static settings: a screen size defaulting to 240×320 but reassignable, which MenuScreen2
 * uses for its starfield and footer, plus mutable mode, timing and stage-related fields and a
 * three-byte toggle array.
 */
public final class ScreenConfig {

	public static final int SCREEN_HEIGHT = 320;
	public static final int SCREEN_WIDTH = 240;
	public static int screenHeight = SCREEN_HEIGHT;
	public static int screenWidth = SCREEN_WIDTH;

	public static boolean active = true;

	public static byte mode = 0;
	public static int frameDelay;

	public static byte resumePhase;
	public static byte phase;
	public static byte speed;
	public static byte lives;
	public static byte stage;

	public static byte step;
	public static byte[] savedToggles = new byte[3];
	public static byte startMode;

}
