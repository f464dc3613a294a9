/*
 * Tracks a car's progress along a looped track of segments read from a numbered resource, and
 * draws the road from that state. startRace loads currentTrack, sums the segment lengths into
 * totalLength, places the car at the start of the last segment and calls resetTimers. update,
 * meant to run once per frame, multiplies the elapsed milliseconds by throttle to get distance,
 * eases currentLean toward the entered segment's lean, moves segmentIndex and segmentStep on,
 * counts laps and chooses a curve sign. drawRoad reads the same statics (currentLean, stripeRow,
 * segmentIndex, segmentProgress, curveSign) to draw the road lines, the finish banner and the
 * sign. Almost all state is static, so every instance shares one race, and the class reads and
 * sets fields of GameEngine and EnemyManager directly.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the race track state, mostly in statics: the loaded segments, distance and lap timing, the
 * steering lean, and drawing of the road, the finish banner and the curve signs.
 */
public class RaceState {
    
    public int[] firstQuad = new int[4];
    
    
    public int[] secondQuad = new int[4];
    
    
    public int[] thirdQuad = new int[4];
    
    
    public int[] fourthQuad = new int[4];
    
    
    public static String[] countryNames = {"Australia", "Malaysia", "Brasil", "SanMarino", "Spain", "Austria",
            "Monaco", "Canada", "Europe", "France", "Britain", "Germany", "Hungary", "Italy", "USA", "Japan"};
    
    
    /**
     * Left edge of the road on the finish-line row, set by drawRoad while the finish is in view
     * and used to place the banner posts.
     */
    public int labelX = 0;
    
    
    /**
     * Scratch value inside drawRoad; when the finish is shown it ends as the screen y of the
     * finish line.
     */
    public int clipY = 0;
    
    
    /**
     * Distance covered in track units; startRace sets it to totalLength, and each wrap to segment
     * 0 resets it to the carried-over segmentProgress, so it measures distance into the current
     * lap.
     */
    public static long totalDistance = 0;
    
    
    /**
     * Index into segments of the segment the car is on; it wraps to 0 after the last one.
     */
    public static int segmentIndex = 0;
    
    
    /**
     * Distance into the current segment; when it passes that segment's length the excess carries
     * into the next segment.
     */
    public static long segmentProgress = 0;
    
    
    /**
     * Sum of every segment length, which is the length of one lap.
     */
    public static long totalLength = 0;

    
    /**
     * Track units gained per elapsed millisecond in update.
     */
    public static int throttle = 0;

    
    private boolean paused = false;

    
    /**
     * The two alternating road band colours; drawRoad swaps between them at each band boundary.
     */
    private final int darkColor = 0x404040;
    
    
    private final int lightColor = 0x6B6B6B;
    
    
    private final int whiteColor = 0xFFFFFF;
    
    
    /**
     * Number of rows in stripeColors; stripeRow wraps modulo this value.
     */
    private final byte gridRows = 32;
    
    
    /**
     * Distance moved in the current frame; it is recomputed at the start of every update.
     */
    private static long elapsedDelta;
    
    
    /**
     * Rows stripeRow moves on each frame, which scrolls the road bands; 0 freezes them.
     */
    public static byte speedStep = 0;
    
