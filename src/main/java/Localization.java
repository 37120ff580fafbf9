import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// container for a set of string resources for one language

public final class Localization {

	private String language = null;
	private String country = null;
	private int localeIndex = 0;

	/**
	 * Pairs of language code and native name: even indexes hold codes, the following odd index
	 * holds the name.
	 */
	private static String[] languageNames = { "cs", "Čeština",
		"da", "Dansk", "de", "Deutsch", "en", "English", "es", "Español",
			"fr", "Français", "it", "Italiano", "nl", "Nederlands" };

	// returns the name of the language with the given language code,
	// in that language
	public static String displayName(String language) {
		for (int i = languageNames.length - 2; i >= 0; i -= 2)
			if (languageNames[i].equals(language))
				return languageNames[i + 1];
		// Unknown or null codes fall through to here.
		return null;
	}

	// general strings
	public String optionsTitle, soundLabel, soundOn, soundOff, pauseTitle,
	pauseTitleIdle, loadingText, softKeyPause,
	softKeyBack, softKeyAccept, softKeyCancel, softKeyYes, softKeyNo,
	softKeySkip, softKeySelect, softKeyExit, menuArrange, menuClassic;

	// structured strings
	public String menuOptions, menuHelp, menuAbout, menuResume,
	menuQuit;

	// multi-line strings, one array element per line
	public String[] soundPromptLines, exitConfirmLines, quitConfirmLines;

	// strings stored as byte arrays
	public byte[] stageLabel, bonusStageLabel, pointsLabel, readyLabel,
	gameOverLabel, bonusClearLabel, scoreLabel, highScoreLabel;

	// page strings
	public String[][] pageLines = new String[2][];


	public final String getLanguage() {
		return language;
	}

	/**
	 * Splits on '\n' only, giving newlines + 1 elements; "a\nb\n" gives {"a", "b", ""}. Null input
	 * gives null.
	 */
	private static String[] splitLines(String input) {
		if (input == null)
			return null;
		int j = -1;
		int count = 1;
		// j starts at -1 so the first search begins at index 0.
		while ((j = input.indexOf('\n', ++j)) != -1)
			count++;
		String[] output = new String[count];
		j = 0;
		for (int i = 0; i < count - 1; i++, j++) {
			int k = j;
			// j is left on the newline, and the loop's j++ steps past it for the next line.
			output[i] = input.substring(k, j = input.indexOf('\n', j));
		}
		output[count - 1] = input.substring(j);
		return output;
	}


	/**
	 * "en-US" gives language "en" and country "us"; with two hyphens, as in "zh-Hant-TW", the
	 * country is the part after the second one. A code without a hyphen is kept as given, not
	 * lowercased.
	 */
	public Localization(String languageCode) {
		// get language and country codes and construct resource name
		if (languageCode != null) {
			int k;
			if ((k = languageCode.indexOf('-')) != -1) {
				language = languageCode.substring(0, k).toLowerCase();
				String temp = languageCode.substring(k + 1);
				if ((k = temp.indexOf('-')) == -1)
					country = temp.toLowerCase();
				else
					country = temp.substring(k + 1).toLowerCase();
			}
			else
				language = languageCode;
		}

		// open matching localization resource
		InputStream s = null;
		// Resources are tried from most to least specific; if none exists, every string field
		// stays null.
		if (country != null)
			s = getClass().getResourceAsStream(
					"/local_" + language + "_" + country + ".dat");
		if (s == null && language != null)
			s = getClass().getResourceAsStream("/local_" + language + ".dat");
		if (s == null)
			s = getClass().getResourceAsStream("/local.dat");
		if (s == null)
			return;
		DataInputStream dis = null;

		// read localization strings
		try {
			dis = new DataInputStream(s);

			// Entries are read in fixed file order, so adding, removing or reordering a field
			// shifts every later one. A read failure leaves the fields not yet reached null.
			optionsTitle = dis.readUTF();
			soundLabel = dis.readUTF();
			soundOn = dis.readUTF();
			soundOff = dis.readUTF();
			pauseTitle = dis.readUTF();
			pauseTitleIdle = dis.readUTF();
			loadingText = dis.readUTF();
			softKeyPause = dis.readUTF();
			softKeyBack = dis.readUTF();
			softKeyAccept = dis.readUTF();
			softKeyCancel = dis.readUTF();
			softKeyYes = dis.readUTF();
			softKeyNo = dis.readUTF();
			// Read only to keep the following entries aligned.
			dis.readUTF(); // unused entry
			softKeySkip = dis.readUTF();
			softKeySelect = dis.readUTF();
			softKeyExit = dis.readUTF();
			menuArrange = dis.readUTF();
			menuClassic = dis.readUTF();

			menuOptions = dis.readUTF();
			menuHelp = dis.readUTF();
			menuAbout = dis.readUTF();
			menuResume = dis.readUTF();
			menuQuit = dis.readUTF();

			soundPromptLines = splitLines(dis.readUTF());
			exitConfirmLines = splitLines(dis.readUTF());
			quitConfirmLines = splitLines(dis.readUTF());

			// getBytes() uses the platform default encoding.
			stageLabel = dis.readUTF().getBytes();
			bonusStageLabel = dis.readUTF().getBytes();
			pointsLabel = dis.readUTF().getBytes();
			readyLabel = dis.readUTF().getBytes();
			gameOverLabel = dis.readUTF().getBytes();
			bonusClearLabel = dis.readUTF().getBytes();
			scoreLabel = dis.readUTF().getBytes();
			highScoreLabel = dis.readUTF().getBytes();

			for (int i = 0; i < 2; i++)
				pageLines[i] = splitLines(dis.readUTF());
		} // end try
		catch (Exception e) {
		} // end catch
		finally {
			// close input stream
			try {
				if (dis != null)
					dis.close();
			} // end try
			catch (Exception e) {
			} // end catch
		} // end finally
	} // end Localization


