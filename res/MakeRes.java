/*
 * Reads files.txt line by line: midi entries become standalone MIDI files, and every other entry
 * is built by make and appended to one bank buffer. A parallel index buffer records a key, flag,
 * offset and length for each name of an entry. After the loop, head.bfc receives the record count
 * followed by the records, and 0.bfc receives the bank. The font kinds share static state: glyphs
 * fills advances and charCodes, so advances and charmap lines must come after a glyphs line.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/*
 * Build tool, run by Maven (not part of the MIDlet): makes the resource archive head.bfc and its bank 0.bfc,
 * and the music tracks, from the readable sources beside it (files.txt lists them), in the formats GameView reads.
 * Usage: java -cp <classes>:<microemulator jar> res/MakeRes.java <res folder> <output folder>
 */
public class MakeRes {

	/**
	 * Source folder, against which writeStrings and writeScenes resolve their file names.
	 */
	static File in;
	static BufferedImage glyphs;
	/**
	 * Set by drawFont with one entry per drawn character, in the same order as charCodes.
	 */
	static byte[] advances;
	static short[] charCodes;

	public static void main(String[] args) throws Exception {
		in = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		// Called before the loop, ahead of every GameView.crc16 call that turns a name into a key.
		GameView.initCrcTable();

		ByteArrayOutputStream bank = new ByteArrayOutputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream entries = new DataOutputStream(head);
		// Rejects duplicate keys; its size is also the record count, since each name adds exactly
		// one record.
		Set<Short> keys = new HashSet<>();

		for (String line : Files.readAllLines(new File(in, "files.txt").toPath(), StandardCharsets.UTF_8)) {
			// Drops comments and splits on whitespace; a blank or comment-only line yields one
			// empty field and is skipped.
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			if (f[0].isEmpty()) continue;
			if (f[1].equals("midi")) {
				writeMidi(new File(out, f[0]), f);
				continue;
			}
			byte[] data = make(f);
			String[] names = f[0].split(",");
			for (int i = 0; i < names.length; i++) {
				// A numeric name such as 12 is used as the key directly, and any other name is
				// hashed with crc16.
				short key = names[i].matches("-?\\d+") ? Short.parseShort(names[i]) : GameView.crc16(names[i]);
				if (!keys.add(key)) throw new IllegalStateException("key used twice: " + names[i]);
				// a file listed under several keys: flag -2 on all but the first, so that openBank reads it once
				entries.writeShort(key);
				entries.writeByte(i == 0 ? 0 : -2);
				// Each record takes 9 bytes: key, flag, 24-bit offset, a zero byte, 24-bit length.
				// All names of one entry share the bank size taken before bank.write appends the
				// data.
				write24(entries, bank.size());
				entries.writeByte(0);
				write24(entries, data.length);
			}
			bank.write(data);
		}

		DataOutputStream header = new DataOutputStream(Files.newOutputStream(new File(out, "head.bfc").toPath()));
		header.writeShort(keys.size());
		head.writeTo(header);
		header.close();
		Files.write(new File(out, "0.bfc").toPath(), bank.toByteArray());
	}

	/**
	 * Writes the low 24 bits big-endian: the top byte, then writeShort keeps the low 16; for
	 * example 0x012345 gives 01 23 45.
	 */
	static void write24(DataOutputStream o, int v) throws IOException {
		o.writeByte(v >> 16);
		o.writeShort(v);
	}

