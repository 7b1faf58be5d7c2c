package org.welravio.common.util.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SerialUtilsTest {

    public static class Tagged {
        @TVLTag(1)
        public int version;
        @TVLTag(2)
        public String name;
        @TVLTag(3)
        public byte[] key;
        public String untagged;
    }

    public static class Wrong {
        @TVLTag(1)
        public long notSupported = 1L;
    }

    private static byte[] serialized() {
        Tagged bean = new Tagged();
        bean.version = 7;
        bean.name = "审阅";
        bean.key = new byte[]{1, 2, 3};
        bean.untagged = "dropped";
        return SerialUtils.serial(bean).getData();
    }

    @Test
    public void taggedFieldsRoundTrip() throws Exception {
        byte[] bytes = serialized();
        // three headers of 7 bytes, 4 + 6 + 3 value bytes
        assertEquals(34, bytes.length);

        Tagged back = SerialUtils.deserialize(bytes, Tagged.class);
        assertEquals(7, back.version);
        assertEquals("审阅", back.name);
        assertArrayEquals(new byte[]{1, 2, 3}, back.key);
        assertEquals(null, back.untagged);

        // a null field is left out and the fields after it still read
        Tagged withNull = new Tagged();
        withNull.key = new byte[]{4};
        assertArrayEquals(new byte[]{4}, SerialUtils.deserialize(SerialUtils.serial(withNull).getData(), Tagged.class).key);
    }

    @Test(expected = IOException.class)
    public void lengthPastTheDataIsRefused() throws Exception {
        byte[] bytes = serialized();
        SerialUtils.deserialize(Arrays.copyOf(bytes, bytes.length - 1), Tagged.class);
    }

    @Test
    public void unsupportedFieldTypeFails() {
        assertFalse(SerialUtils.serial(new Wrong()).getResult());
    }
}