    // steering config bytes
    
    
    private final byte leanStep = 16;

    
    /**
     * Lean used to draw the road; its absolute value picks a curveTable row and its sign the curve
     * direction. curveTable has 17 rows, so leans from -16 to 16 have one.
     */
    public static int currentLean = 0;
    
    
    /**
     * Lean of the segment just left, then the lean reached so far; steering in update runs only
     * while it differs from targetLean.
     */
    private static int previousLean = 0;
    
    
    /**
     * Lean of the segment the car has entered; update moves currentLean toward it by steeringRate
     * each frame.
     */
    private static int targetLean = 0;

    
    /**
     * One row per absolute lean from 0 to 16, each read by roadX and roadWidth for screen rows
     * clamped to 58.
     */
    private static short[][] curveTable = {
            {-19, 38, -21, 42, -23, 46, -25, 50, -26, 53, -28, 57, -30, 60, -32, 64, -34,
                    68, -36, 72, -38, 76, -40, 80, -42, 84, -43, 86, -45, 90, -47, 94, -49, 98,
                    -51, 102, -53, 106, -55, 110, -57, 113, -59, 117, -60, 120, -62, 124, -64,
                    128,
                    -66, 132, -68, 136, -70, 139, -72, 143, -74, 147, -76, 151, -77, 154, -79,
                    158,
                    -81, 162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -94,
                    188, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108,
                    214,
                    -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240,
                    -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {-13, 35, -16, 40, -18, 43, -21, 47, -23, 51, -26, 56, -28, 59, -31, 64, -33, 68,
                    -36, 73, -37, 75, -39, 79, -41, 83, -43, 87, -45, 90, -47, 94, -49, 98, -51,
                    102,
                    -53, 106, -55, 109, -57, 113, -58, 116, -60, 120, -62, 124, -64, 128, -66,
                    131,
                    -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -79, 158, -81,
                    161,
                    -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97,
                    192,
                    -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112,
                    222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {-7, 34, -10, 38, -13, 42, -16, 46, -19, 51, -22, 55, -25, 59, -28, 63, -30, 67,
                    -33, 71, -35, 75, -37, 78, -40, 83, -42, 87, -44, 90, -46, 94, -48, 98, -50,
                    101,
                    -52, 105, -54, 109, -56, 112, -58, 116, -60, 120, -62, 124, -64, 127, -66,
                    131,
                    -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82,
                    162,
                    -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97,
                    192,
                    -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112,
                    222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {0, 34, -5, 39, -9, 43, -13, 48, -17, 52, -21, 57, -23, 60, -26, 64, -29, 68, -32,
                    73, -35, 77, -37, 80, -39, 84, -41, 87, -43, 91, -45, 94, -47, 98, -49, 101,
                    -52, 106, -54, 110, -56, 113, -58, 117, -60, 120, -62, 124, -64, 127, -67, 132,
                    -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82, 162,
                    -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192,
                    -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112,
                    222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {8, 32, 1, 39, -3, 42, -8, 47, -12, 52, -16, 56, -19, 60, -22, 64, -25, 68, -29, 73,
                    -32, 77, -34, 80, -36, 83, -38, 86, -41, 90, -43, 94, -45, 97, -47, 100, -50,
                    105, -52, 108, -54, 112, -57, 116, -59, 120, -61, 123, -63, 127, -66, 131, -68,
                    135, -70, 139, -71, 142, -73, 146, -75, 149, -77, 153, -79, 157, -81, 161, -83,
                    165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 184, -95, 188, -97, 192, -98,
                    195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250, -125, 250, -125, 250},
            {10, 36, 4, 41, -1, 46, -6, 51, -10, 55, -13, 59, -17, 63, -20, 66, -23, 70, -26,
                    73, -29, 77, -31, 80, -34, 84, -37, 88, -39, 90, -42, 94, -44, 98, -46, 101,
                    -49, 106, -51, 109, -53, 112, -56, 117, -58, 120, -60, 123, -62, 127, -64, 130,
                    -66, 134, -68, 137, -70, 141, -72, 145, -74, 149, -76, 152, -78, 156, -80, 160,
                    -82, 164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 183, -94, 187, -96, 191,
                    -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112,
                    222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {22, 31, 13, 39, 8, 44, 3, 48, -2, 53, -7, 57, -11, 61, -16, 66, -20, 71, -22, 73,
                    -25, 77, -28, 80, -30, 83, -33, 86, -36, 90, -39, 94, -41, 97, -44, 101, -47,
                    105, -49, 108, -52, 112, -55, 117, -57, 120, -59, 123, -61, 127, -63, 130, -65,
                    133, -67, 137, -69, 140, -71, 144, -73, 148, -75, 151, -78, 156, -80, 160, -82,
                    164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98,
                    195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250, -125, 250, -125, 250},
            {27, 31, 16, 41, 12, 44, 7, 48, 2, 53, -3, 58, -8, 63, -13, 68, -17, 72, -20, 75,
                    -24, 79, -27, 82, -30, 86, -33, 89, -36, 92, -38, 95, -41, 99, -43, 102, -46,
                    105,
                    -48, 108, -51, 112, -54, 116, -56, 119, -58, 122, -60, 126, -62, 129, -64, 132,
                    -67, 137, -69, 140, -71, 144, -73, 147, -75, 151, -77, 155, -79, 159, -81, 163,
                    -83, 167, -85, 171, -87, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195,
                    -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {34, 31, 25, 39, 19, 44, 14, 49, 8, 54, 3, 59, -2, 64, -8, 69, -12, 73, -15, 76, -18,
                    79, -21, 82, -24, 85, -27, 88, -30, 91, -33, 95, -36, 98, -39, 102, -42, 105,
                    -46, 110, -49, 114, -52, 117, -54, 120, -57, 124, -59, 127, -61, 131, -64, 135,
                    -66, 138, -68, 141, -71, 146, -73, 149, -75, 152, -78, 156, -80, 160, -82, 164,
                    -84, 168, -86, 172, -88, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195,
                    -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222,
                    -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125,
                    250,
                    -125, 250, -125, 250},
            {39, 31, 29, 41, 24, 45, 18, 50, 12, 56, 6, 61, 1, 66, -5, 71, -9, 75, -12, 78, -16,
                    81, -19, 84, -22, 87, -25, 90, -28, 93, -31, 97, -35, 101, -38, 104, -41, 108,
                    -44, 111, -47, 115, -51, 119, -54, 123, -56, 126, -58, 129, -61, 133, -63, 136,
                    -65, 139, -68, 143, -70, 146, -73, 151, -75, 154, -77, 157, -80, 161, -82, 165,
                    -84, 169, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195,
                    -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113,
                    225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {48, 30, 37, 40, 30, 46, 22, 53, 16, 58, 11, 62, 6, 67, 0, 72, -4, 76, -8, 79, -12,
                    83, -16, 87, -20, 90, -24, 94, -28, 98, -31, 101, -34, 104, -37, 107, -40, 110,
                    -43, 114, -46, 117, -49, 120, -52, 124, -54, 126, -57, 130, -59, 132, -62, 136,
                    -64, 139, -67, 143, -69, 146, -72, 150, -74, 153, -77, 157, -79, 161, -81, 164,
                    -83, 168, -85, 172, -87, 175, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195,
                    -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113,
                    225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {54, 31, 43, 40, 35, 47, 27, 53, 20, 59, 15, 63, 9, 68, 4, 72, -1, 77, -5, 80, -9, 84,
                    -13, 88, -18, 93, -22, 96, -26, 100, -29, 103, -32, 106, -35, 109, -38, 113, -41,
                    116, -45, 120, -48, 124, -51, 127, -53, 129, -56, 133, -59, 136, -61, 139, -64,
                    143, -66, 146, -69, 150, -71, 153, -74, 157, -77, 161, -79, 164, -81, 167, -83,
                    171, -85, 174, -87, 178, -89, 181, -91, 185, -94, 189, -96, 193, -98, 197, -100,
                    200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {59, 31, 47, 42, 39, 48, 31, 55, 24, 61, 18, 66, 13, 70, 7, 75, 2, 80, -3, 84, -7, 87,
                    -11, 91, -16, 96, -20, 99, -24, 103, -27, 106, -30, 109, -34, 113, -37, 116, -40,
                    119, -44, 124, -47, 127, -50, 130, -53, 134, -55, 136, -58, 139, -61, 143, -63,
                    146, -66, 150, -68, 152, -71, 156, -74, 160, -76, 163, -79, 167, -81, 170, -83,
                    173, -85, 176, -87, 180, -89, 183, -91, 186, -93, 190, -96, 194, -98, 197, -100,
                    201, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {66, 30, 53, 41, 45, 47, 36, 54, 29, 60, 23, 65, 17, 70, 11, 75, 5, 81, 1, 84, -4, 89,
                    -8, 92, -13, 97, -17, 101, -22, 105, -25, 108, -28, 111, -32, 115, -35, 118, -39,
                    123, -42, 126, -46, 130, -49, 133, -52, 137, -54, 139, -57, 142, -60, 146, -62,
                    148, -65, 152, -68, 155, -71, 159, -73, 161, -76, 165, -78, 168, -80, 171, -83,
                    175, -85, 178, -87, 181, -89, 184, -91, 187, -93, 190, -95, 193, -98, 197, -100,
                    200, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {71, 31, 59, 41, 49, 49, 40, 56, 33, 62, 27, 67, 20, 73, 14, 78, 8, 83, 3, 87, -1, 91,
                    -6, 95, -11, 100, -15, 103, -20, 108, -23, 111, -27, 115, -30, 117, -34, 121,
                    -37, 124, -41, 128, -45, 133, -48, 136, -51, 139, -54, 142, -56, 144, -59, 148,
                    -62, 151, -65, 154, -67, 157, -70, 160, -73, 164, -76, 167, -78, 170, -80, 172,
                    -82, 175, -85, 179, -87, 182, -89, 185, -91, 188, -93, 191, -95, 194, -98, 198,
                    -100, 201, -102, 205, -104, 208, -106, 211, -108, 214, -109, 217, -111, 221, -113,
                    225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {80, 28, 67, 39, 57, 47, 48, 54, 40, 61, 34, 66, 27, 71, 21, 76, 15, 81, 10, 85, 5,
                    90, 0, 94, -5, 99, -10, 103, -15, 108, -18, 110, -22, 114, -26, 118, -30, 122,
                    -33, 125, -37, 129, -41, 132, -44, 135, -48, 139, -51, 142, -53, 145, -56, 148,
                    -59, 151, -62, 154, -65, 157, -68, 161, -71, 164, -74, 167, -77, 171, -79, 173,
                    -81, 176, -83, 178, -86, 182, -88, 184, -90, 187, -93, 191, -95, 194, -97, 197,
                    -99, 200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113,
                    225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250},
            {87, 27, 73, 38, 64, 45, 54, 53, 45, 61, 39, 65, 32, 71, 25, 77, 19, 82, 13, 87, 8,
                    91, 3, 95, -2, 100, -7, 104, -12, 109, -16, 112, -20, 116, -24, 119, -28, 123,
                    -32, 127, -35, 129, -39, 133, -43, 137, -46, 140, -49, 143, -52, 146, -55, 149,
                    -58, 152, -61, 155, -64, 158, -67, 162, -70, 165, -73, 168, -76, 171, -79, 174,
                    -81, 177, -83, 179, -85, 182, -88, 185, -90, 188, -92, 190, -95, 194, -97, 197,
                    -99, 200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113,
                    225,
                    -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125,
                    250,
                    -125, 250}};
    
    
    public static byte[] tuningTable = {2, 4, 6, 8, 8, 10, 10, 12, 14, 16, 1, 1, 2, 2, 2, 3, 3, 3,
            3, 3, 6, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 8, 12, 12, 10, 10, 8, 8, 6, 4};
    
    // track data
    public static byte[][] segments = null;
    
    
    /**
     * Length of each segment in track units, that is the file's value times 100.
     */
    public static int[] segmentLengths = null;
    
    
    /**
     * Number of the track resource startRace loads; the constructor sets it to 0.
     */
    public static byte currentTrack;

    
    /**
     * The first 16 rows start dark and the last 16 start light. update picks one row per frame
     * through stripeRow.
     */
    private int[][] stripeColors = {
            // rows starting with the dark colour
            {darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 1},
            {darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 13, 13},
            {darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 10, 13, 12},
            {darkColor, 1, 1, 1, 1, 2, 4, 5, 5, 6, 10, 13, 11},
            {darkColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 10, 13, 11},
            {darkColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 11, 13, 10},
            {darkColor, 1, 1, 1, 1, 3, 4, 5, 5, 6, 11, 13, 9},
            {darkColor, 1, 1, 1, 1, 3, 4, 5, 5, 7, 11, 13, 8},
            {darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7},
            {darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7},
            {darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 11, 13, 6},
            {darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 12, 13, 5},
            {darkColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4},
            {darkColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4},
            {darkColor, 1, 1, 1, 2, 4, 4, 5, 6, 8, 12, 13, 3},
            {darkColor, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 2},

            // rows starting with the light colour
            {lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 1},
            {lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 13, 13},
            {lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 10, 13, 12},
            {lightColor, 1, 1, 1, 1, 2, 4, 5, 5, 6, 10, 13, 11},
            {lightColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 10, 13, 11},
            {lightColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 11, 13, 10},
            {lightColor, 1, 1, 1, 1, 3, 4, 5, 5, 6, 11, 13, 9},
            {lightColor, 1, 1, 1, 1, 3, 4, 5, 5, 7, 11, 13, 8},
            {lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7},
            {lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7},
            {lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 11, 13, 6},
            {lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 12, 13, 5},
            {lightColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4},
            {lightColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4},
            {lightColor, 1, 1, 1, 2, 4, 4, 5, 6, 8, 12, 13, 3},
            {lightColor, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 2}
    };

    
    /**
     * Row of stripeColors drawRoad uses this frame; update advances it by speedStep and wraps it
     * at gridRows.
     */
    public int stripeRow = 0;

    
    /**
     * Step reached within the current segment; it grows as stepDistance grows and stays below the
     * segment's step count in segments[segmentIndex][1].
     */
    public static byte segmentStep = 0;
    
    
    /**
     * Distance into the current segment used for stepping; reset to 0 on each segment change.
     */
    public static int stepDistance = 0;
    
    
    /**
     * Current segment's length divided by its step count, set on each segment change.
     */
    public static int stepLength = 0;

    
    /**
     * Height of each curve sign in backgroundImage; left-curve signs are taken from one
     * stripHeight lower in the image.
     */
    public final int stripHeight = 29;
    
    
    /**
     * These are the x boundaries of the three curve signs in backgroundImage, giving widths of
     * 19, 28 and 30.
     */
    public final byte[] stripOffsets = {0, 19, 47, 77};
    
    
    /**
     * Screen x of the curve sign's clip box; originY below is its screen y.
     */
    public int originX = 75;
    
    
    public int originY = 70;

    
    public int speedLevel = 4;

    
    public static int maxSpeed = 6;
    
    
    public static byte brake = 0;
    
    
    /**
     * Time of the current frame from System.currentTimeMillis, used for movement and lap timing.
     */
    public static long now = 0;
    
    
    /**
     * Time of the last resetTimers call.
     */
    public static long startTime = 0L;
    
    
    /**
     * Time of the previous update; the gap to now drives movement.
     */
    public static long lastFrameTime = 0L;
    
    
    /**
     * Zero until the first wrap to segment 0, then raised by one on each wrap.
     */
    public static byte lapCount = 0;
    
    
    /**
     * Time the current lap started, set by resetTimers and on each wrap to segment 0.
     */
    public static long lapStartTime = 0L;
    
    
    /**
     * Shortest recorded lap in milliseconds; any lap shorter than the starting value replaces it.
     */
    public static long bestLapTime = 0L;
    
    
    /**
     * Offset into skyImage for the mini-map background during a race; mapY below is the vertical
     * part.
     */
    public static int mapX = 110;
    
    
    public static int mapY = 10;
    
    
    /**
     * Screen y of the first road line drawRoad draws.
     */
    public static int horizonY = 0;
    
    
    public static byte throttleStep = 10;
    
    
    public static byte speedStepRow = 0;
    
    
    public static byte brakeRow = 10;
    
    
    public static byte throttleStepRow = 20;
    
    
    public static byte steeringRateRow = 30;
    
    
    /**
     * Lean change per frame while steering toward targetLean; 0 stops currentLean from moving.
     */
    public static byte steeringRate = 0;
    
    
    /**
     * 32 by 32 track image drawn by buildMiniMap; releaseImages drops it.
     */
    public static Image miniMap = null;
    
    
    /**
     * Index of the final segment; the finish line is drawn only while the car is on it.
     */
    public static int lastSegment = 0;
    
    
    /**
     * totalLength less 250000; once totalDistance passes it, update may allow pit entry.
     */
    public static long goalDistance = 0;
    
    
    public static boolean ended = false;
    
    
    public static byte[] scores = {0, 0, 0, 0, 0};

    // vars used for curve signs
    
    public static int curveSign = 0;
    
    public static byte throttleMax = 0x57;

    private static byte cellKind0 = 0;
    private static byte cellKind1 = 1;
    private static byte cellKind2 = 2;
    private static byte cellKind3 = 3;
    private static byte cellKind4 = 4;
    private static byte cellKind5 = 5;
    private static byte cellKind6 = 6;
    private static byte cellKind7 = 7;
    private static byte cellKind8 = 8;
    private static byte cellKind9 = 9;
    private static byte cellKind10 = 10;
    private static byte cellKind11 = 11;
    private static byte cellKind12 = 12;
    private static byte cellKind13 = 13;
    private static byte cellKind14 = 14;
    private static byte cellKind15 = 15;
    private static byte cellKind16 = 16;

    
    /**
     * Image loaded from c.png by startRace, holding the curve signs drawRoad clips out.
     */
    public static Image backgroundImage = null;
    
    
    /**
     * Side length of each banner tile clipped out of imageIcon.
     */
    public static byte tileSize = 10;
    
    
    /**
     * Shift applied to imageIcon for the right-hand banner tiles, so that column shows the image
     * from this x on.
     */
    public static byte carOffset = 22;

    
    public static final byte[] laneOffsetsA = {20, 24, 27, 31, 37};
    
    
    public static final byte[] laneOffsetsB = {39, 38, 37, 35, 33};
    
    
    public static final byte[] laneSteps = {2, 3, 4, 6, 8};
    
    
    public long timer = 0;
    
    
    /**
     * Does nothing while in menus. Otherwise it scrolls stripeRow, steps currentLean toward
     * targetLean, turns the time since lastFrameTime into distance (cut short on a hit reported by
     * EnemyManager), then updates the pit flag, curve sign and segmentStep, and last moves to the
     * next segment, counting a lap on the wrap to 0. The segment change comes last, so this
     * frame's curve-sign check still uses the old segment.
     */
    public void update() {
        if (GameEngine.inMenu)
            return;

        // Read once so movement and lap timing in this call share one time.
        now = System.currentTimeMillis();

        // With speedStep 3 and stripeRow 30, the next row is 33 % 32 = 1.
        stripeRow = (stripeRow + speedStep) % gridRows;

        // steering
        if (targetLean != previousLean) {
            // Steering toward a smaller lean subtracts steeringRate but stops at -leanStep or at
            // targetLean. With currentLean 4, steeringRate 3 and targetLean -2, the frames give 1,
            // then -2, and steering stops.
            if (targetLean < previousLean) {
                int leanVal = currentLean - steeringRate;
                if (leanVal <= -leanStep) {
                    currentLean = -leanStep;
                } else if (leanVal <= targetLean) {
                    currentLean = targetLean;
                } else {
                    currentLean = leanVal;
                }
            } else if (targetLean > previousLean) {
                // Mirrors the case above, capped at leanStep and at targetLean.
                int leanVal = currentLean + steeringRate;
                if (leanVal >= leanStep) {
                    currentLean = leanStep;
                } else if (leanVal >= targetLean) {
                    currentLean = targetLean;
                } else {
                    currentLean = leanVal;
                }
            }
            // Once previousLean equals targetLean, the block is skipped until a segment change
            // sets them apart again.
            previousLean = currentLean;
        }

        // throttle scales wall-clock milliseconds into track units. resetTimers sets it to
        // 0, so the car stands still until it is raised.
        elapsedDelta = throttle * (now - lastFrameTime);

        //calculate hit
        long hit = EnemyManager.checkHit(elapsedDelta);
        // have we hit a car?
        if (hit == 0) {
            totalDistance += elapsedDelta;
        } else {
            // On a hit, sound 1 plays and only the part of hit above 1000 counts as movement: a
            // hit of 1500 moves 500, and a hit of 1000 or less moves nothing this frame.
            GameEngine.playMusic((byte) 1);
            elapsedDelta = hit > 1000 ? (hit - 1000) : 0;
            totalDistance += elapsedDelta;
        }

        // Stored after the distance is added, so the next frame measures its gap from this time.
        lastFrameTime = now;
        // Both counters grow by the same amount; segmentProgress decides the segment change and
        // stepDistance decides segmentStep.
        segmentProgress += elapsedDelta;
        stepDistance += elapsedDelta;

        // canEnterPit is raised only in the last 250000 of a lap, and never while lapCount is 0
        // or totalLaps - 1.
        if (goalDistance < totalDistance && lapCount != 0 && lapCount != (GameEngine.totalLaps - 1)) {
            // With totalLength 1000000, goalDistance is 750000, so the flag can rise once
            // totalDistance passes 750000 within a lap.
            GameEngine.canEnterPit = true;
        }

        // In the last 50000 units of a segment, the upcoming segment's lean decides whether a
        // curve sign is shown. The index wraps, so the last segment looks ahead to segment 0.
        if (segmentLengths[segmentIndex] - segmentProgress < 50000L) {
            int nextIdx = (segmentIndex + 1) % segments.length;
            // A lean of 0 marks a straight, so no sign is due.
            if (segments[nextIdx][0] != 0) {
                // The next segment's lean is divided by 6 and moved 1000 away from zero, so
                // curveSign is never 0 while a curve sign is due. Leans of 16 and -16 give 1002
                // and -1002. A lean of 1 to 5 still gives 1000, which is piece 0.
                curveSign = segments[nextIdx][0] / 6;
                if (segments[nextIdx][0] < 0) {
                    // slot curve signs into 1000s
                    curveSign -= 1000;
                } else {
                    curveSign += 1000;
                }
            } else {
                curveSign = 0;
            }
        } else {
            curveSign = 0;
            // Cleared whenever the car is not near a segment end, so canEnterPit holds only
            // inside that window.
            GameEngine.canEnterPit = false;
        }

        // Compares stepDistance with the start of the current step; once it is a full stepLength
        // past it, segmentStep moves on. With stepLength 2000 and segmentStep 1, the step advances
        // when stepDistance reaches 4000. Only one step is taken per frame.
        if (Math.abs(stepDistance - segmentStep * stepLength) >= stepLength) {
            // Keeps segmentStep at most one less than the step count, so it never passes the last
            // step.
            if ((segmentStep + 1) < segments[segmentIndex][1]) {
                segmentStep++;
            }
        }

        // Strictly greater, so progress equal to the length stays on this segment; at most one
        // segment is passed per frame.
        if (segmentProgress > segmentLengths[segmentIndex]) {
            // Keeps the excess so no distance is lost at the boundary: length 50000 and progress
            // 50300 start the next segment at 300.
            segmentProgress -= segmentLengths[segmentIndex];

            // previousLean takes the old segment's lean and targetLean the new one, while
            // currentLean is left as it is, so the steering block eases from one to the other over
            // later frames.
            previousLean = segments[segmentIndex][0];
            segmentIndex++;
            segmentIndex = segmentIndex % segments.length;
            targetLean = segments[segmentIndex][0];
            segmentStep = 0;
            stepDistance = 0;
            // A 60000-unit segment with 6 steps gives stepLength 10000.
            stepLength = segmentLengths[segmentIndex] / segments[segmentIndex][1];

            // startRace puts the car on the last segment, so the first wrap to segment 0 only
            // starts lap 1 and its clock. Lap times are recorded from the second wrap on.
            if (segmentIndex == 0) {
                if (lapCount > 0) {
                    GameEngine.showLapInfo = true;
                    // The time since lapStartTime is this lap's time; it replaces bestLapTime only
                    // when shorter, which also raises showBestLap.
                    long bestLap = now - lapStartTime;
                    if (bestLapTime > bestLap) {
                        bestLapTime = bestLap;
                        GameEngine.showBestLap = true;
                    }
                }
                lapStartTime = now;

                // totalDistance restarts at the carried-over progress, so the goalDistance check
                // measures distance into the new lap.
                totalDistance = segmentProgress;
                lapCount++;
            }

        }

    }

    
    /**
     * Returns the screen x of the road's left edge on a row, for a signed lean passed as x; rows
     * past 58 use row 58.
     */
    public static int roadX(int x, int row) {
        if (row > 58)
            row = 58;
        if (x < 0) {
            // Left curves mirror right curves about roadOffsetX by subtracting both the offset and
            // the width. At row 0, lean 3 spans roadOffsetX to roadOffsetX + 34, and lean -3 spans
            // roadOffsetX - 34 to roadOffsetX.
            return EnemyManager.roadOffsetX - curveTable[Math.abs(x)][row << 1] - roadWidth(x, row);
        } else {
            // Straights and right curves add the row's offset to roadOffsetX directly.
            return EnemyManager.roadOffsetX + curveTable[Math.abs(x)][row << 1];
        }

    }

    
    /**
     * Returns the road width on a row for a lean; only the lean's size matters, so left and right
     * curves of equal size have equal widths.
     */
    public static int roadWidth(int x, int row) {
        if (row > 58)
            row = 58;
        // Odd entries hold the road width and even entries the x offset from roadOffsetX.
        return curveTable[Math.abs(x)][(row << 1) + 1];
    }

    
    public static byte startLevel = 2;

    
    public RaceState() {
        // a new instance starts again from track 0
        currentTrack = 0;
        System.out.println("Roads");
    }

    
    /**
     * Reads track n from the resource /n.dat, so track 3 comes from /3.dat. The file opens with a
     * segment count; each segment then holds a lean byte, a length short, a short that is skipped,
     * a value count and that many shorts. segments[i] keeps the lean at 0, half the value count at
     * 1 and the values from 2 on, which buildMiniMap reads as x and y pairs.
     */
    public static void loadSegments(byte n) {
        DataInputStream is = null;
        // Cleared first so the previous track's arrays are gone before this read starts.
        segments = null;
        segmentLengths = null;
        try {
            // Object's class is used only to reach getResourceAsStream; the leading slash makes
            // the path resolve from the resource root.
            InputStream resourceAsStream =
                    new Object().getClass().getResourceAsStream("/" +
                            Integer.toString(n) + ".dat");
            is = new DataInputStream(resourceAsStream);
            short count = is.readShort();
            segments = new byte[count][];
            segmentLengths = new int[count];
            for (int i = 0; i < count; i++) {
                byte segValue = is.readByte();
                short segLength = is.readShort();
                is.readShort(); // ignored
                short segSteps = is.readShort();
                segments[i] = new byte[segSteps + 2];
                segments[i][0] = segValue;
                // Lengths are stored in hundreds of track units, so 500 in the file gives 50000.
                segmentLengths[i] = segLength * 100;
                // Two values make one point, so 10 values give 5 points and 5 steps.
                segments[i][1] = (byte) (segSteps / 2);
                for (int j = 0; j < segSteps; j++) {
                    short stepColor = is.readShort();
                    // Only the low byte of each short is kept, so values must fit in -128 to 127.
                    segments[i][j + 2] = (byte) stepColor;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
            is = null;
        }

    }

    
    // draws every segment's points into a 32x32 image over a cut of the map background
    public static void buildMiniMap() {
        // Created anew on every call, so it shows the segments loaded at the time of the call.
        miniMap = Image.createImage(32, 32);
        Graphics graphics = miniMap.getGraphics();
        int color = graphics.getColor();
        // In menus the points are white over part of menuBackgroundImage, with the championship
        // view taking its cut two rows further down; during a race they are black over skyImage.
        if (GameEngine.inMenu) {
            if (GameEngine.isChampionship) {
                graphics.setColor(255, 255, 255);
                // The negative offsets pick which part of the map background lands in the 32x32
                // image.
                graphics.drawImage(GameEngine.menuBackgroundImage, -70, -40, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawImage(GameEngine.menuBackgroundImage, -70, -38, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            graphics.setColor(0, 0, 0);
            // In the light theme the cut follows mapX and mapY.
            graphics.drawImage(GameEngine.skyImage, -mapX, -mapY, Graphics.LEFT | Graphics.TOP);
        }
        // Each point is one pixel in the colour chosen above.
        for (int i = 0; i < segments.length; i++) {
            byte pointX = 0;
            byte pointY = 0;
            for (int j = 0; j < segments[i][1]; j++) {
                pointX = segments[i][(j << 1) + 2];
                pointY = segments[i][(j << 1) + 2 + 1];
                graphics.fillRect(pointX, pointY, 1, 1);
            }
            // After its points are drawn, the last point of the final segment is drawn again in a
            // second colour to mark it; if that segment has no points, pixel 0,0 is marked
            // instead.
            if (i == segments.length - 1) {
                graphics.setColor(3355443);
                graphics.fillRect(pointX, pointY, 1, 1);
            }
        }
        graphics.setColor(color);
    }

    
    /**
     * Loads currentTrack and prepares a lap that begins at the start of the last segment, then
     * builds the mini-map and loads the sign image. Any exception during setup is printed, and
     * resetTimers runs either way.
     */
    public static void startRace() {
        try {
            segments = null;
            loadSegments(currentTrack);
            lastSegment = segments.length - 1;
            segmentProgress = 0;
            // With segmentProgress 0 the car sits at the start of the last segment, so it covers
            // that whole segment before lap 1 begins.
            segmentIndex = lastSegment;
            totalDistance = 0;
            // totalDistance is summed here and copied into totalLength; the first wrap to segment
            // 0 then resets it.
            for (int i = 0; i < segments.length; i++)
                totalDistance += segmentLengths[i];
            totalLength = totalDistance;
            // All three leans start equal, so update does not steer until the first segment
            // change.
            currentLean = segments[segmentIndex][0];
            previousLean = currentLean;
            targetLean = currentLean;
            // With totalLength 1200000, goalDistance is 950000.
            goalDistance = totalLength - 250000L;
            segmentStep = 0;
            stepLength = segmentLengths[segmentIndex] / segments[segmentIndex][1];
            stepDistance = 0;
            curveSign = 0;
            // Needs the loaded segments, so it must run after loadSegments.
            buildMiniMap();
            backgroundImage = GameEngine.loadImage("c.png");
            elapsedDelta = 0l;
        } catch (Exception e) {
            System.out.println("roads exception");
        }
        // Runs after all loading, so the clocks start from the end of setup and throttle is 0.
        resetTimers();
    }

    
    /**
     * Clears both image references; startRace and buildMiniMap make them again.
     */
    public static void releaseImages() {
        miniMap = null;
        backgroundImage = null;
    }

    
    /**
     * Sets every clock to the present, so the next update measures only the gap since this call
     * and not time spent loading.
     */
    public static void resetTimers() {
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        lapStartTime = startTime;
        bestLapTime = 999999L; // 999 seconds by default
        now = startTime;
        lapCount = 0;
        throttle = 0;
    }

    
    /**
     * Draws the road line by line from horizonY, each line a guardrail strip under the road, with
     * bands alternating as stripeColors[stripeRow] says. Near the end of the last segment it adds
     * a white finish line and a banner tiled from imageIcon, then the curve sign when curveSign is
     * set. The clip is changed only for the banner and the sign and is not put back afterwards.
     */
    public void drawRoad(Graphics g) {
        int stripes = 0;
        int x, y;
        int currentStripe = 1;
        int stripeIndex = 0;
        int white = 0;
        // The row's first entry is the starting colour; the entries after it are how many lines
        // each band lasts.
        int clrIdx = stripeColors[stripeRow][0], minWidth;
        int origin = Math.abs(currentLean);
        int weight = 0;
        clipY = horizonY;
        // Draws 61 lines from horizonY. Lines 59 and 60 repeat row 58 through the clamp in
        // roadX and roadWidth.
        for (int i = 0, sn = 0; i < curveTable[origin].length && sn <= 60; i += 2, sn++) {
            y = horizonY + sn;
            x = roadWidth(currentLean, sn);
            int roadX = roadX(currentLean, sn);
            // Guardrail width grows with depth: row 0 gives 3 pixels on each side and row 60 gives
            // 18.
            minWidth = ((15 + sn) >> 2);
            if (currentStripe < stripeColors[stripeRow].length) {
                if (stripes == stripeColors[stripeRow][currentStripe]) {
                    clipY = stripes;
                    stripes = 0;
                    clrIdx = (clrIdx == darkColor) ? lightColor : darkColor;
                    currentStripe++;
                }
            }
            // Light bands get red guardrails and dark bands white ones.
            g.setColor((clrIdx == lightColor) ? 0xFF0000 : whiteColor);
            // draw guardrails
            g.drawLine(roadX - minWidth, y, roadX + x + minWidth, y);
            g.setColor(clrIdx);
            g.drawLine(roadX, y, roadX + x, y);
            stripes++;
        }
        // Reset so the finish and sign code below start from horizonY.
        clipY = horizonY;
        // if we're on the last segment and close to the finish, then draw the finish line
        if (segmentIndex == lastSegment && segmentProgress + 50000L > segmentLengths[segmentIndex]) {

            // Maps the distance left to a road row at 1000 units per row: 49000 left gives row 11
            // and 0 left gives row 60.
            clipY = 60 - (int) (segmentLengths[segmentIndex] - segmentProgress) / 1000;

            x = roadWidth(currentLean, clipY);
            labelX = roadX(currentLean, clipY);
            // Finish line thickness grows with depth: row 11 gives 2 and row 60 gives 12.
            y = (clipY / 10) * 2;
            // Turns the road row into a screen y.
            clipY += horizonY;
            g.setColor(whiteColor);
            // Opens the clip to the whole screen before the fill, since the banner and sign code
            // below narrow it.
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            g.fillRect(labelX, clipY, x, y);

            // banner
            int startY, endY, topY, startX, endX, bgWidth;
            // The posts reach startY above the line, three times the line thickness plus 40, so
            // row 60 gives 76.
            startY = y * 3 + 40;
            topY = clipY - startY;
            bgWidth = x + 40;
            startX = labelX - 20;
            endX = labelX + x + 10;
            // Corner tiles at the top of each post.
            g.setClip(startX, topY, tileSize, tileSize);
            g.drawImage(GameEngine.imageIcon, startX, topY, Graphics.LEFT | Graphics.TOP);
            g.setClip(endX, topY, tileSize, tileSize);
            g.drawImage(GameEngine.imageIcon, endX - carOffset, topY, Graphics.LEFT | Graphics.TOP);
            // Post tiles below the corners, startY / tileSize of them, so 76 gives 7.
            byte tileCount = (byte) (startY / tileSize);
            byte tileIdx = 0;
            int offsetY = 0;
            for (int j = topY + 10; tileIdx < tileCount; tileIdx++) {
                offsetY = tileIdx * tileSize;
                g.setClip(startX, j + offsetY, tileSize, tileSize);
                // Each post tile shows imageIcon from row 7 down inside its clip.
                g.drawImage(GameEngine.imageIcon, startX, j + offsetY - 7, Graphics.LEFT | Graphics.TOP);
                g.setClip(endX, j + offsetY, tileSize, tileSize);
                g.drawImage(GameEngine.imageIcon, endX - carOffset, j + offsetY - 7, Graphics.LEFT | Graphics.TOP);
            }
            int offsetX = 0;
            int x1WithTile = startX + 10;
            // Bar tiles between the corners, bgWidth / tileSize less 2: a road 60 wide gives
            // bgWidth 100 and 8 tiles, which end exactly at endX.
            tileCount = (byte) (bgWidth / tileSize);
            tileCount -= 2;
            tileIdx = 0;
            for (; tileIdx < tileCount; tileIdx++) {
                offsetX = tileIdx * tileSize;
                g.setClip(x1WithTile + offsetX, topY, tileSize, tileSize);
                g.drawImage(GameEngine.imageIcon, x1WithTile + offsetX - 11, topY, Graphics.LEFT | Graphics.TOP);
            }
            // The leftover piece, bgWidth % tileSize wide, ends at endX; with bgWidth 100 it is 0
            // wide.
            int remainderX = bgWidth % tileSize;
            g.setClip(endX - remainderX, topY, remainderX, tileSize);
            g.drawImage(GameEngine.imageIcon, endX - remainderX - 11, topY, Graphics.LEFT | Graphics.TOP);
        }
        // A positive curveSign is a right curve taken from the sign image's top row, a negative
        // one a left curve from its lower row.
        if (curveSign != 0) {
            int s1y = 0;
            int segIdx;
            if (curveSign < 0) {
                // -1002 gives piece 2, the sign from x 47 to 77; leans within 16 either way give
                // pieces 0 to 2.
                segIdx = -(curveSign + 1000);
                s1y = stripHeight;
            } else {
                segIdx = curveSign - 1000;
            }
            // The clip is one sign wide and stripHeight tall, and the image is shifted left by the
            // sign's start so only that sign shows.
            g.setClip(originX, originY,
                    stripOffsets[segIdx + 1] - stripOffsets[segIdx], stripHeight);
            g.drawImage(backgroundImage, originX - stripOffsets[segIdx], originY - s1y, Graphics.LEFT | Graphics.TOP);
        }
    }

}
