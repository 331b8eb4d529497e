import java.io.DataInputStream;

/**
 * The animations of one .anim resource. The file is big-endian: a byte with the number of
 * animations; per animation a byte with its frame count; per frame a byte with the number of draw
 * calls it lasts and a byte with its piece count; per piece a byte with the index of the image it
 * is cut from, then shorts for the source x, y, width and height and for the piece's offset from
 * the draw position.
 */
public final class ResourceData {

    /** [animation][frame][piece] holds image, source x, y, width, height, offset x, offset y. */
    public short[][][][] pieces = new short[0][][][];
    /** [animation][frame]: how many draw calls the frame lasts. */
    public int[][] ticks;

    /**
     * Reads the resource at path. A missing or short file leaves the animations read so far; an
     * animation that was not read plays as empty.
     */
    public static ResourceData load(String path) {
        ResourceData data = new ResourceData();
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            int animCount = in.readUnsignedByte();
            data.pieces = new short[animCount][][][];
            data.ticks = new int[animCount][];
            for (int a = 0; a < animCount; a++) {
                int frameCount = in.readUnsignedByte();
                short[][][] frames = new short[frameCount][][];
                data.ticks[a] = new int[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    data.ticks[a][f] = in.readUnsignedByte();
                    frames[f] = new short[in.readUnsignedByte()][7];
                    for (int p = 0; p < frames[f].length; p++) {
                        frames[f][p][0] = (short) in.readUnsignedByte();
                        for (int i = 1; i < 7; i++) {
                            frames[f][p][i] = in.readShort();
                        }
                    }
                }
                data.pieces[a] = frames;
            }
            in.close();
        } catch (Exception e) {
            System.out.println(path + ": " + e.toString());
        }
        return data;
    }
}
