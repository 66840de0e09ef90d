/*
 * Maps integer ids to fixed display texts, mostly German menu and race labels. Each public
 * constant is an index into one static array, and getLabel returns the entry at that index. The
 * constants are not declared in index order, but each one equals the position of its text. Unused
 * positions are held by empty strings, so the ids after them keep their places.
 */
package norrevan;

public class MenuStrings {

	public static final int MENU_MAIN_TITLE = 0;
	public static final int START = 1;
	public static final int OPTIONS = 2;
	public static final int QUIT = 3;
	public static final int HELP = 4;
	public static final int OPTIONS_TITLE = 5;
	public static final int LAPS = 6;
	public static final int OPPONENTS = 7;
	/**
	 * Id 8 is skipped; the array keeps an empty string at index 8 so that Sound stays at 9.
	 */
	public static final int SOUND = 9;
	public static final int VIBRATION = 10;
	public static final int LIGHT = 11;

	public static final int END= 16;
	public static final int SAVE= 17;
	public static final int QUIT_GAME= 18;
	public static final int GAME= 19;
	public static final int TIME_TRIAL= 20;
	public static final int GRAND_PRIX= 21;
	public static final int QUICK_RACE= 22;
	public static final int HIGHSCORE= 23;
	public static final int LAP_RECORD= 24;
	public static final int BEST_LAP= 25;
	public static final int NEXT_LAP= 26;
	public static final int FINISH= 27;
	public static final int START_LABEL= 28;
	public static final int GAME_OVER= 29;
	public static final int WINNER= 30;
	public static final int POSITION = 31;
        /**
         * Declared out of order; index 13 holds "Punkte", between BACK_ON_TRACK (12) and HELP_TEXT
         * (14).
         */
        public static final int POINTS = 13;

	public static final int TRACK = 32;
	public static final int CAR = 33;
	public static final int NEW = 34;
	public static final int PAUSE = 35;
	public static final int RESUME = 36;
	public static final int RESTART = 37;
	public static final int DEMO = 38;
	public static final int TIMEOUT = 39;
        public static final int RACE_OVER = 40;

	/**
	 * Index 14 holds the same word as HELP (4), but the two ids stay separate entries.
	 */
	public static final int HELP_TEXT = 14;
	public static final int SELECT_MENU = 15;

	public static final int ACCELERATE = 41;
	public static final int BRAKE = 42;
	public static final int LEFT = 43;
	public static final int RIGHT = 44;
   public static final int PAUSE_2 = 45;
   public static final int MENU_UP = 46;
   public static final int MENU_DOWN = 47;
   
   public static final int BACK_ON_TRACK = 12;

   /**
    * Indices 48 to 50 hold empty strings, so the track names start at 51.
    */
   public static final int DESERT = 51;
   public static final int PYRAMIDS = 52;
   public static final int ALPS = 53;
   public static final int MOUNTAINS = 54;
   public static final int CITY = 55;
   
   /**
    * Indices 56 to 59 are empty fillers. OK at 61 is the last entry, so the array has 62 elements.
    */
   public static final int BACK = 60;
   public static final int OK = 61;


	/**
	 * Array position is the id. Inserting or removing an entry shifts every later text away from
	 * its constant, so keep the constants and the positions in step.
	 */
	private static String labels[] = {
			"Hauptmen\u00fc",
			"Start",
			"Optionen",
			"Beenden",
			"Hilfe",
			"Optionen",
			"Runden",
			"Gegner",					//7
			"",      					//8
			"Sound",					//9
			"Vibration",				//10
			"Licht",					//11
			"back on track",						//12
			"Punkte",
			"Hilfe",
			"Men\u00fc ausw\u00e4hlen",
			"Ende",
			"Speichern",
			"Beenden",
			"Spiel",
			"Zeitrennen",
			"Grand Prix",
			"Quickrace",
			"Highscore",
			"LapRecord",
			"BESTLAP",
			"NEXTLAP",
			"ZIEL",
			"Start",
			"Game Over",
			"Sieger",
			"Platz",
			"Strecke",
			"Auto",
			"Neu",
			"Pause",
			"Fortsetzen",
			"neustart",
                        "Demo",
                        "Timeout",
                        "Race Over",

         "Beschleunigen",
         "Bremsen",
         "Links",
         "Rechts",
         "Pause",
         "Men\u00fc hoch",
         "Men\u00fc runter",
                        "",
                        "",
                        "",


                        "W\u00fcste",
                        "Pyramiden",
                        "Alpen",
                        "Gebirge",
                        "Stadt",
                        "",
                        "",
                        "",
                        "",
                        "Zur\u00fcck", //60
                        "Ok"
	};

	/**
	 * Plain array lookup with no range check: ids outside 0..61 throw
	 * ArrayIndexOutOfBoundsException, and filler ids return an empty string.
	 */
	public static String getLabel(int label)
	{
		return labels[label];
	}
}
