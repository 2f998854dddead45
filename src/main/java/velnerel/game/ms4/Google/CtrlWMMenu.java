/*
 * Shows one level of a menu tree as a grid of animated buttons and runs the transitions between
 * levels. The constructor reads the whole tree from a text resource; loadInfo builds the buttons
 * for one node and refreshes their badges with updateInfo. A click, or a press on empty space,
 * only records a request through doAction. Each OnPaint then advances the state machine in
 * nAction: it asks the handler before a change, fades the old buttons out, loads the target node
 * and fades the new ones in. It keeps invalidating itself until it is idle again.
 */
package velnerel.game.ms4.Google;

import android.os.SystemClock;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

public class CtrlWMMenu extends CtrlBase
{
	/** 边界 */
	static final int MENU_MARGIN = 5;

	/**
	 * These are the states of nAction. MENU_RETURN never persists: doAction turns it into MENU_FO
	 * toward the parent, or into MENU_IDLE at the root.
	 */
	final static int	MENU_IDLE   = 0;
	final static int	MENU_FI     = 1;
	final static int	MENU_FO     = 2;
	final static int	MENU_CHANGE = 3;
	final static int	MENU_RETURN = 4;
	final static int	MENU_SET    = 5;
	final static int	MENU_SET_IDLE = 6;

	/** 子菜单树 */
	private static class MenuItem extends CtrlBase
	{
		@Override
		public void OnPaint(Graphics g)
		{
		}
	}

	private MenuItem	posTree = null;

	int nAction;		// MENU_IDLE/MENU_FI/MENU_FO
	/**
	 * Counts the frames painted in the current state. 0 marks the first frame, where step records
	 * the start time.
	 */
	int nStep;
	int nParam;		//< nParam:要进入的菜单

	/** 当前所处子菜单的 ID，在切换子菜单时有效 */
	int	KEY_SCENE	= -1;
	int	MOTION_TIME	= 350;

    /**
     * Start time of the running fade, in uptime milliseconds.
     */
    long	tOld;

	public static interface MenuHandler
	{
		public boolean onPreOpen(CtrlWMMenu sender, int ID);
		public void	 onPostOpen(CtrlWMMenu sender, int ID);
	}

	protected MenuHandler	Handler = null;

	// loadInfo(m_ID) 可以创建子菜单按钮。此时，只需要根据 m_ID 修改控件状态即可
	CtrlButton.ClickHandler defaultClickHandler = new CtrlButton.ClickHandler() {
		// Speech (only when MOTION_TIME is above 0) and the help hint are issued at once, while
		// the actual switch waits for the next OnPaint.
		@Override
		public boolean onClick(CtrlBase sender) {
			doAction(MENU_CHANGE, sender.id);

			if (MOTION_TIME > 0)
			{
				GameView.stopSpeech();
				GameView.doSpeech(sender.strTitle, true);
			}

            GameView.showBriefMsg(((CtrlWMButton) sender).strHelp);
			return true;
		}
	};

	private MenuItem Tree = new MenuItem();	//< Tree 是树的根

	CtrlWMMenu(MenuHandler Handler, int txt, int png_id)
	{
	    this.Handler = Handler;
		png = mGameView.png;

		MSTextFile txtMenu = new MSTextFile();
		txtMenu.read(1, txt);
		// The tree is always rooted at id 1000.
		loadTree(1000, Tree, txtMenu, png_id);

		posTree = Tree;
	}

	/**
	 * 从tree（txtMenu）中dump出以id为根的的树
	 * 到t
	 */
	void loadTree(int id, MenuItem t, MSTextFile txtMenu, int png_id)
	{
		MenuItem menu;
		t.id = id;
		if (!txtMenu.readScene(id))
			return;
		// A scene record gives the node's column and row counts. Each following record is a child
		// whose arguments are its id, image index and colour index, with its title on the next
		// line. If no record exists for the id, the node keeps only its id.
		t.width  = txtMenu.getIntArg(0);
		t.height = txtMenu.getIntArg(1);
		while (txtMenu.readNextScene())		// 读取子节点信息
		{
			t.addChild(menu = new MenuItem());
			menu.imgBackground = png.prepareNonDisposableImage(png_id, txtMenu.getIntArg(1));
			menu.rgbBase = CtrlRichTextBox.registerdColor[txtMenu.getIntArg(2)];
			menu.setText(txtMenu.readNextLine());
			menu.id = txtMenu.getIntArg(0);
		}

		// Recursion starts only after all child records of this node have been read, since each
		// nested call seeks to another scene.
		for (int i = -1; null != (menu = (MenuItem)t.getChildByIndex(++i));)
			loadTree(menu.id, menu, txtMenu, png_id);
	}

	// 是否处于根菜单
	public boolean isRoot()
	{
		return nAction == MENU_IDLE && posTree.getParent() == null;
	}