	static byte[] make(String[] f) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		switch (f[1]) {
			case "image":
				// A solid PNG whose width, height and hex RGB colour (such as ff0000) come from
				// fields 2 to 4.
				BufferedImage img = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(Integer.parseInt(f[4], 16)));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				ImageIO.write(img, "png", b);
				break;
			case "glyphs":
				// Underscores stand for spaces, since the fields were split on whitespace.
				drawFont(f[2].replace('_', ' '), Integer.parseInt(f[3]));
				ImageIO.write(glyphs, "png", b);
				break;
			case "advances":
				o.write(advances);
				break;
			case "charmap":
				for (short c : charCodes) o.writeShort(c);
				break;
			case "strings":
				writeStrings(o, f[2]);
				break;
			case "scenes":
				writeScenes(o, f[2]);
				break;
			default:
				throw new IllegalArgumentException("unknown kind: " + f[1]);
		}
		return b.toByteArray();
	}

	// font 0: characters 32-126 and 160-255 side by side, each as wide as its advance
	static void drawFont(String name, int size) {
		Font font = new Font(name, Font.PLAIN, size);
		FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		List<Character> chars = new ArrayList<>();
		// Skips 127-159, which gives 95 + 96 = 191 characters.
		for (char c = 32; c <= 255; c++) if (c < 127 || c >= 160) chars.add(c);
		advances = new byte[chars.size()];
		charCodes = new short[chars.size()];
		int width = 0;
		for (int i = 0; i < chars.size(); i++) {
			charCodes[i] = (short) (char) chars.get(i);
			// At least 1, so each character gets its own column in the strip.
			advances[i] = (byte) Math.max(1, m.charWidth(chars.get(i)));
			width += advances[i];
		}
		// Height is ascent plus descent; each glyph sits on the baseline at the ascent, starting
		// at the sum of the earlier advances.
		glyphs = new BufferedImage(width, m.getAscent() + m.getDescent(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = glyphs.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(Color.WHITE);
		int x = 0;
		for (int i = 0; i < chars.size(); i++) {
			g.drawString(String.valueOf(chars.get(i)), x, m.getAscent());
			x += advances[i];
		}
	}

	// a line: table.index text; "\n" breaks a line; indices not listed are empty strings
	static void writeStrings(DataOutputStream o, String file) throws IOException {
		TreeMap<Integer, TreeMap<Integer, String>> tables = new TreeMap<>();
		for (String line : Files.readAllLines(new File(in, file).toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			int dot = line.indexOf('.'), space = line.indexOf(' ');
			// A line with no space gets empty text; a backslash followed by n becomes a newline.
			String text = space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n");
			// Allows only newline and the ranges drawFont draws, so every stored byte has a glyph.
			for (char c : text.toCharArray())
				if (c != '\n' && (c < 32 || c > 255 || (c > 126 && c < 160))) throw new IllegalArgumentException(file + ": not drawable: " + line);
			tables.computeIfAbsent(Integer.parseInt(line.substring(0, dot)), t -> new TreeMap<>())
				.put(Integer.parseInt(line.substring(dot + 1, space < 0 ? line.length() : space)), text);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		o.writeByte(1);	// a byte a character
		// Tables are numbered up to the highest one used, and gaps are written as empty tables.
		o.writeByte(tables.lastKey() + 1);
		for (int t = 0; t <= tables.lastKey(); t++) {
			// This table's offset within the data that follows the offset list.
			o.writeShort(all.size());
			TreeMap<Integer, String> table = tables.getOrDefault(t, new TreeMap<>());
			int n = table.isEmpty() ? 0 : table.lastKey() + 1;
			DataOutputStream d = new DataOutputStream(all);
			d.writeShort(n);
			int offset = 0;
			for (int i = 0; i < n; i++) {
				// The offsets are running sums of units; for example, strings "Hi" and "" give
				// units 3 and 1 and offsets 0 and 3.
				int units = 1 + table.getOrDefault(i, "").length();	// the flag and the characters
				d.writeShort(units);
				d.writeShort(offset);
				offset += units;
			}
			for (int i = 0; i < n; i++) {
				d.writeByte(0);
				// ISO-8859-1 gives one byte per character, which matches the units counted above.
				d.write(table.getOrDefault(i, "").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		all.writeTo(o);
	}

	// scene PAGE BACK TITLE [enter ACTIONS...], then: item TEXT LEFT RIGHT ACTIONS...
	static void writeScenes(DataOutputStream o, String file) throws IOException {
		List<List<String[]>> scenes = new ArrayList<>();
		for (String line : Files.readAllLines(new File(in, file).toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			// A scene line opens a new group, so the file must begin with a scene line or the get
			// below has no group.
			if (f[0].equals("scene")) scenes.add(new ArrayList<>());
			if (!f[0].isEmpty()) scenes.get(scenes.size() - 1).add(f);
		}
		o.writeByte(scenes.size());
		for (List<String[]> scene : scenes) {
			String[] s = scene.get(0);
			// Item count, excluding the scene line itself.
			o.writeByte(scene.size() - 1);
			o.writeByte(Integer.parseInt(s[1]));
			o.writeByte(Integer.parseInt(s[2]));
			o.writeInt(textId(s[3]));
			o.writeByte(0);
			// Enter actions begin after the enter keyword; without it the start equals the array
			// length, so zero actions are written.
			writeActions(o, s, s.length > 4 && s[4].equals("enter") ? 5 : s.length);
			o.writeByte(0);	// no actions on leave
			for (String[] item : scene.subList(1, scene.size())) {
				o.writeInt(textId(item[1]));
				o.writeByte(Integer.parseInt(item[2]));
				o.writeByte(Integer.parseInt(item[3]));
				writeActions(o, item, 4);
			}
		}
	}

	static int textId(String t) {
		if (t.equals("-")) return -1;
		String[] p = t.split(":");
		// For example, "2:5" packs to 2 << 16 | 5 = 131077.
		return Integer.parseInt(p[0]) << 16 | Integer.parseInt(p[1]);
	}

	// act:ACTION:PARAM, go:SCENE or opt:OPTION:PARAM, packed as type << 16 | arg << 8 | param
	static void writeActions(DataOutputStream o, String[] f, int from) throws IOException {
		o.writeByte(f.length - from);
		for (int i = from; i < f.length; i++) {
			String[] p = f[i].split(":");
			// Any prefix other than act or go is treated as opt.
			int type = p[0].equals("act") ? 0 : p[0].equals("go") ? 1 : 2;
			// For example, go:3 gives 1 << 16 | 3 << 8 = 66304; the param is masked to a byte, so
			// -1 is stored as 255.
			o.writeInt(type << 16 | Integer.parseInt(p[1]) << 8 | (p.length > 2 ? Integer.parseInt(p[2]) & 0xff : 0));
		}
	}

	// a placeholder tune: one note a beat
	static void writeMidi(File file, String[] f) throws Exception {
		// At 4 ticks per beat, each note starts every 4 ticks and stops after 3, leaving a
		// one-tick gap.
		Sequence seq = new Sequence(Sequence.PPQ, 4);
		Track track = seq.createTrack();
		// Fields from index 2 onward are MIDI note numbers played on channel 0 at velocity 80.
		for (int i = 2; i < f.length; i++) {
			int note = Integer.parseInt(f[i]);
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 80), (i - 2) * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), (i - 2) * 4 + 3));
		}
		// Written as a type 0 MIDI file.
		MidiSystem.write(seq, 0, file);
	}
}
