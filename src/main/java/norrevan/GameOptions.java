/*
 * Holds the game settings in static fields that every caller shares, and keeps them as one
 * six-byte record in the "opt_rms" record store. The constructor reads the phone platform property
 * and then loads the record. If the store cannot be opened or read, loadOptions falls back to
 * saveOptions, which creates the store with the current values. The setters only change memory, so
 * saveOptions must run for a change to persist.
 */
package norrevan;

import javax.microedition.rms.RecordStore;

// OPZIONI - CLASSE DI GIOCO MIDP
public class GameOptions {
	// VARIABILI DATI
	static boolean lightEnabled = true; // RETROILLUMINAZIONE ACCESA
	static boolean vibrationEnabled = true; // VIBRAZIONE
	static boolean soundEnabled = true; // ABILITA LA MELODIA DEL TITOLO
	static boolean savedRace = false; // GARA SALVATA

	static byte opponents = 4; // AVVERSARI
	static byte laps = 2; // GIRI

	/**
	 * Set only by the constructor; isSeriesPlatform reads its first character, so it needs a
	 * constructed instance and a non-empty property.
	 */
	public static String platform; // PIATTAFORMA DEL TELEFONO
	public static String build;

	// COSTRUTTORE
	public GameOptions() {
		platform = System.getProperty("microedition.platform"); // RECUPERA LA PIATTAFORMA DEL TELEFONO

		loadOptions(); // CARICA LE OPZIONI
	}

	// #############################################
	// METODI SET,GET
	// #############################################

	public static void setLightEnabled(boolean value) {
		GameOptions.lightEnabled = value;
	}

	public static void setVibrationEnabled(boolean value) {
		GameOptions.vibrationEnabled = value;
	}

	public static void setSoundEnabled(boolean value) {
		GameOptions.soundEnabled = value;
	}

	public static void setSavedRace(boolean value) {
		GameOptions.savedRace = value;
	}

	public static void setLaps(byte value) {
		GameOptions.laps = value;
	}

	public static void setOpponents(byte value) {
		GameOptions.opponents = value;
	}

	static boolean isSeriesPlatform() // PIATTAFORMA CHE INIZIA PER 'S'
	{
		boolean result = false;
		if (GameOptions.platform.charAt(0) == 'S') {
			result = true;
		}
		return result;
	}

	static boolean isLightEnabled() {
		return lightEnabled;
	}

	static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	static boolean isSoundEnabled() {
		return soundEnabled;
	}

	static boolean hasSavedRace() {
		return savedRace;
	}

	static byte getLaps() {
		return laps;
	}

	static byte getOpponents() {
		return opponents;
	}

	// METODO CARICA OPZIONI DA RECORD STORE
	public void loadOptions() {
		byte[] bytes = new byte[6]; // BYTES
		RecordStore recordStore = null;

		try {
			// Passing false means the store is not created here: on first run this throws, and the
			// catch writes the defaults 1,1,1,4,2,0 through saveOptions.
			recordStore = RecordStore.openRecordStore("opt_rms",
					false);
			if (null != recordStore) {
				bytes = recordStore.getRecord(1);
				recordStore.closeRecordStore();

				// Record layout, shared with saveOptions: 0 light, 1 vibration, 2 sound, 3 opponents,
				// 4 laps, 5 saved race. Only the value 1 counts as true.
				if (bytes[0] == 1) {
					lightEnabled = true;
				} else {
					lightEnabled = false;
				}
				if (bytes[1] == 1) {
					vibrationEnabled = true;
				} else {
					vibrationEnabled = false;
				}
				if (bytes[2] == 1) {
					soundEnabled = true;
				} else {
					soundEnabled = false;
				}
				// Opponents and laps are copied as raw bytes with no range check.
				opponents = bytes[3];
				laps = bytes[4];
				if (bytes[5] == 1) {
					savedRace = true;
				} else {
					savedRace = false;
				}
			}
		} catch (Exception exception) {
			// Any failure lands here, including a record shorter than six bytes.
			saveOptions();
		}

	}

	// METODO SALVA OPZIONI
	public void saveOptions() {
		RecordStore recordStore = null; // RECORD STORE
		byte[] bytes = new byte[6]; // BYTES
		try {
			recordStore = RecordStore.openRecordStore("opt_rms",
					true);
			if (null != recordStore) {
				if (lightEnabled) {
					bytes[0] = 1;
				} else {
					bytes[0] = 0;
				}
				if (vibrationEnabled) {
					bytes[1] = 1;
				} else {
					bytes[1] = 0;
				}
				if (soundEnabled) {
					bytes[2] = 1;
				} else {
					bytes[2] = 0;
				}
				bytes[3] = opponents;
				bytes[4] = laps;
				if (savedRace) {
					bytes[5] = 1;
				} else {
					bytes[5] = 0;
				}

				// The first record added to a new store gets ID 1, so after the first save,
				// setRecord(1) overwrites the record that loadOptions reads.
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, bytes, 0, 6);
				} else {
					recordStore.addRecord(bytes, 0, 6);
				}
				recordStore.closeRecordStore();

			}
		} catch (Exception exception) {
			// Close errors are ignored, including when the store never opened and recordStore is
			// still null.
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
	}

}