	@Override
	public void OnPaint(Graphics g)
	{
		g.clearA(0);

		g.drawGradientHLine(0, 0, (int)width, 4, 0, 0xff000000);

		switch (nAction)
		{
		case MENU_IDLE:
			menuidle(g);
			break;
		case MENU_FI:
			menuFI(g); // 淡入
			break;
		case MENU_FO:
			menuFO(g); // 淡出
			break;
		case MENU_CHANGE:
			menuchange(g);
			break;
		case MENU_SET:
			loadInfo(nParam);
			doAction(MENU_IDLE, 0);
			break;
		case MENU_SET_IDLE:
			doAction(MENU_IDLE, 0);
			break;
		};

		// Any state other than idle requests another frame, so animations and deferred actions run
		// without further input.
		if (nAction != MENU_IDLE)
			invalidate();
	}

	void menuidle(Graphics g)
	{
		nStep++;
	}

	/**
	 * @param bFadeIn 是否是渐入动画（渐出动画是渐入动画的逆）
	 * @return 渐入/渐出动画是否仍在进行
	 */
	boolean step(Graphics g, boolean bFadeIn)
	{
		long tNow = SystemClock.uptimeMillis();
		if (nStep == 0)
			tOld = tNow;

		float ratio = 0, nCount = 0;
		for (CtrlWMButton obj = (CtrlWMButton)child; obj != null; obj = (CtrlWMButton)obj.getNext())
		{
			nCount++;
			ratio = obj.step(tNow - tOld);
		}

		// Layer alpha runs from 255/nCount up to 255 when fading in, and back down when fading
		// out. With 4 buttons, a fade-in starts at 63 and is at 159 halfway (ratio 0.5).
		if (bFadeIn)
			g.setAlpha((int)(255 / nCount + (255 - 255 / nCount) * ratio));
		else
			g.setAlpha((int)(255 - (255 - 255 / nCount) * ratio));
		nStep ++;
		// The caller stops at the first frame at or beyond MOTION_TIME, by which time every button
		// has reached its end rectangle.
		return (tNow - tOld < MOTION_TIME);
	}

	void menuFI(Graphics g)
	{
		if (!step(g, true))
		{
			g.setAlpha(255);
			doAction(MENU_IDLE, 0);
		}
	}

	void menuFO(Graphics g)
	{
		// Before the first step, each button is set to grow from its cell to the full menu area.
		if (nStep == 0)
		{
			for (CtrlWMButton obj = (CtrlWMButton)child; obj != null; obj = (CtrlWMButton)obj.getNext())
				obj.setRect(false, 0, 0, width, height);
		}
		if (!step(g, false))
		{
			// A positive target loads the new level and starts its fade-in in the same frame.
			if (nParam > 0)
			{
				loadInfo(nParam);
				doAction(MENU_FI, 0);
				menuFI(g);
			}
			else
				doAction(MENU_IDLE, 0);
		}
	}

	void menuchange(Graphics g)
	{
		// The handler can veto the change. The state then passes through MENU_SET_IDLE, so idle is
		// entered on the following frame.
		if (Handler != null
				&& !Handler.onPreOpen(this, nParam))
		{
			doAction(MENU_SET_IDLE, 0); // 下级菜单切换请求被取消
			return;
		}

		// 如果同ID，不需要切换，直接退出狀態
		if (KEY_SCENE > 0 && KEY_SCENE == nParam)
			doAction(MENU_IDLE, 0);
		else if (MOTION_TIME == 0)
		{
			loadInfo(nParam);
			doAction(MENU_IDLE, 0);
		}
		else // 动画切换
			doAction(MENU_FO, nParam);
	}

	void doAction(int mStat, int nParam1)
	{
		// Resetting nStep makes the next step call restart the animation clock.
		nStep = 0;
		nAction = mStat;
		nParam = nParam1;
		switch (nAction)
		{
		case MENU_CHANGE: // 按键响应引起
			mGameView.playEffect(R.raw.fx_click);
			break;
		case MENU_RETURN:
			if (posTree.getParent() == null)
			{
				doAction(MENU_IDLE, 0);
				return;
			}
			nAction = MENU_FO;
			nParam = posTree.getParent() != null ? posTree.getParent().id : 1000;
			break;
		case MENU_IDLE:
			setEnable(true);
			break;
		}
		invalidate();
	}

