/*
 * Runs the game's front-end menu as a state machine held in state2, with title, scrolling main
 * menu, save-slot choice, role choice, text, volume, link-confirm and exit screens. Touch input
 * arrives through move and key input through update. Both change the state or a selection
 * (selectedIndex, selectedRole, roleChoice) and hand menu actions to a loaded script. The script
 * calls back through onEvent to read the selection, set the entry count or switch screens. paint
 * draws the panel for state2 and, during a slide, the one in previousState, advancing the slide
 * each frame; release finishes the main-menu sprite's turn animation, and clearScene drops the
 * menu's resources when a game starts.
 */
package game.battle;

import app.net.ScriptEngine;
import app.net.ScriptListener;

import com.basic.BeginMidlet;
import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.GameUtil;
import com.basic.SpriteCache;
import com.basic.Sprite;
import com.basic.Widget;
import com.tencent.webnet.WebNetInterface;

public final class MenuScreen extends Widget implements ScriptListener
{
	/**
	 * Name of the script loaded by the constructor and lazily by move and update; it must be set
	 * before a MenuScreen is built, because the constructor loads and runs it at once.
	 */
	public static String scriptName;
	/**
	 * Frames drawn on the title screen: paint increments it, the title accepts input only once it
	 * passes 6, and loadMainMenu resets it.
	 */
	private int elapsed = 0;
	private Sprite menuSprite;
	/**
	 * Main-menu entry index, wrapped within 0..menuCount-1 by input and pushed to the script by
	 * getSelect; release also uses it as the menu sprite sequence to rest on.
	 */
	private byte selectedIndex;
	/**
	 * True while the main-menu sprite plays its turn animation; release clears it, and move and
	 * update ignore all input until then.
	 */
	private boolean moving;
	private boolean movingLeft;
	/**
	 * While true, paint shifts scrollOffset each frame: with slideIn true it adds slideStep
	 * towards 0 (used when going back to state 2), with slideIn false it subtracts towards
	 * -screenWidth (used when entering a new screen).
	 */
	private boolean sliding;
	private boolean slideIn;
	/**
	 * State whose panel is still drawn during a slide, so the old and new panels both appear;
	 * paint sets it back to 0 when the slide ends.
	 */
	private byte previousState;
	/**
	 * Slide position between -screenWidth and 0; sliding panels add scrollOffset + screenWidth to
	 * their x.
	 */
	private short scrollOffset;
	private ScriptEngine script;
	/**
	 * Save-slot row on the slot screen, 0 to 2; it is copied into BattleScene.saveSlot and passed
	 * to loadRecord.
	 */
	private byte selectedRole;
	private String moreUrl;
	private String exitUrl;
	/**
	 * Grows by 10 each painted frame of a slide, so each slide speeds up as it goes.
	 */
	private byte slideStep;
	private short panelWidth = 201;
	private short panelHeight = 230;
	private String textContent;
	private Sprite[] roleSprites;
	private short[] roleSpriteX;
	private short[] roleSpriteY;
	private javax.microedition.graphics.Image selectFrame;
	/**
	 * Index into roleTexts and roleSprites on the role screen; loadRoleData resets it to 0.
	 */
	private byte roleChoice;
	/**
	 * One row per role: a name, a description, and a digit that is parsed into
	 * BattleScene.difficulty on confirm.
	 */
	private String[][] roleTexts;
	private static boolean stateChanged;
	private int tick;
	/**
	 * Current screen: 1 title, 2 main menu, 3 slot choice, 4 text, 5 exit, 6 link confirm, 7
	 * prompt, 8 volume, 9 role choice. clearScene sets it to 0, which no case in move or update
	 * handles.
	 */
	private byte state2;
	/**
	 * Number of main-menu entries, set by the script through setMenuNum and reset to 0 by
	 * loadMainMenu; the wrap-around in states 2 uses it as the bound.
	 */
	private short menuCount;

	/**
	 * Loads the script with this screen as its listener, so the script's host calls arrive at
	 * onEvent, and then runs the script's init function.
	 */
	public MenuScreen(int width, int height)
	{
		super(width, height);
		// Load the script if not loaded yet
		if(script == null)
		{
			script = SpriteCache.loadScript(scriptName, this);
		}
		// Call init in a script
		script.callFunctionByName("init");
	}

	/**
	 * Draws an outer bordered box at x = panelRight, y 0, panelLeft wide and panelTop tall. It
	 * then draws an inner box inset 4 px at each side, starting at y 28 and ending 4 px above the
	 * outer bottom. For the 201 by 230 panel at x 59, the inner box sits at (63, 28) and is 193
	 * wide and 198 tall.
	 */
	private static void drawPanel(int panelRight, int panelLeft, int panelTop)
	{
		GameMenu.drawBorderedPanel(panelRight, 0, panelLeft, panelTop, 0, 0x5A4021, (byte)5, 2000);
		GameMenu.drawBorderedPanel(panelRight + 4, 28, panelLeft - 8, panelTop - 32, 0, 0, (byte)3, 2000);
	}

