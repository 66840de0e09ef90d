package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MenuScreen - MIDP GAME
class MenuScreen extends BaseScreen {

	private static final String[] menuItems; // VOCI MENU PRINCIPALE

	private static final String[] subMenuItems; // VOCI SOTTOMENU

	private static final int SPRITE_COUNT = 60; // NUMERO SPRITE CARATTERE

	public boolean running; // FALSE ALL'USCITA DAL MENU

	private boolean initialized = false; // INIZIALIZZATO?

	private Sprite[] rowSprites; // SPRITE DELLE RIGHE

	private Sprite[] glyphSprites; // SPRITE CARATTERI

	private Sprite cursorSprite; // SPRITE CURSORE

	private Sprite footerSprite; // SPRITE BARRA DEL TITOLO

	private Sprite headerSprite; // SPRITE MOSTRATO ALL'USCITA DAL MENU

	private int selectedRow; // RIGA SELEZIONATA

	private boolean keyReady; // TRUE QUANDO IL TASTO È STATO RILASCIATO

	private Image screenImage; // IMMAGINE SCHERMO

	private ExtendedImage screenBuffer = null; // BUFFER SCHERMO

	private GraphicObjectManager spriteManager; // GESTORE SPRITE

	private boolean pendingFlag; // NON UTILIZZATO

	private int[] rowX = new int[4]; // X CORRENTE SPRITE RIGA

	private int[] rowTargetX = new int[4]; // X INIZIALE SPRITE RIGA (IN 1/8 DI PIXEL)

	private int frameCounter = 0; // CONTATORE FRAME ANIMAZIONE ENTRANTE

	private static final int KEY_UP_ACTION = Canvas.UP; // CODICE CURSORE SU

	private static final int MENU_ROOT = 0; // LIVELLO MENU PRINCIPALE

	private static final int MENU_OPTIONS = 1; // LIVELLO MENU OPZIONI

	private static final int MENU_ALT = 2; // MENU ALTERNATIVO

	private int lastKey; // ULTIMO TASTO PREMUTO

	private int keyHeld = 0; // TASTO PREMUTO

	private int resultCode; // CODICE RISULTATO

	private int menuLevel = MENU_ROOT; // LIVELLO MENU

	public int ticks; // TICK DALL'ULTIMA PRESSIONE DI UN TASTO

	public MenuScreen(ResourceLoader resources) {
		screenImage = Image.createImage(104, 80); // CREA IMMAGINE

		screenBuffer = new ExtendedImage(screenImage);// CREA BUFFER

		spriteManager = new GraphicObjectManager(); // CREA GESTORE SPRITE

		cursorSprite = new Sprite(Assets.getCursorPixels(), 0, 72, 9,
				Assets.getCursorMask(), 0, 1); // IMPOSTA SPRITE DI CURSORE

		cursorSprite.setVisible(false);
		spriteManager.addObject(cursorSprite); // AGGIUNGI SPRITE DI CURSORE

		footerSprite = new Sprite(Assets.getHeaderPixels(), 0, 88, 11,
				Assets.getHeaderMask(), 0, 1); // CREA SPRITE BARRA

		footerSprite.setPosition(0, 0); // POSIZIONA 0,0
		footerSprite.setVisible(true);
		spriteManager.addObject(footerSprite); // AGGIUNGI SPRITE BARRA

		// Glyph layout: sprites 0 to 47 hold the four menu rows at 12 characters each (index row *
		// 12 + column), and sprites 48 to 59 hold the title. Items and titles must stay within 12
		// characters, or they spill into the next row or run past the array.
		glyphSprites = new Sprite[SPRITE_COUNT];
		for (int index = 0; index < SPRITE_COUNT; index++) // INIZIALIZZA GLI SPRITE DI TESTO DEL MENU
		{
			// Item glyphs 0 to 47 get the mask; the title glyphs 48 to 59 are drawn without one.
			if (index < 48) // I CARATTERI DELLE VOCI HANNO LA MASCHERA
			{
				glyphSprites[index] = new Sprite(Assets.getFontPixels(), 0,
						8, 7, Assets.getFontMask(), 0, 29);
			} else {
				glyphSprites[index] = new Sprite(Assets.getFontPixels(), 0,
						8, 7, null, 0, 29);
			}

			glyphSprites[index].setVisible(false);
			// x=104 is just past the right edge of the 104-pixel buffer, keeping unused glyphs off
			// screen.
			glyphSprites[index].setPosition(104, 0);
			spriteManager.addObject(glyphSprites[index]);
		}

		rowSprites = new Sprite[4];
		for (int index = 0; index < 4; index++) {
			rowSprites[index] = new Sprite(Assets.getRowPixels(), 0,
					40, 10, Assets.getRowMask(), 0, 1); // SPRITE DI RIGA
			rowTargetX[index] = 140 * 8; // X=140 (FUORI SCHERMO) * 8

			rowSprites[index].setPosition(rowTargetX[index] >> 3,
					17 + index * 10); // 17 PIXEL DAL BORDO SUPERIORE
			spriteManager.addObject(rowSprites[index]);
		}

		headerSprite = new Sprite(Assets.getMessagePixels(), 0, 80,
				16, Assets.getMessageMask(), 0, 1); // SPRITE 80X16, 1 FRAME
		headerSprite.setPosition(10, 24); // POSIZIONA HEADER
		headerSprite.setVisible(false);
		spriteManager.addObject(headerSprite); // AGGIUNGI AL GESTORE SPRITE

		Runtime.getRuntime().gc(); // RACCOLTA RIFIUTI

		initialized = true;
		showText(MenuStrings.getLabel(MenuStrings.MENU_MAIN_TITLE)); // IMPOSTA TITOLO DEL MENU

		showMenuItems(menuItems); // IMPOSTA VOCI DEL MENU
	}

