public final class ScreenConfig {

	public static int screenHeight = 320;
	public static int screenWidth = 240;

	public static boolean active = true;

	public static byte mode = 0;
	public static int counter;

	public static byte level;
	public static byte phase;
	public static byte speed;
	public static byte lives;
	public static byte stage;

	public static byte step;
	public static byte[] buffer = new byte[3];
	public static byte lastKey;

}
