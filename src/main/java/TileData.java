public final class TileData
{

    public short[][] tiles;

    // ActionPlanner 读作 frameIndices：同一个武器表
    public short[][] frameIndices;

    public String[] namesA;

    public String[] namesB;

    public String[] namesD;

    public int[][][] tileMap;

    public TileData()
    {
    }

    public final void setData(short[][] tileRows, String firstNames[], String secondNames[],
            String nameTable[][], byte flagsA[][], byte flagsB[][], String extraNames[],
            String moreNames[], int mapData[][][])
    {
        tiles = tileRows;
        frameIndices = tileRows;
        namesA = firstNames;
        namesB = secondNames;
        namesD = extraNames;
        tileMap = mapData;
    }
    
  


}