	// RILASCIA LE RISORSE
	public void release() {
		headerSprite = null;
		rowSprites = null;
		screenBuffer = null;
		glyphSprites = null;
		cursorSprite = null;
		screenBuffer = null;
		screenImage = null;
		spriteManager = null;
		Runtime.getRuntime().gc();
	}

	// AGGIORNA UN FRAME DEL MENU
	private void updateFrame() {
		int actionA = 0;
		int actionB = 0;
		int actionC = 0;
		int moveUp = 0;
		int moveDown = 0;
		int selectKey = 0;

		ticks++;

		if (frameCounter < 56) // ANIMAZIONE ENTRANTE
		{
			updateRowPositions(frameCounter++);
			cursorSprite.setVisible(false);
			// A key pressed during the 56-frame intro skips it: all non-blank glyphs are shown at
			// once and the row sprites are hidden. Clearing keyReady makes that same press wait
			// for a release before it can select anything.
			if (keyHeld != 0) {
				frameCounter = 56;
				refreshGlyphs();
				keyReady = false;
			}
		} else // procedura di aggiornamento
		{
			if (keyHeld != 0) // TASTO PREMUTO: AZZERA IL TIMER E DECODIFICA IL TASTO
			{
				ticks = 0;
				// keyPressed stores game actions as Canvas constants, so each case accepts either
				// the mapped action or a raw keypad code (50, 52, 53, 54 and 56 are KEY_NUM2,
				// KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8).
				switch (lastKey) // CODICI TASTO O AZIONI DI GIOCO
				{
				case -12:
					selectKey = 1;
					break;

				case -4:
				case Canvas.FIRE:
				case 53:
					actionA = 1;
					break;

				case Canvas.LEFT:
				case 52:
					actionB = 1;
					break;

				case Canvas.RIGHT:
				case 54:
					actionC = 1;
					break;

				case KEY_UP_ACTION:
				case 50:
					moveUp = 1;
					break; // CURSORE SU

				case Canvas.DOWN:
				case 56:
					moveDown = 1;
					break; // CURSORE GIÙ
				}
			} else {
				// keyReady only becomes true on a frame with no key held, so each press acts
				// once and a held key never repeats.
				keyReady = true;
			}

			cursorSprite.setVisible(true);

			if ((moveDown != 0) && (keyReady == true)) {
				selectedRow++;
				keyReady = false;
				if (selectedRow > 4 - 1) {
					selectedRow = 0;
				}
			}

			if ((moveUp != 0) && keyReady) {
				selectedRow--;
				keyReady = false;
				if (selectedRow < 0) {
					selectedRow = 4 - 1;
				}
			}
			if (((actionA != 0) || (actionC != 0) || (actionB != 0) || (selectKey != 0))
					&& keyReady) {
				keyReady = false;
				// Only the root and alternate levels react. At any other level the press is still
				// consumed, with no effect.
				switch (menuLevel) {
				case MENU_ROOT:
					// The select key jumps to row 3, which at root ends the menu with result 1.
					if (selectKey != 0) {
						selectedRow = 4 - 1;
					}
					handleRootSelect();
					break;
				case MENU_ALT:
					// Left or the select key picks row 3, which returns to the root menu.
					if ((actionB != 0) || (selectKey != 0)) {
						selectedRow = 4 - 1;
					}
					handleSubMenuSelect();
					break;
				}
			}

			// The cursor sits one pixel below its row sprite; rows start at y=17 and are 10 pixels
			// apart.
			cursorSprite.setPosition(14, 18 + selectedRow * 10);

			// ticks is cleared on every frame with a key held, so this counts frames, not time.
			if (ticks > 1000) // TROPPO TEMPO SENZA TASTI: ESCE CON CODICE 2
			{
				running = false;
				resultCode = 2;

			}

			// Item glyphs 0 to 47 are hidden but the title glyphs stay, so the label set by the
			// chosen handler remains on screen with the header. run() still paints this frame
			// before its loop sees running false.
			if (!running) // USCITA DAL MENU
			{
				cursorSprite.setVisible(false);
				for (int glyphIndex = 0; glyphIndex < 48; glyphIndex++) // NASCONDE I CARATTERI DELLE VOCI
				{
					glyphSprites[glyphIndex].setVisible(false);
				}
				headerSprite.setVisible(true);// MOSTRA L'HEADER
				return;
			}
		}
	}

