package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class MainApp extends BaseScreen implements CommandListener {
  // webclient
  public WebClient webClient = null;
  // pages
  public Vector tabs = new Vector(4);
  public Renderer currentPage = null;
  public byte activeState = -1;
  // index of the selected tab
  public int selectedIndex = -1;
  private Config overlay = null;
  // font used for the tab labels
  public static byte defaultByte = -1;
  public static byte displayMode = 0;
  // whether the tab bar was laid out
  private boolean busy = false;
  public String homeUrl = StringTable.get(185);
  // menus
  public Menu mainMenu = null;
  public Menu backCommand2 = null;
  public Menu favorMenu = null;
  public Menu historyMenu = null;
  public Menu cookiePanel = null;
  public Menu contextMenu = null;

  // the pending task list
  private static Vector pendingTasks = new Vector(10);
  // used by onPointerDragged
  private static long lastPointerTime = 0L;
  public Hashtable params = null;
  // shared object and image cache
  public static Hashtable settingsTable;
  private Settings connection = null;

  // duration of the last page paint
  public short frameTimeMs = 0;
  public static long lastClickTime = 0L;

  private boolean dirty2 = false;
  /**
   * Set while a pointer is held down for more than 200 ms.
   */
  public static boolean debugMode = false;
  /**
   * Set to abort the current hold detection.
   */
  public static boolean cacheDisabled = false;
  private static Worker animationThread = null;
  // time of the last press, Long.MAX_VALUE while idle
  public static long lastInputTime = Long.MAX_VALUE;
  public static int frameCounter = 0;
  public static boolean pendingRedraw = false;

  // start of the current paint
  private static long startTime;

  public Command2 bookmarkItem = new Command2(StringTable.get(116), (short) -1),
  historyForm,
  exitMenu;

  // key input
  private int lineHeight = 0;
  // 0 = none,
  // 1 = released while pending,
  // 2 = long press
  private byte dragState = 0;
  private int counter = 0;
  /**
   * 1: fresh long press
   */
  private byte flags = 0;

  // for screen layout
  public byte fullscreen = 0;
  private int focusIndex = -2;

  private static byte STATE_IDLE = 0;

  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int contentHeight = 0;
  public static int clipHeight = 0;
  public static int barHeight = 0;
  public static int[] tabBounds = {0, 0};
  public static int[] tabOffsets = {0, 0};
  private static int menuHeight = 0;

  /**
   * Drops cache entries: mode 1 keeps only the images still used by the document,
   * mode 2 drops the line images, mode 3 drops everything.
   */
  public static void purgeCache(int mode, Context doc) {
    if (settingsTable == null || settingsTable.isEmpty()) {
      return;
    }

    Hashtable inUse = null;
    if (mode == 1) {
      // collect the keys of the images the document still shows
      if (doc != null && doc.layout != null && !Resources.hasFlag(doc.flags, 1) && settingsTable != null) {
        inUse = new Hashtable(32);
        int resIndex = -1;
        boolean zoomed = doc.isZoomed();
        int[] viewport = new int[4];
        viewport[0] = zoomed ? 0 : (int) doc.viewX;
        viewport[1] = zoomed ? doc.zoomedViewY : doc.viewY;
        viewport[2] = zoomed ? doc.toPageX(doc.zoomedWidth) : (int) doc.viewWidth;
        viewport[3] = zoomed ? doc.toPageY(doc.zoomedHeight) : (int) doc.viewHeight;
        ElementNode[] parent = {doc.root};
        int[] childIndex = {-1};
        int width = -1;
        int height = -1;
        byte[] element;
        // parent and childIndex are one-element arrays so findNext and this loop share the walk
        // position between calls.
        while ((element = doc.layout.findNext(doc.root, -562946992557317L, viewport, parent, childIndex, 1)) != null) {
          int resId = ElementNode.getResourceId(element);
          if (Context.isImageTag(element[0])) {
            resIndex = ElementNode.getIntAttr(element, element[0] == 3 ? Context.imageKey : Context.backgroundKey, 0);
            width = ElementNode.getWidth(element, 5);
            height = ElementNode.getHeight(element, 5);
          } else if (resId != -1 && (resIndex = doc.resourceIndex.find(resId, 51)) != -1) {
            int[] imageSize = Resources.getImageSize((byte[]) doc.resources.elementAt(resIndex));
            width = imageSize[0];
            height = imageSize[1];
          }

          // Descending into an element node resets childIndex to -1 so the walk continues inside
          // it.
          if (parent[0].children[childIndex[0]] instanceof ElementNode) {
            parent[0] = (ElementNode) parent[0].children[childIndex[0]];
            childIndex[0] = -1;
          }

          if (resIndex != -1 && doc.resources.elementAt(resIndex) != null) {
            byte[] data = (byte[]) doc.resources.elementAt(resIndex);
            int[] size = {width, height};
            if (doc.hasImageSizes()) {
              int styleId = ElementNode.getResourceId(element);
              int styleWidth = 0;
              int styleHeight = 0;
              if (styleId != -1) {
                styleWidth = ElementNode.getStyleInt(42, styleId, doc, 0);
                styleHeight = ElementNode.getStyleInt(43, styleId, doc, 0);
              }
              if (styleWidth > 0 && styleHeight > 0) {
                size[0] = styleWidth;
                size[1] = styleHeight;
                // When zoomed, the style size is converted to screen pixels, never below 1, before
                // it goes into the key.
                if (doc.isZoomed()) {
                  size[0] = Math.max(doc.toScreen(styleWidth), 1);
                  size[1] = Math.max(doc.toScreen(styleHeight), 1);
                }
              }
            }
            Long key = Resources.makeImageKey(data, resIndex, size[0], size[1]);
            inUse.put(key, key);
          }
        }
      }
    }

    // Keys starting with "ext:li:" are line images: mode 1 never removes them, mode 2 removes only
    // them, mode 3 removes every entry. In mode 1 with no collected set, as when doc is null,
    // every other entry is dropped.
    Enumeration keys = settingsTable.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      boolean lineImage = false;
      if (key instanceof String) {
        lineImage = ((String) key).startsWith("ext:li:");
      }
      if (mode == 1 && !lineImage) {
        if (inUse == null || !inUse.containsKey(key)) {
          settingsTable.remove(key);
        }
        continue;
      }
      if (mode == 2 && lineImage) {
        settingsTable.remove(key);
        continue;
      }
      if (mode == 3) {
        settingsTable.remove(key);
      }
    }

    if (inUse != null) {
      inUse.clear();
    }
  }

  /**
   * Stores a value in the shared cache.
   *
   * @param key Object
   * @param what Object
   * @return Object the stored value
   */
  public static Object putCachedObject(Object key, Object what) {
    // Hashtable rejects null keys and values, so such pairs are not stored; the value is still
    // returned.
    if (key == null || what == null) {
      return what;
    }

    if (settingsTable == null) {
      settingsTable = new Hashtable();
    }

    settingsTable.put(key, what);

    return what;
  }

  public static Image getCachedImage(Object key) {
    if (key == null) {
      return null;
    }
    // A non-Image stored under the key makes this cast throw ClassCastException.
    return (Image) getCachedObject(key);
  }

  public static Object getCachedObject(Object key) {
    if (key == null || settingsTable == null) {
      return null;
    }
    return settingsTable.get(key);
  }

  /**
   * Paints the parts of the screen marked in dirtyFlags.
   *
   * @param g the graphics wrapper to paint with
   */
  public final void render(Graphics g) {
    Renderer page = null;
    startTime = System.currentTimeMillis();

    // The flags are taken and cleared before painting, so anything that sets dirtyFlags during
    // this paint, such as the tab bar slide, asks for another frame instead of being lost.
    int oldChange = dirtyFlags;
    dirtyFlags = 0;
    boolean isUserClick = Resources.hasFlag(oldChange, 2);
    try {
      // Lays out again when the height changed or when busy disagrees with the tab count: busy
      // with a single tab, or not busy with two or more.
      if (getHeight() != screenHeight || busy && tabs.size() == 1 || !busy && tabs.size() > 1) {
        layoutScreen();
      }

      page = getCurrentPage();
      if (page == null) {
        return;
      }

      Context currentDoc = page.getDocument();
      // While a hold is being detected only the hold state is painted; the finally block still
      // runs.
      if (debugMode) {
        page.paintHoldState(g);
        return;
      }

      if ((!Resources.hasFlag(oldChange, 16) || Resources.hasFlag(oldChange, 62))
          && (Resources.hasFlag(oldChange, 2) || Resources.hasFlag(oldChange, 32) || oldChange == 0)
          || page.needsFormUpdate() || page.isKeyMode()) {
        g.pushState();
        g.gfx.setClip(0, barHeight, MainApp.screenWidth, MainApp.clipHeight);
        if (page.isKeyMode()) {
          page.paintKeyMode(g);
          isUserClick = true;
        } else {
          // flags 1 comes from onKeyLongPressed; once the document is ready and no key is pending,
          // the held key gets one processKey call in mode 2 and the flag is cleared so this fires
          // only once.
          if (currentDoc != null && currentDoc.isReady() && this.dragState == 0 && this.flags == 1) {
            try {
              // release the long-pressed key
              this.processKey(this.lineHeight, 2);
            } catch (Throwable ex) {
            }
            this.flags = 0;
          }

          // common painting
          page.paintContent(g, oldChange);

          if (currentDoc != null && !Settings2.getInstance().paintPage(g, currentDoc)) {
            page.paintOverlay(g);
            page.paintFloating(g);
          }

          // scroll bar
          page.paintScrollBar(g);
          page.paintFocus(g);
        }
        g.popState();

        // The cast to short wraps for paints longer than 32767 ms.
        frameTimeMs = (short) (System.currentTimeMillis() - startTime);
      }

      // tab bar
      if (oldChange == 0 || Resources.hasFlag(oldChange, 62) || Resources.hasFlag(oldChange, 4)) {
        int tabbarH = tabBounds[1] - tabBounds[0];
        // With no laid-out tab bar but Settings2 active, the bar still gets the font height plus
        // 4.
        if (tabbarH == 0 && Settings2.getInstance().isActive()) {
          tabbarH = Resources.getFontHeight(defaultByte) + 4;
        }

        page.paintTabBarBackground(g, tabBounds[0], MainApp.screenWidth, tabbarH);

        if (!Settings2.getInstance().paintTabBar(g, currentDoc, tabBounds[0], MainApp.screenWidth, tabbarH)) {
          page.paintTabBar(g, tabBounds[0], MainApp.screenWidth, tabbarH);

          int tabCount = this.tabs.size();
          if (tabCount >= 2) {
            int tabBottom = MainApp.menuHeight;
            int count = this.tabs.size();
            // Two tabs split the width evenly; with more, the selected tab gets the rest. For
            // screenWidth 240 and 3 tabs: 10 * 236 / 33 = 71, and the selected tab is 236 - 2 * 71
            // = 94.
            int tabWidth = tabCount == 2 ? (MainApp.screenWidth - 4) / 2
                : 10 * (MainApp.screenWidth - 4) / (tabCount * 10 + 3);
            int selectedTabWidth = MainApp.screenWidth - 4 - tabWidth * (tabCount - 1);
            int tabX = 2;
            // focusIndex is the slide offset: it starts at -2, so tabY is 0, and runs up to barH -
            // 4 while the bar slides.
            int tabY = this.focusIndex + 2;
            int width = MainApp.screenWidth;
            int barH = tabOffsets[1] - tabOffsets[0];
            String title = null;
            g.setOrigin(0, 0);
            int[] selectedColors;
            int selectedColorIndex;
            if (this.fullscreen != 4) {
              selectedColors = ResourceStore.colors;
              selectedColorIndex = 79;
            } else {
              selectedColors = ResourceStore.colors;
              selectedColorIndex = 93;
            }
            int[] normalColors = ResourceStore.colors;
            int[] loadingColors = ResourceStore.colors;
            g.beginBatch();
            g.pushState();
            g.gfx.setColor(ResourceStore.colors[131]);
            if (displayMode == 2 || displayMode == 1) {
              g.gfx.setClip(0, 0, width, barH);
              g.gfx.fillRect(0, 0, width, barH);
            }
            g.gfx.setClip(0, 0, width, barH);
            boolean highlight = this.fullscreen != 0 && displayMode != 2 && displayMode != 1;
            for (int i = 0; i < count; i++) {
              g.pushState();
              boolean selected = i == this.selectedIndex;
              Renderer tab;
              Context tabDoc;
              if ((tab = (Renderer) this.tabs.elementAt(i)) != null && (tabDoc = tab.getDocument()) != null) {
                title = tabDoc.getTitle();
              }
              // narrow tabs only show their number
              String label = tabWidth <= Resources.getCharWidth(defaultByte) + Resources.getStringWidth(defaultByte, "...") + 4
                  ? String.valueOf(i + 1)
                  : i == count - 1 && this.tabs.elementAt(count - 1).equals(this.currentPage) ? StringTable.get(374)
                  : Resources.isEmpty(title) ? StringTable.get(168) : title;
              int w = selected ? selectedTabWidth : tabWidth;
              boolean loading = ((Renderer) this.tabs.elementAt(i)).isLoading();
              if (selected) {
                paintTab(g, tabX, this.fullscreen == 0 ? tabY : tabY - 1, label, selectedTabWidth, tabBottom,
                    selectedColors, highlight, selected, selectedColorIndex);
              } else if (loading) {
                paintTab(g, tabX, tabY, label, tabWidth, tabBottom, loadingColors, highlight, selected, 119);
              } else {
                paintTab(g, tabX, tabY, label, tabWidth, tabBottom, normalColors, highlight, selected, 107);
              }
              tabX += w;
              g.popState();
            }
            g.gfx.setColor(selectedColors[selectedColorIndex + 13]);
            g.gfx.drawLine(0, tabBottom - 3, MainApp.screenWidth, tabBottom - 3);
            // slide the tab bar in or out
            if (this.fullscreen == 8) {
              this.focusIndex -= barH / 3;
              if (this.focusIndex <= -2) {
                this.setTabBarState((byte) 2, false);
              }
              this.dirtyFlags |= 4;
            }
            // The opposite slide stops once the offset reaches barH - 4 and sets state 0.
            if (this.fullscreen == 16) {
              this.focusIndex += barH / 3;
              if (this.focusIndex >= barH - 4) {
                this.setTabBarState((byte) 0, false);
              }
              this.dirtyFlags |= 4;
            }
            g.endBatch();
            g.popState();
          }
        }
      }

      // titlebar
      if (oldChange == 0 || Resources.hasFlag(oldChange, 2) || Resources.hasFlag(oldChange, 62)
          || Resources.hasFlag(oldChange, 4) || Resources.hasFlag(oldChange, 16)) {
        page.paintTitleBar(g);
      }

      // doc & status
      if (oldChange == 0 || Resources.hasFlag(oldChange, 2) || Resources.hasFlag(oldChange, 62)
          || Resources.hasFlag(oldChange, 16)) {
        page.paintStatus(g);
      }

      if (page.state == 1) {
        page.paintPlugin(g);
      }

      // busy state
      if (STATE_IDLE != 0) {
        paintBusy(g);
      }

      // soft keys
      if (oldChange == 0 || Resources.hasFlag(oldChange, 8) || Resources.hasFlag(oldChange, 62) || displayMode == 2) {
        page.paintSoftKeys(g);
      }

      if (Device.getInstance().active) {
        Device.getInstance().paint(g);
      }
      return;
    } catch (OutOfMemoryError e) {
      freeMemory(131072);
      return;
    } catch (Throwable e) {
    } finally {
      // keep at least 30 ms between frames
      int elapsed;
      // With a pending key or new dirty flags, frames are spaced at least 30 ms from startTime: a
      // paint that took 12 ms sleeps 18 ms.
      if ((page != null && this.dragState != 0 || this.dirtyFlags != 0)
          && (elapsed = (int) (System.currentTimeMillis() - startTime)) < 30) {
        Resources.sleep(30 - elapsed);
      }

      // pending key
      if (this.dragState != 0) {
        try {
          if (this.isPendingCommit()) {
            this.dispatchKey(this.lineHeight);
          } else {
            this.processKey(this.lineHeight, 0);
          }
        } catch (Throwable e) {
        }
      } else {
        requestRepaint();
      }

      if (isUserClick) {
        lastClickTime = System.currentTimeMillis();
      }
    }
  }

  public final void onKeyPressed(int keyidx) {
    if (Device.getInstance().active) {
      Device.getInstance().handleKey(keyidx, 2);
      return;
    }
    this.setPending(keyidx, 0);

    if (keyidx == -11) {
      getCurrentPage().handleKey(keyidx, 2, new int[]{0});
    }
  }

  public final void onKeyLongPressed(int keyidx) {
    try {
      // convert for devices
      int mapped = this.mapKeyCode(keyidx);
      if (Device.getInstance().active) {
        Device.getInstance().handleKey(mapped, 2);
        return;
      }

      // These mapped codes never start a long press; when Platform reports Windows Mobile or
      // smartphone, only 1, 2, 5, 6, 50, 52, 54 and 56 do.
      if (mapped == 8 || mapped == 48 || mapped == 53 || mapped == 55 || mapped == 57 || mapped == 42
          || (Platform.isWindowsMobile() || Platform.isSmartphone())
          && mapped != 1 && mapped != 6 && mapped != 2 && mapped != 5 && mapped != 50 && mapped != 52
          && mapped != 54 && mapped != 56) {
        return;
      }

      // Set before the pending state so the next render releases the held key once.
      this.flags = 1; // fresh state
      // Only the first long-press event asks for a repaint; repeats just update the stored key.
      if (this.dragState != 2) {
        this.setPending(keyidx, 2);
        this.refresh();
        return;
      }
      this.setPending(keyidx, 2);
    } catch (Exception ex) {
    }
  }

  private boolean isPendingCommit() {
    return (this.dragState == 2);
  }

  private void setPending(int lineHeight, int state) {
    this.lineHeight = lineHeight;
    this.dragState = (byte) state;
    this.counter++;
  }

  private void dispatchKey(int keyidx) {
    try {
      this.processKey(this.mapKeyCode(keyidx), 1);
    } catch (Exception ex) {
    }
  }

  public final void onKeyReleased(int keyidx) {
    try {
      this.flags = 0;

      keyidx = this.mapKeyCode(keyidx);
      if (Device.getInstance().active) {
        Device.getInstance().handleKey(keyidx, 0);
        return;
      }
      // While a key is pending the release is stored as state 1 and handled in render's finally
      // block.
      if (this.dragState != 0) {
        this.setPending(keyidx, 1);
        return;
      }
      this.processKey(keyidx, 0);
    } catch (Exception ex) {
    } catch (OutOfMemoryError e) {
      freeMemory(131072);
    }
  }

  private void processKey(int keyidx, int mode) {
    // bit 4 is set once the key has been handled
    int[] returnCode = new int[]{0};

    Renderer page = getCurrentPage();
    if (Device.getInstance().active) {
      page = Device.getInstance().page;
    }

    // Settings2 gets the key first and can consume it entirely.
    if (Settings2.getInstance().handleKey(page, mode, keyidx)) {
      return;
    }

    // Keys skip handleGlobalKey while the page is in state 1.
    if (page.state != 1) {
      this.handleGlobalKey(keyidx, returnCode);
    }

    if (!Resources.hasFlag(returnCode[0], 4)) {
      page.handleKey(keyidx, mode, returnCode);

      // A page that sets bit 4 hands the key back to handleGlobalKey.
      if (Resources.hasFlag(returnCode[0], 4) && page.state != 1) {
        this.handleGlobalKey(keyidx, returnCode);
      }
    }
  }

  /**
   * pointer pressed
   *
   * @param x int
   * @param y int
   */
  public final void onPointerPressed(int x, int y) {
    // the hold-detection worker starts with the first press
    if (animationThread == null) {
      animationThread = new Worker(13, this);
      animationThread.start();
    }

    if (Device.getInstance().active) {
      Device.getInstance().handlePointer(x, y, (byte) 0);
      return;
    }

    try {
      Settings2.getInstance().beginInput();

      hideMessage();

      getCurrentPage().pointerPressed(x, y);

      Settings2.getInstance().endInput();

      // Both flags are cleared before a new hold may start, so state from the last press does not
      // carry over.
      cacheDisabled = false;
      debugMode = false;

      // wake the hold-detection loop when the press may start a scroll
      if (animationThread != null) {
        Renderer page = getCurrentPage();

        if (page != null) {
          Menu menu = page.getMenu();
          if (!(menu != null && menu.state == 1) && page.state != 1
              && !(page.popupMenu != null && page.popupMenu.state == 1)) {
            Context doc = getCurrentPage().getDocument();
            // A hold is armed only for an unzoomed, unlocked page, a press inside the content
            // area, and no menu, popup or Settings2 overlay showing; otherwise the loop keeps
            // waiting.
            if (!doc.isZoomed() && !doc.isLocked()
                && page.lastY > barHeight && page.lastY < barHeight + MainApp.clipHeight
                && page.lastX > 0 && page.lastX < MainApp.contentHeight
                && !Settings2.getInstance().isActive()
                && (page.inputPopup == null || page.inputPopup.isHidden())
                && (doc.popup == null || doc.popup.isHidden())
                && !Device.getInstance().active) {
              // notify wakes runRedrawLoop only if it is already inside wait(); a notify sent
              // while it is still polling is not kept.
              synchronized (Renderer.pressLock) {
                Renderer.pressLock.notify();
              }
            }
          }
        }
      }
    } catch (Exception ex) {
    } catch (OutOfMemoryError e) {
      freeMemory(131072);
    }
  }

  /**
   * pointer released
   *
   * @param x int
   * @param y int
   */
  public final void onPointerReleased(int x, int y) {
    if (Settings2.getInstance().isActive()) {
      Settings2.getInstance().releasePointer();
    }

    if (Device.getInstance().active) {
      Device.getInstance().handlePointer(x, y, (byte) 2);
      return;
    }

    try {
      Settings2.getInstance().beginInput();

      getCurrentPage().pointerReleased(x, y);

      Settings2.getInstance().endInput();

      // When the platform is not activated, the released tap replaces the page with a notice built
      // from strings 72, 443 and 444.
      if (!Platform.isActivated()) {

        Context c;
        int color;

        if (Settings2.getInstance().isActive()) {
          Settings2.getInstance().close();
        }

        Platform.getInstance().runAction(18);
        ResourceStore.messageMode = 1;

        c = newMessageBuilder();
        color = ResourceStore.colors[150];
        c.setTitle(StringTable.get(72));
        c.applyStyle("text-align:center;");
        c.openBlock();
        // Integer.toHexString gives lowercase hex: color 0xff0000 becomes "color:#ff0000;".
        String s = new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString();
        c.applyStyle(s);
        c.appendText(StringTable.get(443));
        c.newLine();
        c.applyStyle(s);
        c.appendText(StringTable.get(444));
        setContainerHeight(c);
        getCurrentPage().showDocument(c);
        ResourceStore.apply();
        Renderer.resetState();
        buildFileTypeMenu();
      }
    } catch (Exception ex) {
    } catch (OutOfMemoryError e) {
      freeMemory(131072);
    }
  }

  /**
   * pointer dragged
   *
   * @param x int
   * @param y int
   */
  public final void onPointerDragged(int x, int y) {
    if (Device.getInstance().active) {
      Device.getInstance().handlePointer(x, y, (byte) 1);
      return;
    }

    try {
      long currentTime = System.currentTimeMillis();
      // at most one drag event every 40 ms
      if (currentTime - MainApp.lastPointerTime > 40L) {
        // Events inside the window are dropped, not queued, so the page sees only the later
        // positions.
        MainApp.lastPointerTime = currentTime;

        getCurrentPage().pointerDragged(x, y);
      }
    } catch (Exception ex) {
    } catch (OutOfMemoryError e) {
      freeMemory(131072);
    }
  }

  public final void selectTabAt(int x) {
    // In display mode 4 with the bar hidden, a tap slides the bar in instead of selecting a tab.
    if (MainApp.displayMode == 4 && this.fullscreen == 0) {
      this.setTabBarState((byte) 8, true);
      return;
    }

    if (this.tabs.size() <= 1) {
      return;
    }

    this.getCurrentPage().suspend();

    // get each tab's width
    int maxTabs = this.tabs.size(),
        tabWidth,
        selectedTabWidth;
    if (maxTabs == 2) {
      tabWidth = (MainApp.screenWidth - 2) / 2;
    } else {
      // Same split as the painted tabs but from screenWidth - 2: for 240 and 3 tabs, 10 * 238 / 33
      // = 72 and the selected tab is 94.
      tabWidth = 10 * (MainApp.screenWidth - 2) / (maxTabs * 10 + 3);
    }

    selectedTabWidth = MainApp.screenWidth - 2 - tabWidth * (maxTabs - 1);

    // find the tab under x
    int tempStart = 0;
    int previousSelectedIndex = -1;
    for (int i = 0; i < maxTabs; i++) {
      tempStart +=
          (this.selectedIndex == i) ? selectedTabWidth : tabWidth;

      // A tap past the end of the last tab leaves the index at -1 and the method returns.
      if (x <= tempStart) {
        previousSelectedIndex = i;
        break;
      }
    }

    // out of bound?
    if (previousSelectedIndex < 0 || previousSelectedIndex >= maxTabs) {
      return;
    }

    if (this.selectedIndex != previousSelectedIndex) {
      // With no document this drops every cached entry except line images.
      purgeCache(1, null);
    }

    this.selectedIndex = previousSelectedIndex;

    this.refresh();

    this.getCurrentPage().resume();
  }

  public static void runRedrawLoop() {
    waitLoop:
    while (true) {
      synchronized (Renderer.pressLock) {
        // wait for the next press
        try {
          Renderer.pressLock.wait();
        } catch (InterruptedException ex1) {
        }
      }

      // Measured from the moment this thread wakes, not from the press itself.
      lastInputTime = System.currentTimeMillis();

      long waitingTime;
      // Polls every 60 ms and only ends once frameCounter reaches 12 and 900 ms have passed.
      do {
        waitingTime = System.currentTimeMillis() - lastInputTime;

        // After 200 ms debugMode makes render paint only the hold state.
        if (waitingTime > 200L) {
          debugMode = true;
          WebClient.mainScreen.repaint();
        }

        Resources.sleep(60L);

        // cacheDisabled aborts the hold and returns to waiting for the next press.
        if (cacheDisabled) {
          resetRedrawState();
          continue waitLoop;
        }
      } while (frameCounter < 12 || waitingTime < 900L);

      // the pointer was held long enough
      WebClient.mainScreen.getCurrentPage().holdAt(WebClient.mainScreen.getCurrentPage().lastX,
          WebClient.mainScreen.getCurrentPage().lastY);
      resetRedrawState();

      pendingRedraw = true;
    }
  }

  private static void resetRedrawState() {
    debugMode = false;
    frameCounter = 0;
    lastInputTime = Long.MAX_VALUE;
    // 0x3e is 62, the value render tests before repainting the content, tab bar, title bar, status
    // and soft keys.
    WebClient.mainScreen.dirtyFlags |= 0x3e;
    WebClient.mainScreen.requestRepaint();
  }

}
