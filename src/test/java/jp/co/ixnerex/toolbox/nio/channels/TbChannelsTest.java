/*
 * Checks that channels from TbChannels.newChannel respect buffer offsets, for a slice and for a
 * read-only buffer.
 */
package jp.co.ixnerex.toolbox.nio.channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.junit.Test;

public class TbChannelsTest {

    @Test
    public void writeTakesTheBytesOfASliceAndOfAReadOnlyBuffer() throws Exception {
        ByteBuffer whole = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
        whole.position(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableByteChannel channel = TbChannels.newChannel(out);

        // The slice begins at array index 2, so only 3, 4 and 5 may be written.
        assertEquals(3, channel.write(whole.slice()));
        // A read-only buffer gives no access to its array, yet both bytes must still be written.
        assertEquals(2, channel.write(ByteBuffer.wrap(new byte[] {6, 7}).asReadOnlyBuffer()));
        assertArrayEquals(new byte[] {3, 4, 5, 6, 7}, out.toByteArray());
    }

    @Test
    public void readFillsASlice() throws Exception {
        byte[] backing = new byte[5];
        ByteBuffer whole = ByteBuffer.wrap(backing);
        whole.position(2);
        ByteBuffer slice = whole.slice();

        // Slice index 0 is backing index 2, so the bytes land at indices 2 to 4 and the slice
        // position ends at 3.
        assertEquals(3, TbChannels.newChannel(new ByteArrayInputStream(new byte[] {7, 8, 9})).read(slice));
        assertEquals(3, slice.position());
        assertArrayEquals(new byte[] {0, 0, 7, 8, 9}, backing);
    }
}