	// SELEZIONE NEL SOTTOMENU
	private void handleSubMenuSelect() {
		switch (selectedRow) {
		case 0:
			hideAllGlyphs();
			showText(MenuStrings.getLabel(MenuStrings.TIME_TRIAL));
			resultCode = 3;
			running = false;
			break;

		case 1:
			hideAllGlyphs();
			showText(MenuStrings.getLabel(MenuStrings.GRAND_PRIX));
			resultCode = 6;
			running = false;
			break;

		case 2:
			hideAllGlyphs();
			showText(MenuStrings.getLabel(MenuStrings.QUICK_RACE));
			resultCode = 4;
			running = false;
			break;

		default:
			hideAllGlyphs();
			showText(MenuStrings.getLabel(MenuStrings.MENU_MAIN_TITLE)); // TORNA AL MENU PRINCIPALE
			showMenuItems(menuItems);

			menuLevel = MENU_ROOT;
			selectedRow = 0;
			// Resetting frameCounter replays the intro sweep, so the root items are revealed again
			// by the row sprites.
			frameCounter = 0;
			break;
		}
	}

	// SELEZIONE NEL MENU PRINCIPALE
	private void handleRootSelect() {
		switch (selectedRow) {
		case 0:
			hideAllGlyphs();
			menuLevel = MENU_ALT; // REINDIRIZZAMENTO MENU ALTERNATIVO
			selectedRow = 0;
			// Restarting the intro lets the row sprites reveal the new items.
			frameCounter = 0;
			showText(MenuStrings.getLabel(MenuStrings.GAME));
			showMenuItems(subMenuItems);
			break;

		case 1:
			hideAllGlyphs();
			showText(MenuStrings.getLabel(MenuStrings.OPTIONS_TITLE));
			resultCode = 0;
			running = false;
			break;

		case 2:
			resultCode = 5;
			running = false;
			break;

		default:
			resultCode = 1;
			running = false;
			break;
		}
	}

	// -- METODI PRIVATI --

