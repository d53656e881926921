/*
 * Holds game tables for robots, pilots, weapons and prices. All of them are filled in one call to
 * setData, which keeps the given arrays by reference without copying. selectWeapons and getRow
 * read from these tables afterwards.
 */
import javax.microedition.lcdui.Image;

   public final class FrameData {
	   
    public int[][]    robotStats;
    public int[]      baseStats;
    public byte[][]   weapons;
    public byte[][]   weaponLevels;
    public String[]   pilotNames;
    public String[]   pilotImages;
    public String[]   spriteSheets;
    public String[]   robotNames;
    public String[][] pilotLines;
    public String[]   robotTypes;
    public int[]      prices;
    public short[][]  levelTable;
    public Image[]    markImages;
  
    public FrameData() {
    }

    /**
     * Must be called before selectWeapons or getRow, since both read the stored arrays.
     */
    public final void setData(int[][] robotStats, int[] baseStats, byte[][] weapons, byte[][] weaponLevels,
                              byte[][] move, String[] robotNames, String[] pilotNames, String[] pilotImages,
                              String[] spriteSheets, short[][] levelTable, Image[] markImages, int[] prices,
                              String[] robotTypes, String[][] pilotLines, int[][] unusedRows) {
        this.pilotLines = pilotLines;
        this.robotStats  = robotStats;
        this.weaponLevels = weaponLevels;
        this.baseStats   = baseStats;
        this.weapons = weapons;
        this.robotNames      = robotNames;
        this.pilotNames      = pilotNames;
        this.pilotImages      = pilotImages;
        this.spriteSheets      = spriteSheets;
        this.levelTable = levelTable;
        this.markImages     = markImages;
        this.prices     = prices;
        this.robotTypes     = robotTypes;
    }

    
    // 按时间筛选帧标志：时间不超过 frameTime 的帧有几个，就取前几个标志
    public final byte[] selectWeapons(int robot, int level) {
    // Counts the robot's weapons whose required level is at most level, then returns that many
    // entries from the front of weapons[robot], or null when the count is 0. The result matches
    // the unlocked weapons only if weaponLevels[robot] is in ascending order: with levels {1, 3,
    // 5} and level 4 the count is 2, and the first two weapons are returned.
    byte count = 0;
                for(byte weapon = 0; weapon <= weaponLevels[robot].length - 1; weapon++)
                    if(weaponLevels[robot][weapon] <= level)
                        count++;

                if(count > 0)
                {
                    byte selected[] = new byte[count];
                    for(byte weapon = 0; weapon <= selected.length - 1; weapon++)
                        selected[weapon] = weapons[robot][weapon];

                    return selected;
                } else
                {
                    return null;
                }
    }
    

    
    // 复制指定行的前 7 个值
  public final int[] getRow(int row) {
        // Returns a new array, so callers may change it without touching robotStats. The row must
        // have at least 7 columns.
        int stats[] = new int[7];
         for(int i = 0; i < stats .length; i++)
         { 
             stats[i] = robotStats[row][i];
        }
        return stats;
    }
      
   
}
