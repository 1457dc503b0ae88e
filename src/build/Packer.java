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
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build step: turns the plain text data of src/main/res into the binary files the game reads
 * (/resmap, the pack file /pk0 and the string file /en), in the formats that ResourceCanvas,
 * SpriteSet, Palette, ArrayUtil.decodeTable and OptionMenu parse.
 * Usage: java Packer.java SRC_DIR OUT_DIR
 */
public class Packer {
	/**
	 * Count of pack-index entries written to resmap. Each one spans all of pk0, so whichever entry
	 * a resource record names reaches its bytes.
	 */
	static final int PACK_ENTRIES = 27;
	/**
	 * Resource bytes by id. The map is sorted, so lastKey() is the highest id; put() rejects a
	 * second definition of an id.
	 */
	static final TreeMap<Integer, byte[]> res = new TreeMap<>();
	/**
	 * Pairs from "key" lines, written as a 16-bit and a 32-bit value.
	 */
	static final List<int[]> keys = new ArrayList<>();
	static File src;

	public static void main(String[] args) throws IOException {
		src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		readResources(new File(src, "resources.txt"));
		File[] tables = new File(src, "tables").listFiles();
		if (tables != null)
			for (File f : tables)
				readResources(f);
		Files.write(new File(out, "en").toPath(), strings(new File(src, "strings.txt")));

		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(map);
		// Ids from 0 to the highest id each get a record. For example, ids 0, 1 and 5 give 6
		// records, with ids 2 to 4 at length 0. An empty resource set throws here.
		int resources = res.lastKey() + 1;
		int[][] index = new int[resources][];
		for (int id = 0; id < resources; id++) {
			byte[] b = res.get(id);
			// The offset is the pack size before this resource is appended, so resources lie back
			// to back in id order.
			index[id] = new int[] {pack.size(), b == null ? 0 : b.length};
			if (b != null)
				pack.write(b);
		}
		// Header: byte 1, the entry count as a byte, the resource count, then the two ASCII bytes
		// "en" with no length prefix. These match the string file written above.
		m.writeByte(1);
		m.writeByte(PACK_ENTRIES);
		m.writeInt(resources);
		m.write("en".getBytes(StandardCharsets.US_ASCII));
		// every pack-index entry names the whole of pk0
		for (int e = 0; e < PACK_ENTRIES; e++) {
			m.writeByte(0);
			m.writeInt(0);
			m.writeInt(pack.size());
		}
		for (int[] r : index) {
			// Resource record: entry byte 0, then offset and length within pk0.
			m.writeByte(0);
			m.writeInt(r[0]);
			m.writeInt(r[1]);
		}
		// writeByte keeps only the low 8 bits, so 256 keys or more would wrap the count.
		m.writeByte(keys.size());
		for (int[] k : keys) {
			m.writeShort(k[0]);
			m.writeInt(k[1]);
		}
		m.writeByte(0);
		Files.write(new File(out, "resmap").toPath(), map.toByteArray());
		Files.write(new File(out, "pk0").toPath(), pack.toByteArray());
	}

	static int num(String s) {
		// Hex goes through long and is cast, so "0xffffffff" gives -1 and digits beyond 32 bits
		// are dropped. "-0x.." is not read as hex and fails in parseInt.
		return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
	}

	static int rgb(String s) {
		// Six hex digits without a prefix, e.g. "ff8800" gives 0xff8800. Callers add the alpha
		// byte where it is needed.
		return Integer.parseInt(s, 16);
	}

	static void put(int id, byte[] b) {
		// Also catches sprite frame images or palettes landing on an id already defined elsewhere.
		if (res.put(id, b) != null)
			throw new IllegalStateException("resource " + id + " defined twice");
	}

