/**
 * Plain data record for one frame: x and y offsets, a duration and a flags byte.
 */
public final class Frame
{
    public int offsetX;
    public int offsetY;
    public int duration;
    public byte flags;
}
