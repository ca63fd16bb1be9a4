/*
 * Walks the boxes in order, descends only into moov, trak and mdia, and stops at mdat once a
 * length is known. The length is the mvhd duration times 1000 divided by its timescale, so a
 * duration of 90,000 at scale 600 gives 150,000 ms.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an MP4 header for the LibVLC and Cast stand-ins: the length from moov/mvhd and, from each
 * trak's hdlr, the audio and subtitle tracks with their names.
 */
public final class Mp4Header {
    public long length;
    public final List<String> audio = new ArrayList<>(), subtitles = new ArrayList<>();

    /** Reads the boxes up to the media data, then closes the stream. */
    public static Mp4Header read(InputStream input) throws IOException {
        Mp4Header header = new Mp4Header();
        try (DataInputStream in = new DataInputStream(input)) { header.boxes(in, Long.MAX_VALUE, null); }
        return header;
    }

    private void boxes(DataInputStream in, long limit, String[] handler) throws IOException {
        while (limit >= 8) {
            long size; int type;
            try { size = in.readInt() & 0xffffffffL; type = in.readInt(); } catch (EOFException e) { return; }
            long header = 8;
            if (size == 1) { size = in.readLong(); header = 16; }
            String name = new String(new byte[]{(byte) (type >> 24), (byte) (type >> 16), (byte) (type >> 8), (byte) type}, "ISO-8859-1");
            long body = size == 0 ? limit - header : size - header;
            limit -= header + body;
            if (name.equals("moov") || name.equals("mdia")) boxes(in, body, handler);
            else if (name.equals("trak")) {
                String[] found = new String[2];
                boxes(in, body, found);
                if ("soun".equals(found[0])) audio.add(found[1].isEmpty() ? "Faixa " + (audio.size() + 1) : found[1]);
                if ("sbtl".equals(found[0]) || "subt".equals(found[0]) || "text".equals(found[0]))
                    subtitles.add(found[1].isEmpty() ? "Legenda " + (subtitles.size() + 1) : found[1]);
            } else if (name.equals("mvhd")) {
                byte[] data = new byte[(int) body]; in.readFully(data);
                DataInputStream box = new DataInputStream(new java.io.ByteArrayInputStream(data));
                int version = box.readUnsignedByte(); box.skipBytes(3);
                box.skipBytes(version == 1 ? 16 : 8);
                long scale = box.readInt() & 0xffffffffL;
                long duration = version == 1 ? box.readLong() : box.readInt() & 0xffffffffL;
                if (scale > 0) length = duration * 1000 / scale;
            } else if (name.equals("hdlr") && handler != null) {
                byte[] data = new byte[(int) body]; in.readFully(data);
                handler[0] = new String(data, 8, 4, "ISO-8859-1");
                int end = data.length; while (end > 24 && data[end - 1] == 0) end--;
                handler[1] = end > 24 ? new String(data, 24, end - 24, "UTF-8") : "";
            } else if (name.equals("mdat") && length > 0) return;
            else skip(in, body);
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) { if (in.read() < 0) return; skipped = 1; }
            count -= skipped;
        }
    }
}
