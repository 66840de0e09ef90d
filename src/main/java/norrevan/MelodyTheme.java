/*
 * Builds one fixed tune with the Siemens MelodyComposer and returns it as a Melody. composeTheme
 * recognises only THEME_ID. For that id it sets the tempo on the inherited composer, appends a
 * hard-coded list of notes in playing order, then asks the composer for the finished Melody. For
 * any other id, or when any step throws, the method returns null.
 */
package norrevan;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

public class MelodyTheme extends MelodyComposer {

	/**
	 * The only id composeTheme answers; every other value falls to the default branch and yields
	 * null.
	 */
	public final static int THEME_ID = 12;

	/**
	 * Composes the tune on this composer instance and returns it; the caller must handle a null
	 * result.
	 */
	public Melody composeTheme(int p_melodyId) {
		Melody melody = null;
		try {
			switch (p_melodyId) {
				case THEME_ID:
					// Tempo for the whole tune, set through the superclass before any note is
					// appended.
					super.setBPM(140);
					// The notes from here to the 19,3 just before the lone 15,3 form a 49-note
					// phrase that is repeated note for note after that 15,3; change both copies
					// together.
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					appendNote(17,3);
					appendNote(21,3);
					appendNote(24,4);
					appendNote(58,4);
					appendNote(23,4);
					appendNote(58,4);
					appendNote(21,3);
					appendNote(58,4);
					appendNote(24,4);
					appendNote(24,4);
					appendNote(23,4);
					appendNote(21,3);
					appendNote(19,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					// Single linking note between the first phrase and its repeat.
					appendNote(15,3);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					appendNote(17,3);
					appendNote(21,3);
					appendNote(24,4);
					appendNote(58,4);
					appendNote(23,4);
					appendNote(58,4);
					appendNote(21,3);
					appendNote(58,4);
					appendNote(24,4);
					appendNote(24,4);
					appendNote(23,4);
					appendNote(21,3);
					appendNote(19,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					appendNote(21,4);
					appendNote(58,4);
					appendNote(19,3);
					appendNote(58,4);
					appendNote(22,4);
					appendNote(22,4);
					appendNote(21,4);
					appendNote(19,3);
					// Closing notes that follow the repeated phrase; they appear only once.
					appendNote(22,4);
					appendNote(24,4);
					appendNote(61,1);
					appendNote(19,3);
					appendNote(22,4);
					appendNote(58,4);
					// Collects everything appended above into the Melody that is returned.
					melody = getMelody();
					break;
				default:
					break;
			}
		} catch (Exception e1) {
		}
		// Stays null for an unknown id, or when an exception thrown while composing was swallowed
		// by the empty catch.
		return melody;
	}
}
