package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * This is the main browser screen. It holds tab, menu and page state, builds the built-in pages
 * (start, history, help, about, settings, file types), and runs the save and download flows.
 * Commands arrive through CommandListener.
 */
public final class MainApp extends BaseScreen
	implements CommandListener {

	// =====================================================================
	// Core state
	// =====================================================================

	public WebClient                             webClient                   = null;
	public Display                               display                     = null;
	public Vector                                tabs                        = new Vector(4);
	/** The page currently being displayed */
	public Renderer                              currentPage                 = null;
	public byte                                  urlBuilderState             = (byte)-1;
	public int                                   pendingSave                 = -1;
	private Config                               overlay                     = null;

	// =====================================================================
	// Navigation state
	// =====================================================================

	/** Font index used when measuring text */
	public static byte                           fontIndex                   = (byte)-1;
	public byte                                  historyStatus;
	private boolean                              historyNavPending           = false;

	// =====================================================================
	// Menu state
	// =====================================================================

	public Menu                                  firstLinkMenu               = null;
	public Menu                                  rootMenu                    = null;
	public Menu                                  backMenu2                   = null;
	public Menu                                  historyMenu                 = null;
	public Menu                                  cookieMenu                  = null;
	public Menu                                  contextMenu                 = null;
	/** File type menu */
	private Menu                                 fileTypeMenu                = null;
	/** Entries whose first element is a link URL */
	public Vector                                attachments                 = null;
	public byte[]                                pendingData                 = null;

	/**
	 * These static lists are shared across instances and are emptied only by resetState(true).
	 */
	public static Vector                         cacheList                   = new Vector(8);
	private static Vector                        pendingTasks                = new Vector(10);
	private static Vector                        cachedImages                = new Vector(10);
	private static Vector                        recentUrls                  = new Vector(6);

	public Stack                                 backHistory                 = new Stack();
	private static long                          lastTime                    = 0L;
	public Hashtable                             lookupTable                 = null;

	// =====================================================================
	// Image cache state
	// =====================================================================

	public Image[]                               icons                       = new Image[20];
	int                                          cardFocus                   = 0;
	int                                          pendingCount                = 0;
	int[]                                        positions                   = new int[2];
	private boolean                              busy                        = false;

	public static boolean                        antiAliasing                = true;

	public TreeNode                              settingsEntry               = null;

	// =====================================================================
	// Commands
	// =====================================================================

	/** Main form Commands */
	public Command2                              cmdEditURL;
	private Command                              cmdSelectFont;
	public Command2                              copyItem;
	public Command2                              optionItem;
	public Command2                              actionItem;
	public Command2                              toolItem;
	public Command                               cmdDelete;
	public Command                               cmdBack;
	public Command                               cmdBackPage;
	public Command                               cmdCreate;
	public Command                               cmdConfirm;

	private int                                  lineHeight                  = 0;
	private byte                                 twoButtonFlag               = 0;

	public Protocol                              controller                  = null;

	// =====================================================================
	// Screen geometry
	// =====================================================================

	public static int                            screenWidth                 = 0;
	public static int                            contentHeight               = 0;
	public static int                            clipHeight                  = 0;
	public static byte                           clipLeft                    = 0;
	public static int[]                          cardBounds                  = { 0, 0 };

	// =====================================================================
	// Client identification
	// =====================================================================

	public static String                         platformName                = "java";
	public static int                            hitCount                    = 0;
	public static String                         buildNumber                 = "69";
	public static String                         appVersion                  = "7.8.0.87";
	private static String                        savedText;

	/**
	 * Searches the link entries for an "ext:lp:" entry whose name matches
	 * the given URL and inserts a new page fragment at its position.
	 *
	 * @param url
	 *            The URL sought to create the page fragment
	 *
	 * @return the created page fragment
	 */
	public final Context buildLinkPage(String url) {
		// Returns null when url is empty or no "ext:lp:" entry has exactly that name. Otherwise
		// the fragment is inserted at the same index the entry has in attachments.
		Context fragment = null;

		// Check URL
		if (Resources.isEmpty(url))
			return null;

		// Variable definition
		String anchorUrl;
		Object entry[];
		String PAGE_URL_PREFIX = "ext:lp:";
		int idx, count;

		// Locate item
		count = attachments == null ? 0 : attachments.size();
		// A null attachments list counts as having no entries.
		for (idx = 0; idx < count; ++idx) {
			entry = (Object[]) attachments.elementAt(idx);
			anchorUrl = (String) entry[0];

			// Find an item while type and URL match
			if (anchorUrl.startsWith(PAGE_URL_PREFIX))
				if (url.equals(anchorUrl.substring(
					PAGE_URL_PREFIX.length(),
					anchorUrl.length()))) {

					// Create the link fragment
					fragment = createStartPage();

					// Insert the link fragment into the selected page
					getSelectedPage().insertAt(fragment, idx);
					break;
				}
		}

		return fragment;
	}

	// =====================================================================
	// Page creation methods
	// =====================================================================

	/**
	 * Create the startup home page.
	 *
	 * The created page ends with a link to "ext:startpage".
	 */
	public final void showStartPage() {
		try {
			// Create a page
			Context page = Context.create();
			page.setTag(8);
			page.setFlag(true);
			page.open();

			// Add title
			page.style("font-size:large; color:#d60f0f;");
			page.text(StringTable.get(199));
			page.lineBreak();

			if (Device.isEnabled()) {
				page.text(StringTable.get(51));
				page.lineBreak();
			}

			page.text(StringTable.get(200));
			page.lineBreak();

			// Add linked sample URLs (label and URL pairs)
			int[] sampleUrls = { 201, 204, 202, 205, 203, 206 };

			// Each pass reads two entries, a label and then a URL. With six entries, passes start
			// at idx 0, 2 and 4, and the bound of 5 lets the last pair in. The array must stay
			// even-sized, and the bound must allow exactly one pass per pair.
			for (int idx = 0; idx < 5;) {
				page.text(StringTable.get(sampleUrls[idx++]));
				page.link(StringTable.get(sampleUrls[idx++]), null);
				page.style(Context.styleText);
				page.text(StringTable.get(207));
				page.endTag();
				page.lineBreak();
			}

			// Add start page link
			page.link("ext:startpage", null);
			page.style(Context.styleText);
			page.text(StringTable.get(208));
			page.endTag();
			page.lineBreak();

			page.endBlock();

			// Finish creating the page
			page.finish(true);

			// Add the page to current page
			getCurrentPage().add(page);

			// Refresh screen, and return
			refreshView();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// =====================================================================
	// Settings Menu
	// =====================================================================

	/**
	 * Open history page.
	 */
	private void openHistory() {
		openUrlAt("ext:lp:lp_history", 0);
	}

	/**
	 * Open About page.
	 */
	private final void openAbout() {
		openUrlAt("ext:lp:lp_about", 0);
	}

	/**
	 * Open Help page.
	 */
	private void openHelp() {
		openUrlAt("ext:lp:lp_help", 0);
	}

	// =====================================================================
	// Static resource page resolution (history, help, about)
	// =====================================================================

	/**
	 * Create a page fragment for the given "ext:lp:" name.
	 *
	 * @param url
	 *            The URL sought to create the page fragment
	 *
	 * @return the created page fragment
	 */
	public final Context resolveLinkPage(String url) {
		TreeNode content = null;
		Context fragment = null;

		try {

			// Locate fragment (first, from external page)
			url = url.startsWith("ext:lp:") ? url.substring(7) : url;

			content = Protocol.newNode();
			Vector response = TreeIO.load(getHistoryPanel().source,
				url, content, this);
			// content is reassigned to the first loaded node. The finally block then releases that
			// node, or null when nothing was loaded, and never the node passed to TreeIO.load.
			content = null;

			if (response != null && response.size() > 0)
				content = (TreeNode) response.elementAt(0);

			// If an external fragment is found...
			if (content != null) {
				// Create sub-page
				Context page = Context.create(2, 4);
				page.setType(1);
				page.setUrl("ext:lp:" + url);
				page.flags |= 4;
				page.setTag(9);
				page.setTag(14);
				page.setBounds(clipLeft, screenWidth, clipHeight
					- clipLeft);
				page.setSize(contentHeight, clipHeight - page.yOffset);

				controller.render(page,
					content);
				fragment = page;
			}
		} catch (Exception ex) {

		} finally {
			Resources.release(content);
		}

		// If fragment not found...
		if (fragment == null) {
			// Create fragment
			fragment = Context.create();

			// If no built-in name matches, the empty fragment from Context.create() is returned
			// instead of null.
			if ("ext:lp:lp_help".equals("ext:lp:" + url)) {
				// Load content
				fragment.setUrl("ext:lp:lp_help");
				loadResource(fragment, "/h.htm");
			} else if ("ext:lp:lp_history".equals("ext:lp:" + url)) {
				// Create the history page
				Context page = fragment;
				MainApp app = this;
				try {
					page.reset();
					page.setTitle(StringTable.get(52));
					page.setTag(13);
					app.getHistoryPanel();
					Protocol.writeHistory(page);
				} catch (Exception ex) {
				}
			} else if ("ext:lp:lp_about".equals("ext:lp:" + url)) {
				// Load content
				fragment.setUrl("ext:lp:lp_about");
				loadResource(fragment, "/ab.htm");
			}
		}

		return fragment;
	}

	private final void handleDownloadReply(Object[] params) {
		// Slots 5 and 6 hold parallel arrays of header names and values.
		String[] headers = (String[]) params[5];
		String[] values = (String[]) params[6];
		try {
			String num = Multipart.field(headers, values, "ext:num");

			String str = Multipart.field(headers, values, "txt");

			String redirect = Multipart.field(headers, values, "url");

			String _str = str;
			String _num = num;

			// Execute the command
			MainApp app = this;
			// These are set before the worker starts, because the worker receives only the app and
			// reads the pending number and text from Resources.
			Resources.pendingNumber = _num;
			Resources.pendingText = _str;
			(new Worker(10, app)).start();

			// A non-empty "url" field takes precedence over action 12.
			if (Resources.isNotEmpty(redirect)) {
				openUrlAt(redirect, 0);
				return;
			}
			runAction((byte) 12);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// =====================================================================
	// Settings application
	// =====================================================================

	/**
	 * Switch to the next display mode.
	 */
	private final void nextMode() {
		// The modulo wraps to the first mode. With three modes and screen at 2, the next mode is
		// 0. Mask 31 turns on all five options of applyModeFlags.
		applyModeFlags((ResourceStore.screen + 1) % ResourceStore.capabilitiesSize(), 31);
	}

	/**
	 * Show the content screen.
	 */
	private final void showContentForm() {
		webClient.activeScreen = new GameScreen(webClient,
			1);
		display.setCurrent(webClient.activeScreen);
	}

	/**
	 * Clear image buffer.
	 */
	private void clearImageCache() {
		for (int idx = 0; idx < icons.length; idx++)
			icons[idx] = null;

		// The counters and positions are reset together with the icon slots, so the next fill
		// starts again at slot 0.
		pendingCount = 0;
		cardFocus = 0;
		positions[0] = 0;
		positions[1] = 0;
	}

	/**
	 * Reset to the factory settings, or reload the stored settings.
	 */
	private final void resetState(boolean factory) {
		// The mode is captured before the reset so that the mode flags are re-applied only when
		// the reset changed the screen mode. Mask 4 only prunes cached content.
		byte mode = ResourceStore.screen;
		if (factory) {
			// Initialize Resources
			ResourceStore.clearSlot(ResourceStore.settings[0]);
			ResourceStore.clearSlot(ResourceStore.settings[3]);
			ResourceStore.clearSlot(ResourceStore.settings[5]);

			// Initialize History
			MainApp app = this;
			getHistoryPanel().content = null;
			app.getHistoryPanel().stamp = 0;

			hitCount = 0;

			// Reset sync time and interval (one day)
			ResourceStore.lastSync = 0L;
			// One day is 86,400,000 ms.
			ResourceStore.syncInterval = 24 * 60 * 60 * 1000L;

			// Reset default folders
			FileBrowser.lastDirectory = "/";
			Account.currentDir = "/";

			// Resource Management
			cacheList.removeAllElements();
			recentUrls.removeAllElements();
			pendingTasks.removeAllElements();
			cachedImages.removeAllElements();
			ResourceStore.enabledFlags = new boolean[] { true, true,
				true, false, false, false };
			ResourceStore.limit = 30;
			Account.rootDir = "/";
			ResourceStore.loadDefaults();

			clearImageCache();
		} else {
			clearImageCache();

			ResourceStore.reload();
		}

		if (mode != ResourceStore.screen) applyModeFlags(ResourceStore.screen, 4);
		// Refresh Settings
		refreshSettings2();

		refreshAll();

		Resources.reset();
		Renderer.resetStatic();
		getCurrentPage().clear();

		// Show main menu
		showMainMenu();
	}

	/**
	 * Show the initial menu.
	 */
	private final void showMainMenu() {
		Renderer page = new Renderer(this, (byte) 1);

		Menu menu = new Menu(4, 2,
			this);
		menu.addItem(StringTable.get(353), (byte) 100, null);
		menu.addItem(StringTable.get(354), (byte) 46, null);
		menu.addItem(StringTable.get(355), (byte) 52, null);
		page.addMenu(menu);

		Context subPage = Context.create();
		subPage.setType(1);
		subPage.setKind(2);
		page.add(subPage);

		setPageContent(page);

		// Add links
		buildSettingsPage(subPage);

		// Refresh the screen
		this.refreshView();
	}

	/**
	 * Show the configuration screen.
	 */
	private final void showResourceCanvas() {
		// The configuration screen is created once and reused on later calls.
		if (overlay == null)
			overlay = new Config(display,
				this);
		display.setCurrent(overlay);
		overlay.repaint();
	}

	private final void openFavorites() {
		String url = "lp_favor";
		MainApp app = this;
		// Create fragment
		Context bookmark = buildLinkPage(url);
		if (bookmark != null) {
			// Open page for bookmark list
			app.getSelectedPage().add(bookmark);

			// Refresh the screen
			app.getSelectedPage().commit();
			app.refreshView();
		}
	}

	private final void changeMode(int mode) {
		Protocol.reset();
		ResourceStore.line = (byte) mode;
		ResourceStore.apply();
		refreshSettings2();
		this.refreshView();
	}

	/**
	 * Applies flags for a requested color/screen mode id.
	 *
	 * When {@code ResourceStore.indexOfMode(screenId)} gives a negative index,
	 * nothing is changed. Otherwise bit 1 of the mask switches to the resolved
	 * mode, the palette and text style are always updated, bit 2 clears the
	 * image cache, bit 4 prunes cached content, bit 8 refreshes the view and
	 * bit 16 refreshes the icons.
	 *
	 * @param screenId the desired color/screen mode identifier
	 * @param mask     a bitmask of the options above
	 * @return the resolved mode index (negative when no match)
	 */
	public final int applyModeFlags(int screenId, int mask) {
		// Determine the mode index (result < 0 means no action)
		int result;
		// A negative index leaves every setting untouched, including the palette and text style.
		if (!((result = ResourceStore.indexOfMode(screenId)) < 0)) {
			// Switch mode if requested and different from the current one
			if ((mask & 1) == 1 &&
				ResourceStore.screen !=
				result) {
				// Activate the mode
				ResourceStore.screen = (byte) result;
				ResourceStore.apply();
			}

			ResourceStore.applyPalette(ResourceStore.palette);
			// Link text style is rebuilt from colors[142] on every successful call, so it follows
			// the active palette.
			Context.styleText =
				"color:#" +
				Integer
				.toHexString(
					ResourceStore.colors[142]) +
				";";

			if (Resources.hasFlag(mask, 2))
				clearImageCache();

			if (Resources.hasFlag(mask, 4)) pruneImageCache(2, (Context) null);

			if (Resources.hasFlag(mask, 8)) refreshView();

			if (Resources.hasFlag(mask, 16)) ResourceStore.refreshIcons();
		}

		// Return the resolved mode index
		return result;
	}

	/**
	 * Applies the requested color/screen mode id with the full option mask.
	 *
	 * @param screenId the desired color/screen mode identifier
	 * @return the resolved mode index (negative when no match)
	 */
	public final int applyMode(int screenId) {
		// 31 is 1|2|4|8|16: switch mode, clear images, prune content, refresh the view and refresh
		// icons.
		return applyModeFlags(screenId, 31);
	}

	/**
	 * Show FileType Menu.
	 */
	private final void showFileTypeMenu(Renderer destination) {
		// Only when the configuration exists and the page has no document
		if (Config.instance != null && !destination.hasDocument()) {
			// Build the file type menu on first use
			if (fileTypeMenu == null) buildFileTypeMenu();

			// Display the menu
			destination.draw(
				null,
				(contentHeight - Resources
					.measure(
						fontIndex,
						"1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2,
				cardBounds[0] - 5,
				fileTypeMenu);

			// Renew the screen
			refreshView();
			return;
		}
	}

	/**
	 * Build FileType Menu.
	 */
	public final void buildFileTypeMenu() {

		// The menu is rebuilt from scratch on each call, so label and script changes take effect.
		if (fileTypeMenu != null) fileTypeMenu = null;
		fileTypeMenu =
			new Menu(
				12, -125, this);

		// Add the numbered entries "0." to "9."
		for (int iCType = -1048; iCType > -1058; iCType--) {
			// If the label exists.
			String label;
			if (!Resources.isEmpty(label =
				Config.label((short) iCType)))
				// Add an item
				fileTypeMenu
				.addIconItem(
					ResourceStore.script == 1 ? label :
					Resources
					.join(new String(new byte[] {
						(byte) ((-iCType) - 1000),
						(byte) '.' }), label),
					Config.icon((short) ((-iCType) - 1000),
						true), (byte) 0, null);
		}

		// Add the "*" entry
		String label = Config.label((short) -1042);
		// The label ids follow the same scheme as the digits: -1042 pairs with '*' (code 42) and
		// -1035 with '#' (code 35). These two entries are added even when their label is empty.
		fileTypeMenu
		.addIconItem(
			ResourceStore.script == 1 ? label
				: Resources.join(new String(new byte[] { (byte) '*',
				(byte) '.' }), label),
					Config.icon(42, true), (byte) 0, null);

		// Add the "#" entry
		String label2 = Config.label((short) -1035);
		fileTypeMenu
		.addIconItem(
			ResourceStore.script == 1 ? label2 :
			Resources.join(new String(new byte[] { (byte) '#',
				(byte) '.' }), label2),
			Config.icon(35, true), (byte) 0,
					null);
	}

	/**
	 * Whether the URL names a .jar or .jad file.
	 */
	public static boolean isDownloadable(String url) {
		String[] formats = { ".jar", ".jad" };
		// The match is case-insensitive and can occur anywhere in the string. For example,
		// "A.JAR?x=1" and "x.jadfoo" both count. An empty URL gives false.
		for (int idx = 0; !Resources.isEmpty(url)
			&& idx < formats.length; idx++)
			if (url.toLowerCase().indexOf(formats[idx]) != -1)
				return true;

		return false;
	}

	/**
	 * Only exact MIME types match. A value with parameters, such as "application/java-archive;
	 * charset=x", gives false.
	 */
	private static boolean isAppDescriptor(String contentType) {
		// Check parameter
		String mime = contentType;

		// Check content type
		if (Resources.isNotEmpty(contentType) &&
			(mime.toLowerCase().equals(
				"text/vnd.sun.j2me.app-descriptor") ||
				mime.toLowerCase().equals(
					"application/java-archive")))
			return true;

		return false;
	}

	private final void startSave(Renderer page, Object data) {

		page.panelData = data;

		// Read title from StringTable
		byte[] title = Resources.toBytes(StringTable.get(100));

		boolean isFileNameModifed = false;
		String filename;

		// -- Get a default File name --------------------------------

		// 1.Get the default file name from bookmark data
		if (page.panelData instanceof Settings)
			filename =
			((Settings) page.panelData).name;

		// 2.Get the default file name from download parameters
		else if (page.panelData != null &&
			page.panelData instanceof String[]) {
			String[] params = (String[]) page.panelData;

			// Slot 3 holds the file name. When sanitizing changes it, isFileNameModifed makes the
			// save form show the rename warning.
			if (params.length > 3 &&
				params[3] != null &&
				params[3].length() > 0) {
				// Get a file name from URL
				filename = sanitizeFileName(params[3]);

				// Check if the name is modified
				if (!filename
					.equals(params[3]))
					isFileNameModifed = true;
			} else
				// Default file name from the string table
				filename = StringTable
				.get(523);

		}
		// 3.
		else
			// Default file name from the string table
			filename = StringTable
			.get(523);

		// ---------------------------------------------------------------------

		// Show the save form
		saveFile(page, title, Resources.toBytes(filename), "ext:dwsave",
			isFileNameModifed);
	}

	/**
	 * Replaces the dots of a .jar/.jad file name with underscores when the
	 * device flag is set.
	 *
	 * @param url
	 *            The file name or URL
	 *
	 * @return The name after processing
	 */
	public static String sanitizeFileName(String url) {
		// Check parameter
		if (!Device.isEnabled() || !isDownloadable(url))
			return url;

		try {
			// Every dot is replaced, not just the last one. For example, "game.v2.jar" becomes
			// "game_v2_jar". This happens only when Device.isEnabled() is true and the name looks
			// like a jar/jad.
			url =
				url.replace('.', '_');
		} catch (Exception ex) {
		}

		return url;
	}

	/**
	 * Refresh the page.
	 */
	public final void reloadPage() {
		openSearchPage(2, 0);
	}

	/**
	 * Show the form for saving a file.
	 */
	private void saveFile(Renderer source, byte[] title,
		byte[] defaultFilename, String fileTag, boolean isFileNameModifed) {
		// Create a popup form
		Renderer destination = new Renderer(this);

		// Create a page
		Context pgSaveFile = Context.create();
		pgSaveFile.setType(1);
		pgSaveFile.wrapped = true;
		pgSaveFile.setKind(7);
		destination.add(pgSaveFile);

		// Create sub-page
		try {
			source.attach(destination);
		} catch (Exception ex) {
		}

		try {
			pgSaveFile.key = fileTag;
			pgSaveFile.setup();
			pgSaveFile.open();

			// Set the title of the page form
			pgSaveFile.setData(title);

			// Set the input name for file name
			pgSaveFile.write(StringTable.get(114)
				.toCharArray());

			// Set the input field for file name
			byte[] fieldName = Resources.toBytes("dwfn");
			int fieldHeight = Resources.lengthOf(fontIndex) + 4;
			pgSaveFile.addField(
				0,
				fieldName,
				null,
				defaultFilename,
				contentHeight,
				fieldHeight,
				1024,
				1,
				0,
				false,
				false,
				false,
				false);

			// Set the input name for the folder
			pgSaveFile.write(StringTable.get(524)
				.toCharArray());

			// Add parameters
			int ndParam = pgSaveFile.addNode(
				Resources.toBytes(fileTag),
				1, 0, null, null);
			byte[] fieldKey = Resources.toBytes("dwurl");
			String folder;
			// Saved pages go to Account.rootDir, and downloads go to Account.currentDir.
			if (fileTag.equals("ext:pagesave"))
				folder = Account.rootDir;
			else
				folder = Account.currentDir;
			// This is a reference comparison. It matches the "/" literals assigned in resetState,
			// because equal string literals share one instance. A "/" built at run time would be
			// shown as is rather than replaced by the default folder label.
			byte[] folderName = Resources.toBytes(folder == "/" ? StringTable.get(525) : folder);
			pgSaveFile
			.addParam(ndParam, fieldKey, fieldKey,
				folderName,
				folderName,
				null, -1,
				contentHeight,
				fieldHeight,
				2, 0);

			pgSaveFile.addValue(ndParam, "down",
				new String(title, "UTF-8"),
				fontIndex);

			// Add red font
			String red = "color:#f00;";
			pgSaveFile.style(red);
			pgSaveFile.lineBreak();
			pgSaveFile.lineBreak();

			// Display default folder desc
			pgSaveFile
			.write(Resources.join("  ", StringTable.get(546))
				.toCharArray());
			pgSaveFile.lineBreak();

			// The warning appears only when the proposed name differs from the one in the download
			// parameters.
			if (isFileNameModifed) {
				// Add red font
				pgSaveFile.style(red);
				// Warning
				pgSaveFile.write(Resources
					.join(StringTable.get(532),
						StringTable.get(533))
					.toCharArray());
				pgSaveFile.lineBreak();
			}

			// Display download naming rule
			pgSaveFile.style(red);
			pgSaveFile.write(StringTable.get(550)
				.toCharArray());
			pgSaveFile.lineBreak();
			pgSaveFile.style(red);
			pgSaveFile.write(StringTable.get(547)
				.toCharArray());
			pgSaveFile.lineBreak();

			pgSaveFile.style(red);
			pgSaveFile.write(StringTable.get(548)
				.toCharArray());
			pgSaveFile.lineBreak();

			pgSaveFile.style(red);
			pgSaveFile.write(StringTable.get(549)
				.toCharArray());
			pgSaveFile.lineBreak();

			// End of page form
			pgSaveFile.endForm();
			pgSaveFile.flush();
		} catch (Exception ex) {
		}

		// Finish the dialogs
		destination.finish(null, copyItem);

		// Refresh the screen
		this.refreshView();
	}

	/**
	 * On saving the page.
	 *
	 * @param page
	 *            The page fragment to be saved
	 */
	public final void onSaveRequest(Context page) {
		// Page saves use search mode 1 with option 1, and every other form uses option 0.
		if (page.key.equals("ext:pagesave")) {
			openSearchPage(1, 1);
			return;
		}
		openSearchPage(1, 0);
	}

	/**
	 * Handles confirmation of the download save form.
	 */
	private final void onDownloadConfirmed(
		Context context) {

		// Only for the download save form
		if (getCurrentPage().currentDoc().key ==
			"ext:dwsave") {
			try {

				// Download / Save file
				if (saveDownloadData(getSelectedPage().panelData, context)) {
					// Close the form and release the pending data
					finishDownload();

					navigate(2);

					((Account) currentPage.owner).refresh();

				}
				return;
			} catch (Exception ex) {
				// Account.save reports an existing file with an Exception whose message is
				// "exist", and toString renders it as "java.lang.Exception: exist". Any other
				// message, or an Exception subclass, falls through to the generic save error.
				if (ex.toString().trim().equals("java.lang.Exception: exist")) {
					showMessage(StringTable.get(528), (Displayable) null);
					return;
				}
				showSaveError();
				return;
			}
		}
	}

	public final void showSaveError() {
		getCurrentPage().showDialog(
			new String[] { StringTable.get(526),
				StringTable.get(527) }, 1,
			StringTable.get(529));

		// Refresh the screen
		refreshView();
	}

	/**
	 * Saves the download data.
	 *
	 * @return whether anything was saved
	 */
	private boolean saveDownloadData(Object data, Context context) {
		// The code navigates before checking currentPage, so the check sees the page reached by
		// navigate(1).
		navigate(1);

		// If valid...
		if (currentPage != null) {
			if (data instanceof Settings) {
				// Save data
				Settings bmk = (Settings) data;
				Account.save(
					UrlCodec.encode(bmk.url, bmk.path),
					Account.currentDir, bmk);
				return true;
			}
			if (data instanceof String[]) {
				// If context is set, use the local filename from the form
				if (context != null) {
					// The file name typed into the "dwfn" field replaces slot 3 of the download
					// parameters before saving.
					String[][] form = context.form.fields();

					data = attachFileName(
						Multipart.field(
							form[0],
							form[1],
							"dwfn"), data);
				}

				Account.save((String[]) data,
					Account.currentDir, null);
				return true;
			}
			if (data instanceof String[][] && context != null) {
				String[][] form = context.form.fields();

				boolean ret = false;
				Exception inner_ex = null;
				// Save every file whose form field is filled
				for (int idx = 0; idx < ((String[][]) data).length; ++idx)
					try {
						if (!Multipart.field(form[0], form[1],
							Resources.join("file", "" + idx))
							.equals("")) {
							// Save the file
							Account.save(
								((String[][]) data)[idx],
								Account.currentDir, null);
							ret = true;
						}
					} catch (Exception ex) {
						// Only the first exception is kept for reporting.
						if (inner_ex == null)
							inner_ex = ex;
					}

				// Report the first error, or that nothing was saved
				if (inner_ex != null) {
					if (inner_ex.toString().trim()
						.equals("java.lang.Exception: exist"))
						showMessage(
							StringTable.get(456),
							(Displayable) null);
					else
						showSaveError();
				} else if (ret == false)
					showMessage(StringTable.get(457), (Displayable) null);

				// The result is true when at least one file was written.
				return ret;
			}
			return false;
		}

		return false;
	}

	/**
	 * Puts the given file name into slot 3 of the download parameters.
	 */
	private static Object attachFileName(String dwfn, Object data) {
		Object original = data;
		// If a given filename...
		if (dwfn != null && dwfn.length() > 0) {
			// Too short to hold a file name
			String[] fileUrl;
			// The new name is written into the array passed in, so the caller's array is changed.
			if ((fileUrl = (String[]) data).length < 3) return original;

			try {
				// If the given filename is not the same as the current one
				if (fileUrl[3] != dwfn) {
					// Set the given file name on the item
					fileUrl[3] = dwfn;
				}
			} catch (Exception ex) {
			}
			return data;
		}

		return original;
	}

	/**
	 * Finish file downloading and release the pending data.
	 */
	public final void finishDownload() {
		MainApp s = this;
		// The current page is cleared and redrawn before the panel data is released. Both the
		// panel data and the saved data are dropped, so later save attempts on that page have
		// nothing to write.
		getCurrentPage().clear();
		s.refreshView();

		// Release data from panel
		if (getSelectedPage() != null) {
			getSelectedPage().panelData = null;
			getSelectedPage().savedData = null;
		}

		Device.clearCache();
	}

	/**
	 * Save a File by Name.
	 */
	private final void saveNamedFile(Context context) {
		// Get the name
		String[][] form = context.form.fields();
		String path =
			Multipart
			.field(form[0], form[1],
				"dwfn");

		// Save the file
		new Account(this).writeFile(Account.currentDir, path,
			getSelectedPage().savedData);
	}

	/**
	 * Show URL Edit form.
	 */
	private final void showUrlBox() {
		// Create a URL Edit box
		TextBox tbUrl =
			new TextBox(StringTable.get(569), "",
				512,
				0x4);

		// Add commands
		tbUrl.addCommand(cmdSelectFont);
		tbUrl.addCommand(cmdCreate);
		tbUrl.addCommand(cmdBack);
		tbUrl.addCommand(cmdBackPage);
		tbUrl.addCommand(cmdDelete);
		tbUrl.setCommandListener(this);

		// Display the form
		display.setCurrent(tbUrl);
	}

	/**
	 * Generate the menu for start downloading.
	 */
	public final void openDownload(Renderer page, String[] params) {
		startDownload(page, params, (byte) 0);
	}

	/**
	 * Build download menu, or hand the download to the server.
	 *
	 * @param downloadMethod
	 *            Downloading method
	 */
	private void startDownload(Renderer page, String[] params,
		byte downloadMethod) {
		try {
			// If Page is not set, use the current page
			Renderer target = page == null ? getCurrentPage() : page;

			// Copy For buildUrl
			String[] p = new String[6];
			// The copy pads missing trailing parameters with null so buildUrl always gets six
			// values. More than six entries make arraycopy throw, and the catch returns without
			// refreshing.
			System.arraycopy(params, 0, p, 0, params.length);

			// Build the download URL
			String[] urlParts = UrlCodec.buildUrl(p[0], p[1], p[2], p[3],
				p[4], p[5]);

			// The download goes to the server only when all of these hold: the method is 0, the
			// URL or content type names a jar/jad, Protocol.mode is 1, a server address is set,
			// ResourceStore.enabled is true, and fewer than two downloads are active. Otherwise
			// the download link menu is built on the page.
			if (downloadMethod == 0 && (
				isDownloadable(params[0]) || isAppDescriptor(params[5]))
				&& Protocol.mode == 1 && Resources.isNotEmpty(Protocol.serverInfo[1])
				&& ResourceStore.enabled && Downloader.activeCount < 2) {
				MainApp app = this;
				// If the URL was built
				if (urlParts != null) {

					ByteArrayOutputStream bos;
					DataOutputStream dos;
					char[] buf;
					String clientData;
					String[] param_key, param_val;

					// Initialize
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);

					// The stream alternates a label string with the ext: action it stands for.
					// Each pair must stay together and in this order. The pair at 1166 is written
					// only when Device.hasLinks() is true.
					if (isDownloadable(urlParts[0]) || isAppDescriptor(urlParts[5]))
						dos.writeUTF(StringTable.get(115));
					else
						dos.writeUTF(StringTable.get(4));

					dos.writeUTF(Resources.joinWith("ext:dwbywap:",
						"||", urlParts[0]));

					if (Device.hasLinks()) {
						dos.writeUTF(StringTable.get(26));

						dos.writeUTF(joinParts("ext:add_dl/",
							urlParts));
					}

					dos.writeUTF(StringTable.get(587));

					// Get Cookie String
					CookieHelper.init();
					// The cookies for the download URL go into the action string, separated by
					// "||" and "|".
					String cookieStr = CookieHelper.cookieFor(urlParts[0]);

					String str = Resources.concat("ext:dl_by_netdisk:", urlParts[0], "||", cookieStr,
						"|", urlParts[1] + "|");
					dos.writeUTF(str);
					dos.writeUTF(StringTable.get(116));

					dos.writeUTF("ext:back");

					buf = Resources.toChars(bos.toByteArray());
					clientData = Resources.unpack(new String(buf));

					// Language id
					String language = "2052";

					String ext;
					String str2 = Resources.unpack(urlParts[3]);
					str2 = Resources.fileNameOf(str2);
					// Get File extension
					if (Resources.isNotEmpty(str2) && str2.indexOf('.') != -1) {
						// The extension is everything after the first dot, so "a.tar.gz" gives
						// "tar.gz". A name without a dot gives "".
						ext = str2.substring(str2.indexOf('.') + 1);
					} else {
						ext = "";
					}

					// Check Extension
					if (ext == null)
						ext = "";

					// Make Params
					param_key = new String[] { "ucparam_fr", "ucparam_pf",
						"ucparam_ve", "client_data",
						"caller", "request_id",
						"request_type",
						"language", "resource_type",
						"resource_name",
						"resource_url", };

					// Values line up with param_key by position, eleven each. Reordering one array
					// without the other sends mismatched fields.
					param_val = new String[] { platformName,
						buildNumber,
						appVersion,
						clientData, "CALLER_ID",
						"0", "0", language, ext,
						urlParts[3], urlParts[0] };

					// Send the request to the download server
					app.openUrlAt(
						Multipart.build(
							Resources.joinWith("t:wsr", "|", Protocol.serverInfo[1]),
							1,
							0,
							"UTF-8", null,
							1,
							0,
							param_key, param_val, null,
							null, null),
						Multipart.wrap(page,
							3,
							Multipart.header(3)));
				}
			} else {
				// Make a list and append it to the page
				Context linkList = Context.create();
				linkList.setType(1);

				// Get links
				buildDownloadMenu(linkList,
					urlParts, (byte) 0);

				// Add list into display
				target.add(linkList);
			}

			refreshView();
			return;
		} catch (Exception ex) {
			return;
		}
	}

}
