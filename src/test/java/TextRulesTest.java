import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shared text helpers: links made absolute and entities in labels. */
public class TextRulesTest {
    @BeforeClass
    public static void device() {
        Phone.device();
    }

    @Test
    public void secureLinksAreAbsolute() {
        HostCallbacks host = (HostCallbacks) Proxy.newProxyInstance(HostCallbacks.class.getClassLoader(),
                new Class<?>[] {HostCallbacks.class}, (proxy, method, args) -> "http://localhost/dir/");
        assertEquals("http://localhost/dir/page.htm", Utils.resolveUrl(host, "page.htm"));
        assertEquals("https://localhost/page.htm", Utils.resolveUrl(host, "https://localhost/page.htm"));
    }

    @Test
    public void aMalformedEntityStaysAndLaterOnesAreDecoded() {
        assertEquals("Tab &#xE659; \u20ac", AppCommon.decodeNumericEntities("Tab &#xE659; &#20AC"));
    }

    @Test
    public void theCopyrightEntityDecodesToItsSign() {
        assertEquals("\u00a92024<A>", HtmlConverter.decodeEntities("&copy;2024&lt;A&gt;"));
    }
}