	/**
	 * Builds the role texts, sprites, positions and frame image only on the first call after
	 * construction or clearScene. roleChoice is reset on every call, so the role screen always
	 * opens on the first role.
	 */
	private void loadRoleData() {
		if(roleTexts == null)
		{
		    roleTexts = new String[][] {
		            {"", "手持巨型重剑，只相信自己的力量，战斗的时候总是冲锋在第一线的角色。以力量成长为主，擅长近战。", "0"},
		            {"", "魔统士，放弃了力量，以远程游斗为主的职业，凭借着魔统快速而强大的攻击力，它成为了所有其他远程职业的噩梦。以敏捷成长为主，但体力单薄。", "1"},
		    };
		    roleSprites = new Sprite[roleTexts.length];
		    // One sprite per text row, each from the same sheet and set to the sequence equal to
		    // its index.
		    for (int i = 0; i < roleSprites.length; i++) {
		        roleSprites[i] = SpriteCache.getSprite("/roleSelect.sprite", "/roleSelect.png");
		        roleSprites[i].setSequence(i);
		    }
		    // X values are offsets from the panel's left edge; paint uses the y values as absolute
		    // screen positions.
		    roleSpriteX = new short[] {61, 141};
		    roleSpriteY = new short[] {94, 91};
		    selectFrame = SpriteCache.createSolidImage(157, 75, 119);
		}
		roleChoice = 0;
	}

	/**
	 * Runs when a game is launched from the slot screen or when the script sends clearMenu;
	 * afterwards every menu resource field is null and state2 is 0.
	 */
	private void clearScene()
	{
		// Notify the parent listener, which takes this screen off the stack, before its sprite goes
		super.listener.onPointer(super.index, 0, 0);
		// Allow garbage collection of stuff loaded for menu system
		script = null;
		menuSprite = null;
		state2 = 0;
		GameScreen.clearCache();
		SpriteCache.resetFrames();
		roleTexts = null;
		roleSprites = null;
		roleSpriteX = null;
		roleSpriteY = null;
		selectFrame = null;
	}

	/**
	 * Returns to the main menu with the first entry selected. The script reference is dropped
	 * here, so the next confirm in state 2 reloads scriptName through the lazy load in move or
	 * update.
	 */
	public final void loadMainMenu()
	{
		selectedIndex = 0;
		state2 = 2;
		script = null;
		menuCount = 0;
		menuSprite = SpriteCache.getSprite("/mainmenu.sprite", "/mainmenu.png");
		elapsed = 0;
	}

