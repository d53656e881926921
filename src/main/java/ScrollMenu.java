/*
 * Wraps a DialogBox placed 40 pixels above the bottom of the screen. draw paints it at full screen
 * size, and update steps its text while counting the pages marked -2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 底部对话框滚动
public final class ScrollMenu
{

    public DialogBox scroll;
    public byte pageCount;
    public short lastIndex;

  /**
   * Leaves scroll null, so it must be assigned before draw or update is called.
   */
  public ScrollMenu() {
	   pageCount = 0;
       lastIndex = -1;
    }
    
    /**
     * 滚动菜单文字生成
     * @param images       :对话框图片
     * @param labelStrs    :文字字符串
     * @param iconIndices  :图标索引
     * @param otherSprites :未使用
     */
    public ScrollMenu(Image images[], String labelStrs[], int iconIndices[],
            byte otherSprites[][])
    {
        pageCount = 0;
        lastIndex = -1;
        scroll = new DialogBox(images, iconIndices, labelStrs, 0,
                ScreenConfig.SCREEN_HEIGHT - 40, true);
    }

    public final void draw(Graphics g)
    {
        scroll.paint(g, ScreenConfig.SCREEN_WIDTH, ScreenConfig.SCREEN_HEIGHT);
    }

    /**
     * 推进文字，遇到标记为 -2 的新页时计数
     * @return :文字未结束时返回 true
     */
    public final boolean update()
    {
        if(!scroll.isFinished())
        {
            // lastIndex makes each -2 page count once, although update runs many times per page;
            // starting it at -1 lets page 0 count.
            if(scroll.iconIndices[scroll.page] == -2 && lastIndex != scroll.page)
            {
                lastIndex = scroll.page;
                pageCount++;
            }
            scroll.advanceText();
            return true;
        } else
        {
            return false;
        }
    }
 

}