	/**
	 * Markers: "%C%" at the start is copied to every output line; each "%I%" at the start, after
	 * any "%C%", becomes one indent space; "%-%" is a soft hyphen. Input must not be null.
	 */
	private String[] wrapLines(Font font, int width, String[] input) {
		Vector output = new Vector(input.length, 1);
		StringBuffer line = new StringBuffer("");
		int hyphenWidth = font.charWidth('-');
		int spaceWidth = font.charWidth(' ');

		int i = 0;
		int wordBreak;
		while (i < input.length) {
			String inputLine = input[i];
			int j = 0;
			int availableWidth = width;
			line.setLength(0);

			// centered line
			if (inputLine.indexOf("%C%") == 0) {
				j += "%C%".length();
				line.append("%C%");
			}
			// indented line
			while (inputLine.indexOf("%I%", j) == j) {
				j += "%I%".length();
				line.append(' ');
				availableWidth -= spaceWidth;
			}
			// Width left after indentation. Continuation lines keep the prefix up to
			// firstWordPosition and get this width.
			final int remainingWidth = availableWidth;
			final int firstWordPosition = line.length();

			boolean preHyphen = false;
			wordBreak = 0;
			while (true) {
				if (wordBreak != 0) {
					wordBreak = 0;
					line.append(' ');
					availableWidth -= spaceWidth;
				}

				boolean preBreak = false;
				int breakCharPos = inputLine.indexOf(' ', j); // next space
				int hyphenPos = inputLine.indexOf("%-%", j); // next soft
				// hyphen
				String inputWord;
				if (breakCharPos == -1 && hyphenPos == -1)
					inputWord = inputLine.substring(j);
				else if (hyphenPos == -1 || breakCharPos != -1
						&& breakCharPos < hyphenPos) {
					// A space followed by ':', '!' or '?' is kept inside the word so the mark
					// never starts a line.
					if (inputLine.length() > breakCharPos + 1
							&& ":!?".indexOf(inputLine
									.charAt(breakCharPos + 1)) >= 0)
						inputWord = inputLine.substring(j, breakCharPos + 2); // include punctuation in word
					else {
						inputWord = inputLine.substring(j, breakCharPos);
						wordBreak = 1;
					}
				}
				else {
					// Soft hyphen: the word gets a tentative '-', which is removed if the next
					// piece still fits on this line.
					inputWord = inputLine.substring(j, hyphenPos)
					+ "-";
					preBreak = true;
				}
				int inputWordWidth = font.stringWidth(inputWord);
				// Strictly greater, so a word exactly as wide as the space left moves to the next
				// line.
				if (availableWidth > inputWordWidth) { // word fits this line
					if (preHyphen)
						line.setLength(line.length() - 1); // remove previous automatic hyphen
				}
				else {
					// Wider than a whole line: characters are cut until the piece plus '-' fits,
					// and that piece is output as its own line.
					if (inputWordWidth > remainingWidth) {
						// word does not fit on one line
						if (line.length() > 0)
							output.addElement(line.toString()); // add this line to output
						StringBuffer outputWord = new StringBuffer(inputWord);
						while (font.stringWidth(outputWord.toString())
								+ font.stringWidth("-") > remainingWidth
								&& remainingWidth > 1)
							outputWord.setLength(outputWord.length() - 1);
						outputWord.append('-');
						output.addElement(outputWord.toString());
						j += outputWord.length() - 1;
						line.setLength(firstWordPosition);
						preHyphen = false;
						wordBreak = 0;
						availableWidth = remainingWidth;
						continue; // continue with the rest of the word
					}
					if (line.length() > 0) {
						// word does not fit this line, but fits next
						output.addElement(line.toString());
						line.setLength(firstWordPosition);
						availableWidth = remainingWidth;
					} // end if
				} // end else
				availableWidth -= inputWordWidth;
				line.append(inputWord);
				preHyphen = preBreak;
				if ((breakCharPos == -1 && hyphenPos == -1))
					break;
				else if (preHyphen) { // automatic tentative hyphen
					availableWidth += hyphenWidth; // hyphen width was counted in the word width
					// inputWord has one extra '-' character. For "ab%-%cd" with j = 0 this gives j
					// = 3 + 3 - 1 = 5, the 'c'.
					j += inputWord.length() + "%-%".length() - 1;
				} // end else if
				else if (wordBreak != 0)
					j += inputWord.length() + 1;
				else
					j += inputWord.length();
			} // end while true
			output.addElement(line.toString());
			i++;
		} // end while
		String[] result = new String[output.size()];
		output.copyInto(result);
		return result;
	} // end wrapLines


	/**
	 * Wrapped output replaces its input, so a second call rewraps lines that are already wrapped.
	 */
	public final void rewrap(Font font, int width) {
		for (int i = 1; i >= 0; i--)
			pageLines[i] = wrapLines(font, width, pageLines[i]);
		exitConfirmLines = wrapLines(font, width, exitConfirmLines);
	} // end rewrap


} // end class Localization
