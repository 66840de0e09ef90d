package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SCHERMATA DEL TITOLO - MIDP GAME
class TitleScreen extends BaseScreen {
	public boolean running; // FALSE QUANDO LA SCHERMATA TERMINA
	private boolean initialized = false; // INIZIALIZZATO?

	private Image screenImage; // IMMAGINE SCHERMO
	private ExtendedImage screenBuffer = null; // BUFFER SCHERMO

	private GraphicObjectManager spriteManager; // GESTORE SPRITE
	private TiledBackground background; // SFONDO A TILE
	private Sprite blinkSprite; // SPRITE BLINKER

	private Sprite arrowSprite; // FRECCIA SPRITE
	private Sprite extraSprite; // NON UTILIZZATO

	Melody titleMelody; // MELODIA DEL TITOLO
	MelodyTheme soundComposer;

	private int blinkPeriod = 32; // PERIODO LAMPEGGIO
	private int phase; // FASE ATTUALE
	private int elapsedTicks; // TICK PROCESSATI

	private boolean startPressed; // START PREMUTO

	public static final int STATE_SCROLL = 0; // FASI
	public static final int STATE_BLINK = 1;
	public static final int STATE_DONE = 2;

	private int phaseCounter = 180; // VELOCITÀ DI SCORRIMENTO / CONTATORE LAMPEGGIO

	private int scrollOffset = 0; // OFFSET VERTICALE DELLO SFONDO

	// FOTOGRAMMI SCRITTA
	private static final byte[] blinkFrames = new byte[] { 31, -1, -1, 16, 0, 1,
			22, -115, -107, 21, 93, 85, 21, 81, 85, 21, 73, 77, 16, 0, 1, 31, -1, -1 };

	// MASCHERA
	private static final byte[] blinkMasks = new byte[] { 31, -1, -1, 31, -1, -1, 31,
			-1, -1, 31, -1, -1, 31, -1, -1, 31, -1, -1, 31, -1, -1, 31, -1, -1 };

	// FRECCIA
	private static final byte[] arrowFrames = new byte[] { 0, 127, 62, 28, 8 };
	// MASCHERA FRECCIA
	private static final byte[] arrowMasks = new byte[] { -1, -1, 127, 62, 28 };

	int resultCode = 0; // CODICE RISULTATO
	private boolean musicEnabled; // musica is on?

	// COSTRUTTORE
	public TitleScreen(GameOptions gameOptions, ResourceLoader resources) {
		if (GameOptions.isLightEnabled()) { // RETROILLUMINAZIONE
			Light.setLightOn(); // ON
		}
		// The title melody follows the sound option.
		musicEnabled = GameOptions.isSoundEnabled(); // GESTIONE MUSICA IN BASE ALLO STATO OPZIONI

		// CREAZIONE BUFFER PER LO SCHERMO
		screenImage = Image.createImage(104, 80); // CREAZIONE IMMAGINE PER LO SCHERMO
		screenBuffer = new ExtendedImage(screenImage); // BUFFER SULL'IMMAGINE
		screenBuffer.clear((byte) 0x00); // PULISCE IL BUFFER

		soundComposer = new MelodyTheme(); // COMPOSITORE DELLA MELODIA
		soundComposer.composeTheme(12); // COMPONE LA SIGLA
		titleMelody = soundComposer.getMelody(); // OTTIENE LA MELODIA

		spriteManager = new GraphicObjectManager(); // GESTORE SPRITE

		resources.loadResources("start-res-head.bin", "start-res.bin"); // CARICO LE RISORSE
		background = new TiledBackground(resources
				.getResource("title.bin"), null, resources.getResource(
				"title.map"), 39, 10); // CREO SFONDO
		// The background is built before clear(), while the loaded resources are still available.
		resources.clear(); // LIBERA LE RISORSE CARICATE

		spriteManager.addObject(background); // LA AGGIUNGO AL GESTORE SPRITE

		int spriteY = 51; // COORDINATA VERTICALE LAMPEGGIANTE

		// This reads GameOptions.platform, which the GameOptions constructor fills in. It must be
		// non-null and non-empty here.
		if (GameOptions.isSeriesPlatform()) // PIATTAFORMA CHE INIZIA PER 'S'
		{
			blinkPeriod = 16; // CADENZA DIMEZZATA
			spriteY = spriteY + 16; // SPRITE PIÙ IN BASSO
			phaseCounter = 90; // VELOCITÀ DI SCORRIMENTO DIMEZZATA
		}

		// SPRITE LAMPEGGIANTE
		blinkSprite = new Sprite(blinkFrames, 0, 24, 8, blinkMasks, 0,  1);
		blinkSprite.setPosition(65 + 12, spriteY); // POSIZIONA
		blinkSprite.setVisible(false); // NASCOSTO ALL'INIZIO
		spriteManager.addObject(blinkSprite); // AGGIUNGE AL GESTORE SPRITE

		// SPRITE FRECCIA
		arrowSprite = new Sprite(arrowFrames, 0, 8, 5, arrowMasks, 0, 1);
		arrowSprite.setPosition(65 + 24 + 4, spriteY + 8); // POSIZIONA
		arrowSprite.setVisible(false); // NASCOSTA ALL'INIZIO
		spriteManager.addObject(arrowSprite); // AGGIUNGO A SPRITEMANAGER

		Runtime.getRuntime().gc(); // PULISCO

		initialized = true;
	}

