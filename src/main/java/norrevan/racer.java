package norrevan;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class racer extends MIDlet implements CommandListener, Runnable {
	protected void destroyApp(boolean arg0) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	//此处变量定义区
	MenuStrings options = new MenuStrings();
	public static MIDlet instance;
	protected Command okCommand;
	protected Command backCommand;
	public static byte gameMode = 0;
	public static byte menuMode = 0;
	public static byte selectedLevel = 0;//选择的关卡
	public static byte grandPrixTrack = 0;
	public static byte selectedCar = 0;

	public static boolean savedRace;

	public void commandAction(Command arg0, Displayable arg1) {

	}
	protected void pauseApp() {
		notifyPaused();
	}
	public racer() {
		instance = this;
	}
	private int runScreen(BaseScreen scr) {
		//开始就先运行
		Display.getDisplay(this).setCurrent(scr);
		// This blocks the loop thread until the screen finishes.
		scr.run();
		//运行完毕后就先释放资源
		Display.getDisplay(this).setCurrent(null);
		int ret = scr.getChoice();
		scr.release();
		scr = null;
		System.gc();
		return ret;
	}
	// startApp runs again when the MIDlet resumes from a pause; the game loop starts only once.
	private boolean started;
	protected void startApp() {
		if (!started) {
			started = true;
			(new Thread(this)).start();
		}

	}
	
	//实现Runnable接口
	public void run() {
		//此处变量定义区
		int state = 0;
		boolean looping = true;
		GameOptions gOptions = new GameOptions();
		// savedRace keeps the saved-race flag read with the options at start, and goes back into
		// them after each game and on exit.
		savedRace = GameOptions.hasSavedRace();
		
		ResourceLoader res = new ResourceLoader();
		res.loadResources("menu-res-head.bin", "menu-res.bin");
        Assets.load(res);
        res.clear();
		while (looping) {
			switch (state) {
			//开场画面
			case 0:
				runScreen(new TitleScreen(gOptions, res));
				state = 2;//进入菜单
				break;
			case 1:
				int result = runScreen(new RacerGame(gOptions, res));
				// menuMode 3 is only set by state 4 before a game and is turned back into 1 here.
				if (menuMode == 3) {
					menuMode = 1;
				}
				// menuMode 2 forces grandPrixTrack to 4, so one win ends the run.
				if (menuMode == 2) {
					grandPrixTrack = 4;
				}
				if (result == 2) {//通过游戏
					state = 4;
					grandPrixTrack++;
					// A fifth win caps grandPrixTrack back at 4 and goes through state 7 to state 6.
					if (grandPrixTrack == 5) {//全部通关
						grandPrixTrack = 4;
						state = 7;
					}
				}
	            if (result == 1) {
	            	state = 6;
	            }
	            if (result == 0) {
	            	state = 2;
	            }
	            GameOptions.setSavedRace(savedRace);
				break;
			//主菜单
			case 2:		
				int ret = runScreen(new MenuScreen(res));
				state = 4;
				if (ret == 3) {
					menuMode = 0;
				}
				if (ret == 4) {
					menuMode = 2;
				}
				if (ret == 6) {
					menuMode = 1;
					selectedLevel = 0;
					grandPrixTrack = 0;
				}
				if (ret == 0) {
					state = 3;
				}
				if (ret == 1) {
					looping = false;//退出
				}
				if (ret == 5) {
					state = 5;
				}
				if (ret == 2) {
					state = 0;//启动画面
				}
				break;
			case 3:
				runScreen(new RaceMenu(res));
				state = 2;
				break;
			case 4:
				int result1 = runScreen(new RaceScreen(res));
				// 低两位为下一状态，其余位为视图状态和关卡
				state = result1 & 3;
				if (state == 3) {
					state = 6;
				}
				if (state == 0) {
					state = 1;
					menuMode = 3;
				}
			    selectedCar = (byte)((result1 & 0x0C) >> 2);
			    selectedLevel = (byte)((result1 & 0x70) >> 4);
				break;
			case 5:
				runScreen(new MessageScreen(res));
				state = 2;
				break;
			case 6:
				runScreen(new RacerScreen(menuMode, selectedLevel, res));
				state = 2;
				break;
			case 7://全部通关
				state = 6;
				break;
			default:
				break;
			}
			System.gc();
		}
		Assets.unload();
		Light.setLightOff();
		GameOptions.setSavedRace(savedRace);
		gOptions.saveOptions();
		destroyApp(true);
	}

}//end of class racer
