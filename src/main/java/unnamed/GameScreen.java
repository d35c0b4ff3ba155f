/*
 * Shows a waiting screen while a page loads or a session is set up, in one of four layouts chosen
 * by pageType. The constructor starts a thread that wakes every 300 ms (1000 ms for type 2) and
 * calls update until setStatus sets state 99. The thread then returns the display to
 * WebClient.current, or, for a failed type 3 screen, leaves the screen up with Retry and Back.
 * paint draws either a percentage bar fed by addProgress (type 2) or a status line keyed on
 * mCurState above a moving five-dot row. Keys, taps and soft-key commands all go through
 * handleKey, pointerPressed and commandAction to reset, resume or goBack.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable, CommandListener
{
    private WebClient webClient;
    private Display display;
    private int     h;
    private int     w;
    private boolean repaint;
    private int     mCurState;
    /**
     * Hit bounds recorded by drawButton: mmStartX and mmEndX span the left button, mmStartXR is
     * where the right button starts, and mmYPos is the top of the button strip.
     */
    private short   mmStartX;
    private short   mmEndX;
    private short   mmStartXR;
    private int     mmYPos;
    private int     animPics;
    /**
     * Set to -1 by reset, after which paint shows one fixed tip in place of the status text on
     * screens other than type 3.
     */
    private byte    checkConfirm;
    /**
     * Read once state 99 is reached on a type 3 screen: 0 hands the display back and resets
     * MainApp, 1 selects the Retry and Back state, and -1 is the starting value.
     */
    public  byte    resultCode;
    private Command cmdResume;
    private Command cmdBack;
    private Command cmdReset;
    public  boolean loggedIn;
    public  byte    pageType;
    private boolean firstLoad;
    private Font    mFont;
    private int     fontSize;
    private Image   imgTop;
    private Image   imgBottom;
    private Image[] mAnims;
    /**
     * Layout rows worked out in paint: retryHeight is the status line's y, lowHeight is the dot
     * row's y (for type 2, the bottom of the logo), and topHeight is the band cleared behind the
     * status line.
     */
    private int     retryHeight;
    private int     lowHeight;
    private int     topHeight;
    /**
     * Percentage shown by the type 2 bar, from 0 to 100.
     */
    private int     perNum;
    private boolean firstPaint;

    public GameScreen(WebClient webClient)
    {
        this(webClient, 0);
    }

    public GameScreen(WebClient webClient, int type)
    {
        h = 0;
        w = 0;
        repaint = true;
        mCurState = 0;
        mmStartX = 0;
        mmEndX = 0;
        mmStartXR = 0;
        mmYPos = 0;
        animPics = 0;
        checkConfirm = 0;
        resultCode = -1;
        cmdResume = null;
        cmdBack = null;
        loggedIn = false;
        pageType = 0;
        firstLoad = false;
        // Small plain system font: face 0, style 0 and size 8 are the MIDP constants for system,
        // plain and small.
        mFont = Font.getFont(0, 0, 8);
        fontSize = 0;
        imgTop = null;
        imgBottom = null;
        mAnims = null;
        retryHeight = 0;
        lowHeight = 0;
        topHeight = 0;
        perNum = 0;
        firstPaint = true;
        this.webClient = webClient;
        display = webClient.display;
        pageType = (byte)type;
        firstLoad = false;
        // Command type 3 is Command.CANCEL; the label is the same string that paint draws on the
        // right-hand button.
        cmdReset = new Command(StringTable.get(116), 3, 0);
        try
        {
            // Devices without soft keys get full-screen mode; any Throwable raised here is
            // ignored.
            if (!Device.hasSoftKeys())
            {
                setFullScreenMode(true);
            }
        }
        catch (Throwable t) { }
        // fontSize is the line height used throughout the layout: a 12-pixel font gives 14, while
        // a font of 9 pixels or less takes the large font's height plus one instead.
        fontSize = 2 + mFont.getHeight();
        // Very small fonts get the line height of a larger font
        if (mFont.getHeight() <= 9)
        {
            fontSize = 1 + Font.getFont(0, 0, 16).getHeight();
        }
        Resources.init();
        // loggedIn is still false here, so the command is added only for types 1 and 3 (resultCode
        // is -1, not 1).
        if (Device.hasSoftKeys() && isConfirmVisible())
        {
            addCommand(cmdReset);
            setCommandListener(this);
        }
        new Thread(this).start();
    }

    protected final void showNotify()
    {
		// The portal load and the session clearing run only on the first show, guarded by firstLoad.
		if (pageType == 1 && !firstLoad)
		{
			MainApp n = MainApp.getInstance();
			String token = MainApp.getInstance().getToken();
			n.loadUrl("portal.example", 0, 0, token, 6);
			firstLoad = true;
		} else if (pageType == 3 && !firstLoad)
		{
			// If clearing the session throws, firstLoad stays false and the clearing is tried
			// again on the next show.
			try
			{
				MainApp.getInstance().session.clear();
				MainApp.getInstance().session.setActive(true);
				firstLoad = true;
			} catch (Exception e)
			{
			}
		}
		repaint = true;
	}

    public final void sizeChanged(int w, int h)
    {
        // The new size is read in paint, so only a full redraw is requested.
        repaint = true;
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (cmdReset == c)
        {
            reset();
        }
        else if (cmdResume == c)
        {
            resume();
        }
        else if (cmdBack == c)
        {
            goBack();
        }
    }

    public final void handleKey(int k)
    {
        // Each listed code triggers the right-hand button's action; the confirm check comes first,
        // so it wins when both it and the retry state hold.
        if (k == -7 || k == -22 || k == 22 || k == 67 || k == 68 || k == 106 || k == -203 || k == 112 || k == 57346)
        {
            if (isConfirmVisible())
            {
                reset();
            }
            else if (isRetryState())
            {
                goBack();
            }
        }
        else if (k == -6 && isRetryState())
        {
            // Code -6 in the retry state does what the left-hand button does.
            resume();
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // A tap in the button strip to the right of mmStartXR acts as the right-hand button.
        if (mmStartXR < x && y > mmYPos)
        {
            if (isRetryState())
            {
                goBack();
            }
            else if (isConfirmVisible())
            {
                reset();
            }
        }
        // A tap between mmStartX and mmEndX in the strip acts as the left-hand button, but only in
        // the retry state.
        if (mmStartX < x && x < mmEndX && y > mmYPos && isRetryState())
        {
            resume();
        }
    }

    private void goBack()
    {
        display.setCurrent(MainApp.getInstance());
    }

    private void resume()
    {
        MainApp n = MainApp.getInstance();
        display.setCurrent(n);
        n.startMode = 1;
        n.show();
    }

    private void reset()
    {
        // Marks the screen so paint swaps in the reset tip, and serviceRepaints draws it before
        // the cancel below.
        checkConfirm = -1;
        serviceRepaints();
        Renderer p = null;
        // Nothing is cancelled unless there is a current page with an active downloader; the tip
        // change above happens regardless.
        if (WebClient.current != null)
        {
        	p = WebClient.current.getCurrentPage();
        }
        if (p == null)
        {
            return;
        }
        Downloader r = p.downloader;
        if (r == null)
        {
            return;
        }
        if (!r.isActive())
        {
            return;
        }
        r.setCancelled(true);
        p.setState(0);
        if (pageType == 1)
        {
            // Type 1 ends at once: state 99 makes the worker thread hand the display back.
            setStatus(99);
        }
        // Type 0 restarts the download with start(false) only while the state is 0 to 50, so state
        // 51 or 99 skips the restart; a restart failure sets state 99 and the screen closes.
        boolean flag = mCurState < 51 && mCurState >= 0 && pageType == 0;
        if (flag)
        {
            try
            {
                r.start(false);
            }
            catch (Throwable t)
            {
                setStatus(99);
            }
        }
    }

    /**
     * Draws a label in the bottom strip, right-aligned with a 2-pixel margin when mark is 1,
     * otherwise at x=2, and stores its bounds for pointerPressed. A bg of -1 leaves the strip
     * unfilled. With w=240 and a 40-pixel label, the right button starts at x=198.
     */
    private void drawButton(Graphics g, String button, int bg, byte mark)
    {
        short x;
        if (mark == 1)
        {
            mmStartXR = x = (short)(w - mFont.stringWidth(button) - 2);
        }
        else
        {
            x = 2;
            mmStartX = 2;
        }
        if (mark == 0)
        {
            mmEndX = (short)(mmStartX + mFont.stringWidth(button));
        }
        // The strip is two pixels taller than a text line, so mmYPos is h - fontSize - 2.
        int bh = 2 + fontSize;
        mmYPos = h - bh;
        if (bg != -1)
        {
            g.setColor(bg);
            g.fillRect(x, mmYPos, w - x, bh);
        }
        g.setFont(mFont);
        g.setColor(0x9bd5f9);
        g.drawString(button, x, mmYPos, 20);
    }

    public final void paint(Graphics g)
    {
        w = getWidth();
        h = getHeight();
        try
        {
            // Type 2 draws a logo, wrapped tips and a progress bar, then returns without the
            // status line or the dots.
            if (pageType == 2)
            {
            	boolean flag = w != getWidth() || h != getHeight() || repaint || !Device.isLowMemory();
                if (flag)
                {
                    if (imgTop == null)
                    {
                        // Screens under 200 pixels tall use image 29; all others use 30.
                        imgTop = Resources.loadImage(h < 200 ? "29" : "30");
                    }
                    g.setColor(2856663);
                    g.fillRect(0, 0, w, h);
                    // Centres the logo plus four text lines vertically: with h=320, a 100-pixel
                    // logo and fontSize 20, lowHeight is (320-180)>>1 = 70, then 170 after the
                    // logo height is added.
                    lowHeight = h - (imgTop.getHeight() + (fontSize << 2)) >> 1;
                    g.drawImage(imgTop, w - imgTop.getWidth() >> 1, lowHeight, 20);
                    lowHeight += imgTop.getHeight();
                    // On low-memory devices the image is dropped after drawing and reloaded on the
                    // next full redraw.
                    if (Device.isLowMemory())
                    {
                        imgTop = null;
                    }
                }
                char[][] tips = Resources.wrapText(StringTable.get(196), w - 40, mFont, -1);
                // Centres the tips and bar in the space under the logo: continuing the example
                // with two lines, (320-170-100)>>1 = 25, so tipStartH starts at 185 and,
                // pre-incremented by fontSize, puts the lines at 205 and 225.
                int tipStartH = lowHeight + (h - lowHeight - fontSize * (tips.length + 3) >> 1) - 10;
                g.setFont(mFont);
                g.setColor(0x9bd5f9);
                for (int idx = 0; idx < tips.length; idx++)
                {
                    g.drawChars(tips[idx], 0, tips[idx].length, w - mFont.charsWidth(tips[idx],0, tips[idx].length) >> 1, tipStartH += fontSize);
                }
                g.setColor(8882055);
                tipStartH += fontSize + (fontSize >> 1);
                // The bar box goes one and a half lines below the last tip and is clamped to end
                // two pixels above the bottom; in the example it sits at 255.
                tipStartH = tipStartH < h - fontSize ? tipStartH : h - fontSize - 2;
                g.drawRect(20, tipStartH, w - 40, fontSize - 2);
                
                // Past 60% the bar creeps forward by itself, stopping at 99
                boolean creeping = perNum != 100 && perNum >= 60;
                if (creeping)
                {
                    perNum = Math.min(++perNum, 99);
                }
                g.setColor(14775819);
                // Fill width scales with perNum: with w=240 and perNum 50 it is 200*50/100-3 = 97
                // pixels.
                g.fillRect(22, tipStartH + 2, (w - 40) * perNum / 100 - 3, fontSize - 5);
                g.setColor(8882055);
                String perNumStr = new StringBuffer().append(perNum).append("%").toString();
                int speedWidth = mFont.stringWidth(perNumStr);
                g.drawText(perNumStr, w - speedWidth - 23, tipStartH, speedWidth, fontSize, 2, 2);
                return;
            }
            // On the first type 0 paint after the device is ready, Resources.begin and end run
            // once and MainApp refreshes.
            boolean flag = this.pageType == 0 && this.firstPaint && Device.isReady();
            if (flag)
            {
                Resources.begin();
                Resources.end();
                this.firstPaint = false;
                MainApp.getInstance().refresh();
            }
            // Full redraw of the background, images and right button; on low-memory devices this
            // otherwise waits for repaint, since the images are dropped afterwards.
            boolean fullRepaint = w != getWidth() || h != getHeight() || repaint || !Device.isLowMemory();
            if (fullRepaint)
            {
                g.setColor(2856663);
                g.fillRect(0, 0, w, h);
                // Screens under 220 pixels tall skip the top image, so its height counts as 0 in
                // the layout.
                boolean tallScreen = h >= 220;
                if (imgTop == null)
                {
                    imgTop = Resources.loadImage("30");
                }
                if (imgBottom == null)
                {
                    imgBottom = Resources.loadImage("29");
                }
                int upHeight = 0;
                if (tallScreen)
                {
                    upHeight = imgTop.getHeight();
                }
                int downHeight = imgBottom.getHeight();
                int totalH = upHeight + downHeight + fontSize + 10;
                // Spreads the leftover height in sixths. With h=320, a 60-pixel top image, a
                // 40-pixel bottom image and fontSize 20, totalH is 130 and interHeight is 28. The
                // images then go at y=70 and y=144, retryHeight is 212, lowHeight is 260 and
                // topHeight is 58.
                int interHeight = (h - totalH - fontSize) / 6;
                int upImgH = (interHeight * 3) / 2;
                upImgH += interHeight > 10 ? interHeight : 2;
                if (tallScreen)
                {
                    g.drawImage(imgTop, w - imgTop.getWidth() >> 1, upImgH, 20);
                }
                upImgH += upHeight + (interHeight >> 1);
                g.drawImage(imgBottom, w - imgBottom.getWidth() >> 1, upImgH, 20);
                upImgH += downHeight + interHeight;
                this.retryHeight = upImgH;
                upImgH += fontSize + interHeight;
                this.lowHeight = upImgH;
                this.topHeight = fontSize + interHeight + 10;
                if (this.isConfirmVisible())
                {
                    this.drawButton(g, StringTable.get(116), -1, (byte)1);
                }
                if (Device.isLowMemory())
                {
                    this.imgTop = null;
                    this.imgBottom = null;
                }
                // Cleared so that later ticks on low-memory devices redraw only the status line
                // and dots.
                this.repaint = false;
            }
            // Drawn on every paint, so the hit bounds follow the current width.
            if (this.isRetryState())
            {
                this.drawButton(g, StringTable.get(211), -1, (byte)0);
                this.drawButton(g, StringTable.get(8), 2856663, (byte)1);
            }
            g.setColor(2856663);
            // Clears the band behind the status line on each tick so the new text does not overlap
            // the old.
            g.fillRect(0, this.retryHeight, w, this.topHeight);
            String strTip = null;
            int curStatus = this.mCurState;
            // After reset, the whole tip is replaced by string 191 on screens other than type 3.
            boolean active = this.checkConfirm == -1 ? true : false;
            if (this.pageType == 3)
            {
                // Type 3 shows string 210 only when finished with a nonzero result, otherwise 209.
                strTip = curStatus == 99 && this.resultCode != 0 ? StringTable.get(210) : StringTable.get(209);
            }
            else
            {
                if (this.pageType == 0)
                {
                    strTip = this.loggedIn ? StringTable.get(184) : StringTable.get(194);
                }
                else
                {
                    strTip = "";
                }
                if (active)
                {
                    strTip = StringTable.get(191);
                }
                else
                {
                    // Appends a phrase for the current state; states not listed keep just the
                    // prefix.
                    switch (curStatus)
                    {
                        case 1:
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(185)).toString();
                            break;

                        case 2:
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(186)).toString();
                            break;

                        case 3:
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(187)).toString();
                            break;

                        case 50:
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(188)).toString();
                            break;

                        case 51:
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(189)).toString();
                            break;

                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            // States 20 to 23 add a bracketed count of curStatus - 19, so state 21
                            // shows 2.
                            strTip = (new StringBuffer()).append(strTip).append(StringTable.get(192)).append("[").append(StringTable.get(197)).append(curStatus - 19).append(StringTable.get(198)).append("]").toString();
                            break;

                        case 99:
                            strTip = (new StringBuffer()).append(strTip).append(this.pageType == 1 ? StringTable.get(195) : StringTable.get(190)).toString();
                            break;
                    }
                }
            }
            g.setFont(mFont);
            g.setColor(0x9bd5f9);
            // (w - width) >> 1 centres the text horizontally.
            g.drawString(strTip, w - mFont.stringWidth(strTip) >> 1, this.retryHeight, 20);
            // The two dot images are loaded once and kept until release.
            if (this.mAnims == null)
            {
                this.mAnims = new Image[2];
                this.mAnims[0] = Resources.loadImage("31");
                this.mAnims[1] = Resources.loadImage("32");
            }
            // Row of five dots; the highlighted one moves on each paint
            int z = w - 70 >> 1;
            for (int i = 0; i < 5; i++)
            {
                if (i == this.animPics)
                {
                    g.drawImage(this.mAnims[1], z + i * 15, this.lowHeight, 20);
                }
                else
                {
                    g.drawImage(this.mAnims[0], z + i * 15, this.lowHeight, 20);
                }
            }

            this.animPics++;
            // animPics cycles from 0 to 4, so the highlight moves one dot per paint.
            this.animPics = this.animPics % 5;
        }
        catch (Throwable t) { }
    }

    public final synchronized void setStatus(int b1)
    {
        // State 99 makes run leave its loop on its next tick.
        mCurState = b1;
        update();
    }

    public final void run()
    {
        // Tick interval: 1000 ms for type 2, 300 ms otherwise.
        long connectedTimes = pageType == 2 ? 1000L : 300L;
        try
        {
            do
            {
                Thread.sleep(connectedTimes);
                if (mCurState != 99)
                {
                    update();
                }
                else
                {
                    // On a type 3 screen, result 0 hands the display back and resets MainApp. Any
                    // other result keeps the screen up, adds Resume and Back commands on soft-key
                    // devices and repaints, and then the thread ends.
                    if (pageType == 3)
                    {
                        if (resultCode == 0)
                        {
                            display.setCurrent(WebClient.current);
                            MainApp.getInstance().reset();
                            break;
                        }
                        if (Device.hasSoftKeys())
                        {
                            cmdResume = new Command(StringTable.get(211), 4, 0);
                            addCommand(cmdResume);
                            cmdBack = new Command(StringTable.get(8), 3, 0);
                            addCommand(cmdBack);
                        }
                        serviceRepaints();
                        break;
                    }
                    // Other types show the final message for one more interval (1000 ms for type
                    // 1), then hand the display back, but only if this screen is still the one
                    // shown.
                    update();
                    if (pageType == 1)
                    {
                        connectedTimes = 1000L;
                    }
                    Thread.sleep(connectedTimes);
                    if (equals(display.getCurrent()))
                    {
                        display.setCurrent(WebClient.current);
                    }
                    break;
                }
            } while (true);
        }
        catch (Throwable t)
        {
            // On any error the display goes back to WebClient.current, after a ten-second wait if
            // there is none yet.
            try
            {
                if (WebClient.current != null)
                {
                    display.setCurrent(WebClient.current);
                }
                else
                {
                    Thread.sleep(10000L);
                    display.setCurrent(WebClient.current);
                }
            }
            catch (Exception e) { }
        }
        finally
        {
            // Runs on every exit path: marks the client closed and clears the worker reference.
            webClient.closed = true;
            // A type 3 screen left up with Retry and Back keeps the font it draws them with.
            if (pageType != 3 || resultCode == 0)
            {
                release();
            }
            WebClient.client.worker = null;
        }
    }

    /**
     * Below 60 the argument is added as a step; after that it is taken as an absolute value and
     * used only if not below perNum. For example, 30 then 20 gives 50, a following 80 gives 80,
     * but 50 followed by 20 stays at 50. The repaint calls draw the change at once.
     */
    public final void addProgress(int on)
    {
        if (perNum + on < 60)
        {
            perNum += on;
        }
        else if (perNum <= on)
        {
            perNum = on;
        }
        repaint();
        serviceRepaints();
    }

    private boolean isConfirmVisible()
    {
        // && binds tighter than ||, so this is true when logged in, on type 1, or on type 3 with
        // any result but 1.
        if (loggedIn || pageType == 1 || pageType == 3 && resultCode != 1)
        {
            return true;
        }
        return false;
    }

    private boolean isRetryState()
    {
        // The retry state is a finished type 3 screen with result 1.
        return pageType == 3 && mCurState == 99 && resultCode == 1;
    }

    private void release()
    {
        mFont = null;
        cmdReset = null;
        mAnims = null;
        imgTop = null;
        imgBottom = null;

    }
}
