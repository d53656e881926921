import javax.microedition.lcdui.Image;

   public final class FrameData {
	   
    public int[][]    frameRows;
    public int[]      frameIds;
    public byte[][]   frameFlags;
    public byte[][]   frameTimes;
    public String[]   nameA;
    public String[]   nameB;
    public String[]   nameC;
    public String[]   nameD;
    public String[][] textTable;
    public String[]   labels;
    public int[]      counts;
    public short[][]  shortTable;
    public Image[]    images;
  
    public FrameData() {
    }

    public final void setData(int[][] megA, int[] megB, byte[][] megC, byte[][] megD,
                              byte[][] move, String[] str_d, String[] str_e, String[] str_f,
                              String[] str_g, short[][] part, Image[] images, int[] dataF,
                              String[] dataG, String[][] dataH, int[][] dataI) {
        this.textTable = dataH;
        this.frameRows  = megA;
        this.frameTimes = megD;
        this.frameIds   = megB;
        this.frameFlags = megC;
        this.nameD      = str_d;
        this.nameA      = str_e;
        this.nameB      = str_f;
        this.nameC      = str_g;
        this.shortTable = part;
        this.images     = images;
        this.counts     = dataF;
        this.labels     = dataG;
    }

    
    // 按时间筛选帧标志：时间不超过 frameTime 的帧有几个，就取前几个标志
    public final byte[] selectFrames(int index, int frameTime) {
    byte count = 0;
                for(byte pos = 0; pos <= frameTimes[index].length - 1; pos++)
                    if(frameTimes[index][pos] <= frameTime)
                        count++;

                if(count > 0)
                {
                    byte selected[] = new byte[count];
                    for(byte pos = 0; pos <= selected.length - 1; pos++)
                        selected[pos] = frameFlags[index][pos];

                    return selected;
                } else
                {
                    return null;
                }
    }
    

    
    // 复制指定行的前 7 个值
  public final int[] getRow(int row) {
        int attack[] = new int[7];
         for(int i = 0; i < attack .length; i++)
         { 
             attack[i] = frameRows[row][i];
        }
        return attack;
    }
      
   
}
