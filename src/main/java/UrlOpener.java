/**
 * Runnable that asks the MIDlet's platformRequest to open the stored URL, printing the stack trace
 * of any exception instead of passing it on.
 */
public final class UrlOpener implements Runnable {

    private MainPro midlet;
    private String url = "http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID";

    public UrlOpener(MainPro midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
