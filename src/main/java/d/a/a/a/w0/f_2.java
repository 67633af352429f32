package d.a.a.a.w0;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;

public final class f_2 {

    public static void a(HttpEntity entity) throws IOException {
        if (entity == null || !entity.isStreaming()) return;
        InputStream stream = entity.getContent();
        if (stream != null) stream.close();
    }

    public static byte[] b(HttpEntity entity) throws IOException {
        Args.notNull(entity, "Entity");
        InputStream stream = entity.getContent();
        if (stream == null) return null;
        try {
            // The check keeps the int cast below from truncating; a content length above
            // Integer.MAX_VALUE is rejected before any bytes are read.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE, "HTTP entity too large to be buffered in memory");
            int initialCapacity = (int) entity.getContentLength();
            // A negative (unknown) length falls back to a 4096-byte starting capacity.
            if (initialCapacity < 0) initialCapacity = 4096;
            ByteArrayBuffer buffer = new ByteArrayBuffer(initialCapacity);
            byte[] output = new byte[4096];
            while (true) {
                int bytesRead;
                if ((bytesRead = stream.read(output)) == -1) return buffer.toByteArray();
                buffer.append(output, 0, bytesRead);
            }
        } finally {
            // The stream is closed even when the size check or a read throws.
            stream.close();
        }
    }
}