	private void updateRowPositions(int step) {
		// AGGIORNA POSIZIONE SUL SPRITE DELLE RIGHE DI MENÙ

		rowX[0] = rowTargetX[0] - 33 * step >> 3; // OGNI RIGA SCORRE A VELOCITÀ DIVERSA
		// Positions are in 1/8 pixel, and the subtraction binds before >> 3. For row 0, step 0
		// gives 1120 >> 3 = 140, which is off screen to the right. Step 55 gives (1120 - 1815) >>
		// 3 = -87. Each row sweeps right to left at its own speed.
		rowX[1] = rowTargetX[1] - 27 * step >> 3;
		rowX[2] = rowTargetX[2] - 24 * step >> 3;
		rowX[3] = rowTargetX[3] - 30 * step >> 3;

		int row;
		for (row = 0; row < 4; row++) // RIPOSIZIONA SPRITE DI MENU
		{
			int textWidth = 0;
			// This is half the text width. At any level other than root and alternate it stays 0,
			// and the range check below reveals nothing.
			switch (menuLevel) {
			case MENU_ROOT:
				textWidth = menuItems[row].length() * 3; // MEZZA LARGHEZZA TESTO
				break;
			case MENU_ALT:
				textWidth = subMenuItems[row].length() * 3; // MEZZA LARGHEZZA TESTO
				break;
			}

			rowSprites[row].setPosition(rowX[row] - 16, 17 + row * 10); // SPRITE DELLA RIGA
			rowSprites[row].setVisible(true);

			// MOSTRA IL CARATTERE SU CUI PASSA LA RIGA
			if ((rowX[row] < 50 + textWidth) && rowX[row] > 50 - textWidth) {
				// This finds the glyph the row sprite is passing over. Text starts at 50 -
				// textWidth, and each glyph cell is 6 pixels. A 6-letter item has textWidth 18 and
				// starts at x=32, so rowX 44 gives |(32 - 44) / 6| = 2, the third glyph. Blank
				// glyphs stay hidden.
				int sIndex = Math.abs((50 - textWidth - rowX[row]) / 6);
				if (glyphSprites[row * 12 + sIndex].getFrame() < 29) {
					glyphSprites[row * 12 + sIndex].setVisible(true);
				} else {
					glyphSprites[row * 12 + sIndex].setVisible(false);
				}
			}
		}
	}

	private void hideAllGlyphs() {
		for (int index = 0; index < SPRITE_COUNT; index++) // NASCONDE I CARATTERI E LI SPOSTA FUORI SCHERMO
		{
			glyphSprites[index].setVisible(false);
			glyphSprites[index].setPosition(104, 0);
		}

	}

	// AGGIORNA SPRITES
	private void refreshGlyphs() {
		for (int index = 0; index < SPRITE_COUNT; index++) // MOSTRA I CARATTERI NON VUOTI
		{
			if (glyphSprites[index].getFrame() < 29) {
				glyphSprites[index].setVisible(true);
			}
		}

		for (int index = 0; index < 4; index++) // NASCONDE GLI SPRITE DELLE RIGHE
		{
			rowSprites[index].setVisible(false);
		}

	}

	// TITOLO IN ALTO
	private void showText(String text) {
		int index;
		byte[] bytes = text.toUpperCase().getBytes(); // OTTIENI CARATTERI IN MAIUSCOLO

		for (index = 0; index < bytes.length; index++) // POSIZIONA IL TESTO IN ALTO
		{
			glyphSprites[48 + index].setPosition(6 + index * 6, 0);
			// 'A' (byte 65) maps to frame 0, so A to Z use frames 0 to 25. ä, ö and ü, whose
			// negative byte values depend on the default encoding of getBytes() and on upper-casing,
			// take frames 26 to 28.
			// Space takes 29, the frame every visibility check treats as blank.
			glyphSprites[48 + index].setFrame(bytes[index] - 65);

			// SPAZIO E CARATTERI SPECIALI
			if (bytes[index] == 32) {
				glyphSprites[48 + index].setFrame(29);
			}

			if (bytes[index] == -4 || bytes[index] == -36) {
				glyphSprites[48 + index].setFrame(28);
			}

			if (bytes[index] == -28 || bytes[index] == -60) {
				glyphSprites[48 + index].setFrame(26);
			}

			if (bytes[index] == -10 || bytes[index] == -42) {
				glyphSprites[48 + index].setFrame(27);
			}

			// NUOVA VISIBILITÀ

			if (glyphSprites[48 + index].getFrame() < 29) {
				glyphSprites[48 + index].setVisible(true);
			} else {
				glyphSprites[48 + index].setVisible(false);
			}
		}
	}

