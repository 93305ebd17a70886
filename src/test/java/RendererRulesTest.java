import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class RendererRulesTest {
    private static final int CHAR_WIDTH = 30; // 150 px wraps after exactly 5 characters
    private Object savedDevice;

    @Before
    public void setUp() throws Exception {
        // wrapText only measures Renderer.font, which asks DeviceFactory's device for its font
        // manager; a fixed width keeps the breaks independent of the host's fonts.
        final FontManager fonts = (FontManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FontManager.class}, (p, m, a) -> m.getName().equals("charWidth") ? CHAR_WIDTH : null);
        // Every device method except getFontManager returns null, so this test holds only while
        // wrapText asks the device for nothing else.
        Object device = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
                (p, m, a) -> m.getName().equals("getFontManager") ? fonts : null);
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        // DeviceFactory.device is static and shared by all tests, so it is put back in tearDown.
        savedDevice = f.get(null);
        f.set(null, device);
    }

    @After
    public void tearDown() throws Exception {
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        f.set(null, savedDevice);
    }

    @Test
    public void wrapTextBreaksAtCaretAndWhenACharacterOverflows150Pixels() {
        // Category 19: a 13-character sentence, '^', then a 5-character question.
        assertEquals("\u5f00\u59cb\u65b0\u6e38\u620f\u5c06\u8986\u76d6\u539f\u6709\u5b58\u6863\u3002^"
                + "\u662f\u5426\u7ee7\u7eed\uff1f", TextData.textTable[19][0]);
        Renderer renderer = new Renderer();
        // Four lines: the 13-character sentence splits 5, 5 and 3 at '^', then the question takes
        // 5.
        assertEquals(4, renderer.wrapText(19, 30));
        // Copying 5 entries also checks that the slot after the last line is null.
        assertArrayEquals(new String[] {
            "\u5f00\u59cb\u65b0\u6e38\u620f", // 5 x 30 = 150 px fits; the 6th overflows...
            "\u5c06\u8986\u76d6\u539f\u6709", // ...and starts this line, which again holds 5
            "\u5b58\u6863\u3002",               // '^' ends the line and is dropped
            "\u662f\u5426\u7ee7\u7eed\uff1f",
            null}, Arrays.copyOf(renderer.wrappedLines, 5));
    }
}
