package norrevan;

import javax.microedition.rms.RecordStore;

// OPZIONI - CLASSE DI GIOCO MIDP
public class GameOptions {
	// VARIABILI DATI
	static boolean lightEnabled = true; // RETROILLUMINAZIONE ACCESA
	static boolean soundEnabled = true; // ACCENDERE IL SUONO
	static boolean fastMode = true; // ABILITA LA MELODIA DEL TITOLO
	static boolean vibrateEnabled = false; // VIBRAZIONE

	static byte volume = 4; // VOLUME PREDEFINITO
	static byte brightness = 2; // QUANTO È LUMINOSO

	public static String platform; // PIATTAFORMA DEL TELEFONO
	public static String build;

	// COSTRUTTORE
	public GameOptions() {
		// platform is static, so every instance and the static checks share the last value read.
		platform = System.getProperty("microedition.platform"); // RECUPERA LA PIATTAFORMA DEL TELEFONO

		loadOptions(); // CARICA LE OPZIONI
	}

	// #############################################
	// METODI SET,GET
	// #############################################

	public static void setLightEnabled(boolean value) {
		GameOptions.lightEnabled = value;
	}

	public static void setSoundEnabled(boolean value) {
		GameOptions.soundEnabled = value;
	}

	public static void setFastMode(boolean value) {
		GameOptions.fastMode = value;
	}

	public static void setVibrateEnabled(boolean value) {
		GameOptions.vibrateEnabled = value;
	}

	public static void setBrightness(byte value) {
		GameOptions.brightness = value;
	}

	public static void setVolume(byte value) {
		GameOptions.volume = value;
	}

	static boolean isSeriesPlatform() // PIATTAFORMA CHE INIZIA PER 'S'
	{
		boolean result = false;
		// This throws if platform is null or empty, so the constructor must have run first.
		if (GameOptions.platform.charAt(0) == 'S') {
			result = true;
		}
		return result;
	}

	static boolean isLightEnabled() {
		return lightEnabled;
	}

	static boolean isSoundEnabled() {
		return soundEnabled;
	}

	static boolean isFastMode() {
		return fastMode;
	}

	static boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	static byte getBrightness() {
		return brightness;
	}

	static byte getVolume() {
		return volume;
	}

	// METODO CARICA OPZIONI DA RECORD STORE
	public void loadOptions() {
		byte[] bytes = new byte[6]; // BYTES
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("opt_rms",
					false);
			if (null != recordStore) {
				bytes = recordStore.getRecord(1);
				recordStore.closeRecordStore();

				// Record layout, shared with saveOptions: 0 light, 1 sound, 2 fastMode, 3 volume,
				// 4 brightness, 5 vibrate. Only the value 1 counts as true.
				if (bytes[0] == 1) {
					lightEnabled = true;
				} else {
					lightEnabled = false;
				}
				if (bytes[1] == 1) {
					soundEnabled = true;
				} else {
					soundEnabled = false;
				}
				if (bytes[2] == 1) {
					fastMode = true;
				} else {
					fastMode = false;
				}
				volume = bytes[3];
				brightness = bytes[4];
				if (bytes[5] == 1) {
					vibrateEnabled = true;
				} else {
					vibrateEnabled = false;
				}
			}
		} catch (Exception exception) {
			// A missing store, or a record too short to parse, falls back to writing the current
			// in-memory values. Fields parsed before the failure keep their loaded values. On
			// first run this creates the store with record 1.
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
				if (soundEnabled) {
					bytes[1] = 1;
				} else {
					bytes[1] = 0;
				}
				if (fastMode) {
					bytes[2] = 1;
				} else {
					bytes[2] = 0;
				}
				bytes[3] = volume;
				bytes[4] = brightness;
				if (vibrateEnabled) {
					bytes[5] = 1;
				} else {
					bytes[5] = 0;
				}

				// The first addRecord in a new store gets id 1, the id that loadOptions and
				// setRecord use.
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, bytes, 0, 6);
				} else {
					recordStore.addRecord(bytes, 0, 6);
				}
				recordStore.closeRecordStore();

			}
		} catch (Exception exception) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
	}

}
