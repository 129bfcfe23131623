/**
 * Receives the result of a fetch screen (SplashScreen).
 */
public interface ResultHandler {
    /**
     * @param code the id that the screen was started with
     * @param deviceUrl a "device:" URL that the server answered, or null
     * @param pageUrl the URL of the page that the server answered, or null
     * @param data the page that the server answered, or null
     */
    public void handleResult(int code, String deviceUrl, String pageUrl, byte[] data);
}
