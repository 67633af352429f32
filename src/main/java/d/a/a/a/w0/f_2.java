package d.a.a.a.w0;

import d.a.a.a.k;

import java.io.IOException;
import java.io.InputStream;

public final class f_2 {

    public static void a(k entity) throws IOException {
        if (entity == null || !entity.g()) return;
        InputStream stream = entity.c1();
        if (stream != null) stream.close();
    }

    public static byte[] b(k entity) throws IOException {
        a_2.h(entity, "Entity");
        InputStream stream = entity.c1();
        if (stream == null) return null;
        try {
            // The check keeps the int cast below from truncating; a value of m() above
            // Integer.MAX_VALUE is rejected before any bytes are read.
            a_2.a(entity.m() <= 2147483647L, "HTTP entity too large to be buffered in memory");
            int initialCapacity = (int) entity.m();
            // A negative m() falls back to a 4096-byte starting capacity.
            if (initialCapacity < 0) initialCapacity = 4096;
            c_2 buffer = new c_2(initialCapacity);
            byte[] output = new byte[4096];
            while (true) {
                int bytesRead;
                if ((bytesRead = stream.read(output)) == -1) return buffer.m();
                buffer.c(output, 0, bytesRead);
            }
        } finally {
            // The stream is closed even when the size check or a read throws.
            stream.close();
        }
    }
}
