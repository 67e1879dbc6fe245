/*
 * Shows the title menu and two text overlays, help and about, using a screen base class.
 * keyPressed changes the shared state (selected, the two showing flags and scrollY), and paint
 * draws from that state. The continue entry, at index -1, is offered only while the midlet's saved
 * game exists. Choosing an entry does one of four things: it hands off by setting nextScreen and
 * calling finish, toggles sound, opens an overlay, or exits.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen
{
	// -1 = continue, 0 = new game, 1 = sound, 2 = help, 3 = about, 4 = exit
	public static int    selected = 0; 
	/**
	 * Starts at 0 and becomes 8 the first time paint sees a saved game; nothing here resets it, so
	 * the menu layout stays shifted afterwards.
	 */
	int menuGap = 0; 
	Font              font;
	int menuTop = 20;
	boolean showingHelp = false;
	boolean showingAbout = false;
	String[] helpLines = {
			"控制：", 
			"键4,6 - 左右走", 
			"键2,8 - 上下走", 
			"键1,3,7,9 - 斜走", 
			"键5 - 掏枪射击", 
			"键0 - 掏枪或收枪", 
			"键# - 显示地图", 
			"按方向键控制移动方向。", 
			"任务列表：", 
			"目前的任务用问号表示。", 
			"你无法进入锁定的任务。", 
			"“V”表示你完成了任务,", 
			"但没给人留下什么印象。", 
			"如果任务名称之前有一", 
			"个星号，你将提高自己", 
			"的声誉。在任何一个任", 
			"务中你都能获得更高的", 
			"声誉。最高的等级是", 
			"“英雄”。", 
			"如果你不幸被击中的话，", 
			"地图会闪烁红光。", 
			"如果准心为红色，", 
			"那么就会是致命一击。", 
			"在死亡模式中尽可能地", 
			"多得分数。"
	};
	String[] aboutLines = {
			"关于", 
			"", 
			"示例软件公司", 
			"客服电话：", 
			"010-00000000", 
			"客服邮箱：", 
			"support@", 
			"company.example"};
	public MainMenu()
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

		try
		{
			// If the image fails to load, the exception is swallowed and background keeps its
			// prior value; paint skips drawing it when it is null.
			super.background = Image.createImage("/titlescreen.png");
		}
		catch (Exception e)
		{
		}
	}

	
	// draws the red arrows on both sides of a menu entry
	private static void drawCursor(Graphics g, int x, int y)
	{
		// With the x of 40 that paint passes, the left block fills columns 28 to 33 with heights
		// 11 down to 1, a triangle pointing right at the entry; the right block mirrors it at
		// columns 91 to 96, pointing left.
		x = x - 1;
		y = y + 3;
		g.setColor(0xff0000);
		g.fillRect(x - 8 - 3, y - 3, 1, 11); 
		g.fillRect(x - 8 - 2, y - 2, 1, 9); 
		g.fillRect(x - 8 - 1, y - 1, 1, 7); 
		g.fillRect(x - 8, y, 1, 5); 
		g.fillRect(x - 8 + 1, y + 1, 1, 3); 
		g.fillRect(x - 8 + 2, y + 2, 1, 1); 

		g.fillRect(x + 8 + 47 - 3, y + 3, 1, 1); 
		g.fillRect(x + 8 + 47 - 2, y + 2, 1, 3); 
		g.fillRect(x + 8 + 47 - 1, y + 1, 1, 5); 
		g.fillRect(x + 8 + 47, y, 1, 7); 
		g.fillRect(x + 8 + 47 + 1, y - 1, 1, 9); 
		g.fillRect(x + 8 + 47 + 2, y - 2, 1, 11); 
	}
	/**
	 * Vertical offset of the help text, kept between -264 and 6 in steps of 15; since 6 - 18*15 =
	 * -264, eighteen down presses reach the bottom.
	 */
	int scrollY = 6;
	protected final void keyPressed(int keyCode)
	{
		
		System.out.println("key code:"+keyCode);
		// The flag is set true at the end of paint's menu branch, so keys pressed before such a
		// paint are dropped.
		if (!super.midlet.inputEnabled) 
		{
			return;
		}
		switch (keyCode)
		{
		    case -5:
		    case -6:
		    case KEY_NUM5:
				if (selected == -1)
				{
					// The background image is released before finish; nextScreen is 2 for continue
					// and 1 for a new game.
					super.background = null;
					super.nextScreen = 2;
					finish();
				}
				else if (selected == 0)
				{
					super.background = null;
					super.nextScreen = 1;
					finish();
				}
				else if (selected == 1)
				{
					if (soundState==0)
					{
        				soundState=1;
						// settings[1] flips between 0 and 1 by increment then mod 2, and is saved
						// before playback changes; soundState decides between play and stop.
						settings[1]++;
						settings[1] %=2;
						MusicPlayer.setSoundEnabled(settings[1]==1);
						saveSettings();

						if(soundState==1)MusicPlayer.play();
        			}
        			else
        			{
        				soundState=0;
        				
						settings[1]++;
						settings[1] %=2;
						MusicPlayer.setSoundEnabled(settings[1]==1);
						saveSettings();
						
        				MusicPlayer.stop();
        			}
        			repaint();
				}
				else if (selected == 2)
				{
					showingHelp = true;
				}
				else if(selected ==3 ){
					showingAbout = true;
				}
				else if (selected == 4)
				{
					MusicPlayer.stop();
					super.midlet.exit();
				}
				break;
		    case -1:
		    case KEY_NUM2:
				// While help is open, the up and down keys scroll the text instead of moving the
				// selection.
				if (showingHelp){
					scrollY+=15;
					if(scrollY>=6)
						scrollY=6;
				}
				else{
					selected--;
					// Moving up wraps to 4 unless -1 is allowed. With a saved game, 0 becomes -1,
					// and -1 becomes -2, which then wraps; with no save, 0 goes straight to 4.
					if ((selected < 0) && (!super.midlet.savedGame.exists() || (selected < -1)))
					{
						selected = 4;
					}
				}
				repaint();
				break;
		    case -2:
		    case KEY_NUM8:
				if (showingHelp){
					scrollY-=15;
					if(scrollY<=-264)
						scrollY=-264;
				}
				else{
					selected++;
					if (selected > 4)
					{
						// Wrapping down lands on continue only while a saved game exists.
						selected = super.midlet.savedGame.exists() ? -1 : 0;
					}
				}
				repaint();
				break;
		    case -7:
		    	showingHelp= false;
		    	showingAbout = false;
				break;
		}
		// serviceRepaints makes the pending paint finish before keyPressed returns.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(showingHelp){
			// Help text is clipped to rows 6 to 110; each line sits 15 pixels below the one
			// before, and the first line is at row 8 when scrolled to the top.
			g.setClip( 0, 6, screenWidth, 105);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xffffff);
			for(int i=0;i<helpLines.length;i++){
				g.drawString(helpLines[i], 1, 2+scrollY+i*15, Graphics.TOP | Graphics.LEFT);
			}
			
			// Once the full clip is restored, the up arrow shows when scrollY is below 0 and the
			// down arrow while scrollY is above -250.
			g.setClip(0, 0, screenWidth, screenHeight);
			// scroll indicators
			if(scrollY<0){
				g.fillRect(64, 1, 1, 1);
				g.fillRect(63, 2, 3, 1);	
				g.fillRect(62, 3, 5, 1);
				g.fillRect(61, 4, 7, 1);
			}
			if(scrollY>-250){
				g.fillRect(61, 112, 7, 1);
				g.fillRect(62, 113, 5, 1);
				g.fillRect(63, 114, 3, 1);
				g.fillRect(64, 115, 1, 1);
			}
			g.setColor( 0xe9ffe9);
			g.drawString("返回",screenWidth-1, screenHeight-1 , Graphics.BOTTOM | Graphics.RIGHT);
			
			return;
		}
		if(showingAbout){
			g.setColor(0xffffff);
			for(int i=0;i<aboutLines.length;i++){
				g.drawString(aboutLines[i], 1, 2+i*14, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor( 0xe9ffe9);
			g.drawString("返回", screenWidth-1, screenHeight-1 , Graphics.BOTTOM | Graphics.RIGHT);
			return;

		}else{
			if (background != null)
			{
				g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			}

			if (super.midlet.savedGame.exists())
			{
				// With a save, six boxes are drawn starting from index -1, and continue's text
				// sits at menuTop + menuGap - 15, e.g. 20 + 8 - 15 = 13; each box top is one pixel
				// above its text row.
				menuGap = 15 - 7;
				for (int i = -1; i < 5; i++)
				{
					int y = menuTop - 1 + menuGap + i * 15;
					g.setColor(0x0080ff);
					g.fillRoundRect( screenWidth/2-30, y, 56, 15,10,10);
					g.setColor(202,170,50);
					g.drawRoundRect( screenWidth/2-30, y, 56, 15,10,10);
				}
				g.setColor(0xffffff);
				g.drawString("继续游戏", screenWidth / 2,  menuTop + menuGap - 15, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				for (int i = 0; i < 5; i++)
				{
					int y = menuTop - 1 + menuGap + i * 15;
					g.setColor(0x0080ff);
					g.fillRoundRect( screenWidth/2-30, y, 60, 15,10,10);
					g.setColor(202,170,50);
					g.drawRoundRect( screenWidth/2-30, y, 60, 15,10,10);
				}
			}
			g.setColor(0xffffff);
			g.drawString("新游戏", screenWidth / 2, menuTop + menuGap, Graphics.TOP | Graphics.HCENTER);
			g.drawString( soundState == 1 ? "声音:开" : "声音:关", screenWidth / 2, menuTop + 15 + menuGap, Graphics.TOP | Graphics.HCENTER);
			g.drawString("帮助", screenWidth / 2, menuTop + 30 + menuGap, Graphics.TOP | Graphics.HCENTER);
			g.drawString("关于", screenWidth / 2, menuTop + 45 + menuGap, Graphics.TOP | Graphics.HCENTER);
			g.drawString("退出", screenWidth / 2 , menuTop + 60 + menuGap, Graphics.TOP | Graphics.HCENTER);
			g.setColor(230,230,0);
			g.fillRect(1,124, 7, 1);
			g.fillRect(2,125, 5, 1);
			g.fillRect(3,126, 3, 1);
			g.fillRect(4, 127, 1, 1);
			// Cursor y follows the text rows: entry k is drawn at menuTop + menuGap + 1 + 15k.
			switch (selected)
			{
			    case -1:
           		    if (super.midlet.savedGame.exists())
        		    {
           			    drawCursor(g,  40,  menuTop + menuGap +1 -15);
        		    }
        		    else 
        		    {
        		    	// If the save is gone while continue is selected, the selection falls back
        		    	// to new game.
        		    	selected =0;
        			    drawCursor(g, 40, menuTop + menuGap +1);
        		    }
           		     break ;
				case 0:
					drawCursor(g,  40, menuTop + menuGap +1);
					break;
				case 1:
					drawCursor(g,  40, menuTop + menuGap + 1 + 15);
					break;
				case 2:
					drawCursor(g,  40, menuTop + menuGap + 1 + 15 * 2); 
					break;
				case 3:
					drawCursor(g,  40, menuTop + menuGap + 1 + 15 * 3); 
					break;
				case 4:
					drawCursor(g,  40, menuTop + menuGap + 1 + 15 * 4);
					break;
				case 5:
					drawCursor(g,  40, menuTop + menuGap + 1 + 15 * 5);
					break;
			}
		}
		super.midlet.inputEnabled = true;
	}
}