	// POSIZIONA I CARATTERI DELLE VOCI DI MENU
	private void showMenuItems(String[] items) {
		int row;
		int column;
		byte[] bytes;
		for (row = 0; row < 4; row++) {
			bytes = items[row].toUpperCase().getBytes(); // ANCHE QUI LA STRINGA TUTTA MAIUSCOLA

			for (column = 0; column < bytes.length; column++) // CENTRATO INTORNO A X=50
			{
				// Characters are centred on x=50 in 6-pixel cells, so a 5-character item starts at
				// 50 - 15 = 35. Visibility is left alone here; the intro sweep or refreshGlyphs
				// reveals these.
				glyphSprites[row * 12 + column]
						.setPosition(
								column * 6 + 50 - bytes.length * 3,
								19 + row * 10);
				glyphSprites[row * 12 + column]
						.setFrame(bytes[column] - 65);

				// SPAZIO E CARATTERI SPECIALI
				if (bytes[column] == 32) {
					glyphSprites[row * 12 + column].setFrame(29);
				}

				if (bytes[column] == -4 || bytes[column] == -36) {
					glyphSprites[row * 12 + column].setFrame(28);
				}

				if (bytes[column] == -28 || bytes[column] == -60) {
					glyphSprites[row * 12 + column].setFrame(26);
				}

				if (bytes[column] == -10 || bytes[column] == -42) {
					glyphSprites[row * 12 + column].setFrame(27);
				}

			}
		}
	}

	public void paint(Graphics g) // METODO NON UTILIZZATO
	{
	}

	public int getChoice() // METODO GET SCELTA
	{
		return resultCode;
	}

	// EVENTI KEYPRESSED PROPRI DEL MIDP GAME
	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		switch (getGameAction(keyCode)) // RECUPERO AZIONE ASSOCIATA
		{
		case Canvas.FIRE:
			lastKey = Canvas.FIRE;
			break;
		case Canvas.LEFT:
			lastKey = Canvas.LEFT;
			break;
		case Canvas.RIGHT:
			lastKey = Canvas.RIGHT;
			break;
		case Canvas.UP:
			lastKey = KEY_UP_ACTION;
			break;
		case Canvas.DOWN:
			lastKey = Canvas.DOWN;
			break;
		}
		keyHeld = 1;
	}

	// EVENTI KEYRELEASED PROPRI DEL MIDP GAME
	protected void keyReleased(int keyCode) {
		lastKey = keyCode;
		switch (getGameAction(keyCode)) // RECUPERO AZIONE ASSOCIATA
		{
		case Canvas.FIRE:
			lastKey = Canvas.FIRE;
			break;
		case Canvas.LEFT:
			lastKey = Canvas.LEFT;
			break;
		case Canvas.RIGHT:
			lastKey = Canvas.RIGHT;
			break;
		case Canvas.UP:
			lastKey = KEY_UP_ACTION;
			break;
		case Canvas.DOWN:
			lastKey = Canvas.DOWN;
			break;
		}
		// lastKey stays set, but updateFrame reads it only while keyHeld is 1.
		keyHeld = 0;
	}

	// RUN DEL MENÙ
	public void run() // AVVIO THREAD
	{
		running = true;

		while (running) {
			Thread.yield(); // CEDE IL PROCESSORE AGLI ALTRI THREAD
			screenBuffer.clear((byte) 0); // CANCELLA BUFFER
			updateFrame(); // PROCESSA FRAME
			// The background is copied after updateFrame and before the sprites, so the sprites
			// draw on top of it every frame.
			screenBuffer.setPixels(Assets.getScreenPixels(), 0, 0,
					104, 80); // COPIA IMMAGINE NEL BUFFER
			spriteManager.paint(screenBuffer, 0, 0); // COPIA SPRITE NEL BUFFER
			screenBuffer.blitToScreen(0, 0); // COPIA IL BUFFER SULLO SCHERMO
		}
	}

	static {
		// Row order here decides what handleRootSelect does with each row. Row 3 is also where the
		// select key jumps.
		menuItems = (new String[] { MenuStrings.getLabel(MenuStrings.START),
				MenuStrings.getLabel(MenuStrings.OPTIONS),
				MenuStrings.getLabel(MenuStrings.HELP),
				MenuStrings.getLabel(MenuStrings.QUIT) });

		subMenuItems = (new String[] { MenuStrings.getLabel(MenuStrings.TIME_TRIAL),
				MenuStrings.getLabel(MenuStrings.GRAND_PRIX),
				MenuStrings.getLabel(MenuStrings.QUICK_RACE),
				MenuStrings.getLabel(MenuStrings.BACK) });
	}
}
