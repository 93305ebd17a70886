/*
 * Tests the rule tables and bike-image loading in Assets without a real screen. Setup replaces
 * MicroEmulator's device with proxies, so each byte range passed to Image.createImage is copied
 * into a list, and tearDown puts the previous device back. The rule tests assign the static Assets
 * and GameState inputs before each call and read back the static result. The image test loads
 * bikes with set canvas colours and checks the first palette bytes and the PLTE checksum of the
 * first captured PNG.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public class AssetsRulesTest {
    /**
     * By the PNG layout, an 8-byte signature plus a 25-byte IHDR chunk (4 length, 4 type, 13 data,
     * 4 CRC) ends at 33 = 0x21, so the PLTE data starts at 0x29. Nine bytes are the first three
     * RGB entries.
     */
    private static final int PLTE_DATA = 0x29; // bike_0.png: PLTE length at 0x21, type at 0x25, 9 data bytes
    private Assets assets;
    private Object savedDevice;
    /**
     * Captured images, in call order; cleared before each loadBikeImages call so that index 0 is
     * the first image of that load.
     */
    private final List<byte[]> created = new ArrayList<byte[]>();

    @Before
    public void setUp() throws Exception {
        assets = new Assets();
        // Image.createImage(byte[], int, int) goes to DeviceFactory's device; install one that
        // records the bytes instead of decoding them (set directly, so no init/destroy runs).
        final DeviceDisplay display = (DeviceDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceDisplay.class}, (p, m, a) -> {
                    // Only the three-argument byte[] overload is recorded, and only the slice it
                    // names: for (buf, 10, 5) the copy is buf[10..15). Every other display call
                    // returns null.
                    if (m.getName().equals("createImage") && a.length == 3 && a[0] instanceof byte[]) {
                        created.add(Arrays.copyOfRange((byte[]) a[0], (Integer) a[1], (Integer) a[1] + (Integer) a[2]));
                    }
                    return null;
                });
        // The device proxy answers getDeviceDisplay with the recording display and returns null
        // for everything else; the device it replaces is kept for tearDown.
        savedDevice = swapDevice(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
                (p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
    }

    @After
    public void tearDown() throws Exception {
        swapDevice(savedDevice);
    }

    /**
     * Writes the private static field and returns its old value, so the same method both installs
     * the proxy and restores it.
     */
    private static Object swapDevice(Object device) throws Exception {
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, device);
        return old;
    }

    @Test
    public void selectStageOffsetsIndexByTypePairAndIndexRange() {
        // Each row is {stats[0], stats[1], expected stage}; for example type 2 with index 5 must
        // give stage 17, and type 8 with index 4 gives 0.
        int[][] typeIndexStage = {
            {1, 4, 4}, {1, 8, 20}, {1, 11, 27},
            {2, 4, 8}, {2, 5, 17}, {2, 9, 25},
            {5, 1, 9}, {5, 5, 21}, {5, 10, 26},
            {6, 4, 16}, {6, 8, 24}, {6, 11, 27},
            {8, 4, 0},
        };
        for (int[] c : typeIndexStage) {
            Assets.stats[0] = c[0];
            Assets.stats[1] = c[1];
            // The -1 preset means a row for which selectStage assigns nothing fails, instead of
            // passing on the previous row's stage.
            GameState.stage = -1;
            Assets.selectStage();
            assertEquals("type " + c[0] + " index " + c[1], c[2], GameState.stage);
        }
    }

    @Test
    public void updateMultiplierFromIndex11ByTypePairElseKept() {
        int[][] typeIndexMultiplier = {{0, 11, 2}, {3, 11, 3}, {4, 11, 4}, {7, 11, 4}, {8, 11, 9}, {0, 10, 9}};
        for (int[] c : typeIndexMultiplier) {
            // 9 is the sentinel for "kept": of the six rows, only index 11 with types 0, 3, 4 and
            // 7 changes it, to 2, 3, 4 and 4.
            Assets.multiplier = 9;
            Assets.stats[0] = c[0];
            Assets.stats[1] = c[1];
            Assets.updateMultiplier();
            assertEquals("type " + c[0] + " index " + c[1], c[2], Assets.multiplier);
        }
    }

    @Test
    public void upgradeMultiplierScalesEachLateStageFromItsOwnValues() {
        // applyUpgradeMultiplier rewrites stageRules rows in place, so rows 25 and 26 are cloned
        // first and put back in finally, leaving the table unchanged for later tests.
        int[][] base = {Assets.stageRules[25].clone(), Assets.stageRules[26].clone()};
        try {
            Assets.stats[1] = 9;
            Assets.multiplier = 2;
            // Scaling row 25 twice with row 26 in between shows any mixing of rows as a change in
            // the row 25 result.
            for (int stage : new int[] {25, 26, 25}) {
                GameState.stage = stage;
                Assets.applyUpgradeMultiplier();
            }
            assertArrayEquals(new int[] {3600, 2400, 1200}, Arrays.copyOfRange(Assets.stageRules[25], 4, 7));
        } finally {
            Assets.stageRules[25] = base[0];
            Assets.stageRules[26] = base[1];
        }
    }

    @Test
    public void loadBikeImagesPatchesPaletteAndResignsPlte() throws Exception {
        byte[] original = Files.readAllBytes(Paths.get("src/main/resources/img/bike_0.png"));
        GameCanvas canvas = canvasWithoutConstructor();

        // Variant 0: the file's fixed colours 5b2c12, b5280a, ff4633 -> canvas colours.
        canvas.backgroundColor = 0x112233;
        canvas.accentColor = 0x445566;
        canvas.highlightColor = 0x778899;
        assets.loadBikeImages(canvas, 0);
        // One load creates 29 images.
        assertEquals(29, created.size());
        byte[] png = created.get(0);
        // Variant 0 writes background, accent and highlight into the three entries in that order.
        assertPalette(png, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99);
        assertPlteCrcValid(png);

        // Variant 1: canvas colours -> fixed colours; only the matching entry changes.
        created.clear();
        // Variant 1 maps canvas colours back: background ff4633 equals the third file colour, so
        // that entry becomes 5b2c12, while the first two match no canvas colour (accent 445566,
        // highlight 778899) and stay as they are.
        canvas.backgroundColor = 0xff4633;
        assets.loadBikeImages(canvas, 1);
        png = created.get(0);
        assertPalette(png, 0x5b, 0x2c, 0x12, (byte) 0xb5, 0x28, 0x0a, 0x5b, 0x2c, 0x12);
        assertPlteCrcValid(png);

        // Any other variant loads the file unpatched.
        created.clear();
        assets.loadBikeImages(canvas, 2);
        assertArrayEquals(original, created.get(0));
    }

    private static void assertPalette(byte[] png, int... rgb) {
        byte[] expected = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) expected[i] = (byte) rgb[i];
        assertArrayEquals(expected, Arrays.copyOfRange(png, PLTE_DATA, PLTE_DATA + 9));
    }

    private static void assertPlteCrcValid(byte[] png) {
        CRC32 crc = new CRC32();
        // A PNG chunk CRC covers the type and data but not the length, so it starts at the type 4
        // bytes before the data and spans 13 bytes.
        crc.update(png, PLTE_DATA - 4, 4 + 9); // type + data
        int at = PLTE_DATA + 9;
        // The stored CRC is big-endian right after the data; the long mask keeps the top byte
        // unsigned, so the value compares equal to CRC32.getValue().
        long stored = ((png[at] & 0xffL) << 24) | ((png[at + 1] & 0xff) << 16) | ((png[at + 2] & 0xff) << 8) | (png[at + 3] & 0xff);
        assertEquals(crc.getValue(), stored);
    }

    // loadBikeImages only reads the three colour fields and uses loopIndex as its counter; the real
    // constructor starts the game thread, so the canvas is allocated without running it.
    private static GameCanvas canvasWithoutConstructor() throws Exception {
        // allocateInstance makes a GameCanvas with every field at its default and runs no
        // constructor or field initializers.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field f = unsafeClass.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (GameCanvas) unsafeClass.getMethod("allocateInstance", Class.class).invoke(f.get(null), GameCanvas.class);
    }
}
