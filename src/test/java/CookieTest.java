import static org.junit.Assert.*;

import org.junit.Test;

public class CookieTest {
    /** Opens the stand-in's cookie page from the top page (its count comes from the cookies sent) and goes back to the top. */
    static void cookiePage(int visits, String sameSession) throws Exception {
        Phone.key('3');
        Phone.waitPage("Visits: " + visits);
        assertTrue(Phone.pageText().contains("Same session: " + sameSession));
        Phone.key('0');
        Phone.waitPage("Stand-in site");
    }

    @Test
    public void cookiesGoBackOnLaterRequestsAndThoseWithAnExpiryAfterARestart() throws Exception {
        Phone.startToLauncher();
        Phone.key(Phone.SELECT);
        Phone.waitPage("Stand-in site");
        // The first visit sends no cookie back.
        cookiePage(1, "no");
        // The second visit sends back both the counter and the session cookie.
        cookiePage(2, "yes");
        // The restart reloads the cookies from record store 8.
        Phone.restart();
        Phone.key(Phone.SELECT);
        Phone.waitPage("Stand-in site");
        cookiePage(3, "no"); // visits=2 came back from record store 8; the session cookie did not
    }
}
