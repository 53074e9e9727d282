/*
 * Generates the game's binary resources from code: sprite sheets assembled as Sheet objects, a
 * palette-indexed menu font, a two-bit HUD font, level files and silent WAV sounds, all written
 * little-endian through W into one output folder. main must set the static out and face fields
 * first, because every W.save reads out and both font builders derive from face. A Sheet collects
 * modules, parts, frames and cells in call order and serialises them in a single pass in save.
 * Level records are fixed-length short arrays built by rec and its helpers; their sprite ids match
 * the sheet file numbers that sheets writes.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's placeholder resources (sprite sheets, the two fonts, the levels and silent
 * sounds) into the folder given, normally src/main/resources. The art is plain boxes and arrows;
 * the glyphs are rendered once from DejaVu Sans Bold (fonts-dejavu-core).
 * Run: java tools/MakeResources.java src/main/resources [font.ttf]
 */
public class MakeResources {
	/**
	 * Output folder set by main and read by every W.save.
	 */
	static String out;
	/**
	 * Base TrueType face loaded by main; textFont and hudFont derive their sizes from it.
	 */
	static Font face;

	/** Little-endian writer, the byte order ResourceReader reads. */
	static class W {
		ByteArrayOutputStream b = new ByteArrayOutputStream();

		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values land as their
		 * low byte, e.g. -6 becomes 0xFA.
		 */
		W u8(int v) { b.write(v); return this; }
		W u16(int v) { return u8(v & 255).u8((v >> 8) & 255); }
		/**
		 * Low half first, so 0x01008000 is written as 00 80 00 01.
		 */
		W i32(int v) { return u16(v & 0xffff).u16(v >>> 16); }

