/**
 * Holds weapon tables (per-weapon stats, names, kinds, shared names and key sequences), all set
 * together by setData, which keeps the given arrays by reference.
 */
public final class TileData
{

    public short[][] weaponStats;

    public String[] sharedNames;

    public String[] weaponNames;

    public String[] weaponKinds;

    public int[][][] keySequences;

    public TileData()
    {
    }

    public final void setData(short[][] weaponStats, String sharedNames[], String weaponNames[],
            String nameTable[][], byte flagsA[][], byte flagsB[][], String weaponKinds[],
            String moreNames[], int keySequences[][][])
    {
        this.weaponStats = weaponStats;
        this.sharedNames = sharedNames;
        this.weaponNames = weaponNames;
        this.weaponKinds = weaponKinds;
        this.keySequences = keySequences;
    }
    
  


}