	/** One resource per line; tables, menus, sprites and name lists continue on the following lines up to "end". */
	static void readResources(File file) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Lines are trimmed and comment lines dropped before indexing, so "end" must stand
			// alone on its line after trimming.
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				lines.add(line);
		}
		for (int i = 0; i < lines.size(); i++) {
			String[] w = lines.get(i).split("\\s+");
			List<String[]> body = new ArrayList<>();
			// A body runs to the next "end". Without one, the loop runs past the list and throws
			// IndexOutOfBoundsException.
			if (w[0].equals("table") || w[0].equals("menu") || w[0].equals("sprite") || w[0].equals("names"))
				while (!lines.get(++i).equals("end"))
					body.add(lines.get(i).split("\\s+"));
			int id = w.length > 1 ? num(w[1]) : -1;
			switch (w[0]) {
			case "png":
				put(id, png(flat(num(w[2]), num(w[3]), rgb(w[4]) | 0xff000000)));
				break;
			case "img":
				// "img" uses two ids: the image at id and its palette at id + 1.
				put(id, paletted(num(w[2]), num(w[3])));
				put(id + 1, palette(rgb(w[4])));
				break;
			case "pal":
				put(id, palette(rgb(w[2])));
				break;
			case "sprite":
				sprite(id, w, body);
				break;
			case "table":
				put(id, table(num(w[2]), body));
				break;
			case "menu":
				put(id, menu(num(w[2]), body));
				break;
			case "names":
				put(id, names(body));
				break;
			case "sound":
				put(id, silentMidi());
				break;
			case "font":
				font(id, num(w[2]), w[3], num(w[4]));
				break;
			case "key":
				// Here w[1] is the 16-bit key value, not a resource id.
				keys.add(new int[] {num(w[1]), num(w[2])});
				break;
			default:
				throw new IllegalArgumentException(file + ": " + lines.get(i));
			}
		}
	}

	static BufferedImage flat(int w, int h, int argb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, argb);
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** Image form B, mode 2: run-length indices into the one-colour palette at id + 1 (1 bit per index, 128 pixels a run). */
	static byte[] paletted(int w, int h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(2);
		d.writeShort(w);
		d.writeShort(h);
		d.writeByte(0);
		// Each byte is a run length minus 1, with at most 128 pixels a run. For example, 10x30 =
		// 300 pixels gives 127, 127, 43. A zero-sized image writes no runs.
		for (int left = w * h; left > 0; left -= 128)
			d.writeByte(Math.min(left, 128) - 1);
		return b.toByteArray();
	}

	static byte[] palette(int rgb) {
		// Alpha 0xff first, then R, G, B. The byte casts keep the low 8 bits of each shift.
		return new byte[] {(byte) 0xff, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
	}

	/**
	 * "sprite ID BOXW BOXH [png] [from N] [anim F F ...]", then one "frame W H DX DY RRGGBB" line per
	 * frame. Frame f is image ID-2F+2f with its palette after it (N+2f with "from N"), or PNG image
	 * ID-F+f (N+f) with "png".
	 */
	static void sprite(int id, String[] w, List<String[]> frames) throws IOException {
		boolean png = false;
		int from = -1;
		List<Integer> anim = null;
		// Options start after BOXH. After "anim", every other word is a frame number; a number
		// before "anim" throws NullPointerException.
		for (int i = 4; i < w.length; i++) {
			if (w[i].equals("png"))
				png = true;
			else if (w[i].equals("from"))
				from = num(w[++i]);
			else if (w[i].equals("anim"))
				anim = new ArrayList<>();
			else
				anim.add(num(w[i]));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(num(w[2]));
		d.writeInt(num(w[3]));
		d.writeByte(0);
		// Frame count and animation entries are single bytes.
		d.writeByte(frames.size());
		// Without "from", frame images sit just below the sprite id. For id 100 with 3 paletted
		// frames, images are 94, 96, 98 with palettes 95, 97, 99; with "png" they are 97, 98, 99.
		int step = png ? 1 : 2, first = from != -1 ? from : id - step * frames.size();
		for (int f = 0; f < frames.size(); f++) {
			String[] fr = frames.get(f);
			int img = first + step * f;
			if (png)
				put(img, png(flat(num(fr[1]), num(fr[2]), rgb(fr[5]) | 0xff000000)));
			else {
				put(img, paletted(num(fr[1]), num(fr[2])));
				put(img + 1, palette(rgb(fr[5])));
			}
			d.writeInt(img);
			d.writeInt(num(fr[3]));
			d.writeInt(num(fr[4]));
		}
		if (anim != null) {
			// Flag 1, then the number of animation steps and each frame number.
			d.writeByte(1);
			d.writeByte(anim.size());
			for (int f : anim)
				d.writeByte(f);
		} else
			d.writeByte(0);
		put(id, b.toByteArray());
	}

	/** decodeTable format with header 0x0A: lengths and values as 32-bit ints. Type 0 is one flat row of all values. */
	static byte[] table(int type, List<String[]> rows) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0x0A);
		// Only type 0 changes the layout; any other type keeps each row with its own length. The
		// type itself is not written.
		if (type == 0) {
			List<Integer> all = new ArrayList<>();
			for (String[] r : rows)
				for (String v : r)
					all.add(num(v));
			d.writeInt(all.size());
			for (int v : all)
				d.writeInt(v);
		} else {
			d.writeInt(rows.size());
			for (String[] r : rows) {
				d.writeInt(r.length);
				for (String v : r)
					d.writeInt(num(v));
			}
		}
		return b.toByteArray();
	}

	/**
	 * OptionMenu table: "entry ID TITLE" and "row CODE PARENT KIND TARGET LABEL" lines. The item part
	 * (id, row start, row count, title) is padded to the row part's offset; rows are grouped by parent
	 * in entry order.
	 */
	static byte[] menu(int rowOffset, List<String[]> lines) throws IOException {
		List<int[]> entries = new ArrayList<>(), rows = new ArrayList<>();
		for (String[] l : lines) {
			// The first word names the line kind; every line that is not "entry" counts as a row.
			int[] v = new int[l.length - 1];
			for (int i = 1; i < l.length; i++)
				v[i - 1] = num(l[i]);
			(l[0].equals("entry") ? entries : rows).add(v);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		// The item part's value count: four ints per entry.
		d.writeInt(4 * entries.size());
		List<int[]> ordered = new ArrayList<>();
		for (int[] e : entries) {
			// Rows are collected per entry in entry order. A parent named by two entries would be
			// copied twice and fail the check below.
			int start = ordered.size();
			for (int[] r : rows)
				if (r[1] == e[0])
					ordered.add(r);
			d.writeInt(e[0]);
			d.writeInt(start);
			d.writeInt(ordered.size() - start);
			d.writeInt(e[1]);
		}
		// Rows whose parent matches no entry leave ordered shorter than rows.
		if (ordered.size() != rows.size() || b.size() > rowOffset)
			throw new IllegalArgumentException("menu rows without entry, or item part past " + rowOffset);
		// Zero padding makes the row part start exactly at byte rowOffset. The item part is 5 + 16
		// × entries bytes, e.g. 53 for 3 entries.
		while (b.size() < rowOffset)
			d.writeByte(0);
		d.writeByte(0);
		// The count assumes five numbers per row line. A row with more or fewer numbers shifts
		// every later value.
		d.writeInt(5 * ordered.size());
		for (int[] r : ordered)
			for (int v : r)
				d.writeInt(v);
		return b.toByteArray();
	}

	static byte[] names(List<String[]> lines) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(lines.size());
		for (String[] l : lines) {
			// Only the first word of a line is kept. Its length goes in one byte, and characters
			// outside ASCII become '?'.
			byte[] n = l[0].getBytes(StandardCharsets.US_ASCII);
			d.writeByte(n.length);
			d.write(n);
		}
		return b.toByteArray();
	}

	/** A MIDI file of one empty track: the game plays it where music and effects would be. */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		// Header chunk: format 0, one track, 96 ticks per quarter note. The track holds only delta
		// 0 and the end-of-track meta event FF 2F 00.
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(4);
		d.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		return b.toByteArray();
	}

	/**
	 * Glyph table (rows code, x, y, w, h; row 0 the space with the full line height) and the glyph
	 * image, drawn from a standard font: every printable ASCII character in one row.
	 */
	static void font(int tableId, int imageId, String colour, int size) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics fm = probe.getFontMetrics(font);
		// Line height is ascent plus descent; leading is left out.
		int h = fm.getAscent() + fm.getDescent(), width = 0;
		// glyphs stand 3 px apart, so that a stroke reaching past its advance does not show in the next cell
		for (char c = 32; c < 127; c++)
			width += fm.charWidth(c) + 4;
		BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// With antialiasing off, drawn pixels take the full colour and no blended edges spill into
		// neighbouring cells.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		// new Color(int) ignores any alpha bits, so glyphs are opaque.
		g.setColor(new Color(rgb(colour)));
		List<String[]> rows = new ArrayList<>();
		int x = 0;
		for (char c = 32; c < 127; c++) {
			int w = fm.charWidth(c) + 1;
			g.drawString(String.valueOf(c), x, fm.getAscent());
			rows.add(new String[] {"" + (int) c, "" + x, "0", "" + w, "" + h});
			x += w + 3;
		}
		// Type 1 keeps each glyph as its own five-int row.
		put(tableId, table(1, rows));
		put(imageId, png(img));
	}

	/** String file: entry count, then per id an empty byte or (1, length, ISO-8859-1 characters). */
	static byte[] strings(File file) throws IOException {
		TreeMap<Integer, String> text = new TreeMap<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Unlike resource files, lines are not trimmed. A line without a tab makes
			// substring(0, -1) throw.
			if (line.startsWith("#") || line.isEmpty())
				continue;
			int tab = line.indexOf('\t');
			// A literal backslash-n becomes a newline. A repeated id keeps its last text.
			text.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Ids with no text get a single 0 byte. An empty file makes lastKey() throw.
		int count = text.lastKey() + 1;
		d.writeShort(count);
		for (int id = 0; id < count; id++) {
			String s = text.get(id);
			if (s == null) {
				d.writeByte(0);
				continue;
			}
			d.writeByte(1);
			// The length counts characters. ISO-8859-1 writes one byte each, so it equals the
			// bytes that follow; characters outside that set become '?'.
			d.writeShort(s.length());
			d.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		return b.toByteArray();
	}
}
