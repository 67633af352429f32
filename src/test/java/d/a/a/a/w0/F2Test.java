/*
 * JUnit checks for the static calls f_2.a and f_2.b on HttpClient entities. The assertions require
 * b to return the entity's exact bytes, null when getContent gives no stream, and
 * IllegalArgumentException when the stated length passes Integer.MAX_VALUE. The stream must also
 * be closed both by a and by the failing b.
 */
package d.a.a.a.w0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.entity.BasicHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class F2Test
{
    /**
     * Wraps the bytes in a stream whose close only records the call in the flag, so a test can see
     * that the stream was closed.
     */
    static InputStream stream(byte[] bytes, AtomicBoolean closed)
    {
        return new ByteArrayInputStream(bytes)
        {
            @Override
            public void close()
            {
                closed.set(true);
            }
        };
    }

    @Test
    public void readsContentAndClosesStreams() throws Exception
    {
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        assertArrayEquals(body, f_2.b(new ByteArrayEntity(body)));

        AtomicBoolean closed = new AtomicBoolean();
        f_2.a(new ByteArrayEntity(body));
        f_2.a(new InputStreamEntity(stream(body, closed), -1));
        assertTrue(closed.get());
    }

    @Test
    public void noContentAndTooLarge() throws Exception
    {
        assertNull(f_2.b(new BasicHttpEntity()
        {
            @Override
            public InputStream getContent()
            {
                return null;
            }
        }));

        AtomicBoolean closed = new AtomicBoolean();
        BasicHttpEntity huge = new BasicHttpEntity();
        huge.setContent(stream(new byte[1], closed));
        // 2147483648 is one past Integer.MAX_VALUE; the content itself is a single byte.
        huge.setContentLength(Integer.MAX_VALUE + 1L);
        assertThrows(IllegalArgumentException.class, () -> f_2.b(huge));
        assertTrue(closed.get());
    }
}
