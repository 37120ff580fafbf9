import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Build step (run by Maven before the resources are packed): makes the game's resources
// from their readable sources. Arguments: the source folder (src/main) and the output folder.
//  text/local*.txt  -> /local*.dat, writeUTF entries in Localization's read order
//  data/D.txt       -> /D, the data file GameCanvas reads (see the comments in D.txt)
//  data/images.txt  -> one-colour placeholder PNGs
//  20 near-silent MIDI files /s0.mid .. /s19.mid

public class MakeResources {

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for (File text : new File(source, "text").listFiles()) {
            String name = text.getName();
            if (name.endsWith(".txt")) {
                writeTexts(text, new File(out, name.replace(".txt", ".dat")));
            }
        }
        File data = new File(source, "data");
        writeData(new File(data, "D.txt"), new File(out, "D"));
        writeImages(new File(data, "images.txt"), out);
        for (int i = 0; i < 20; i++) {
            writeMidi(new File(out, "s" + i + ".mid"));
        }
    }

    // Lines starting with '#' are comments; each entry ends with a line "--".
    static void writeTexts(File in, File out) throws IOException {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(out));
        StringBuilder entry = null;
        for (String line : Files.readAllLines(in.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.equals("--")) {
                dos.writeUTF(entry == null ? "" : entry.toString());
                entry = null;
            } else if (entry == null) {
                entry = new StringBuilder(line);
            } else {
                entry.append('\n').append(line);
            }
        }
        dos.close();
    }

    // "table MODE" and "array MODE" start a table read by readIntArrays(MODE) or readIntArray(MODE):
    // each line of a table is a row, an array runs over all its lines. "maze" starts the 13 x 13
    // cell picture. Numbers are decimal or 0x hex.
    static void writeData(File in, File out) throws IOException {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(tables);
        List<String> lines = Files.readAllLines(in.toPath(), StandardCharsets.UTF_8);
        List<int[]> rows = new ArrayList<>();
        String kind = null;
        int mode = 0;
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i).replaceAll("#.*", "").trim() : "end";
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("table") || words[0].equals("array") || words[0].equals("maze")
                    || words[0].equals("end")) {
                if (kind != null) {
                    writeTable(dos, kind, mode, rows);
                }
                kind = words[0];
                if (kind.equals("maze")) {
                    rows.add(maze(lines.subList(i + 1, i + 14)));
                    i += 13;
                } else if (!kind.equals("end")) {
                    mode = Integer.parseInt(words[1]);
                }
                continue;
            }
            int[] row = new int[words.length];
            for (int j = 0; j < words.length; j++) {
                row[j] = Integer.decode(words[j]);
            }
            rows.add(row);
        }
        dos.close();
        // Header: flags, a skipped int, a header value, 2 sections. Section 0: item 0 empty, item 1
        // the tables. Section 1: an empty item per image 0-49, so images load from their PNGs.
        int headerSize = 16 + 4 + 2 * 8 + 4 + 50 * 8;
        DataOutputStream file = new DataOutputStream(new FileOutputStream(out));
        file.writeInt(0);
        file.writeInt(0);
        file.writeInt(0);
        file.writeInt(2);
        file.writeInt(2);
        file.writeInt(0);
        file.writeInt(0);
        file.writeInt(headerSize);
        file.writeInt(tables.size());
        file.writeInt(50);
        for (int i = 0; i < 50; i++) {
            file.writeInt(0);
            file.writeInt(0);
        }
        tables.writeTo(file);
        file.close();
    }

    static void writeTable(DataOutputStream dos, String kind, int mode, List<int[]> rows) throws IOException {
        if (kind.equals("table")) {
            dos.writeInt(rows.size());
            for (int[] row : rows) {
                writeValues(dos, mode, row);
            }
        } else {
            int count = 0;
            for (int[] row : rows) {
                count += row.length;
            }
            int[] all = new int[count];
            count = 0;
            for (int[] row : rows) {
                System.arraycopy(row, 0, all, count, row.length);
                count += row.length;
            }
            writeValues(dos, kind.equals("maze") ? 1 : mode, all);
        }
        rows.clear();
    }

    static void writeValues(DataOutputStream dos, int mode, int[] values) throws IOException {
        dos.writeInt(values.length);
        for (int value : values) {
            if (mode == 4) {
                dos.writeInt(value);
            } else if (mode == 2) {
                dos.writeShort(value);
            } else {
                dos.writeByte(value);
            }
        }
    }

    // The picture has a character per cell: '#' solid, '.' open, 's' open and slow, 'p' pen,
    // 'd' pen cell whose top edge enemies may leave by but not enter (code 4). Between two cells
    // the code is 0 when both are open and both in or out of the pen, else 1 (a wall). Row r of
    // the table (52 values) holds at 1 + 2c the code of cell (r, c)'s top edge, at 26 + 2c that
    // of its left edge (column 0's left neighbour is column 12: the side tunnel), at 27 + 2c 9
    // for a slow cell.
    static int[] maze(List<String> picture) {
        int[] codes = new int[13 * 52];
        for (int r = 0; r < 13; r++) {
            for (int c = 0; c < 13; c++) {
                char cell = picture.get(r).trim().charAt(c);
                char above = r == 0 ? '#' : picture.get(r - 1).trim().charAt(c);
                char left = picture.get(r).trim().charAt((c + 12) % 13);
                codes[52 * r + 1 + 2 * c] = cell == 'd' && above != '#' ? 4 : edge(above, cell);
                codes[52 * r + 26 + 2 * c] = edge(left, cell);
                codes[52 * r + 27 + 2 * c] = cell == 's' ? 9 : 0;
            }
        }
        return codes;
    }

    static int edge(char a, char b) {
        boolean penA = a == 'p' || a == 'd';
        boolean penB = b == 'p' || b == 'd';
        return a == '#' || b == '#' || penA != penB ? 1 : 0;
    }

    // Each line: path, width, height, colour as RRGGBB hex.
    static void writeImages(File in, File out) throws IOException {
        for (String line : Files.readAllLines(in.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            BufferedImage image = new BufferedImage(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    BufferedImage.TYPE_INT_RGB);
            int colour = Integer.parseInt(words[3], 16);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, colour);
                }
            }
            ImageIO.write(image, "png", new File(out, words[0]));
        }
    }

    // Format 0, one track: a quarter note at velocity 1, then the end of the track.
    static void writeMidi(File out) throws IOException {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(out));
        dos.writeBytes("MThd");
        dos.writeInt(6);
        dos.writeShort(0);
        dos.writeShort(1);
        dos.writeShort(96);
        byte[] track = {0, (byte) 0x90, 60, 1, 96, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0};
        dos.writeBytes("MTrk");
        dos.writeInt(track.length);
        dos.write(track);
        dos.close();
    }
}
