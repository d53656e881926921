/**
 * Holds one mover's position, direction, phase, speed and active flag; init places it at (x, y),
 * heading in positive x at the given speed, and marks it active.
 */
public final class MoveState
{

    public int posX;
    public int posY;
    public byte dirX;
    public byte dirY;
    public byte phase;
    public byte speed;
    public boolean active;

    public MoveState()
    {
        active = false;
    }

    public final void init(int x, int y, int s)
    {
        posX = x;
        posY = y;
        speed = (byte)s;
        dirY = 0;
        phase = 0;
        dirX = 1;
        active = true;
    }
}