		void save(String name) throws IOException {
			try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
				b.writeTo(f);
			}
		}
	}

	/** A SpriteFont sheet: bitmap modules, frames made of parts, cells made of frames. */
	static class Sheet {
		/**
		 * Only the first group is searched when converting pixels in module, so every drawn colour
		 * must appear there; other groups are written out as alternative palettes of the same
		 * length.
		 */
		int[][] palettes; // groups of ARGB colours; index 0 is transparent
		boolean points;
		List<int[]> sizes = new ArrayList<>();
		List<byte[]> pixels = new ArrayList<>(); // null for a marker module
		List<int[]> parts = new ArrayList<>(); // module, x, y
		List<int[]> frames = new ArrayList<>(); // first part, part count, box x, y, w, h
		List<int[]> cells = new ArrayList<>();

		Sheet(boolean points, int[]... palettes) {
			this.points = points;
			this.palettes = palettes;
		}

		/**
		 * Converts the image into palette indices row by row; pixels with zero alpha keep index 0,
		 * and any other pixel must exactly equal an entry of palettes[0] from index 1 on, or the
		 * search runs past the array and throws.
		 */
		int module(BufferedImage img) {
			int w = img.getWidth(), h = img.getHeight();
			byte[] px = new byte[w * h];
			for (int i = 0; i < px.length; i++) {
				int argb = img.getRGB(i % w, i / w);
				if ((argb >>> 24) == 0)
					continue;
				int k = 1;
				while (palettes[0][k] != argb)
					k++;
				px[i] = (byte) k;
			}
			sizes.add(new int[] { w, h });
			pixels.add(px);
			return sizes.size() - 1;
		}

		/**
		 * A zero-size module with no pixels; save writes its type byte as -3 (0xFD) and a pixel
		 * length of 0, and frames use it to carry numbers in a part's x and y.
		 */
		int marker() {
			sizes.add(new int[] { 0, 0 });
			pixels.add(null);
			return sizes.size() - 1;
		}

		/** A frame of parts {module, x, y, ...} with its bounds box. */
		int frame(int[] box, int... p) {
			// Parts are appended contiguously, so a frame is the slice of parts starting at its
			// first index, with p.length / 3 entries.
			frames.add(new int[] { parts.size(), p.length / 3, box[0], box[1], box[2], box[3] });
			for (int i = 0; i < p.length; i += 3)
				parts.add(new int[] { p[i], p[i + 1], p[i + 2] });
			return frames.size() - 1;
		}

		/** One module centred on the unit's position. */
		int centred(BufferedImage img) {
			int w = img.getWidth(), h = img.getHeight();
			// For a 12x12 image, the box is (-6, -6, 12, 12) and the module is placed at (-6, -6).
			return frame(new int[] { -w / 2, -h / 2, w, h }, module(img), -w / 2, -h / 2);
		}

		void cell(int... f) {
			cells.add(f);
		}

		void save(String name) throws IOException {
			W w = new W();
			// Point sheets set flag 0x8000, which also adds the extra box table and a trailing
			// byte on each frame entry below.
			w.u16(0).i32(0x01000000 | (points ? 0x8000 : 0));
			w.u16(sizes.size());
			for (int i = 0; i < sizes.size(); i++)
				w.u8(pixels.get(i) == null ? -3 : 0).u8(sizes.get(i)[0]).u8(sizes.get(i)[1]);
			w.u16(parts.size());
			for (int[] p : parts)
				w.u8(p[0] & 255).u8(p[1]).u8(p[2]).u8((p[0] >> 8) << 6);
			if (points) {
				w.u16(frames.size());
				for (int[] f : frames)
					w.u8(f[2]).u8(f[3]).u8(f[4]).u8(f[5]);
			}
			w.u16(frames.size());
			for (int[] f : frames) {
				// Frame entry: part count, zero, first part index, then a constant 1 on point
				// sheets.
				w.u8(f[1]).u8(0).u16(f[0]);
				if (points)
					w.u8(1);
			}
			for (int[] f : frames)
				w.u8(f[2]).u8(f[3]).u8(f[4]).u8(f[5]);
			// Cells are flattened into one list of five-byte frame entries, and the cell table
			// then points into it by start index; e.g. fx's cells of 2, 2 and 4 frames start at 0,
			// 2 and 4.
			int total = 0;
			for (int[] c : cells)
				total += c.length;
			w.u16(total);
			for (int[] c : cells)
				for (int f : c)
					w.u8(f).u8(0).u8(0).u8(0).u8(0);
			w.u16(cells.size());
			int start = 0;
			for (int[] c : cells) {
				w.u8(c.length).u8(0).u16(start);
				start += c.length;
			}
			// Colours per group are taken from the first group, so each group must have that many
			// entries.
			w.u16(0x8888).u8(palettes.length).u8(palettes[0].length);
			for (int[] group : palettes)
				for (int argb : group)
					w.i32(argb);
			w.u16(22018);
			for (byte[] px : pixels) {
				// Each module's pixels are length-prefixed, with one palette index per byte;
				// markers write length 0 and no data.
				w.u16(px == null ? 0 : px.length);
				if (px != null)
					w.b.write(px, 0, px.length);
			}
			w.save(name);
		}
	}

	static BufferedImage img(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Antialiasing is off so drawn pixels take only the exact colour given, which module's palette
	 * lookup requires.
	 */
	static Graphics2D paint(BufferedImage img, int argb) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(new Color(argb, true));
		return g;
	}

	static BufferedImage box(int w, int h, int argb) {
		BufferedImage i = img(w, h);
		paint(i, argb).fillRect(0, 0, w, h);
		return i;
	}

	/**
	 * Two nested one-pixel outlines form a two-pixel border around a transparent centre.
	 */
	static BufferedImage ring(int w, int h, int argb) {
		BufferedImage i = img(w, h);
		Graphics2D g = paint(i, argb);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(1, 1, w - 3, h - 3);
		return i;
	}

	/** An arrow pointing along the angle, drawn in a size x size square. */
	static BufferedImage arrow(int size, int angle, int argb) {
		BufferedImage i = img(size, size);
		Graphics2D g = paint(i, argb);
		g.rotate(Math.toRadians(angle), size / 2.0, size / 2.0);
		g.fillPolygon(new int[] { size - 1, size / 2, size / 2 }, new int[] { size / 2, 1, size - 1 }, 3);
		g.fillRect(1, size / 2 - 1, size / 2, 3);
		return i;
	}

	/** Six palettes of a snake: transparent, body, eye. */
	static final int[][] SNAKE = { { 0, 0xFF30C030, 0xFF003000 }, { 0, 0xFF3070FF, 0xFF001040 }, { 0, 0xFFE03030, 0xFF400000 },
			{ 0, 0xFFF0D020, 0xFF403000 }, { 0, 0xFFB040E0, 0xFF200030 }, { 0, 0xFFF08020, 0xFF402000 } };

	/**
	 * The head sheet at file id gets eight cells, one per 45 degrees, each with an eye square
	 * pushed toward that direction; for size 12 and angle 0, ex = 4 + 4 = 8 and ey = 4, so the eye
	 * fills x 8..11. The tail at id + 1 repeats a single frame in all eight cells.
	 */
	static void snake(int id, int size) throws IOException {
		Sheet head = new Sheet(true, SNAKE);
		for (int a = 0; a < 360; a += 45) {
			BufferedImage i = box(size, size, SNAKE[0][1]);
			int ex = size / 2 - 2 + (int) Math.round(Math.cos(Math.toRadians(a)) * (size / 2 - 2));
			int ey = size / 2 - 2 + (int) Math.round(Math.sin(Math.toRadians(a)) * (size / 2 - 2));
			paint(i, SNAKE[0][2]).fillRect(Math.min(ex, size - 4), Math.min(ey, size - 4), 4, 4);
			head.cell(head.centred(i));
		}
		head.save("spr" + id + ".bin");
		Sheet tail = new Sheet(true, SNAKE);
		BufferedImage i = box(size - 2, size - 2, SNAKE[0][1]);
		paint(i, SNAKE[0][2]).drawRect(0, 0, size - 3, size - 3);
		int f = tail.centred(i);
		for (int a = 0; a < 8; a++)
			tail.cell(f);
		tail.save("spr" + (id + 1) + ".bin");
	}

	/** A one-cell sheet for an event kind: a box of that colour, or a ring when ring is set. */
	static void item(int kind, int argb, int size, boolean ring) throws IOException {
		Sheet s = new Sheet(true, new int[] { 0, argb });
		s.cell(s.centred(ring ? ring(size, size, argb) : box(size, size, argb)));
		s.save("spr" + (10 + kind) + ".bin");
	}

	/**
	 * Writes each sprite sheet; the head, tail, tile, effect, item, turn-arrow and hint ids here
	 * are the ones the level records refer to.
	 */
	static void sheets() throws IOException {
		snake(1, 12);
		snake(3, 12);
		int floor = 0xFF202830, wall20 = 0xFF807060, wall30 = 0xFF606878;
		Sheet tiles = new Sheet(false, new int[] { 0, floor, wall20, wall30 });
		int f0 = tiles.centred(box(16, 16, floor));
		BufferedImage w = box(16, 16, wall20);
		paint(w, wall30).drawRect(0, 0, 15, 15);
		int f20 = tiles.centred(w);
		int f30 = tiles.centred(box(16, 16, wall30));
		// One cell of 31 frames indexed by tile value, so the bytes level writes (30 for '#', 20
		// for '+', 0 otherwise) select the wall, block and floor frames directly.
		int[] tile = new int[31];
		for (int t = 0; t < 31; t++)
			tile[t] = t == 20 ? f20 : t == 30 ? f30 : f0;
		tiles.cell(tile);
		tiles.save("spr5.bin");

		int white = 0xFFFFFFFF, yellow = 0xFFFFE040, grey = 0xFFA0A0A0;
		Sheet fx = new Sheet(false, new int[] { 0, white, yellow, grey });
		fx.cell(fx.centred(ring(20, 20, white)), fx.centred(ring(24, 24, yellow)));
		fx.cell(fx.centred(ring(16, 16, yellow)), fx.centred(ring(22, 22, white)));
		fx.cell(fx.centred(box(6, 6, grey)), fx.centred(box(10, 10, grey)), fx.centred(ring(14, 14, grey)), fx.centred(ring(18, 18, grey)));
		fx.save("spr6.bin");

		item(0, 0xFFFF4040, 8, false); // food
		// Kind 1 is built by hand as spr11 with two cells: a resting box and a four-frame growing
		// blast.
		Sheet bomb = new Sheet(true, new int[] { 0, 0xFF303030, 0xFFFF8000, 0xFFFFFF00 });
		bomb.cell(bomb.centred(box(10, 10, 0xFF303030)));
		bomb.cell(bomb.centred(box(16, 16, 0xFFFF8000)), bomb.centred(box(24, 24, 0xFFFFFF00)), bomb.centred(box(32, 32, 0xFFFF8000)),
				bomb.centred(ring(36, 36, 0xFFFFFF00)));
		bomb.save("spr11.bin");
		item(2, 0xFF40FFFF, 8, false); // fading item
		item(3, 0xFFFF40FF, 8, false); // fading item
		item(6, 0xFFFFFFFF, 6, true); // goal marker
		item(7, 0xFF00FF80, 18, true); // exit
		item(8, 0xFF406040, 10, false); // decoration
		item(10, 0xFF808080, 8, true); // spawner
		item(11, 0xFFFFFF40, 8, false); // speed item
		item(12, 0xFF8080FF, 14, false); // mover
		item(13, 0xFFFFA040, 8, false); // follower
		// Cell order follows angle, so turn record type 0 points right and type 2 points left.
		Sheet turn = new Sheet(true, new int[] { 0, 0xFF405060 });
		for (int a = 0; a < 360; a += 90)
			turn.cell(turn.centred(arrow(14, a, 0xFF405060)));
		turn.save("spr26.bin");

		Sheet hint = new Sheet(false, new int[] { 0, 0xFFFFFFFF, 0xFFFFE040 });
		int[][] modes = { { 180, 0 }, { 0, 90, 180, 270 }, { 180, 0 }, { 180, 0 } };
		int[] colour = { 0xFFFFFFFF, 0xFFFFE040 };
		for (int[] mode : modes) {
			int[] frames = new int[2];
			for (int k = 0; k < 2; k++) {
				List<Integer> p = new ArrayList<>();
				for (int a : mode) {
					p.add(hint.module(arrow(10, a, colour[k])));
					// Each 10x10 arrow sits 16 pixels from the centre in its direction, shifted by
					// 5 to centre it; at 180 degrees it lands at (-21, -5), inside the 42x42 box.
					p.add((int) Math.round(Math.cos(Math.toRadians(a)) * 16) - 5);
					p.add((int) Math.round(Math.sin(Math.toRadians(a)) * 16) - 5);
				}
				frames[k] = hint.frame(new int[] { -21, -21, 42, 42 }, p.stream().mapToInt(Integer::intValue).toArray());
			}
			// Each cell has the white frame, then the yellow frame, of the same arrow set.
			hint.cell(frames);
		}
		hint.save("spr38.bin");
	}

	/** The menu font: glyph frames of a marker (advance) and a bitmap, frame 0 holds the metrics. */
	static void textFont() throws IOException {
		Font f = face.deriveFont(Font.BOLD, 15f);
		FontMetrics fm = img(1, 1).createGraphics().getFontMetrics(f);
		int asc = fm.getAscent(), h = asc + fm.getDescent();
		Sheet s = new Sheet(false, new int[] { 0, 0xFFFFFFFF }, new int[] { 0, 0xFFFFE040 });
		int marker = s.marker();
		// Frame 0 stores metrics in marker offsets: the width of '?' with minus the ascent, then
		// the descent, then the descent plus 4.
		s.frame(new int[] { 0, 0, 0, 0 }, marker, fm.charWidth('?'), -asc, marker, 0, h - asc, marker, 0, h - asc + 4);
		// Code 31 renders '?' as a fallback glyph, so the frame for character c is c - 30,
		// counting the metrics frame.
		for (int c = 31; c < 127; c++) {
			char ch = c == 31 ? '?' : (char) c;
			int adv = fm.charWidth(ch) + 1;
			if (ch == ' ') {
				s.frame(new int[] { 0, 0, 0, 0 }, marker, adv, 0);
				continue;
			}
			BufferedImage i = img(adv, h);
			Graphics2D g = paint(i, 0xFFFFFFFF);
			g.setFont(f);
			g.drawString(String.valueOf(ch), 0, asc);
			// The marker part's x carries the advance, which is charWidth + 1; the bitmap is
			// placed with its baseline at y 0.
			s.frame(new int[] { 0, -asc, adv, h }, marker, adv, 0, s.module(i), 0, -asc);
		}
		s.save("spr0.bin");
	}

	/** The HUD font in Sprite's two-bit format: a frame a character, as wide as its rows byte. */
	static void hudFont() throws IOException {
		Font f = face.deriveFont(Font.PLAIN, 11f);
		FontMetrics fm = img(1, 1).createGraphics().getFontMetrics(f);
		int h = fm.getAscent() + fm.getDescent();
		W w = new W();
		// Header: glyph count 94 (codes 33 to 126), line height, and 2 bits per pixel.
		w.u16(126 - 33 + 1).u8(h).u8(2);
		for (int c = 33; c < 127; c++) {
			int adv = fm.charWidth(c);
			BufferedImage i = img(adv, h);
			Graphics2D g = paint(i, 0xFFFFFFFF);
			g.setFont(f);
			g.drawString(String.valueOf((char) c), 0, fm.getAscent());
			// two bits a pixel: 1 the glyph, 2 its background (drawn in colorAlt with outline set)
			byte[] bits = new byte[1 + ((adv * h) >> 2)];
			for (int n = 0; n < adv * h; n++)
				bits[n >> 2] |= ((i.getRGB(n % adv, n / adv) >>> 24) != 0 ? 1 : 2) << ((n & 3) << 1);
			w.u16(c).u8(adv);
			w.b.write(bits, 0, bits.length);
		}
		w.save("hud.fnt");
	}

	/** A level record: kind, position, sprite id, cell, then the kind's own fields; [14] is the limit. */
	static short[] rec(int kind, int x, int y, int sprite, int type, int... rest) {
		// Slots 0 and 1 stay zero; rest fills from slot 7, so at most eight extra fields fit
		// before the limit slot 14.
		short[] r = new short[15];
		r[2] = (short) x;
		r[3] = (short) y;
		r[4] = (short) kind;
		r[5] = (short) sprite;
		r[6] = (short) type;
		for (int i = 0; i < rest.length; i++)
			r[7 + i] = (short) rest[i];
		return r;
	}

	static short[] ev(int kind, int x, int y) {
		return rec(kind, x, y, 10 + kind, 0);
	}

	/** A snake: head sprite, direction code, starting tail, palette. */
	static short[] snake(boolean enemy, int x, int y, int dir, int tail, int palette) {
		// Kind 14 is the player with head sprite 1, kind 15 an enemy with sprite 3; direction goes
		// in slot 6, tail length in 7, palette in 8.
		return rec(enemy ? 15 : 14, x, y, enemy ? 3 : 1, dir, tail, palette, 0, 0, 0);
	}

	/** An area: top-left corner and size. */
	static short[] area(int kind, int x, int y, int w, int h) {
		// Width and height occupy the sprite and cell slots 5 and 6.
		return rec(kind, x, y, w, h, 0, 0);
	}

	static void level(String name, String[] rows, short[]... records) throws IOException {
		W w = new W();
		// Grid width comes from the first row, so all rows must match its length; with no rows the
		// grid is 0x0 and no tile bytes follow.
		w.u16(rows.length == 0 ? 0 : rows[0].length()).u16(rows.length);
		for (String row : rows)
			for (char c : row.toCharArray())
				w.u8(c == '#' ? 30 : c == '+' ? 20 : 0);
		w.u16(records.length);
		for (short[] r : records) {
			// Each record is length-prefixed, so readers can take records of any length, not only
			// 15.
			w.u16(r.length);
			for (short v : r)
				w.u16(v);
		}
		w.save(name);
	}

	static void levels() throws IOException {
		short[] goal1 = ev(6, 232, 312);
		// Slot 14 is the goal's limit: 6 in world1 and 8 in world2.
		goal1[14] = 6;
		level("world1.lvl", new String[] {
				"###############",
				"#.............#",
				"#.............#",
				"#.............#",
				"#..++++.......#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#........+....#",
				"#........+....#",
				"#........+....#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#.............#",
				"#.............#",
				"###############" },
				snake(false, 120, 248, 3, 3, 0), snake(true, 56, 120, 0, 3, 2),
				ev(0, 120, 136), ev(0, 40, 200), ev(0, 184, 256), ev(1, 200, 216), ev(2, 120, 208), ev(3, 64, 176),
				area(4, 24, 24, 80, 40), area(4, 136, 120, 80, 40), area(4, 24, 232, 80, 56), area(5, 0, 0, 240, 320),
				goal1, ev(7, 200, 56), ev(8, 200, 280), ev(11, 88, 168), ev(13, 168, 168),
				rec(12, 40, 88, 22, 0, 5, 0, 1, 40, 0), rec(16, 40, 88, 26, 0, 0, 0, 0, 0, 0),
				rec(16, 200, 88, 26, 2, 0, 0, 0, 0, 0));
		short[] goal2 = ev(6, 232, 312);
		goal2[14] = 8;
		// World2 has an empty tile grid, so only its records are written.
		level("world2.lvl", new String[0],
				snake(false, 120, 240, 3, 3, 6), snake(true, 40, 60, 0, 3, 7), snake(true, 200, 60, 2, 4, 2),
				ev(0, 60, 160), ev(0, 180, 160), ev(0, 120, 80), ev(1, 120, 40), ev(3, 40, 280), ev(2, 200, 280),
				area(4, 20, 100, 60, 60), area(4, 160, 100, 60, 60), area(4, 90, 180, 60, 60),
				goal2, ev(7, 120, 20), ev(8, 20, 300), ev(10, 120, 200), ev(11, 200, 240), ev(13, 40, 240),
				rec(12, 120, 140, 22, 0, 5, 0, 1, 40, 0));
	}

	static void sounds() throws IOException {
		for (int id = 6; id <= 8; id++) {
			// 800 unsigned 8-bit mono samples at 8000 Hz give 0.1 second; value 128 is the silent
			// midpoint.
			int n = 800;
			W w = new W();
			for (char c : "RIFF".toCharArray())
				w.u8(c);
			w.i32(36 + n);
			for (char c : "WAVEfmt ".toCharArray())
				w.u8(c);
			// Format chunk: size 16, PCM 1, one channel, 8000 Hz, 8000 bytes per second, block
			// align 1, 8 bits.
			w.i32(16).u16(1).u16(1).i32(8000).i32(8000).u16(1).u16(8);
			for (char c : "data".toCharArray())
				w.u8(c);
			w.i32(n);
			for (int i = 0; i < n; i++)
				w.u8(128);
			w.save("snd" + id + ".wav");
		}
	}

	public static void main(String[] args) throws Exception {
		// args[0] is required; the font path falls back to the system DejaVu Sans Bold file.
		out = args[0];
		String ttf = args.length > 1 ? args[1] : "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
		face = Font.createFont(Font.TRUETYPE_FONT, new File(ttf));
		// The folder must exist before the first W.save opens a file in it.
		new File(out).mkdirs();
		sheets();
		textFont();
		hudFont();
		levels();
		sounds();
	}
}