	public void release() {
		blinkSprite = null;
		arrowSprite = null;
		background = null;
		titleMelody = null;
		soundComposer = null;
		screenBuffer = null;
		screenImage = null;
		spriteManager = null;
		Runtime.getRuntime().gc();
	}

	// AGGIORNO FASI
	private void updatePhase() {
		switch (phase) {
		case 0: // SCROLL
			// Map x offsets 0, 104 and 208 are steps of the 104-pixel screen width.
			background.setPositionInMap(104, scrollOffset); // POSIZIONA SFONDO
			// Scroll speed drops by one each tick, so the scroll eases to a stop. From 180 the
			// offset reaches 180+179+...+1 = 16290 after 181 ticks. With speed 0 the else branch
			// then steps back 50 ticks to 16240, a multiple of the 80-pixel screen height.
			scrollOffset += phaseCounter; // INCREMENTA OFFSET
			if (phaseCounter > 0) {
				phaseCounter--;
			} else {
				if ((scrollOffset % 80) != 0) {
					scrollOffset--;
				}
			}
			// SE SONO ARRIVATO IN FONDO FACCIO PARTIRE I LAMPEGGI E LA FRECCIA
			if ((phaseCounter == 0) && ((scrollOffset % 80) == 0)
					&& (elapsedTicks > 300)) {
				// Blinking starts only once the scroll has stopped on a screen-aligned offset and
				// more than 300 ticks have passed, whichever comes later.
				phase = STATE_BLINK;
				background.setPositionInMap(0, 0);
				arrowSprite.setVisible(true);
			}
			break; // FINE DELLA FASE
		case 1: // BLINK
			phaseCounter++;
			// With period 32 the text shows for residues 9 to 31, which is 23 of every 32 ticks.
			// With period 16 it shows 7 of every 16.
			if ((phaseCounter % blinkPeriod) > 8) {
				blinkSprite.setVisible(true);
			} else {
				blinkSprite.setVisible(false);
			}
			// TERMINA SE START È PREMUTO O DOPO 600 TICK
			if (startPressed || (elapsedTicks > 600)) {
				// FIRE is only checked here, so a press during the scroll ends the screen as soon
				// as blinking begins. Without a press, resultCode stays 0.
				phase = STATE_DONE;
				phaseCounter = 0;
				blinkSprite.setVisible(false);
				background.setPositionInMap(208, 0);
			}
			break;
		case 2: // DONE
			// DONE ends the loop one tick later, so the view at map x=208 is drawn at least once.
			running = false;
			break;
		}
	}

	// PAINT
	public void paint(Graphics g) {
	}

	// KEY PRESSED
	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) // RECUPERO AZIONE ASSOCIATA
		{
		case Canvas.FIRE:
			startPressed = true; // START PREMUTO
			resultCode = 1; // MENU::COMINCIA
			break;
		}
	}

	// VALORE RITORNO GAMESCREEN
	public int getChoice() {
		return resultCode;
	}

	// RUN
	public void run() {
		running = true;

		phase = STATE_SCROLL; // FASE DI PARTENZA IN SCORRIMENTO
		elapsedTicks = 0; // TICKS DI PARTENZA

		if (musicEnabled) // ROBA DI MUSICA
		{
			titleMelody.play(); // SUONA LA MELODIA
		}

		while (running) {
			Thread.yield();
			elapsedTicks++;

			updatePhase();
			screenBuffer.clear((byte) 0x00); // PULISCE IL BUFFER PER LO SCHERMO
			spriteManager.paint(screenBuffer, 0, 0); // SCRIVO TUTTI GLI SPRITE NEL BUFFER
			screenBuffer.blitToScreen(0, 0); // BLITTA IL BUFFER SULLO SCHERMO
		}
	}
}