	public void updateInfo()
	{
		for (CtrlWMButton c = (CtrlWMButton)child; c != null; c = (CtrlWMButton)c.getNext())
		{
            // Hints are cleared first, so only conditions that still hold leave a message.
            c.strHelp = null;   // update strHelp here

            // Multiplying a count by 10 or 100 in the cases below makes any nonzero value show the
            // "!" badge instead of a digit.
            switch (c.id) {
            case 1010:
                c.nSelect = CtrlStatButton.CheckGeneral()
                        + NationInfo.queryJob();
                break;
            case 1011:
                c.strTitle = getText(c.id) + "(" + NationInfo.nGen + ")";
                break;
            case 1012:
                c.nSelect = CtrlStatButton.CheckGeneral() * 10;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_not_enough_general);
                break;
            case 1013:
                c.nSelect = NationInfo.queryJob() * 10;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_not_assigned);
                break;
            case 1020:
                c.nSelect = CtrlStatButton.CheckPeople();
                // Land and wasted-land problems add at most 1 to the people count.
                c.nSelect += Math.min(1,
                        CtrlStatButton.CheckLand() + NationInfo.queryWasted());
                break;
            case 1022:
                c.nSelect = NationInfo.queryWasted() * 100 + CtrlStatButton.CheckLand() * 100;
                if (c.nSelect > 0) {
                    if (NationInfo.queryWasted() > 0)
                        c.strHelp = MS4.getString(R.string.wm_wasteland);
                    else
                        c.strHelp = MS4.getString(R.string.wm_not_enough_castle);
                }
                break;
            case 1024:
                c.nSelect = NationInfo.nLoyalty < 80 ? 100 : 0;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_low_loyalty);
                break;
            case 1030:
                c.nSelect = CtrlStatButton.CheckArmy() + NationInfo.queryUnassigned();
                break;
            case 1032:
                c.nSelect = NationInfo.queryArmy() * 100;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_not_enough_army);
                break;
            case 1034:
                c.nSelect = NationInfo.queryUnassigned() * 100;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_reserved_army);
                break;
            case 1036:
                c.nSelect = NationInfo.queryMorale() * 100;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_low_morale);
                break;
            case 1040:
            case 1045:
                c.rgbBase = NationInfo.bWar ? 0xff0000 : 0;
                break;
            case 1050:
                c.nSelect = NationInfo.queryFreeSpy();
                break;
            case 1054:
                c.rgbBase = NationInfo.bWar ? 0xff0000 : 0;
                break;
            case 1055:
                c.strTitle = getText(c.id) + "(" + ArmActivity.nAchievement_Unlocked + ")";
                break;
            case 1057:
                c.strTitle = getText(c.id) + "(" + NationInfo.nSpy + ")";
                c.nSelect = NationInfo.queryFreeSpy() * 100;
                if (c.nSelect > 0)
                    c.strHelp = MS4.getString(R.string.wm_free_spy);
                break;
            case 1060:
                c.rgbBase = NationInfo.nNewMail > 0 ? 0xff0000 : 0;
                break;
            case 1061:
                c.strTitle = getText(c.id) + "(" + NationInfo.nAlly + ")";
                break;
            case 1062:
                c.strTitle = getText(c.id) + "(" + NationInfo.nTotalMail + ")";
                c.nSelect = NationInfo.nNewMail;
                break;
            default:
                break;
            }
        }

	}

	String getText(int key)
	{
		MenuItem item = (MenuItem)Tree.seekChildByID(key);
		return item != null ? item.strTitle : "";
	}

	void loadInfo(int id)
	{
		// posTree and KEY_SCENE track the node now shown; the old buttons are discarded before the
		// new grid is built.
		posTree = (MenuItem)Tree.seekChildByID(id);
		KEY_SCENE = id;
		removeChildren();

		final int nCols = (int)posTree.width;
		final int nRows = (int)posTree.height;
		int col = 0, row = 0;
		MenuItem menu;
		for (int i = -1; null != (menu = (MenuItem)posTree.getChildByIndex(++i));)
		{
			CtrlWMButton btn = new CtrlWMButton(menu.imgBackground, menu.strTitle);
			addChild(btn);
			btn.setID(menu.id);
			btn.rgbBase = menu.rgbBase;
			btn.setButtonStyle(fSubStyle);
			btn.MOTION_TIME = MOTION_TIME;
			btn.registerClickHandler(defaultClickHandler);

			// Buttons fill a row-major grid of nCols columns and nRows rows with MENU_MARGIN gaps. A width
			// of 405 with nCols = 4 gives cells 95 wide at x 5, 105, 205 and 305.
			btn.setBounds(0, 0, (width - MENU_MARGIN) / nCols - MENU_MARGIN,
					(height - MENU_MARGIN) / nRows - MENU_MARGIN);
			btn.align(MENU_MARGIN + (width - MENU_MARGIN) * col / nCols,
					MENU_MARGIN + (height - MENU_MARGIN) * row / nRows,
					20);
			// Each button will grow from the full menu area into its cell. Because setRect leaves
			// the bounds alone, a load with no fade-in shows the buttons in their cells at once.
			btn.setRect(true, 0, 0, width, height);

			if (++col == nCols)
			{
				col = 0;
				row++;
			}
		}
		updateInfo();

		// onPostOpen runs after the badges are filled in.
		if (Handler != null)
			Handler.onPostOpen(this, id);
	}

	@Override
	protected boolean pointerPressed(int x, int y)
	{
		// At the root this only re-enters idle.
		doAction(MENU_RETURN, 0); // 点击菜单空白处返回上级
		return false;
	}

	@Override
	protected boolean pointerDragged(int x, int y)
	{
		return false;
	}

	@Override
	protected boolean pointerReleased(int x, int y)
	{
		return true;
	}

}
