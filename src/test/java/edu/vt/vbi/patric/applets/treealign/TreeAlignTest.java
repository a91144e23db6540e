/*
 * Each test starts TreeAlign on the Swing event thread with a Page that supplies the four
 * parameters, and shows it in a visible frame 900 pixels wide. The test then paints panels into
 * images with shot and checks pixel colors on tip rows. It finds those rows by probing the
 * Newick's hover test at every pixel. A display is needed because the frames are really shown, and
 * every frame is disposed after each test.
 */
package edu.vt.vbi.patric.applets.treealign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/* Starts TreeAlign as its page does, under a display, and reads its panels' pixels. */
public class TreeAlignTest {
    /**
     * The tree has six tips in three top-level groups, and every tip carries a branch length.
     */
    private static final String TREE =
            "((lcs_a:0.1,lcs_b:0.4):0.2,(lcs_c:0.3,(lcs_d:0.1,lcs_e:0.2):0.1):0.1,lcs_f:0.5);";
    // Not the tree's order, a locus the tree lacks (lcs_x), and none for lcs_f.
    private static final String LOCI = "lcs_d\tlcs_x\tlcs_a\tlcs_b\tlcs_c\tlcs_e";
    private static final String GENOMES = "D\tX\tA\tB\tC\tE";
    /**
     * Most rows are 21 columns long. lcs_c and lcs_e have 19, lcs_b ends in two gaps, and lcs_d
     * has a lower-case x in column 6. getSequences shows the short rows padded to 21 with dashes.
     */
    private static final String SEQUENCES = "MKVLAxGGSSLANAERFLRVA\tMMMM\tMKVLAFGGTSVANAERFLRVA\t"
            + "MRVLKFGGTSVANAERFLR--\tMRILKFGGTSVANAERFLR\tMRVLKFGGTSVANPERFLR";
    private static final int BLACK = Color.BLACK.getRGB();
    private static final int WHITE = Color.WHITE.getRGB();
    private static final Color PURPLE = new Color(192, 0, 192);
    private static final Color MARKER = new Color(32, 32, 255);
    /**
     * Every frame a test opens is collected here, so close can dispose all of them, including the
     * second applet that some tests start.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();

    /**
     * Unlike Runnable, this lets test bodies throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
        }

    private static class Page implements AppletStub {
        private Map<String, String> params;

        Page(String tree) {
            // Map.of holds exactly these four keys, so any other parameter name gives null.
            params = Map.of("tree", tree, "loci", LOCI, "genomes", GENOMES, "sequences", SEQUENCES);
            }

        public String getParameter(String name) { return params.get(name); }
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return null; }
        public URL getCodeBase() { return null; }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int width, int height) { }
        }

    /**
     * invokeAndWait would wrap a failure in InvocationTargetException. Catching it on the event
     * thread and rethrowing it here lets JUnit report the original assertion error or exception.
     */
    private static void edt(Step step) throws Exception {
        Throwable[] thrown = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try { step.run(); }
            catch (Throwable t) { thrown[0] = t; }
            });
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
        }

    private TreeAlign start(String tree, int tall) throws Exception {
        TreeAlign applet = new TreeAlign();
        edt(() -> {
            applet.setStub(new Page(tree));
            // init runs before the applet goes into a frame, as it would in a browser; tall sets
            // the frame height and so how much of the tree fits.
            applet.init();
            JFrame frame = new JFrame();
            frames.add(frame);
            frame.add(applet);
            frame.setSize(900, tall);
            frame.setVisible(true);
            applet.start();
            });
        return applet;
        }

    @After
    public void close() throws Exception {
        edt(() -> frames.forEach(JFrame::dispose));
        }

    /**
     * This searches depth first and returns the first match in component order. When text is
     * given, type must be a button type, because the match is cast to AbstractButton to read its
     * label.
     */
    private static <T> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) &&
                (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) return found;
                }
            }
        return null;
        }

    private static <T> T find(Container in, Class<T> type) {
        return find(in, type, null);
        }

    /**
     * This paints at the component's current size, so the component must already be laid out with
     * a nonzero width and height. Painting a TreeView also pushes its scroll offset to the
     * alignment panels and refreshes the Newick's tip positions.
     */
    private static BufferedImage shot(JComponent c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // As Swing hands it to a component's paint.
        g.setFont(c.getFont());
        c.paint(g);
        g.dispose();
        return image;
        }

    private static MouseEvent mouse(Component c, int id, int x, int y) {
        // The event has time 0, no modifiers, a click count of 1 and no popup trigger.
        return new MouseEvent(c, id, 0, 0, x, y, 1, false);
        }

    private static boolean has(BufferedImage image, int x0, int x1, int y0, int y1, Color color) {
        // Only y is clamped to the image; callers must keep x0 through x1 inside its width.
        for (int y = Math.max(0, y0) ; y <= Math.min(y1, image.getHeight() - 1) ; ++y)
            for (int x = x0 ; x <= x1 ; ++x)
                if (image.getRGB(x, y) == color.getRGB()) return true;
        return false;
        }

    private static boolean has(BufferedImage image, Color color) {
        return has(image, 0, image.getWidth() - 1, 0, image.getHeight() - 1, color);
        }

    /**
     * Each tip's hover area after a paint, as the tree finds it: left, right, middle row.
     */
    private static int[][] tips(TreeView view) {
        // This paints first so that isOverTip answers from the current layout.
        shot(view);
        int[][] at = new int[view.newick.getTipCount()][];
        for (int y = 0 ; y < view.getHeight() ; ++y)
            for (int x = 0 ; x < view.getWidth() ; ++x) {
                int i = view.newick.isOverTip(mouse(view, MouseEvent.MOUSE_MOVED, x, y));
                if (i < 0) continue;
                // Rows are scanned from the top, so the first hit fixes the left edge and the top
                // row, and later hits widen the right edge and move the bottom row down.
                if (at[i] == null) at[i] = new int[] { x, x, y, y };
                at[i][1] = Math.max(at[i][1], x);
                at[i][3] = y;
                }
        // Each tip's third entry becomes its middle row; for example, rows 40 to 52 give 46. Every
        // tip must be hit somewhere, or its entry stays null.
        for (int[] tip : at) tip[2] = (tip[2] + tip[3])/2;
        return at;
        }

    private static int[] tip(TreeView view, String locus) {
        return tips(view)[view.newick.getTipIndex(locus)];
        }

    /**
     * Column 1 holds M in every row but lcs_f's, which has no sequence, so each tip's row shows
     * whether its alignment row stands level with it, to a pixel inside the row's edges.
     */
    private static void assertLevel(TreeView view, JComponent panel, int scrolled, int m, int gap) {
        BufferedImage image = shot(panel);
        int[][] tips = tips(view);
        // The margin is half the spacing between tips 0 and 1, less one pixel. Middles at 20 and
        // 36 give 7, so the rows mid-7, mid and mid+7 are checked, each shifted up by the scroll.
        // The tips must be at least four pixels apart, or the step of 0 never advances.
        int edge = (tips[1][2] - tips[0][2])/2 - 1;
        for (int i = 0 ; i < tips.length ; ++i)
            for (int y = tips[i][2] - scrolled - edge ; y <= tips[i][2] - scrolled + edge ; y += edge)
                if (view.newick.getFontHeight() <= y)
                    assertEquals(i == view.newick.getTipIndex("lcs_f") ? gap : m, image.getRGB(1, y));
        }

    @Test
    public void opensWithEachAlignmentRowLevelWithItsTip() throws Exception {
        TreeAlign applet = start(TREE, 400);
        edt(() -> {
            JSplitPane split = find(applet, JSplitPane.class);
            JViewport left = ((JScrollPane) split.getLeftComponent()).getViewport();
            JViewport right = ((JScrollPane) split.getRightComponent()).getViewport();
            assertTrue(0 < left.getWidth() && 0 < right.getWidth());
            // m and gap are the expected colors of pixel column 1: black under an M and white on
            // lcs_f's empty row.
            assertLevel((TreeView) left.getView(), (Gblocker) right.getView(), 0, BLACK, WHITE);
            });
        }

    @Test
    public void cladogramLinesUpTipsAndPrintsBranchLengths() throws Exception {
        TreeAlign applet = start(TREE, 400);
        TreeAlign longer = start(TREE.replace("lcs_a:0.1", "lcs_a:0.2"), 400);
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            int[][] tips = tips(view);
            // The tips all start at one x in the cladogram.
            for (int[] tip : tips) assertEquals(tips[0][0], tip[0]);

            BufferedImage image = shot(view);
            BufferedImage other = shot(find(longer, TreeView.class));
            int wide = image.getWidth();
            int tall = image.getHeight();
            assertEquals(wide, other.getWidth());
            // A longer branch leaves the size unchanged but changes the pixels, which shows that
            // the branch lengths are drawn as text rather than as stem lengths.
            assertFalse(Arrays.equals(image.getRGB(0, 0, wide, tall, null, 0, wide),
                                      other.getRGB(0, 0, wide, tall, null, 0, wide)));
            });
        }

    @Test
    public void scaledViewDrawsBranchLengthsToScale() throws Exception {
        // A bare tip name, left out of the tree, before its group's width.
        for (String tree : new String[] { TREE, TREE.replace("lcs_e:0.2", "lcs_e") }) {
            TreeAlign applet = start(tree, 400);
            edt(() -> {
                find(applet, AbstractButton.class, "Scaled").doClick();
                TreeView view = find(applet, TreeView.class);
                // Depths: lcs_a 0.3, lcs_d 0.3, lcs_c 0.4, lcs_b 0.6.
                int a = tip(view, "lcs_a")[0];
                int c = tip(view, "lcs_c")[0];
                // A tolerance of one pixel allows for rounding of equal depths.
                assertEquals(a, tip(view, "lcs_d")[0], 1);
                assertTrue(a < c && c < tip(view, "lcs_b")[0]);
                });
            }
        }

    @Test
    public void zeroLengthTreeKeepsItsShapeWhenScaled() throws Exception {
        TreeAlign applet = start("((lcs_a:0,lcs_b:0):0,(lcs_c:0,(lcs_d:0,lcs_e:0):0):0);", 400);
        edt(() -> {
            find(applet, AbstractButton.class, "Scaled").doClick();
            TreeView view = find(applet, TreeView.class);
            // lcs_d stands a level deeper than lcs_a.
            assertTrue(tip(view, "lcs_a")[0] < tip(view, "lcs_d")[0]);
            });
        }

    @Test
    public void locusNamesReplaceGenomeNamesOnTheTips() throws Exception {
        TreeAlign applet = start(TREE, 400);
        int[] before = new int[2];
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            int[] tip = tip(view, "lcs_a");
            before[0] = tip[1] - tip[0];
            before[1] = view.getWidth();
            AbstractButton locus = find(applet, AbstractButton.class, "Locus names");
            assertFalse(locus.isSelected());
            // Switching to locus names revalidates the tree. That layout is queued on the event
            // thread, so the width is checked in a second edt call, which runs after it.
            locus.doClick();
            });
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            int[] tip = tip(view, "lcs_a");
            assertTrue(before[0] < tip[1] - tip[0]);
            // The scroll pane took the wider tree.
            assertTrue(before[1] < view.getWidth());
            });
        }

    @Test
    public void hoveringATipShowsItsGenomeAndLocus() throws Exception {
        TreeAlign applet = start(TREE, 400);
        TreeAlign longer = start(TREE.replace("lcs_f", "lcs_f" + "_of_a_long_name".repeat(12)), 400);
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            int[] tip = tip(view, "lcs_a");
            int edge = view.getWidth() - 1;
            // A hover draws a dark gray bar that reaches the panel's right edge on the tip's row,
            // and moving to 0,0 clears it.
            view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, tip[0], tip[2]));
            assertEquals(Color.DARK_GRAY.getRGB(), shot(view).getRGB(edge, tip[2]));
            view.dispatchEvent(mouse(view, MouseEvent.MOUSE_MOVED, 0, 0));
            assertEquals(WHITE, shot(view).getRGB(edge, tip[2]));

            // lcs_f's label, wider than the panel, puts every label hard left on the same rows.
            TreeView wide = find(longer, TreeView.class);
            shot(wide);
            // This reuses the first applet's lcs_a row, which relies on both trees placing their
            // rows alike.
            wide.dispatchEvent(mouse(wide, MouseEvent.MOUSE_MOVED, 1, tip[2]));
            assertEquals(Color.DARK_GRAY.getRGB(), shot(wide).getRGB(wide.getWidth() - 1, tip[2]));
            });
        }

    @Test
    public void clickingAnInnerNodeColorsItsTipsUntilClickedAgain() throws Exception {
        TreeAlign applet = start(TREE, 400);
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            int[][] tips = tips(view);
            // The rightmost inner node joins two tips.
            Point node = null;
            // This scans every pixel for a close node and keeps the rightmost one, which is the
            // node joining lcs_d and lcs_e.
            for (int y = 0 ; y < view.getHeight() ; ++y)
                for (int x = 0 ; x < view.getWidth() ; ++x)
                    if (0 <= view.newick.findCloseNode(mouse(view, MouseEvent.MOUSE_CLICKED, x, y)) &&
                        (node == null || node.x < x)) node = new Point(x, y);
            int[] blue = new int[2];
            // Two clicks on the same node: the first must turn two tips blue and the second must
            // clear them.
            for (int k = 0 ; k < 2 ; ++k) {
                view.dispatchEvent(mouse(view, MouseEvent.MOUSE_CLICKED, node.x, node.y));
                BufferedImage image = shot(view);
                for (int[] tip : tips)
                    if (has(image, tip[0], tip[1], tip[2] - 3, tip[2] + 3, Color.BLUE)) blue[k]++;
                }
            assertEquals(2, blue[0]);
            assertEquals(0, blue[1]);
            });
        }

    @Test
    public void conservedResiduesAreBoxedBrightOnBlack() throws Exception {
        TreeAlign applet = start(TREE, 400);
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            Gblocker gblocker = find(applet, Gblocker.class);
            BufferedImage image = shot(gblocker);
            // The width of one column, taking the 21 columns to fill the panel exactly.
            int wide = gblocker.getWidth()/21;
            int a = tip(view, "lcs_a")[2];
            // Column 1: M in five rows of six, over the threshold of four.
            assertEquals(BLACK, image.getRGB(1, a));
            // The magenta box sits somewhere in column 1 near lcs_a's row.
            assertTrue(has(image, 0, wide, a - 3, a + 3, Color.MAGENTA));
            assertEquals(WHITE, image.getRGB(1, tip(view, "lcs_f")[2]));
            // Column 21: gaps in four rows, never boxed.
            for (int[] tip : tips(view))
                assertNotEquals(BLACK, image.getRGB(20*wide + 1, tip[2]));
            // A column number every ten columns.
            int header = gblocker.getAlignFm().getHeight() - 1;
            assertEquals(WHITE, image.getRGB(10*wide, header));
            assertEquals(Color.GRAY.getRGB(), image.getRGB(5*wide, header));
            });
        }

    @Test
    public void sliderRaisesAndLowersTheThreshold() throws Exception {
        TreeAlign applet = start(TREE, 400);
        edt(() -> {
            Gblocker gblocker = find(applet, Gblocker.class);
            int a = tip(find(applet, TreeView.class), "lcs_a")[2];
            JSlider slider = find(applet, JSlider.class);
            assertEquals(4, slider.getMinimum());
            slider.setValue(6);
            assertEquals(WHITE, shot(gblocker).getRGB(1, a));
            slider.setValue(5);
            assertEquals(BLACK, shot(gblocker).getRGB(1, a));
            });
        }

    @Test
    public void residueColorViewKeepsRowsLevelWithTips() throws Exception {
        TreeAlign applet = start(TREE, 400);
        // The viewport swap runs in its own edt call, so the Aligner is laid out before it is
        // painted.
        edt(() -> find(applet, AbstractButton.class, "Residue colors").doClick());
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            Aligner aligner = (Aligner) ((JScrollPane) find(applet, JSplitPane.class)
                    .getRightComponent()).getViewport().getView();
            int gap = 0xffffffa0;
            assertLevel(view, aligner, 0, 0xffe6e600, gap);
            int wide = aligner.getWidth()/21;
            // lcs_d's lower-case x is shown as a gap.
            assertEquals(gap, shot(aligner).getRGB(5*wide + 1, tip(view, "lcs_d")[2]));
            });
        }

    @Test
    public void clickingAColumnColorsTheStemsInBothViews() throws Exception {
        TreeAlign applet = start(TREE, 400);
        TreeView[] view = new TreeView[1];
        edt(() -> {
            view[0] = find(applet, TreeView.class);
            Gblocker gblocker = find(applet, Gblocker.class);
            // shot lays out the Gblocker's columns before the click, and marking the tree clean
            // lets the test see that the click itself asks the tree to repaint.
            shot(gblocker);
            RepaintManager manager = RepaintManager.currentManager(gblocker);
            manager.markCompletelyClean(view[0]);
            gblocker.dispatchEvent(mouse(gblocker, MouseEvent.MOUSE_CLICKED, 1, 1));
            assertFalse(manager.getDirtyRegion(view[0]).isEmpty());
            BufferedImage tree = shot(view[0]);
            assertTrue(has(tree, PURPLE));
            // The root stem, where M and lcs_f's gap meet, stays black.
            int y = 0;
            while (tree.getRGB(1, y) == WHITE) ++y;
            assertEquals(BLACK, tree.getRGB(1, y));
            assertTrue(has(shot(gblocker), MARKER));

            // A click far beyond the last column clears both the stem colors and the column
            // marker.
            gblocker.dispatchEvent(mouse(gblocker, MouseEvent.MOUSE_CLICKED, 100000, 1));
            assertFalse(has(shot(view[0]), PURPLE));
            assertFalse(has(shot(gblocker), MARKER));
            find(applet, AbstractButton.class, "Residue colors").doClick();
            });
        edt(() -> {
            Aligner aligner = find(applet, Aligner.class);
            Color yellow = new Color(0xe6e600);
            shot(aligner);
            // In the Aligner, a second click on the same column removes the yellow stems.
            aligner.dispatchEvent(mouse(aligner, MouseEvent.MOUSE_CLICKED, 1, 1));
            assertTrue(has(shot(view[0]), yellow));
            aligner.dispatchEvent(mouse(aligner, MouseEvent.MOUSE_CLICKED, 1, 1));
            assertFalse(has(shot(view[0]), yellow));
            });
        }

    @Test
    public void scrollingTheTreeMovesTheAlignmentRows() throws Exception {
        // At 120 pixels tall, the tree must scroll; the first assertion makes sure there is room
        // for 20 pixels.
        TreeAlign applet = start(TREE, 120);
        edt(() -> {
            TreeView view = find(applet, TreeView.class);
            Gblocker gblocker = find(applet, Gblocker.class);
            JViewport port = (JViewport) view.getParent();
            assertTrue(port.getHeight() + 20 <= view.getHeight());
            RepaintManager manager = RepaintManager.currentManager(gblocker);
            shot(gblocker);
            manager.markCompletelyClean(gblocker);
            port.setViewPosition(new Point(0, 20));
            // Painting the tree is what pushes the new offset to the Gblocker, which must then be
            // dirty and level with the tips shifted by 20.
            shot(view);
            assertFalse(manager.getDirtyRegion(gblocker).isEmpty());
            assertLevel(view, gblocker, 20, BLACK, WHITE);
            });
        }

    @Test
    public void pageGettersGiveTheDataInTheTreesOrder() throws Exception {
        TreeAlign applet = start(TREE, 400);
        // The getters are called here from the test thread, outside edt.
        assertEquals(TREE, applet.getTree());
        assertEquals("lcs_f\tlcs_e\tlcs_d\tlcs_c\tlcs_b\tlcs_a", applet.getLoci());
        // lcs_f, which no list names, keeps its locus and an empty row.
        assertEquals("lcs_f\tE\tD\tC\tB\tA", applet.getGenomes());
        assertEquals("---------------------\tMRVLKFGGTSVANPERFLR--\tMKVLA-GGSSLANAERFLRVA\t"
                + "MRILKFGGTSVANAERFLR--\tMRVLKFGGTSVANAERFLR--\tMKVLAFGGTSVANAERFLRVA",
                applet.getSequences());
        // An inner group with no width.
        TreeAlign grouped = start(TREE.replace("lcs_b:0.4):0.2", "lcs_b:0.4)"), 400);
        assertEquals(applet.getLoci(), grouped.getLoci());
        }
    }