	/**
	 * Touch handler that tests the point against fixed hotspot rectangles (x, y, width, height)
	 * with GameUtil.isOverlapMixed. Touches are ignored while a slide or turn animation runs, so
	 * the state cannot change under it.
	 */
	@Override
	public final void move(float x, float y)
	{
		// If there is transition happening, ignore input
		if (sliding || moving)
		{
			return;
		}
		// Else, handle input according to current state
		switch (state2)
		{
		case 1:
			// Title screen: leave it once the prompt has been shown
			if (elapsed > 6 && GameUtil.isOverlapMixed(x, y, 103, 184, 108, 20))
			{
				state2 = 2;
				// Drops any key flags still pending, so update does not act on the same press in
				// state 2.
				Flags.flags = 0;
			}
			break;

		// Main menu: the left hotspot at x 45 moves back and the right one at x 214 moves forward,
		// both wrapping. The centre one hands the entry to the script, and the three side hotspots
		// match the icons paint draws at the right edge.
		case 2:
			// Main menu selection
			if (GameUtil.isOverlapMixed(x, y, 45, 176, 60, 30))
			{
				if (selectedIndex > 0)
				{
					selectedIndex--;
				}
				else
				{
					// Wraps backwards: with menuCount 4, index 0 becomes 3.
					selectedIndex = (byte) (menuCount - 1);
				}
				moving = true;
				// Marks the turn animation for release, which picks the sprite's last sequence
				// when movingLeft is true.
				movingLeft = true;
			}
			else if (GameUtil.isOverlapMixed(x, y, 214, 176, 60, 30))
			{
				if (selectedIndex < menuCount - 1)
				{
					selectedIndex++;
				}
				else
				{
					// Wraps forwards: with menuCount 4, index 3 becomes 0.
					selectedIndex = 0;
				}
				moving = true;
				movingLeft = false;
			}
			else if (GameUtil.isOverlapMixed(x, y, 110, 176, 100, 30))
			{
				// Load menu script if it could not be loaded before
				if(script == null)
					script = SpriteCache.loadScript(scriptName, this);
				// Let the script handle the selected entry
				script.callFunctionByName("main");
			}
			else if (GameUtil.isOverlapMixed(x, y, GameScreen.screenWidth - 46, (GameScreen.screenHeight >> 1) - 70, 40, 40))
			{
				// Upper side icon, start web window
				WebNetInterface.StartWeb(BeginMidlet.getContext(), 2);
			}
			else if (GameUtil.isOverlapMixed(x, y, GameScreen.screenWidth - 50, (GameScreen.screenHeight >> 1) - 25, 48, 48))
			{
				// Middle side icon, start web window
				WebNetInterface.StartWeb(BeginMidlet.getContext(), 1);
			}
			else if (GameUtil.isOverlapMixed(x, y, GameScreen.screenWidth - 46, (GameScreen.screenHeight >> 1) + 28, 40, 40))
			{
				// Lower side icon, start web window
				WebNetInterface.StartWeb(BeginMidlet.getContext(), 3);
			}
			break;

		// Slot screen with two modes. While the choice list is open, taps go to its hotspots, and
		// either the left button at (63, 201) or GameMenu.confirmed runs the focused action.
		// Otherwise taps pick a slot row.
		case 3:
			if(GameMenu.choiceListOpen)
			{
				GameMenu.selectHotspot(x, y);
				if (GameUtil.isOverlapMixed(x, y, 63, 201, 40, 25) || GameMenu.confirmed)
				{
					// Execute the focused action
					if(GameMenu.actionType == 0)
					{
						// Launch game
						GameScreen.mapScreen.loadRecord(selectedRole);
						// Allow garbage collection of stuff loaded for menu system
						clearScene();
					}
					// Action 1 starts a new game in this slot by moving to role choice; action 0
					// above loads the saved record instead.
					if(GameMenu.actionType == 1)
					{
						// Go to role select
						state2 = 9;
						loadRoleData();
					}
					// Runs after either action, which is how the dialog is left.
					GameMenu.setItems(null, null, null);
				}
				else if (GameUtil.isOverlapMixed(x, y, 220, 201, 40, 25))
				{
					// Return from the dialog
					GameMenu.setItems(null, null, null);
				}
			}
			else
			{
				// No dialog, select an entry
				int selected = 0;
				// Rows sit at y 35, 62 and 87, each 23 tall. Tapping a row selects it, and tapping
				// the row that is already selected sets selected so the check below treats it like
				// the confirm button. For example, with selectedRole 1, a tap at y 70 opens the
				// dialog.
				if (GameUtil.isOverlapMixed(x, y, 77, 35, 167, 23))
				{
					if (selectedRole == 0)
					{
						selected = 1;
					}
					else
					{
						// Select first entry
						selectedRole = 0;
					}
				}
				else if (GameUtil.isOverlapMixed(x, y, 77, 62, 167, 23))
				{
					if (selectedRole == 1)
					{
						selected = 1;
					}
					else
					{
						// Select second entry
						selectedRole = 1;
					}
				}
				else if (GameUtil.isOverlapMixed(x, y, 77, 87, 167, 23))
				{
					if (selectedRole == 2)
					{
						selected = 1;
					}
					else
					{
						// Select third entry
						selectedRole = 2;
					}
				}
				// Button clicked, open dialog
				if (GameUtil.isOverlapMixed(x, y, 63, 201, 40, 25) || 1 == selected)
				{
					// The slot is recorded before either branch, so both a new game and a load see
					// it.
					BattleScene.saveSlot = selectedRole;
					// No text for this entry: go straight to role select
					if (BattleScene.labels[selectedRole].equals(""))
					{
						// An empty label skips the dialog and goes straight to role choice.
						state2 = 9;
						loadRoleData();
					}
					else
					{
						GameMenu.setItems(new int[] {6, 7}, new short[] {49, 49}, new byte[] {21, 21});
					}
				}
				else if (GameUtil.isOverlapMixed(x, y, 220, 201, 40, 25))
				{
					// Return to the main menu
					previousState = state2;
					// Going back slides in with slideStep restarting at 10, and the slot panel is
					// still drawn as previousState while it leaves.
					state2 = 2;
					slideIn = true;
					sliding = true;
					slideStep = 10;
				}
			}
			break;

		// Volume taps: hitBoxes[1] raises the volume by 5 and hitBoxes[0] lowers it by 5, both
		// clamped to 0..100. For example, 95 + 5 gives 100, and another tap keeps it at 100. The
		// null check covers the case where GameMenu has no hit boxes yet.
		case 8:
			// Volume control
			if (GameMenu.hitBoxes != null && GameUtil.isOverlapMixed(x, y, GameMenu.hitBoxes[1].x, GameMenu.hitBoxes[1].y, GameMenu.hitBoxes[1].width, GameMenu.hitBoxes[1].height))
			{
				GameScreen.volume += 5;
				if (GameScreen.volume > 100)
				{
					GameScreen.volume = 100;
				}
				// Apply the music volume (0-100)
				GameScreen.setMusicVolume(GameScreen.volume);
			}
			else if (GameMenu.hitBoxes != null && GameUtil.isOverlapMixed(x, y, GameMenu.hitBoxes[0].x, GameMenu.hitBoxes[0].y, GameMenu.hitBoxes[0].width, GameMenu.hitBoxes[0].height))
			{
				GameScreen.volume -= 5;
				if (GameScreen.volume < 0)
				{
					GameScreen.volume = 0;
				}
				// Apply the music volume (0-100)
				GameScreen.setMusicVolume(GameScreen.volume);
			}
			break;

		// Role screen: two 60 by 60 role hotspots, plus confirm and back at the same button
		// positions as the slot screen.
		case 9:
			// Role selection
			if (GameUtil.isOverlapMixed(x, y, 88, 50, 60, 60))
			{
				roleChoice = 0;
			}
			else if (GameUtil.isOverlapMixed(x, y, 170, 50, 60, 60))
			{
				roleChoice = 1;
			}
			else if (GameUtil.isOverlapMixed(x, y, 63, 201, 40, 25))
			{
				// Takes the third string of the chosen role as the difficulty before the script's
				// newGame runs.
				BattleScene.difficulty = (byte) Integer.parseInt(roleTexts[roleChoice][2]);
				if(script == null)
					script = SpriteCache.loadScript(scriptName, this);
				script.callFunctionByName("newGame");
			}
			else if (GameUtil.isOverlapMixed(x, y, 220, 201, 40, 25))
			{
				// Back to the slot screen happens at once, with no slide.
				state2 = 3;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Script callback for each host function the script calls by name; arguments are popped from
	 * the engine and results pushed to it. Screen switches requested here set slideIn false, so
	 * scrollOffset moves towards -screenWidth and the new panel enters from the right.
	 */
	@Override
	public final void onEvent(ScriptEngine engine, String name)
	{
		if (name.equals("setMore"))
		{
			// The flag is popped before the URL. When the flag is true the URL waits for
			// confirmation on state 6; when it is false the URL is requested at once.
			boolean showDialog = engine.popBoolean();
			moreUrl = engine.popString();
			if(showDialog)
			{
				previousState = state2;
				state2 = 6;
				slideIn = false;
				sliding = true;
				slideStep = 10;
			}
			else
			{
				BeginMidlet.requestScript(moreUrl);
			}
		}
		else if (name.equals("getSelect"))
		{
			// Lets the script's main function read which main-menu entry was confirmed.
			engine.pushInt(selectedIndex);
		}
		else if (name.equals("clearMenu"))
		{
			clearScene();
		}
		else if (name.equals("setState"))
		{
			int newState = engine.popInt();
			previousState = state2;
			state2 = (byte) newState;
			slideIn = false;
			sliding = true;
			slideStep = 10;
		}
		else if (name.equals("getState"))
		{
			engine.pushInt(state2);
		}
		else if (name.equals("setMenuNum"))
		{
			// Sets the bound used by the main-menu wrap-around in move and update.
			menuCount = (short) engine.popInt();
		}
		else if (name.equals("setText"))
		{
			previousState = state2;
			state2 = 4;
			slideIn = false;
			sliding = true;
			slideStep = 10;
			// Stored for the state 4 text box drawn in paint.
			textContent = engine.popString();
		}
		else if (name.equals(""))
		{
			engine.pushBoolean(false);
		}
		else if (name.equals("setExitUrl"))
		{
			exitUrl = engine.popString();
		}
	}

	/**
	 * Nothing needs to happen when the screen is hidden.
	 */
	@Override
	public final void onHidden()
	{
	}

	/**
	 * Draws one frame. The title state draws only the background and a blinking prompt, and it
	 * clears both animation flags. Every other state draws the background, the three side icons
	 * and the menu sprite, then each panel whose state equals state2 or previousState, at
	 * slide-offset positions where the panel supports it.
	 */
	@Override
	public final void paint(javax.microedition.graphics.Graphics g)
	{
		// Reset per-frame flags
		stateChanged = false;
		GameScreen.pointerVisible = false;
		if (state2 == 1)
		{
			// Title screen
			sliding = false;
			moving = false;
			SpriteCache.drawFrame(0x9E, 0, 0, 0, 0, -1);
			elapsed++;
			// Blink the prompt after the first frames
			if (elapsed > 2)
			{
				// Blinks the prompt: it is hidden when elapsed % 10 is 0 or 1 (frames 10, 11, 20,
				// 21 and so on) and shown on frames 3 to 9 and 12 to 19.
				if (elapsed % 10 > 1)
				{
					SpriteCache.addText("", GameScreen.screenWidth/2, GameScreen.screenHeight - 35, 6, 0xFFFFFF, 2000);
				}
			}
		}
		else
		{
			// Draw the menu buttons
			SpriteCache.drawFrame(0x9E, 0, 0, 0, 0, -1);
			// These icon positions match the side hotspots tested in move.
			SpriteCache.drawFrame(0xF8, GameScreen.screenWidth - 50, (GameScreen.screenHeight >> 1) - 25, 0, 0, 2000);
			SpriteCache.drawFrame(0xF9, GameScreen.screenWidth - 46, (GameScreen.screenHeight >> 1) - 70, 0, 0, 2000);
			SpriteCache.drawFrame(0xFA, GameScreen.screenWidth - 46, (GameScreen.screenHeight >> 1) + 28, 0, 0, 2000);
			// Handle transition effect
			if (sliding)
			{
				// The step grows by 10 per frame, so the offset moves by 10, 30, 60, 100, 150,
				// 210, 280 and then 360 in total. With a screen width of 320, a slide out passes
				// -320 on the 8th frame and is clamped to -320. A slide in from -320 reaches 40 on
				// the 8th frame and is clamped to 0.
				scrollOffset += slideIn ? slideStep : -slideStep;
				slideStep += 10;
				if(slideIn)
				{
					if(scrollOffset >= 0)
					{
						scrollOffset = 0;
						sliding = false;
						// Clearing previousState stops the old panel from being drawn once the
						// slide ends.
						previousState = 0;
					}
				}
				else
				{
					// The strict comparison means an offset landing exactly on -screenWidth keeps
					// sliding one more frame before it is clamped.
					if(scrollOffset < -GameScreen.screenWidth)
					{
						scrollOffset = (short) -GameScreen.screenWidth;
						sliding = false;
						previousState = 0;
					}
				}
			}
			// update advances the sprite's animation; release checks its last frame to end a turn.
			menuSprite.drawWithAnchor(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 31);
			menuSprite.update();
			if (state2 == 3 || previousState == 3)
			{
				// Entry selection panel
				short offset = 0;
				// Centres the panel, giving 59 on a 320-wide screen. While sliding it adds
				// scrollOffset + screenWidth, so an entering panel starts at 379, off the right
				// edge, and settles at 59. A panel going back to the main menu drifts from 59 off
				// to the right.
				int left = (GameScreen.screenWidth - panelWidth) / 2;
				if (sliding)
				{
					left += scrollOffset + GameScreen.screenWidth;
				}
				// Draw a selection box with all options
				drawPanel(left, panelWidth, panelHeight);
				short top = 5;
				// Panel title
				SpriteCache.queueFrame(0x2C, (panelWidth >> 1) + left, top, 0, 0, 62, 21, 2, 0, 2000);
				int buttonWidth = panelWidth - 34;
				int x = left + 18;
				int y = 0;
				for (int i = 0; i < 3; i++)
				{
					// Row tops for a font line height of 16: 36, 58 and 80.
					y = 36 + i * (GameScreen.fontLineHeight + 6);
					int foreColor;
					int backColor;
					// The selected slot gets the bright pair of colours, and the others get the
					// dim pair.
					if(selectedRole == i)
					{
						foreColor = 0xFFBA43;
						backColor = 0xFFDFBD;
					}
					else
					{
						foreColor = 0xCF8535;
						backColor = 0x80705F;
					}
					// Option box
					GameMenu.drawBorderedPanel(x, y, buttonWidth, GameScreen.fontLineHeight + 3, foreColor, foreColor, (byte)2, 2000);
					GameMenu.drawTextShadow(String.valueOf(i + 1), (buttonWidth >> 1) + x, y + 2, 0x553716, backColor, 2, 2000);
				}
				// Summary below the options
				y += GameScreen.fontLineHeight + 10;
				// With line height 16, the summary box starts at y 80 + 26 = 106 and is 230 - 106
				// - 29 = 95 tall; offset is always 0 here.
				int h = panelHeight - (y + offset) - 29;
				// Background box
				GameMenu.drawBorderedPanel(x, y, buttonWidth, h, 0x4A4A4A, 0, (byte)2, 2000);
				if (BattleScene.labels[selectedRole].equals(""))
				{
					// No text for this entry
					SpriteCache.addText("", x + (buttonWidth >> 1), (h >> 1) + y - 10, 2, 0xFFDFBD, 2000);
				}
				else
				{
					// Draw text string
					GameUtil.drawTextSimple(BattleScene.labels[selectedRole], x + 20, y + 8, buttonWidth - 40, h - 16, 0xFFDFBD, 2000);
				}
				// Places the choice list at the top of the row below the selected slot, for
				// example y 58 for slot 0 with line height 16.
				GameMenu.drawChoiceList((selectedRole + 1) * (GameScreen.fontLineHeight + 6) + 36, 77, 2000);
				SpriteCache.queueFrame(0x51, left + 10, panelHeight + offset - 8, 0, 0, 19, 15, 4, 0, 2000);
				SpriteCache.queueFrame(0x51, panelWidth + left - 10, panelHeight + offset - 8, 0, 15, 19, 15, 5, 0, 2000);
			}
			else if (state2 == 9 || previousState == 9)
			{
				// Role selection
				if(GameScreen.isScreenShown((Object) GameScreen.gameMenu))
				{
					return;
				}
				int width = panelWidth;
				int height = panelHeight;
				int left = (GameScreen.screenWidth - width) / 2;
				drawPanel(left, width, height);
				short top = 5;
				// Panel title
				SpriteCache.queueFrame(0x2C, (width >> 1) + left, top, 0, 21, 62, 21, 2, 0, 2000);
				int h = 82;
				int t = 31;
				top += t;
				int foreColor = 0x4A4A4A;
				int backColor = 0;
				// Image box
				GameMenu.drawBorderedPanel(left + 18, top, width - 34, h, foreColor, backColor, (byte)2, 2000);
				// Horizontal centre of the panel's inner area, left + 101; for example 160 when
				// left is 59.
				int x = left + 18 + ((width - 34) >> 1);
				SpriteCache.drawFrame(0x45, x, 37, 2, 0, 2000);
				SpriteCache.addImage(selectFrame, x, 37, 2, 0x7D5);
				// Only the chosen role's sprite has update called, and it is drawn on layer 2010
				// above the others.
				for (int i = 0; i < roleSprites.length; i++) {
				    int pal = 2000;
				    if (i == roleChoice) {
				        // The chosen role is animated and drawn on a higher layer
				        pal = 2010;
				        roleSprites[roleChoice].update();
				    }
				    roleSprites[i].drawAt(roleSpriteX[i] + left, roleSpriteY[i] + 0, pal);
				}
				// Role name
				SpriteCache.drawFrame(0x38, x, 112, 6, 0, 2000);
				SpriteCache.addText(roleTexts[roleChoice][0], x, 110, 6, 0xFFDFBD, 2010);
				top = 121;
				h = 85;
				foreColor = 0xCF8535;
				GameMenu.drawBorderedPanel(left + 18, top, width - 34, h, foreColor, foreColor, (byte)2, 2000);
				// Summary text
				SpriteCache.enableClip(left + 18 + 5, top + 5, width - 34 - 10, h - 5);
				GameUtil.drawTextSimple(roleTexts[roleChoice][1], left + 18 + 5, top + 5, width - 34 - 10, h - 10, 0xFEFFD5, 2000);
				SpriteCache.disableClip();
				SpriteCache.queueFrame(0x51, left + 10, height + 0 - 8, 0, 0, 19, 15, 4, 0, 2000);
				SpriteCache.queueFrame(0x51, width + left - 10, height + 0 - 8, 0, 15, 19, 15, 5, 0, 2000);
			}
			// Text box for the script's setText, slid in from the right while sliding and resting
			// at x 20.
			if (state2 == 4 || previousState == 4)
			{
				// Draw a text box with a label at the bottom
				int x;
				if (sliding)
				{
					x = 20 + scrollOffset + GameScreen.screenWidth;
				}
				else
				{
					x = 20;
				}
				GameMenu.drawTiledImage(70, x - 10, 20, GameScreen.screenWidth - 20, GameScreen.screenHeight - 40, 0);
				SpriteCache.enableClip(x, 30, GameScreen.screenWidth - 40, GameScreen.screenHeight - 55);
				GameUtil.drawText(textContent, x, 30, GameScreen.screenWidth - 40, GameScreen.screenHeight - 60, 0, 0xFFFFFF);
				SpriteCache.disableClip();
				SpriteCache.addText("", GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight, 5, 0x0, 2000);
				SpriteCache.addText("", GameScreen.screenWidth - 3, GameScreen.screenHeight, 5, 0xFFFFFF, 2000);
			}
			// Link-confirm screen entered through setMore; its content rests at x 0.
			if (state2 == 6 || previousState == 6)
			{
				// Draw a question box with labels at the bottom
				int x;
				if (sliding)
				{
					x = scrollOffset + GameScreen.screenWidth;
				}
				else
				{
					x = 0;
				}
				GameMenu.drawTiledImage(70, x - 10, 30, GameScreen.screenWidth - 20, GameScreen.screenHeight - 60, 0);
				GameUtil.drawText("是否连接网址/n退出游戏", x + GameScreen.screenWidth/2, GameScreen.screenHeight/2, GameScreen.screenWidth, GameScreen.screenHeight, 6, 0xFFFFFF);
				SpriteCache.addText("", x + 5 + 1, GameScreen.screenHeight - 5, 4, 0x0, 2000);
				SpriteCache.addText("", x + 5, GameScreen.screenHeight - 5, 4, 0xFFFFFF, 2000);
				SpriteCache.addText("", x + GameScreen.screenWidth - 5 + 1, GameScreen.screenHeight - 5, 5, 0x0, 2000);
				SpriteCache.addText("", x + GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 5, 0xFFFFFF, 2000);
			}
			// Volume panel; the progress bar at x + 41 is 180 wide and shows GameScreen.volume.
			if (state2 == 8 || previousState == 8)
			{
				// Draw a panel with volume control and a back label
				int x;
				if (sliding)
				{
					x = 20 + scrollOffset + GameScreen.screenWidth;
				}
				else
				{
					x = 20;
				}
				GameMenu.drawTiledImage(70, x - 10, 20, GameScreen.screenWidth - 20, GameScreen.screenHeight - 40, 0);
				// Menu title
				SpriteCache.addText("", x - 20 + ((GameScreen.screenWidth - 20) >> 1), 100, 2, 0xFFFFFF, 2000);
				// Volume slider
				GameMenu.drawProgressBar(x + 41, 135, 180, GameScreen.volume);
				// Draw the back label only
				SpriteCache.addText("", GameScreen.screenWidth - 3 + 1, GameScreen.screenHeight, 5, 0x0, 2000);
				SpriteCache.addText("", GameScreen.screenWidth - 3, GameScreen.screenHeight, 5, 0xFFFFFF, 2000);
			}
			// The exit screen fills the screen and ignores scrollOffset.
			if (state2 == 5 || previousState == 5)
			{
				// Draw a full-screen box with labels at the bottom
				GameMenu.drawTiledImage(70, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
				SpriteCache.addText("", 0 + GameScreen.screenWidth/2 + 1, GameScreen.screenHeight/2, 6, 0x0, 2000);
				SpriteCache.addText("", 0 + GameScreen.screenWidth/2, GameScreen.screenHeight/2, 6, 0xFFFFFF, 2000);
				SpriteCache.addText("", 0 + 1 + 5, GameScreen.screenHeight - 5, 4, 0x0, 2000);
				SpriteCache.addText("", 0 + 5, GameScreen.screenHeight - 5, 4, 0xFFFFFF, 2000);
				SpriteCache.addText("", 0 + GameScreen.screenWidth - 5 + 1, GameScreen.screenHeight - 5, 5, 0x0, 2000);
				SpriteCache.addText("", 0 + GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 5, 0xFFFFFF, 2000);
			}
			// Unlike the other panels, this one checks only state2, so it is not drawn as the
			// outgoing panel of a slide.
			if (state2 == 7)
			{
				// Draw a prompt with labels at the bottom
				int x;
				if (sliding)
				{
					x = scrollOffset + GameScreen.screenWidth;
				}
				else
				{
					x = 0;
				}
				SpriteCache.addText("更多劲爆免费游戏", x + GameScreen.screenWidth/2 + 1, GameScreen.screenHeight/2 - GameScreen.fontLineHeight/2, 6, 0x0, 2000);
				SpriteCache.addText("更多劲爆免费游戏", x + GameScreen.screenWidth/2, GameScreen.screenHeight/2 - GameScreen.fontLineHeight/2, 6, 0xFFFFFF, 2000);
				SpriteCache.addText("应用请确认进入", x + GameScreen.screenWidth/2 + 1, GameScreen.screenHeight/2 + GameScreen.fontLineHeight/2 + 2, 6, 0x0, 2000);
				SpriteCache.addText("应用请确认进入", x + GameScreen.screenWidth/2, GameScreen.screenHeight/2 + GameScreen.fontLineHeight/2 + 2, 6, 0xFFFFFF, 2000);
				SpriteCache.addText("", x + 5 + 1, GameScreen.screenHeight - 5, 4, 0x0, 2000);
				SpriteCache.addText("", x + 5, GameScreen.screenHeight - 5, 4, 0xFFFFFF, 2000);
				SpriteCache.addText("", x + GameScreen.screenWidth - 5 + 1, GameScreen.screenHeight - 5, 5, 0x0, 2000);
				SpriteCache.addText("", x + GameScreen.screenWidth - 5, GameScreen.screenHeight - 5, 5, 0xFFFFFF, 2000);
			}
		}
	}

	/**
	 * Keypad counterpart of move, running the same state machine with Flags masks instead of
	 * hotspots. When sliding or moving is set, the key flags are left untouched.
	 */
	@Override
	public final void update()
	{
		// Ignore keys while a transition runs
		if(sliding || moving)
		{
		}
		else
		{
			// Handle keypad selection based on current state
			switch(state2)
			{
			case 1:
				{
					// Title screen: leave it once the prompt has been shown
					if (elapsed > 6 && Flags.consume(131136))
					{
						state2 = 2;
						Flags.flags = 0;
					}
				}
				break;
			case 2:
				{
					if (Flags.consume(65664))
					{
						// Wraps forwards: with menuCount 3, index 2 becomes 0.
						if (selectedIndex < menuCount - 1)
						{
							selectedIndex++;
						}
						else
						{
							selectedIndex = 0;
						}
						moving = true;
						movingLeft = true;
					}
					else if (Flags.consume(32800))
					{
						if (selectedIndex > 0)
						{
							selectedIndex--;
						}
						else
						{
							// Wraps backwards to the last entry, menuCount - 1.
							selectedIndex = (byte) (menuCount - 1);
						}
						moving = true;
						movingLeft = false;
					}
					else if (Flags.consume(393280))
					{
						// Load menu script if it could not be loaded before
						if(script == null)
							script = SpriteCache.loadScript(scriptName, this);
						// Let the script handle the selected entry
						script.callFunctionByName("main");
						if(selectedIndex == 0) {}
					}
				}
				break;
			case 3:
				{
					if(GameMenu.choiceListOpen)
					{
						GameMenu.handleKeys();
						if (Flags.consume(393280))
						{
							// Execute the focused action
							if(GameMenu.actionType == 0)
							{
								// Launch game
								GameScreen.mapScreen.loadRecord(selectedRole);
								clearScene();
							}
							if(GameMenu.actionType == 1)
							{
								// Go to role select
								state2 = 9;
								loadRoleData();
							}
							GameMenu.setItems(null, null, null);
						}
						else if (Flags.consume(524288))
						{
							// Return from the dialog
							GameMenu.setItems(null, null, null);
						}
					}
					else
					{
						// Slot rows wrap within 0..2, so 2 goes to 0 on one key and 0 goes to 2 on
						// the other.
						if (Flags.consume(16896))
						{
							if (selectedRole < 2)
							{
								selectedRole++;
							}
							else
							{
								selectedRole = 0;
							}
						}
						else if (Flags.consume(8200))
						{
							if (selectedRole > 0)
							{
								selectedRole--;
							}
							else
							{
								selectedRole = 2;
							}
						}
						else if (Flags.consume(393280))
						{
							BattleScene.saveSlot = selectedRole;
							if (BattleScene.labels[selectedRole].equals(""))
							{
								state2 = 9;
								loadRoleData();
								// Returning here skips opening the choice list for a slot without
								// a label.
								return;
							}
							GameMenu.setItems(new int[] {6, 7}, new short[] {49, 49}, new byte[] {21, 21});
						}
						else if (Flags.consume(524288))
						{
							// Return to the main menu
							previousState = state2;
							state2 = 2;
							slideIn = true;
							sliding = true;
							slideStep = 10;
						}
					}
				}
				break;
			case 4:
				{
					// Enable to return to the main menu
					if (Flags.consume(524288))
					{
						// Return to the main menu
						previousState = state2;
						state2 = 2;
						slideIn = true;
						sliding = true;
						slideStep = 10;
					}
				}
				break;
			// Exit screen: one mask slides back to the main menu, and another exits the midlet.
			case 5:
				{
					// Exit screen
					if (Flags.consume(262144))
					{
						// Return to the main menu
						previousState = state2;
						state2 = 2;
						slideIn = true;
						sliding = true;
						slideStep = 10;
					}
					else if (Flags.consume(524288))
					{
						// Exit the midlet
						BeginMidlet.getActiveMidlet().exit();
					}
				}
				break;
			case 6:
				{
					// Confirm / back screen
					if (Flags.consume(262144))
					{
						// Load selected URL
						BeginMidlet.requestScript(moreUrl);
					}
					else if (Flags.consume(524288))
					{
						// Return to the main menu
						previousState = state2;
						state2 = 2;
						slideIn = true;
						sliding = true;
						slideStep = 10;
					}
				}
				break;
			case 7:
				{
					// Confirm / exit screen
					if (!Flags.consume(262144) && Flags.consume(524288))
					{
						// Exit the midlet
						BeginMidlet.getActiveMidlet().exit();
					}
				}
				break;
			case 8:
				{
					// Volume adjust
					if (Flags.isSet(65664))
					{
						GameScreen.volume += 5;
						if (GameScreen.volume > 100)
						{
							GameScreen.volume = 100;
						}
						// Apply the music volume (0-100)
						GameScreen.setMusicVolume(GameScreen.volume);
					}
					else if (Flags.isSet(32800))
					{
						GameScreen.volume -= 5;
						if (GameScreen.volume < 0)
						{
							GameScreen.volume = 0;
						}
						// Apply the music volume (0-100)
						GameScreen.setMusicVolume(GameScreen.volume);
					}
					// Return to the main menu
					else if (Flags.consume(524288))
					{
						previousState = state2;
						state2 = 2;
						slideIn = true;
						sliding = true;
						slideStep = 10;
					}
				}
				break;
			case 9:
				{
					// roleChoice wraps over roleSprites.length, which loadRoleData builds with 2
					// entries: 1 goes to 0, and 0 goes to 1.
					if (Flags.consume(65664))
					{
						if (roleChoice < roleSprites.length - 1)
						{
							roleChoice++;
						}
						else
						{
							roleChoice = 0;
						}
					}
					else if (Flags.consume(32800))
					{
						if (roleChoice > 0)
						{
							roleChoice--;
						}
						else
						{
							roleChoice = (byte) (roleSprites.length - 1);
						}
					}
					else if (Flags.consume(131136))
					{
						// Same confirm as the touch handler: the role's difficulty digit is
						// parsed, then the script's newGame runs.
						BattleScene.difficulty = (byte) Integer.parseInt(roleTexts[roleChoice][2]);
						if(script == null)
							script = SpriteCache.loadScript(scriptName, this);
						script.callFunctionByName("newGame");
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-frame step of the main-menu turn animation. While moving, the sprite is set to one of
	 * its last two sequences, chosen by movingLeft. Once it reports its last frame, it switches to
	 * the sequence numbered selectedIndex and input is accepted again. The sprite's first
	 * sequences therefore stand for the entries, and its last two for the turns.
	 */
	@Override
	public final void release()
	{
		switch(state2)
		{
		case 2:
			if(moving)
			{
				if(movingLeft)
				{
					menuSprite.setSequence(menuSprite.getSequenceCount() - 1);
				}
				else
				{
					menuSprite.setSequence(menuSprite.getSequenceCount() - 2);
				}
				if(menuSprite.isLastFrame())
				{
					menuSprite.setSequence(selectedIndex);
					moving = false;
				}
			}
			break;
		default:
			break;
		}
		// Count frames while state 3 is shown
		if (state2 == 3 || previousState == 3)
		{
			// Counts release calls while the slot panel is current or still sliding out.
			tick++;
		}
	}
}
