package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MainApp extends BaseScreen implements CommandListener {

	public WebClient webClient=null;
	public Display display=null;
	public Vector tabs=new Vector(4);
	public Renderer currentPage=null;
	public int selectedIndex=-1;
	private Config overlay=null;
	public static byte defaultByte=(byte)0xFF;
	public byte commandType;
	public static int colorMask=16514047;
	private boolean busy=false;
	public String homeUrl=StringTable.get(185);
	public Menu firstPanel=null;
	public Menu mainMenu=null;
	public Menu backCommand2=null;
	public Menu favorMenu=null;
	public Menu historyMenu=null;
	public Menu cookiePanel=null;
	public Menu contextMenu=null;
	public static Context currentDocument=null;
	private static Vector pendingTasks=new Vector(10);
	private static Vector cachedImages=new Vector(10);
	private static Vector recentUrls=new Vector(6);
	private String currentUrl="";
	public Stack backStack=new Stack();
	public Image[] icons=new Image[20];
	int[] positions=new int[2];
	public static Hashtable settingsTable;
	private Settings connection=null;
	public static long lastClickTime=0L;
	private boolean dirty2=false;
	public static boolean debugMode=false;
	public static int frameCounter=0;
	private static long startTime;
	public Bookmark activeProfile=null;
	private Command backCommand5;
	public Command2 firstCommand;
	public Command2 secondCommand;
	public Command backCommand;
	private Command closeCommand;
	private Command formOkCommand;
	private Command goCommand;
	private Command openCommand;
	private Command backCommand6;
	private Command flagsOkCommand;
	private Command addToListCommand;
	public Command deleteCommand;
	public Command backCommand3;
	public Command browseCommand;
	private Command altUrlCommand;
	public Command cancelCommand;
	private Command altFormCommand;
	private Command confirmCommand;
	private Command formCancelCommand;
	private Command clearAllCommand;
	public Command backCommand4;
	public Command clearCommand;
	public byte fullscreen=0;
	private int focusIndex=-2;
	public Protocol controller=null;

	public final void commandAction(Command command,Displayable displayable) {
		try {
			// an unlabeled screen command on a choice list stands for the list's own command
			if(command.getLabel().length()==0&&command.getCommandType()==1&&displayable instanceof ChoiceList&&((ChoiceList)displayable).kind!=2)  {
				command=((ChoiceList)displayable).command;
			}
			if(command instanceof Command2)  {
				Command2 cmd=(Command2)command;
				Displayable source=displayable;
				Command2 current=cmd;
				MainApp self=this;
				switch(current.code)  {
				case 600:
					{
						int index;
						if((index=((List)source).getSelectedIndex())==-1)  {
							self.display.setCurrent((Displayable)self.backStack.pop());
							return;
						}
						String text=(String)pendingTasks.elementAt(index);
						Displayable previous=(Displayable)self.backStack.pop();
						try {
							if(previous instanceof TextBox)  {
								TextBox box=(TextBox)previous;
								// If the text won't fit in the remaining capacity, the alert is
								// shown and the popped screen is pushed back, leaving the back
								// stack as it was.
								if(text.length()>box.getMaxSize()-box.size())  {
									self.showAlert(StringTable.get(132),(Displayable)null);
									self.backStack.push(box);
									return;
								}
								try {
									// If inserting at the caret throws, the text is appended at
									// the end instead.
									box.insert(text,box.getCaretPosition());
								} catch(Exception e)  {
									box.setString(new StringBuffer().append(box.getString()).append(text).toString());
								}
							} else if(previous instanceof Form)  {
								Form form=(Form)previous;
								// Only the first TextField of the form receives the text; both
								// paths break after it.
								for(int i=0;i<form.size();i++)  {
									Item item;
									if((item=form.get(i)) instanceof TextField)  {
										TextField field=(TextField)item;
										if(text.length()>field.getMaxSize()-field.size())  {
											self.showAlert(StringTable.get(132),(Displayable)null);
											self.backStack.push(form);
											return;
										}
										try {
											field.insert(text,field.getCaretPosition());
											break;
										} catch(Exception e)  {
											field.setString(new StringBuffer().append(field.getString()).append(text).toString());
											break;
										}
									}
								}
							}
						} catch(Exception e)  {
							self.showError();
							return;
						}
						self.display.setCurrent(previous);
						return;
					}
				case 601:
					{
						int index;
						if((index=((List)source).getSelectedIndex())!=-1)  {
							// The entry is removed from the vector and the list at the same index
							// so the two stay aligned.
							pendingTasks.removeElementAt(index);
							((List)source).delete(index);
							return;
						}
						break;
					}
				case 602:
					if(!pendingTasks.isEmpty())  {
						// The list is pushed so that clearAllCommand can pop it after the
						// confirmation.
						self.backStack.push((List)source);
						Resources.showConfirm(self.display,StringTable.get(148),source,0,0,self.clearAllCommand);
						return;
					}
					break;
				case 603:
					self.display.setCurrent((Displayable)self.backStack.pop());
					return;
				case 604:
					{
						int index;
						if((index=((List)source).getSelectedIndex())==-1)  {
							self.showAlert(StringTable.get(76),(Displayable)null);
							return;
						}
						self.backStack.push(source);
						String text;
						// Edit capacity is the entry length plus 512, capped by the device limit;
						// for example, a 100-char entry gets 612 unless the device allows less.
						int maxSize=Math.min((text=(String)pendingTasks.elementAt(index)).length()+512,Device.getInstance().maxTextLength);
						TextBox box;
						(box=new TextBox(new StringBuffer().append("[").append(index).append("]").toString(),text,maxSize,0)).addCommand(new Command2(StringTable.get(29),(short)605));
						box.addCommand(new Command2(StringTable.get(8),(short)606,3,3));
						box.setCommandListener(self);
						self.display.setCurrent(box);
						return;
					}
				case 605:
					{
						TextBox box;
						String title=(box=(TextBox)source).getTitle();
						String text=box.getString();
						// the entry index is kept in the title as "[n]"
						int index=Integer.parseInt(title.substring(1,title.length()-1));
						List list=(List)self.backStack.pop();
						// An emptied entry is removed from both pendingTasks and the list, keeping
						// their indices aligned.
						if(Resources.isEmpty(text))  {
							pendingTasks.removeElementAt(index);
							list.delete(index);
						} else {
							pendingTasks.setElementAt(text,index);
							// Only the list label is cut to 100 chars; pendingTasks keeps the full
							// text.
							if(text.length()>100)  {
								text=text.substring(0,100);
							}
							list.set(index,text,(Image)null);
						}
						self.display.setCurrent(list);
						return;
					}
				case 606:
					self.display.setCurrent((List)self.backStack.pop());
					return;
				case 607:
					self.addToHistory(((TextBox)source).getString(),self);
					return;
				case 608:
					self.showBrowser();
					return;
				case 700:
					{
						int index;
						if((index=((List)source).getSelectedIndex())!=-1)  {
							String url=(String)recentUrls.elementAt(index);
							TextBox box;
							(box=(TextBox)self.backStack.pop()).setString(url);
							self.display.setCurrent(box);
							return;
						}
						break;
					}
				case 800:
					{
						String number;
						if((number=((TextBox)source).getString())!=null&&number.length()!=0)  {
							String dialed=number;
							MainApp target=self;
							self.showBrowser();
							// The number gets a "tel:" prefix, so "5551234" becomes "tel:5551234";
							// the browser is shown before dialing.
							target.dialNumber(new StringBuffer().append("tel:").append(dialed).toString());
							return;
						}
						self.showError();
						return;
					}
				case 900:
					{
						int index;
						if((index=((List)source).getSelectedIndex())!=-1)  {
							try {
								String text=(String)cachedImages.elementAt(index);
								Form form;
								((TextField)(form=(Form)self.backStack.pop()).get(0)).setString(text);
								self.display.setCurrent(form);
								return;
							} catch(Exception e)  {}
						}
						break;
					}
				default:
					break;
				}
				return;
			}
		} catch(Exception e)  {
			this.showBrowser();
		}
		try {
			Renderer page=this.getCurrentPage();
			if(displayable instanceof TextBox)  {
				TextBox box;
				String text=(box=(TextBox)displayable).getString();
				if(command==this.backCommand5)  {
					if(text!=null&&text.trim().length()>0)  {
						String query=text;
						MainApp self=this;
						Context context=Context.create();
						String[] parts;
						// The query goes in as the only non-null part; it opens in a fresh context
						// that openPage then displays.
						self.openInPage(context,UrlCodec.compose((parts=new String[]{query,null,null,null,null,null})[0],parts[1],parts[2],parts[3],parts[4],parts[5]),(byte)1);
						self.openPage((byte)2,context,(byte)0);
					}
					this.showBrowser();
					return;
				}
				if(command==this.backCommand)  {
					page.getContext().setInputText(text.toCharArray());
					this.showBrowser();
				} else if(command==this.closeCommand)  {
					this.openUrl2(text);
					this.showBrowser();
				} else if(command==this.goCommand)  {
					this.currentUrl=text;
					boolean found=false;
					if(Resources.isNotEmpty(text))  {
						found=this.getCurrentPage().findText(text);
					}
					this.showBrowser();
					// found stays false for empty text, so the not-found message also shows when
					// nothing was searched.
					if(!found)  {
						WebClient.mainScreen.showMessage(StringTable.get(173));
					}
				} else if(command!=this.cancelCommand&&command!=this.altFormCommand)  {
					if(command==this.backCommand3)  {
						box.setString("");
					} else if(command!=this.browseCommand&&command!=this.altUrlCommand)  {
						if(command==this.addToListCommand)  {
							this.backStack.push(this.display.getCurrent());
							this.showFileHistory();
						} else if(command==this.deleteCommand)  {
							this.addToHistory(box.getString(),(Displayable)null);
						} else if(command==this.confirmCommand)  {
							this.applyPageLength(text);
						}
					} else {
						this.backStack.push(this.display.getCurrent());
						this.showRecentFiles();
					}
				} else {
					this.showBrowser();
				}
				this.refreshView();
				return;
			}
			if(displayable instanceof List)  {
				if(command!=this.cancelCommand&&command!=this.altFormCommand)  {
					if(command==this.flagsOkCommand)  {
						((List)displayable).getSelectedFlags(ResourceStore.selectionFlags);
						this.applyFlags(ResourceStore.selectionFlags);
					} else if(command==this.openCommand)  {
						this.openListItem(((List)displayable).getSelectedIndex());
					} else if(command==this.backCommand6)  {
						this.showPageInfo(((List)displayable).getSelectedIndex());
					}
				} else {
					// Cancelling from a list discards the whole back stack, not just one level.
					if(this.backStack!=null)  {
						this.backStack.removeAllElements();
					}
					this.showBrowser();
				}
				this.refreshView();
				return;
			}
			if(displayable instanceof Form)  {
				Form form=(Form)displayable;
				if(command!=this.formCancelCommand&&command!=this.cancelCommand&&command!=this.altFormCommand)  {
					TextField field=(TextField)form.get(0);
					if(command==this.formOkCommand)  {
						ChoiceGroup group=(ChoiceGroup)form.get(1);
						String query;
						// The query is stored in cachedImages, which case 900 offers as the
						// recent-query list.
						this.addRecentUrl(query=field.getString(),cachedImages);
						this.getController().selectEngine(group.getSelectedIndex());
						this.showBrowser();
						// The choice group is removed after use, so only the text field stays at
						// index 0.
						form.delete(1);
						String searchText=query;
						MainApp self=this;
						String template;
						if((template=this.getController().getSearchTemplate())!=null)  {
							// Every "%s" in the engine template is replaced with the URL-encoded
							// query; if there is no template, nothing is opened.
							self.openUrlInPage(Resources.replace(template,"%s",UrlCodec.encode(searchText)),0,9,self.openPage((byte)0,null,(byte)4));
						}
						return;
					}
					if(command==this.browseCommand)  {
						this.backStack.push(form);
						this.showRecentFiles();
						return;
					}
					if(command==this.backCommand3)  {
						field.setString("");
						return;
					}
					if(command==this.deleteCommand)  {
						this.addToHistory(field.getString(),(Displayable)null);
						return;
					}
					if(command==this.addToListCommand)  {
						this.backStack.push(form);
						this.showUrlHistory();
					}
					return;
				}
				this.showBrowser();
				return;
			}
			if(command==this.cancelCommand||command==this.altFormCommand)  {
				this.showBrowser();
				return;
			}
			if(command==this.clearAllCommand)  {
				// Clearing returns to the browser and then drops the list that case 602 pushed.
				pendingTasks.removeAllElements();
				this.display.setCurrent((Displayable)this);
				this.backStack.pop();
				return;
			}
			if(command==this.clearCommand||command==this.backCommand4)  {
				this.display.setCurrent((Displayable)this.backStack.pop());
			}
			return;
		} catch(Exception e)  {
			this.showBrowser();
			return;
		}
	}

	private final void openUrl2(String input)  {
		String url;
		if(Resources.isEmpty(url=input.trim()))  {
			return;
		}
		String shortUrl=url;
		if(!Resources.isEmpty(url))  {
			if(shortUrl.startsWith("http://"))  {
				shortUrl=shortUrl.substring(7);
			}
			if(shortUrl.startsWith("https://"))  {
				shortUrl=shortUrl.substring(8);
			}
			if(Resources.isNotEmpty(shortUrl))  {
				this.addRecentUrl(shortUrl,recentUrls);
			}
		}
		Renderer page=this.getCurrentPage();
		int mode=0;
		// Mode 1 marks input that already has a scheme.
		if(url!=null&&UrlCodec.hasScheme(url))  {
			mode=1;
		}
		this.openUrlInPage(url,mode,-1,page);
	}

	public final void showBrowser() {
		this.display.setCurrent((Displayable)this);
		Renderer page;
		Context context;
		if((page=this.getCurrentPage())!=null&&(context=page.getContext())!=null)  {
			// showCount counts every time the browser is brought back while this page is current.
			context.showCount++;
		}
	}

	public final void runAction(byte action) {
		this.handleAction(action,(byte)-128,(Object)null);
	}

	public final void handleAction(byte action,byte arg,Object data)  {
		switch(action)  {
		case -128:
		case -127:
		case -126:
			// When the page intercepts the action it has handled it, and nothing else happens; the
			// same holds for the other interceptAction checks.
			if(!this.getCurrentPage().interceptAction(action,(byte)-1,(Object)null))  {
				this.saveBrowsingState();
				this.exitApp();
				return;
			}
			break;
		case -124:
			this.getCurrentPage().applySelection(this.getCurrentPage().getSelection(),arg);
			return;
		case -122:
			if(this.currentPage==null)  {
				return;
			}
			this.currentPage.panel.onAction(arg);
			return;
		case -121:
			this.getCurrentPage().panel.onAction(arg);
			return;
		case -120:
			this.dispatchEvent(arg,data);
			return;
		case -110:
			if(!this.getCurrentPage().interceptAction(action,(byte)-1,(Object)null))  {
				this.openDownloadInfo(this.connection);
				return;
			}
			break;
		case -104:
			this.showMainMenu();
			return;
		case -103:
			this.showResourceCanvas();
			return;
		case -102:
			return;
		case -101:
			return;
		case -100:
			this.showProgress();
			return;
		case -61:
			this.resetSavedState();
			break;
		case -56:
			this.webClient.currentScreen=new GameScreen(this.webClient,3);
			// No break here, so after the game screen is shown this case also runs the -60
			// handling below.
			this.display.setCurrent(this.webClient.currentScreen);
		case -60:
			if(!this.getCurrentPage().interceptChainedAction(action,(byte)-1,null,(byte)-61))  {
				this.restoreBrowsingState();
				return;
			}
			break;
		case -55:
			this.controller.setActive(true);
			return;
		case -54:
			this.getCurrentPage().stopLoading();
			this.refreshView();
			return;
		case -53:
		case -52:
			{
				Renderer page=this.getCurrentPage();
				String url=(action==-52?page.leftLink:page.rightLink).url;
				// Loading is kept running when the link closes the window; -52 uses the left link
				// and -53 the right.
				if(!"ext:close_window".equals(url))  {
					page.stopLoading();
				}
				this.openUrl(url);
				this.refreshView();
				return;
			}
		case 1:
			this.goHome();
			return;
		case 2:
			this.showUrlInput();
			return;
		case 4:
			this.openFavorites();
			return;
		case 5:
			this.showFormEditor();
			return;
		case 6:
			{
				Renderer page=this.getCurrentPage();
				page.applyLayout(ResourceStore.refreshSettings());
				page.relayout();
				this.refreshView();
				return;
			}
		case 7:
			this.openHelp();
			return;
		case 8:
			this.openHistory();
			return;
		case 9:
			Protocol.showDetails(this.getCurrentPage().getContext());
			return;
		case 10:
			this.openUrl("ext:friend");
			return;
		case 11:
			// If moveHistory(1) cannot move, the current page is closed instead.
			if(!this.getCurrentPage().moveHistory((byte)1))  {
				this.closeCurrentPage();
				return;
			}
			break;
		case 12:
			this.getCurrentPage().moveHistory((byte)-1);
			return;
		case 13:
			this.createPageFromCurrent();
			return;
		case 14:
			this.showPageMenu();
			return;
		case 15:
			this.applyMode(Resources.parseInt((String)data));
			return;
		case 16:
			if(this.getCurrentPage().interceptAction(action,(byte)-1,data))  {
				this.refreshView();
				return;
			}
			ResourceStore.setLevel(Resources.parseInt((String)data));
			ResourceStore.refreshSettings();
			this.refreshView();
			return;
		case 21:
			this.switchPanel((byte)4,false);
			this.goForward();
			this.refreshView();
			return;
		case 22:
			this.switchPanel((byte)4,false);
			this.goBack();
			this.refreshView();
			return;
		case 23:
			this.createPage();
			this.refreshView();
			return;
		case 24:
			// The panel is switched only when fullscreen is 2 or 4; other values leave it as is.
			if(this.fullscreen==2)  {
				this.switchPanel((byte)2,false);
			} else if(this.fullscreen==4)  {
				this.switchPanel((byte)4,false);
			}
			this.closeOtherPages();
			this.refreshView();
			return;
		case 25:
			this.closeAllExceptCurrent();
			this.refreshView();
			return;
		case 28:
			this.applyTheme((byte)1);
			this.refreshView();
			return;
		case 29:
			this.applyTheme((byte)0);
			this.refreshView();
			return;
		case 31:
			{
				Renderer page;
				Context context=(page=this.getCurrentPage()).getContext();
				if(!page.isBlankPage()&&context!=null)  {
					String title=context.getTitle();
					String url=context.url;
					this.getController().send(title,url,null,8);
					return;
				}
				return;
			}
		case 32:
			if(this.getCurrentPage().isBlankPage())  {
				return;
			}
			this.getController().send(null,null,Settings2.getInstance().getSnapshot(),15);
			return;
		case 33:
			this.showPageAttributes();
			return;
		case 34:
			this.showFlagsMenu();
			return;
		case 35:
			this.showSaveError();
			return;
		case 36:
			{
				Renderer page;
				Context context=(page=this.getSelectedPage()).getContext();
				if(page!=null&&context!=null)  {
					if(context.isZoomed())  {
						this.showZoomMenu();
						return;
					}
					this.openLink(page,context.getLink(),context.getLinkType());
					return;
				}
				break;
			}
		case 38:
			this.openPanel(1);
			return;
		case 39:
			this.showContentForm();
			return;
		case 41:
			this.openFromArray(data);
			return;
		case 42:
			this.showDefaultPrompt();
			return;
		case 43:
			this.handleDownloadReply((Object[])data);
			return;
		case 44:
			this.openNewPage();
			return;
		case 45:
			this.switchPanel((byte)4,false);
			this.openStartPage();
			return;
		case 46:
			if(!this.getCurrentPage().interceptAction(action,(byte)-1,(Object)null))  {
				this.switchView(false);
				return;
			}
			break;
		case 47:
			this.handleDownloadLink();
			return;
		case 48:
			this.showPageTools();
			return;
		case 50:
			this.handleCommand(this.getCurrentPage(),(String[])data,(byte)0);
			return;
		case 52:
			if(!this.getCurrentPage().interceptAction(action,(byte)-1,(Object)null))  {
				this.switchView(true);
				return;
			}
			break;
		case 53:
			this.nextMode();
			return;
		case 55:
			this.display.setCurrent(null);
			return;
		case 56:
			this.changeMode(2);
			return;
		case 57:
			this.changeMode(1);
			return;
		case 58:
			this.changeMode(0);
			return;
		case 61:
			this.saveDataFile();
			return;
		case 62:
			this.closeCurrentPage();
			return;
		case 63:
			this.showUrlBox();
			return;
		case 64:
			this.savePage();
			return;
		case 66:
			if(Resources.isNotEmpty(ResourceStore.serviceUrl))  {
				this.openUrl(ResourceStore.serviceUrl);
				return;
			}
			break;
		case 67:
			this.applyMode(0);
			return;
		case 68:
			this.applyMode(1);
			return;
		case 69:
			this.openAbout();
			return;
		case 71:
			this.openSearchPage(0,1);
			return;
		case 72:
		case 73:
			{
				if(action==72)  {
					ResourceStore.navMode=0;
				} else {
					ResourceStore.navMode=1;
					Renderer page;
					Context context;
					Vector lines;
					// move the cursor onto the first line of the current selection
					if((context=(page=this.getCurrentPage()).getContext()).hasSelection()&&page.layoutMode==0
							&&(lines=context.findLines(context.content,context.selectionStart,1))!=null&&lines.size()>0)  {
						int[] origin=new int[2];
						byte[] line=(byte[])lines.elementAt(0);
						context.locate(context.content,line,origin);
						int width=ByteUtil.width(line);
						int height=ByteUtil.height(line);
						// The cursor goes to the horizontal centre of the first selected line, and
						// 4 px above its bottom, clamped to its top. With origin (10,50), width 40
						// and height 12, this gives (30,58); with height 3, y stays 50.
						context.cursorX=(short)(origin[0]+(width>>1));
						context.cursorY=origin[1]+Math.max(0,height-4);
						context.focusStateX=101;
						context.focusStateY=101;
					}
				}
				// The navigation mode is saved in both cases, even when there is no selection to
				// move to.
				ResourceStore.save();
				return;
			}
		case 74:
			if(!this.getCurrentPage().interceptAction(action,(byte)-1,data))  {
				((DownloadScreen)this.currentPage.panel).selectItem((DownloadItem)data);
				return;
			}
			break;
		case 81:
			this.showTools();
			return;
		case 82:
			this.applyTheme((byte)1);
			return;
		case 83:
			{
				int index;
				if((index=ScreenManager.indexOf(this.getCurrentPage().getContext()))!=-1)  {
					ScreenManager.getInstance().selectScreen(index);
					return;
				}
				break;
			}
		case 84:
			{
				int index;
				if((index=ScreenManager.indexOf(this.getCurrentPage().getContext()))!=-1)  {
					ScreenManager.getInstance().closeScreen(index);
					return;
				}
				break;
			}
		case 85:
			{
				int index;
				if((index=ScreenManager.indexOf(this.getCurrentPage().getContext()))!=-1)  {
					ScreenManager.getInstance().moveScreen(index,0);
					return;
				}
				break;
			}
		case 86:
			{
				int index;
				if((index=ScreenManager.indexOf(this.getCurrentPage().getContext()))!=-1)  {
					ScreenManager.getInstance().removeScreen(index);
					return;
				}
				break;
			}
		case 87:
			{
				int index;
				if((index=ScreenManager.indexOf(this.getCurrentPage().getContext()))!=-1)  {
					ScreenManager.getInstance().moveScreen(index,1);
					return;
				}
				break;
			}
		case 89:
			// The label is chosen from the state before toggle() flips it.
			this.setMenuLabel(StringTable.get(Settings2.getInstance().isEnabled()?156:157));
			Settings2.getInstance().toggle();
			return;
		case 90:
			this.showPageInfo(0);
			return;
		case 91:
			this.showPageInfo(1);
			return;
		case 92:
			this.showPageInfo(2);
			return;
		case 93:
			this.showPageInfo(3);
			return;
		case 94:
			this.showPageInfo(4);
			return;
		case 95:
			if(Resources.isNotEmpty(Protocol.helpUrl))  {
				this.openUrl(Protocol.helpUrl);
				return;
			}
			break;
		case 96:
			Settings2.getInstance().showPanel();
			return;
		case 100:
			{
				Renderer page=this.getCurrentPage();
				// With no context passed, the current page's context is used.
				this.applySettings(data==null?page.getContext():(Context)data);
				this.setMenuLabel(StringTable.get(274));
				page.stopLoading();
				this.refreshView();
				return;
			}
		case 102:
			this.getCurrentPage().moveFocus(-1,-1);
			return;
		case 103:
			this.onDownloadConfirmed((Context)data);
			return;
		case 105:
			this.saveNamedFile((Context)data);
			return;
		case 106:
			this.showSavedPages();
			return;
		case 108:
			this.startDownloadTask((Context)data);
			return;
		case 120:
			this.showFileTypeMenu(this.getCurrentPage());
			return;
		case 121:
			{
				Object[] args;
				if((args=(Object[])data)!=null)  {
					Object[] entry=(Object[])args[0];
					// The optional third element is attached to entry[13], which is then cleared
					// so it is not attached twice.
					if(args.length>2&&args[2]!=null)  {
						Multipart.attach((Object[])entry[13],(String)args[2]);
						entry[13]=null;
					}
					// The entry is restored only when its first field is non-empty.
					if(Resources.isNotEmpty((String)entry[0]))  {
						this.restoreEntry(entry,(Object[])args[1]);
					}
					return;
				}
				break;
			}
		default:
			break;
		}
	}
}
