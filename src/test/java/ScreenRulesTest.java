/*
 * Unit tests on the screen classes, run on the headless device with no MIDlet and with KeyAction
 * loaded once. They cover CanvasScreen's synthesized key repeats and resize events, InputTextBox's
 * numeric mode, and an AnimationTicker reconfigured while its thread waits. They also cover
 * MenuList's enable counting and the head, tail and links of EdgeBucket's node list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the screens rest on: the shared canvas's keys and size, the text box, the animation ticker, the map menu, the shape fill's edge lists. */
public class ScreenRulesTest {
    @BeforeClass
    public static void device() {
        Phone.device();
        KeyAction.load();
    }

    /** A pane that is its canvas's listener and logs the events it gets. */
    static class Pane extends DisplayPane implements MapListener {
        final StringBuffer log = new StringBuffer();
        public void onKeyRepeat(int i) { log.append("repeat ").append(i).append(';'); }
        public void onKeyRelease(int i) { log.append("up ").append(i).append(';'); }
        public void onKeyPress(int i) { log.append("down ").append(i).append(';'); }
        public void onPointerPress(int i, int j) {}
        public void onPointerRelease(int i, int j) {}
        public void onPointerDrag(int i, int j) {}
        public void onPaint(CanvasPainter p) {}
        public void onSizeChanged(int i, int j) { log.append("size ").append(i).append('x').append(j).append(';'); }
    }

    @Test
    public void aHeldKeyRepeatsWhereThePhoneSendsNoRepeats() throws Exception {
        Pane pane = new Pane();
        // With hasRepeatEvents false, the canvas itself must produce repeats while a key is held.
        CanvasScreen canvas = new CanvasScreen() {
            public boolean hasRepeatEvents() { return false; }
        };
        canvas.setScreenListener(pane);
        canvas.keyPressed(Phone.UP);
        // A 1.6 s hold must yield at least two repeats, as the pattern below requires.
        Thread.sleep(1600);
        canvas.keyReleased(Phone.UP);
        // The pane gets 17 for the UP code, so the canvas passes on its own key number, not the
        // raw code.
        assertTrue(pane.log.toString(), pane.log.toString().matches("down 17;(repeat 17;){2,}up 17;"));
    }

    @Test
    public void aPaneHearsOfAChangeOfItsHeightAlone() throws Exception {
        Pane pane = new Pane();
        // The pane's host field is its canvas. A change of height alone must still give exactly
        // one size event with the new size.
        CanvasScreen canvas = (CanvasScreen) Phone.get(pane, "host");
        canvas.setScreenListener(pane);
        pane.resize(canvas.getWidth(), canvas.getHeight() - 20);
        assertEquals("size " + canvas.getWidth() + "x" + (canvas.getHeight() - 20) + ";", pane.log.toString());
    }

    @Test
    public void aNumericFieldTakesADecimalValue() {
        InputTextBox box = new InputTextBox(null);
        box.configure("2.5", 10, 4); // istyle 4, numeric
        assertEquals("2.5", box.getString());
        // Numeric style maps to TextField.DECIMAL, which keeps the "2.5" value whole.
        assertEquals(TextField.DECIMAL, box.getConstraints());
    }

    @Test
    public void aTickerConfiguredAsItGoesToWaitStillRuns() throws Exception {
        AnimationTicker ticker = new AnimationTicker();
        int[] steps = {0};
        ticker.setTarget(new ProgressListener() {
            public void onProgress(int mode) { steps[0]++; }
            public boolean confirmStep(int mode, int direction) { return false; }
        });
        ticker.start();
        ticker.configure(4, 0, 300, 200, 100, 0); // one step to the target, done on the next
        Phone.waitFor("the first animation's end", () -> !ticker.isRunning());
        // Holding the ticker's own lock blocks its thread after it has seen running false. The
        // second configure lands in that window, and the test checks that the thread still runs
        // it.
        synchronized (ticker) {
            Thread.sleep(600); // the ticker's pause ends and it waits for the lock, having seen running false
            ticker.configure(4, 0, 300, 200, 100, 0);
            // Reset inside the lock, so only steps of the second animation count.
            steps[0] = 0;
        }
        Phone.waitFor("the second animation", () -> steps[0] > 0);
    }

    @Test
    public void aMapMenuCountsAnItemDisabledTwiceOrEnabledAgainOnce() {
        int[] chosen = {0};
        MenuList menu = new MenuList(AppFont.getDefault(), new Pane(), null);
        menu.setListener(code -> chosen[0] = code);
        // Item 9 is disabled twice and item 10 is disabled and enabled again. With 9 hidden and 10
        // back in the list, key '4' picks the fourth listed item, 10.
        menu.setItemEnabled(9, false);
        menu.setItemEnabled(9, false);
        menu.setItemEnabled(10, false);
        menu.setItemEnabled(10, true);
        menu.buildVisibleList();
        menu.paintItems(new CanvasPainter());
        menu.onKey('4'); // items 4, 7, 8, 10, 11, 12
        assertEquals(10, chosen[0]);
    }

    /**
     * topX and currentX rise with x, so the nodes a, b and c are in ascending order by either
     * field.
     */
    static Node node(int x) {
        Node n = new Node();
        n.topX = x;
        n.currentX = x * 1000;
        return n;
    }

    @Test
    public void anEdgeListKeepsItsTailThroughASortAndItsNodesThroughAMergeWithAnEmptyOne() {
        EdgeBucket edges = new EdgeBucket();
        Node a = node(1), b = node(2), c = node(3);
        edges.setSingle(a);
        edges.insertSorted(b);
        edges.insertSorted(c);
        // After the sort, the tail must still point at the last node, c.
        edges.sortNodes();
        assertSame(c, edges.tail);
        // Merging two empty buckets into edges returns edges itself, unchanged.
        assertSame(edges, edges.mergeWith(new EdgeBucket(), new EdgeBucket(), 0));
        // Merging an empty bucket with edges into a new bucket keeps the head a, the tail c, and
        // the a, b, c links.
        EdgeBucket merged = new EdgeBucket().mergeWith(new EdgeBucket(), edges, 0);
        assertSame(a, merged.head);
        assertSame(c, merged.tail);
        assertSame(c, a.next.next);
    }
}
