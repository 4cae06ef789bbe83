/*
 * Shows and stores a three-entry high score table. Records live in the HighscoresRecord file, read
 * by loadRecords in the constructor and written by saveRecords after a new score or a reset.
 * addScore inserts a winning score, shifts lower rows down and pads every score to one width.
 * Outside name editing, onTick bounces the list between its ends and paint draws it clipped. While
 * editing, onKey and paint work on the three letters of one row.
 */
package app.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.CupidGameScreen;
import app.GameLoop;
import app.cache.Callback;
import app.cache.Label;
import app.cache.value.DrawPoolItem;
import platforms.Android.CanvasGraphics;
import platforms.Android.FileStorage;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public class HighScoreScreen extends Component implements Callback {
	private static final String TITLE = ResourceManager.strings[187];
	private char letter;
	private long blinkMillis;
	private String headerText;
	/**
	 * The list pauses 1500 ms at each end and scrolls one pixel per 100 ms in between.
	 */
	private final int holdMs = 1500;
	private final int stepMs = 100;

	private final int waitLowState = 0;
	private final int riseState = 1;
	private final int fallState = 2;
	private final int waitHighState = 3;

	private int elapsed = 0;
	private int scrollBase = 0;
	private int maxScroll = 0;
	private int scrollPos = 0;
	private int state = 0;
	private String lastName = "AAA";
	/**
	 * These initializers run only after the superclass constructor returns. rankWidth measures 99.
	 * so the name column starts at the same x for every rank.
	 */
	private final int rowHeight = font.getLineHeight();
	private final int rankWidth = font.measureWidth(new DrawPoolItem().append("99."));
	private final int rankGap = getWidth() / 10;
	private final int rowPad = getHeight() / 30;

	String[] names = new String[3];
	String[] scores = new String[3];
	boolean[] cheated = new boolean[3];
	private int editRow = -1;
	private int editCol = -1;
	private boolean blinkOn = false;
	private Label backLabel = new Label(ResourceManager.strings[173], 2, 1);
	private Label listLabel = new Label(ResourceManager.strings[175], 8, 2);
	private Label resetLabel = new Label(ResourceManager.strings[204], 7, 1);
	private Label exitLabel = new Label(ResourceManager.strings[205], 2, 1);
	private ItemList itemList = null;
	private boolean newEntry = false;

	public HighScoreScreen(int left, int top, int width, int height,
	        GameLoop gameLoop, TextRenderer defaultFont) {
		super(left, top, width, height, 6, gameLoop, defaultFont);
		loadRecords(names, scores, cheated);
		lastName = loadLastName();
		setLeftCommand(backLabel);
		setRightCommand(listLabel);
		setListener(this);
		updateScroll();
	}

	/**
	 * Returns how many bytes arrived, which is less than len only if the stream ended first;
	 * callers compare the result with len to detect a truncated record.
	 */
	private static int readFully(InputStream is, byte[] buffer, int offset, int len) throws IOException {
		int count = 0;
		while (true) {
			int read = is.read(buffer, offset + count, len - count);
			if (read == -1 || count >= len) {
				return count;
			}
			count += read;
		}
	}

	/**
	 * Prepends pad until the string reaches size: padLeft("42", 4, '0') gives 0042, and longer
	 * strings come back unchanged.
	 */
	private static final String padLeft(final String value, final int size, final char pad) {
		String result = value;
		if (result.length() < size) {
			for (int i = 0; i < (size - value.length()); i++) {
				result = pad + result;
			}
		}
		return result;
	}

	private void drawRow(CanvasGraphics g, int index, int y, String name, String score,
	        boolean cheatFlag) {
		TextRenderer f = font;
		DrawPoolItem rank = new DrawPoolItem().appendInt(index + 1).append(".");
		f.drawSegment(g, rank, null, getX() + rankGap, y, false);
		int nameX = getX() + rankGap + rankWidth;
		f.drawSegment(g, new DrawPoolItem().append(name), null, nameX, y, false);
		DrawPoolItem scoreText = new DrawPoolItem().append(score);
		f.drawAnchored(g, scoreText, getWidth() / 2, y, 1, false);
	}

	private static void saveRecords(String[] highScoreNames, String[] highScoreValues,
	        boolean[] highScoreCheated) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Each record is a name length byte, the name bytes in the default charset, a score length
		// byte, the score bytes and one cheat byte. write(int) keeps only the low eight bits, so
		// each part must stay under 256 bytes.
		for (int i = 0; i < 3; i++) {
			byte[] bytes = highScoreNames[i].getBytes();
			int length = bytes.length;
			bos.write(length);
			bos.write(bytes, 0, length);
			bytes = highScoreValues[i].getBytes();
			length = bytes.length;
			bos.write(length);
			bos.write(bytes, 0, length);
			bytes = new byte[] { highScoreCheated[i] ? (byte) 1 : (byte) 0 };
			bos.write(bytes, 0, bytes.length);
		}
		byte[] out = bos.toByteArray();
		try {
			FileStorage.writeFile("HighscoresRecord", out);
		} catch (Exception e) {
		}
	}

	private static String withCharAt(String s, int index, char newChar) {
		char[] chars = s.toCharArray();
		chars[index] = newChar;
		return new String(chars);
	}

	private static void loadRecords(String[] highScoreNames, String[] highScoreValues,
	        boolean[] highScoreCheated) {
		byte[] data = FileStorage.readFile("HighscoresRecord");
		if (data == null) {
			resetRecords(highScoreNames, highScoreValues, highScoreCheated);
			return;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		// Reads the three records in the layout saveRecords writes; an IOException resets all
		// three rows to their defaults.
		for (int i = 0; i < 3; i++) {
			try {
				int len = bis.read();
				byte[] bytes = new byte[len];
				if (readFully(bis, bytes, 0, len) != len) {
					throw new RuntimeException(ResourceManager.strings[236]);
				}
				highScoreNames[i] = new String(bytes);
				len = bis.read();
				bytes = new byte[len];
				if (readFully(bis, bytes, 0, len) != len) {
					throw new RuntimeException(ResourceManager.strings[236]);
				}
				highScoreValues[i] = new String(bytes);
				bytes = new byte[1];
				if (readFully(bis, bytes, 0, 1) != 1) {
					throw new RuntimeException(ResourceManager.strings[236]);
				}
				highScoreCheated[i] = bytes[0] == 1;
			} catch (IOException e) {
				resetRecords(highScoreNames, highScoreValues, highScoreCheated);
				return;
			}
		}
	}

	private static void resetRecords(String[] highScoreNames, String[] highScoreValues,
	        boolean[] highScoreCheated) {
		highScoreNames[2] = "";
		highScoreNames[1] = "";
		highScoreNames[0] = "";
		highScoreValues[2] = "0000";
		highScoreValues[1] = "0000";
		highScoreValues[0] = "0000";
		for (int i = 0; i < 3; i++) {
			highScoreCheated[i] = false;
		}
	}

	/**
	 * The cursor wraps across the three columns, so 2 plus one gives 0. It reads the letter at the
	 * new column, so names[editRow] needs at least three characters.
	 */
	private void moveCursor(int dir) {
		editCol += dir;
		if (editCol < 0) {
			editCol = 2;
		} else if (editCol > 2) {
			editCol = 0;
		}
		letter = names[editRow].charAt(editCol);
	}

	/**
	 * Prefills the row with the last saved name and puts the cursor on its first letter.
	 * headerText also titles the table once newEntry is set.
	 */
	private void startEdit(int scoreIndex) {
		headerText = ResourceManager.strings[188] + " - " + scores[scoreIndex];
		names[scoreIndex] = lastName;
		editRow = scoreIndex;
		editCol = 0;
		blinkMillis = 0;
		blinkOn = false;
		letter = lastName.charAt(0);
		scrollPos = 0;
	}

	private void changeLetter(int dir) {
		// Letters cycle from A to Z, then a space, then A again: from a space, +1 lands on A and
		// -1 on Z, and stepping past either end gives a space.
		boolean isFresh = (letter == ' ');
		letter += dir;
		if (isFresh) {
			if (letter < ' ') {
				letter = 'Z';
			} else {
				letter = 'A';
			}
		}

		if (letter < 'A') {
			letter = ' ';
		} else if (letter > 'Z') {
			letter = ' ';
		}
		names[editRow] = withCharAt(names[editRow], editCol, letter);
	}

	private void openItemList() {
		itemList = new ItemList(0, 0, GameLoop.viewWidth, GameLoop.viewHeight,
		        2, 1, 6, CupidGameScreen.instance,
		        TextRenderer.renderers[0]);
		ListItem item = new ListItem(ResourceManager.strings[193], 2, false,
		        TextRenderer.renderers[0]);
		itemList.addItem(item);
		itemList.setLeftCommand(exitLabel);
		itemList.setRightCommand(resetLabel);
		itemList.setListener(this);
	}

	private void updateScroll() {
		// When three rows overflow the visible height, the list starts at its top and may scroll
		// by the excess; 20-pixel rows in 50 pixels give maxScroll 10. Otherwise the rows are
		// centered in the visible height.
		int listHeight = rowHeight * 3;
		if (getVisibleHeight() < listHeight) {
			maxScroll = listHeight - getVisibleHeight();
			scrollBase = getListTop();
		} else {
			scrollBase = getListTop() + (getVisibleHeight() - listHeight) / 2;
		}
	}

	private void advanceCursor() {
		if (editCol < 2) {
			moveCursor(1);
		} else {
			commitEdit();
		}
	}

	private void commitEdit() {
		saveRecords(names, scores, cheated);
		editCol = -1;
		editRow = -1;
	}

	private boolean isEditing() {
		return editRow != -1;
	}

	private static final String loadLastName() {
		byte[] data = FileStorage.readFile("LastNameRecord");
		return data != null ? new String(data) : "AAA";
	}

	public int getListTop() {
		return super.getBaseY() + rowPad + font.getLineHeight();
	}

	public void addScore(int scoreValue) {
		String str = Integer.toString(scoreValue);
		int index = -1;
		// Finds the first row the new score strictly beats, so a tie keeps the older entry above
		// it.
		for (int i = 0; i < 3; i++) {
			if (scoreValue > Integer.parseInt(scores[i])) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			newEntry = true;
			for (int i = 2; i > index; i--) {
				if (i > 0) {
					names[i] = names[i - 1];
					scores[i] = scores[i - 1];
					cheated[i] = cheated[i - 1];
				}
			}
			// Every score is padded to the longer of the top score and the new one: with 0000
			// scores, 12345 widens each row to five digits and the new row reads 12345.
			int maxLen = Math.max(scores[0].length(), str.length());
			scores[index] = padLeft(str, maxLen, '0');
			cheated[index] = CupidGameScreen.instance.gameContinued;
			for (int i = 0; i < 3; i++) {
				scores[i] = padLeft(scores[i], maxLen, '0');
			}
			// startEdit prefills the row with the last name, and commitEdit saves and clears
			// editRow right away, so the screen stays in the table view.
			startEdit(index);
			commitEdit();
		}
		updateScroll();
	}

	@Override
	protected void onPointer(int x, int y, boolean pressed) {
		if (!isEditing()) {

		}
	}

	@Override
	public void onTick(long delta) {
		if (isEditing()) {
			// The edit blink flag turns on after 1000 ms off and turns off after 200 ms on.
			blinkMillis += delta;
			if ((!blinkOn && blinkMillis > 1000) ||
			    (blinkOn && blinkMillis > 200)) {
				blinkOn = !blinkOn;
				blinkMillis = 0;
			}
		} else {
			elapsed += delta;
			// Four states cycle: wait low, rise, wait high, fall. Each switch subtracts or carries
			// over the unused time and calls onTick(0), so that time is spent in the next state
			// within this tick.
			switch (state) {
				case waitLowState:
					if (elapsed >= holdMs) {
						state = riseState;
						elapsed -= holdMs;
						onTick(0);
					}
					break;
				case riseState:
					scrollPos += elapsed / stepMs;
					elapsed %= stepMs;
					if (scrollPos >= maxScroll) {
						state = waitHighState;
						// Overshoot is turned back into time: reaching 12 with maxScroll 10 adds
						// 200 ms to elapsed toward the high wait.
						elapsed += (scrollPos - maxScroll) * stepMs;
						scrollPos = maxScroll;
						onTick(0);
					}
					break;
				case fallState:
					scrollPos -= (elapsed / stepMs);
					elapsed %= stepMs;
					if (scrollPos <= 0) {
						state = waitLowState;
						elapsed += -scrollPos * stepMs;
						scrollPos = 0;
						onTick(0);
					}
					break;
				case waitHighState:
					if (elapsed >= holdMs) {
						state = fallState;
						elapsed -= holdMs;
						onTick(0);
					}
					break;
			}
		}
	}

	@Override
	public void accept(Label command, Object data) {
		if (!isEditing()) {
			if (command == backLabel) {
				getGameLoop().popScreen();
				newEntry = false;
			} else if (command == listLabel) {
				if (itemList == null) {
					openItemList();
				}
				getGameLoop().pushScreen(itemList);
			} else if (command == resetLabel) {
				// Reset clears and saves the table, then pops a screen.
				resetRecords(names, scores, cheated);
				saveRecords(names, scores, cheated);
				getGameLoop().popScreen();
			} else if (command == exitLabel) {
				getGameLoop().popScreen();
			}
		}
	}

	@Override
	public void paint(CanvasGraphics g) {
		if (isEnabled()) {
			if (!isEditing()) {
				super.paint(g);
				TextRenderer f = font;
				DrawPoolItem text = new DrawPoolItem().append(newEntry ? headerText : TITLE);
				int cx = getX() + getWidth() / 2;
				int cy = getBaseY();
				f.drawAnchored(g, text, cx, cy + rowPad, 17, false);
				// The previous clip is saved so rows scrolled outside the list area are cut off,
				// and the clip can be restored afterward.
				int cl = g.getClipLeft();
				int ct = g.getClipTop();
				int cb = g.getClipBottom();
				int cr = g.getClipRight();
				g.setClip(getX(), getListTop(), getWidth(), getVisibleHeight());
				int pos = scrollBase - scrollPos;
				for (int i = 0; i < 3; i++) {
					drawRow(g, i, pos, names[i], scores[i], cheated[i]);
					pos = pos + rowHeight;
					if (pos > getListTop() + getVisibleHeight()) {
						break;
					}
				}
				g.restoreClip(cl, cr, cb, ct);
			} else // editor
			{
				String name = names[editRow];
				TextRenderer f = font;
				int textHeight = f.getLineHeight() * 2 + rowPad;
				int y = getY() + (getHeight() - textHeight) / 2;
				f.drawAligned(g, new DrawPoolItem().append(headerText), getX(), y, getWidth(),
				        f.getLineHeight() * 2, 1,
				        true, true);
				// The cursor string is the name up to editCol followed by an underscore, drawn at
				// the same x as the name, so the underscore falls at the edited letter: editCol 1
				// of ABC draws A_.
				String cursor = editCol > 0 ? name.substring(0, editCol) + "_" : "_";
				DrawPoolItem text = new DrawPoolItem().append(name);
				int tx = getX() + (getWidth() - f.measureWidth(text)) / 2;
				int ty = y + (rowPad + f.getLineHeight() * 2);
				f.drawSegment(g, new DrawPoolItem().append(cursor), null, tx, ty, false);
				f.drawSegment(g, text, null, tx, ty, false);
			}
		}
	}

	public int getVisibleHeight() {
		return getLabelY() - (getListTop() - getBaseY());
	}

	@Override
	protected void onKey(int key) {
		if (isEditing()) {
			// Only the first matching direction bit acts, in this order. Bit 0x100 is tested
			// separately, so one key value can both change a letter and advance.
			if ((key & 2) != 0) {
				changeLetter(-1);
			} else if ((key & 0x40) != 0) {
				changeLetter(+1);
			} else if ((key & 4) != 0) {
				moveCursor(-1);
			} else if ((key & 0x20) != 0) {
				moveCursor(1);
			}
			if ((key & 0x100) != 0) {
				advanceCursor();
			}
		}
	}
}
