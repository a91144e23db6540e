package edu.vt.vbi.patric.applets.treealign;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Newick {
    private String treeText;

    //============
    // Interior Helper Classes
    //============

    private class NodeFinder implements Comparable<NodeFinder> {
        /*
         * Contextual data for each internal tree node with ability to select
         * the specific node of interest. (Only used for internal nodes,
         * because the labels/tips differentiate the others.)
         */
        //============
        // Storage
        //============

        int xAt;
        int yAt;
        int stemIndex;

        //============
        // Constructors
        //============

        NodeFinder(int x, int y, int index) {
            xAt = x;
            yAt = y;
            stemIndex = index;
            }

        NodeFinder(MouseEvent e) {
            xAt = e.getX();
            yAt = e.getY();
            stemIndex = 0;
            }

        //============
        // Methods
        //============

        public int compareTo(NodeFinder o) {
            /*
             * Comparison operator, helps get this sorted for binary search.
             */
            int result = xAt - o.xAt;
            // Orders by x, then y, which findCloseNode's exact-pixel search relies on.
            if (result == 0) result = yAt - o.yAt;
            return result;
            }
        }

    private class Stem implements Comparable<Stem> {
        /*
         * Data of a branch position within a specific tree so I can change
         * the digit values used for drawing the tree without having to
         * re-read it every time.
         */
        //============
        // Storage
        //============

        double width = 0;
        double depth = 0;
        Stem above = null;
        String tipLocus = null;
        String tipTaxon = null;
        double top = Double.MAX_VALUE;
        double base = 0;
        int level = 0;
        int steps = 0;
        Color stemColor = Color.BLACK;
        Color tipColor = Color.BLACK;
        boolean colored = false;
        int rightStem;
        int tipRoom = 0;
        int tipEnd;
        int yRight;

        //============
        // Constructors
        //============

        Stem() {
            }

        Stem(int level, Stem above) {
            /*
             * For internal nodes.
             */
            this.level = level;
            this.above = above;
            }

        Stem(int level, Stem above, int start, int end) {
            /*
             * For external nodes (tips).
             */
            this.level = level;
            this.above = above;
            // treeText must already be set when a tip is built, since its name is cut from it.
            tipLocus = treeText.substring(start, end);
            }

        //============
        // Methods
        //============

        int checkSide(int yAt, int radius) {
            // Returns -1 when yAt is more than radius above the stem line, 1 when more than radius
            // below, and 0 within radius.
            int result = 0;
            if (yAt < yRight - radius) result--;
            else if (yRight + radius < yAt) result++;
            return result;
            }

        /**
         * Valid only after a paint, which sets rightStem and tipEnd.
         */
        boolean isOnTip(int xAt) {
            if (rightStem <= xAt &&
                xAt < tipEnd    ) return true;
            else return false;
            }

        int getTipRoom(FontMetrics fm) {
            /*
             * Calculate part of the width.
             */
            if (viewLocus) tipRoom = fm.stringWidth(tipLocus);
            else           tipRoom = fm.stringWidth(tipTaxon);
            return tipRoom;
            }

        void addWidth(int start, int end) {
            /*
             * Fill in the span width, which is taken from the original file.
             */
            width = Double.parseDouble(treeText.substring(start, end));
            // The root has no parent to inherit from, so its depth is its own width.
            if (above == null) depth = width;
            }

        /**
         * steps ends as the longest edge count from this stem down to any tip. top and base widen
         * to cover the first and last descendant midpoints.
         */
        void adjustBounds(int fromTip, double value) {
            /*
             * Modify this node's height and depth values based on one of its
             * descendants.
             */
            if (steps < fromTip) {
                steps = fromTip;

                maxSteps = Math.max(steps, maxSteps);
                }

            if ( value < top    ) top  = value;
            if (base < value    ) base = value;
            }

        /**
         * The parent's depth must already be set; the level-sorted loop in the constructor ensures
         * that.
         */
        void buildDepth() {
            /*
             * Add span width to the inherited depth of the ancestor node.
             */
            if (above != null) depth = above.depth + width;
            }

        /**
         * A tip's bounds collapse to its own row, and its parent records it one step away.
         */
        void setDrop(double value) {
            /*
             * Assign a starting span drop based on the fact that this is a tip.
             */
            top = value;
            base = value;
            if (above!= null) above.adjustBounds(steps + 1, value);
            }

        void sendSpan() {
            /*
             * Send a node's middle back into its ancestor node's height and
             * depth if both are valid (which I already know elsewhere).
             */
            if (tipLocus == null &&
                 above  != null   ) above.adjustBounds( steps + 1
                                                      , 0.5*(top + base)
                                                      );
            }

        /**
         * Colors are compared by reference, so two equal but distinct Color objects count as a
         * conflict and turn the path black.
         */
        void setStemColor(Color setter) {
            /*
             * This keeps the color of the current stem and all of the ancestors
             * of this stem, when otherwise set cascade in the same way. Set to
             * black if more than one color is visible on any specific stem.
             */
            if (!colored) {
               stemColor = setter;
               colored = true;
               if (above != null) above.setStemColor(setter);
               }

           else if (stemColor != setter) {
               stemColor = Color.BLACK;
               if (above != null) above.setStemColor(stemColor);
               }
            }

        void adjustSteps() {
            steps = maxSteps - steps;
            }

        void setCloseFinds(int index, ArrayList<NodeFinder> collect) {
            // Each internal stem adds the 3x3 block of pixels centred on its right end; tips add
            // nothing.
            if (tipLocus == null) {
                for (int i = 0 ; i < xNear.length ; i++) {
                    collect.add( new NodeFinder( rightStem + xNear[i]
                                               , yRight    + yNear[i]
                                               , index
                                               )
                               );
                    }
                }
            }

        void paintScale
                (double xExpand, double yExpand, int drop, int textDrop, int textGap, Graphics g) {
            /*
             * Draw the node's position on the diagram, and if it is a tip,
             * the text.
             */
            g.setColor(stemColor);

            // Every stem is shifted right by minWidth so the root stub shows. For a non-root stem,
            // left works out to the parent's right end: parent depth 0.2, width 0.1 and minWidth
            // 0.05 give left 0.25 and right 0.35.
            double right = depth + minWidth;
            double left = depth;
            if (0 < depth) left = right - width;

            int leftStem  = (int) (0.5 + xExpand*left);
            rightStem = (int) (0.5 + xExpand*right);

            // The stem line sits at the midpoint of its descendants' rows. With yExpand 20, top
            // 0.5 and base 2.5, it lands round(20*1.5) = 30 below the head drop.
            drop = drop + (int) (0.5 + 0.5*yExpand*(top + base));
            g.drawLine(leftStem, drop, rightStem, drop);
            yRight = drop;

            if (tipLocus == null) {
                // The vertical bar runs half the row span either side of the midpoint, reaching
                // from the first to the last child's line.
                double span = yExpand*(0.5*(base - top));
                int spanTop  = (int) (0.5 + drop - span);
                int spanBase = (int) (0.5 + drop + span);
                g.drawLine(rightStem, spanTop, rightStem, spanBase);
                }
            else {
                g.setColor(tipColor);

                textDrop = textDrop + drop;
                // rightStem moves past the gap so isOnTip covers the label text.
                rightStem = rightStem + textGap;

                if (viewLocus) g.drawString(tipLocus, rightStem, textDrop);
                else         g.drawString(tipTaxon, rightStem, textDrop);

                tipEnd = rightStem + textGap + tipRoom;
                if (tipEnd < panelWide) {
                    g.setColor(alignColor);
                    g.drawLine(tipEnd, drop, panelWide, drop);
                    }
                }
            }

        /**
         * Draws taxon and locus in a filled box flush with the panel's right edge, with one
         * textGap of padding on each side.
         */
        void viewTip(int textDrop, int textGap, FontMetrics fm, Graphics g) {
            String toSee = tipTaxon + " " + tipLocus;
            int blankWide = 2*textGap + fm.stringWidth(toSee);

            textDrop += yRight;

            g.setColor(tipBack);
            g.fillRect ( panelWide - blankWide, textDrop - fm.getAscent()
                       , blankWide, fontHeight
                       );

            g.setColor(tipFront);
            g.drawString(toSee, panelWide + textGap - blankWide, textDrop);
            }

        void paintSame
                (double xExpand, double yExpand, int drop, int textDrop, int textGap, Graphics g) {
            /*
             * Draw the node's position on the diagram, and if it is a tip,
             * the text.
             */

            drop = drop + (int) (0.5 + 0.5*yExpand*(top + base));

            // A non-positive xExpand means the labels alone are wider than the panel.
            if (xExpand <= 0) {
                if (tipLocus != null) {
                    rightStem = 0; // Hard left if xExpand not positive.
                    g.setColor(tipColor);

                    textDrop += drop;
                    if (viewLocus)
                         g.drawString(tipLocus, rightStem, textDrop);
                    else g.drawString(tipTaxon, rightStem, textDrop);

                    tipEnd = tipRoom + textGap;
                    yRight = drop;
                    }
                }
            else {
                g.setColor(stemColor);

                // steps is the adjusted count from adjustSteps, so the root starts one step in and
                // every tip ends at maxSteps.
                double right = xExpand*steps;
                double left = 0;
                if (above != null) left = xExpand*above.steps;
                int leftStem = (int) (0.5 + left);
                rightStem = (int) (0.5 + right);
                g.drawLine(leftStem, drop, rightStem, drop);
                yRight = drop;

                if (tipLocus == null) {
                    double span = yExpand*(0.5*(base - top));
                    int spanTop  = (int) (0.5 + drop - span);
                    int spanBase = (int) (0.5 + drop + span);
                    g.drawLine(rightStem, spanTop, rightStem, spanBase);
                    }
                else {
                    g.setColor(tipColor);

                    textDrop += drop;
                    rightStem += textGap;
                    if (viewLocus)
                         g.drawString(tipLocus, rightStem, textDrop);
                    else g.drawString(tipTaxon, rightStem, textDrop);

                    tipEnd = rightStem + textGap + tipRoom;
                    }

                if (0 < depth) {
                    g.setColor(tipColor);
                    // The branch length is printed with at most distChop characters, e.g.
                    // 0.0123456 shows as "0.0123".
                    String length = ""  + width;
                    if (distChop < length.length())
                        length = length.substring(0, distChop);
                    g.drawString(length, leftStem + textGap, drop);
                    }
                }
            }

        //============
        // Comparison
        //============

        public int compareTo(Stem other) {
            /*
             * Comparison operator, helps get the stem nodes from tip
             * to root.
             */
            return level - other.level;
            }
        }

    private class TipFinder implements Comparable<TipFinder> {
        /*
         * Contextual data for each tip node with ability to select specific
         * tips by origin ID.
         */
        //============
        // Storage
        //============

        String tipText;
        int tipAt;

        //============
        // Constructor
        //============

        TipFinder(int index, String name) {
            tipAt = index;
            tipText = name;
            }

        //============
        // Methods
        //============

        public int compareTo(TipFinder other) {
            /*
             * Interface-specified comparison. Allows sorting and searching.
             */
            return tipText.compareTo(other.tipText);
            }
        }

    //============
    // Contents
    //============

    private int tipCount = 0;
    private Stem[] tips = null;
    private TipFinder[] locusSearch;
    private Stem[] stems = null;
    private double maxDepth = 0;
    private int maxSteps = 0;
    private double minWidth = Double.MAX_VALUE;
    private Color bestBack = Color.WHITE;
    private Color vbiText = new Color(27, 44, 73);
    private Color alignColor = Color.LIGHT_GRAY;
    private Color endColor = Color.BLUE;
    private Color tipBack = Color.DARK_GRAY;
    private Color tipFront = Color.WHITE;
    private static final int distChop = 6;
    private int panelWide = 0;
    private int slideWide = 0;
    private int yTop = 0;
    private static final int[] xNear = new int[] { -1, 0, 1, -1, 0, 1, -1, 0, 1 };
    private static final int[] yNear = new int[] { -1, -1, -1, 0, 0, 0, 1, 1, 1 };
    private NodeFinder[] nodeSearch = null;
    private Color slideColor = new Color(180, 255, 180); /// Pale Mint Green
    private int locusAt = -1;
    private int fontHeight = 0;
    private boolean viewLocus = false;
    private BufferedImage treeBuffer = null;
    private boolean sameBuffer = false;
    private Gblocker msaSide = null;

    //============
    // Constants
    //============

    private static final int STEM_START = 0;
    private static final int IN_NAME = 1;
    private static final int IN_WIDTH = 2;
    private static final int GROUP_END = 3;

    //============
    // Constructor Method
    //============

    public Newick(String treeText) {
        /*
         * Parse the Newick text into stems and tips held in this class.
         */
        this.treeText = treeText;

        ArrayList<Stem> tipList = new ArrayList<Stem>();
        ArrayList<Stem> stemList = new ArrayList<Stem>();
        char[] nexChars = treeText.toCharArray();
        int nextEnd = nexChars.length;
        // If the text has no '(', indexOf gives -1 and parsing starts at index 0.
        int at = treeText.indexOf('(');

        // Root stem: level 0 and no ancestor. It stays the only level-0 stem.
        Stem branchTop = new Stem();
        stemList.add(branchTop);
        ++ at;
        int state = STEM_START;
        int level = 1;
        int start = at;
        Stem toFinish = null;
        for ( ; at < nextEnd ; ++at) {
            switch (nexChars[at]) {
                case '(' : {
                    branchTop = new Stem(level, branchTop);
                    stemList.add(branchTop);
                    // A width still being read when a new group opens is closed off here.
                    if (state == IN_WIDTH) {
                        toFinish.addWidth(start, at);
                        }
                    toFinish = null;
                    state = STEM_START;
                    ++level;
                    break;
                    }
                case ')' : {
                    if (state == IN_WIDTH) {
                        toFinish.addWidth(start, at);
                        }
                    --level;
                    // Keep the closed stem so a following ':width' is assigned to it.
                    toFinish = branchTop;
                    state = GROUP_END;
                    branchTop = branchTop.above;
                    break;
                    }
                // Only a name followed by ':' becomes a tip, so a bare name with no width is never
                // recorded. A colon right after ')' finds toFinish set to the closed internal
                // stem, so the width that follows belongs to it.
                case ':' : {
                    if (state == IN_NAME) {
                        // First colon, therefore need new tip listing.
                        toFinish = new Stem(level, branchTop, start, at);
                        tipList.add(toFinish);
                        stemList.add(toFinish);
                        }
                    start = at + 1;
                    state = IN_WIDTH;
                    break;
                    }
                case ',' : {
                    if (state == IN_WIDTH) {
                        toFinish.addWidth(start, at);
                        toFinish = null;
                        }
                    state = STEM_START;
                    break;
                    }
                default : {
                    if (state == STEM_START) {
                        // Must be the beginning of the name.
                        start = at;
                        state = IN_NAME;
                        }
                    break;
                    }
                }
            }

        tipCount = tipList.size();
        tips = new Stem[tipCount];
        Iterator<Stem> it = tipList.iterator();
        // The first tip in the text lands at the highest index, so tips are stored in reverse text
        // order. tips[0] gets drop 0.5 and is painted topmost; getLocusNames and isOverTip follow
        // this order.
        for (int i = (tipCount - 1) ; 0 <= i ; --i)
            tips[i] = it.next();
        tipList = null; // Rather GC kill the extra.
        stems = new Stem[stemList.size()];
        stemList.toArray(stems);
        stemList = null;

        // Arrays.sort on objects is stable and the root is the only level-0 stem, so stems[0] is
        // the root and every parent sits before its children. The depth loop below and
        // colorNodeTips both rely on that order.
        Arrays.sort(stems); // To sort by level, which is their depth from the root.
        boolean allZero = stems[0].width == 0;
        for (int i = 1 ; i < stems.length ; ++i) {
            stems[i].buildDepth();
            allZero &= stems[i].width == 0;
            }

        // With no widths at all, minWidth would stay at Double.MAX_VALUE. A tiny width on every
        // non-root stem gives the scaled view something positive to divide by.
        if (allZero) {
            for (int i = 0 ; i < stems.length ; ++i)
                if (stems[i].above != null) {
                    stems[i].width = 0.0001;
                    stems[i].depth = stems[i].level*stems[i].width;
                    }
            }

        // Tip midpoints run 0.5, 1.5, 2.5 and so on, so yExpand times a midpoint centres each tip
        // in its own row.
        double tipMid = 0.5;
        locusSearch = new TipFinder[tips.length];
        for (int i = 0 ; i < tipCount; ++i) {
            Stem nextTip = tips[i];
            // tipAt keeps the tip's index so the locus-sorted array can map back into tips.
            locusSearch[i] = new TipFinder(i, tips[i].tipLocus);

            maxDepth = Math.max(maxDepth, nextTip.depth);
            if (0 < nextTip.width)
                 minWidth = Math.min(minWidth, nextTip.width);

            nextTip.setDrop(tipMid);
            ++tipMid;
            }
        // Walking from the deepest level up lets each child push its steps and midpoint into its
        // parent before the parent pushes its own midpoint further up.
        for (int i = (stems.length - 1) ; 0 <= i ; --i)
            stems[i].sendSpan();
        // After this loop, steps counts edges from the root side rather than down to a tip. With
        // the deepest tip 3 edges below the root, maxSteps becomes 4, the root gets 4 - 3 = 1 and
        // every tip gets 4, so all tips line up at the right in paintSame.
        ++maxSteps;
        for (int i = (stems.length - 1) ; 0 <= i ; --i)
            stems[i].adjustSteps();

        Arrays.sort(locusSearch);
        }

    //============
    // Other Single Fetch Methods
    //============

    public int getFontHeight() {
        return fontHeight;
        }

    public String getString() {
        return treeText;
        }

    public void getLocusNames(StringBuffer sb) {
        /*
         * Fill with all the tip locus names in left-right as shown order.
         */
        if (tipCount > 0) {
            sb.append(tips[0].tipLocus);
            for (int i = 1 ; i < tipCount ; ++i) {
                sb.append("\t");
                sb.append(tips[i].tipLocus);
                }
            }
        }

    public void getGenomeNames(StringBuffer sb) {
        /*
         * Fill with all the tip taxon names in left-right as shown order.
         */
        if (tipCount > 0) {
            sb.append(tips[0].tipTaxon);
            for (int i = 1 ; i < tipCount ; ++i) {
                sb.append("\t");
                sb.append(tips[i].tipTaxon);
                }
            }
        }

    public boolean hasLocusTips() {
        return viewLocus;
        }

    //============
    // Major Methods
    //============

    public void colorStems(Color[] colors) {
        /*
         * Assign all the stems to be colored the same as their tip / descendant
         * leaf/tip if all descendants are the same color.
         */
        if (tipCount == colors.length) {
            for (int i = 0 ; i < stems.length ; ++i)
                stems[i].colored = false;
            for (int i = 0 ; i < tipCount ; ++i)
                tips[i].setStemColor(colors[i]);
            }
        // This redraws even when the color count does not match the tip count; the old colors then
        // remain.
        updateBuffer();
        }

    /**
     * With no buffer yet, nothing is drawn, and the next paintSame or paintScale builds it.
     */
    private void updateBuffer() {
        if (treeBuffer != null) {
            if (sameBuffer) setSameBuffer();
            else            setScaleBuffer();
            }
        }

    public void setTipType(boolean value) {
        if (value != viewLocus) {
            viewLocus = value;
            updateBuffer();
            }
        }

    public void dropStemColors() {
        for (int i = 0 ; i < stems.length ; ++i)
            stems[i].stemColor = Color.BLACK;
        updateBuffer();
        }

    public void showLocus(int index) {
        if (index != locusAt) {
            locusAt = index;
            updateBuffer();
            }
        }

    public void hideLocus() {
        if (locusAt >= 0) {
            locusAt = -1;
            updateBuffer();
            }
        }

    public String getLocusText(int index) {
        return tips[index].tipLocus;
        }

    public int getTipCount() {
        return tipCount;
        }

    public int isOverTip(MouseEvent e) {
        /*
         * If the tree tip at this mouse event's pixel exists, then give back
         * its index. Search only of the Y position might land on a tip because
         * the ordering of the tips implies a monostasis (continuously up or
         * up then down, but never varying direction back then back again, etc.)
         */

        int result = -1;
        int yAt = e.getY();
        int radius = fontHeight/2;
        // A negative side means the pointer is above the top tip, so nothing is hit. The search
        // below assumes tip rows increase in y with the index.
        int side = tips[0].checkSide(yAt, radius); // Just test the 0th index.
         // Side keeps track of intentional off left or right, then wrong side.

        if (side >= 0) {
            int xAt = e.getX();
            if (side == 0) {
                if (tips[0].isOnTip(xAt)) result = 0;
                }
            else {
                int below = 0;
                int above = tipCount - 1;
                side = tips[above].checkSide(yAt, radius);
                if (side <= 0) {
                    if (side != 0) {
                        int check = (below + above) >> 1;
                        while (below < check) {
                            side = tips[check].checkSide(yAt, radius);
                            if      (side < 0) { above = check; check = (below+above) >>1; }
                            else if (side ==0) {
                                if (tips[check].isOnTip(xAt))
                                    result = check;
                                // Setting check to below ends the loop.
                                check = below; // break.
                                }
                            else    { below = check; check = (below+above) >> 1; }
                            }
                        }
                    else if (tips[above].isOnTip(xAt))
                        result = above;
                    }
                }
            }

        return result;
        }

    public int getTipIndex(String name) {
        /*
         * For non-keyword searches of the name. This uses the none-too-hidden
         * competency of Java binary search for results: negative indicate not
         * found and better sort search to off. Positive indicate the location
         * of the identified match. -1 is added to the negatives as a return
         * shift of the real location, which when non-existent has the same
         * value as 0.
         */
        int at = Arrays.binarySearch( locusSearch, new TipFinder(0, name));
        // On a miss, binarySearch already returns -(insertion point) - 1, which is passed through
        // unchanged. With duplicate loci, any one of them may be found.
        if (at >= 0) at = locusSearch[at].tipAt;
        return at;
        }

    public void addTaxon(int index, String taxonName) {
        tips[index].tipTaxon = taxonName;
        }

    public int findCloseNode(MouseEvent e) {
        /*
         * Search for the internal node close to the mouse event position
         * if there is one. If none, returns a negative.
         */
        int result = Arrays.binarySearch( nodeSearch, new NodeFinder( e));
        if (result >= 0) result = nodeSearch[result].stemIndex;
        return result;
        }

    public void colorNodeTips(int stemIndex) {
        // Stems before stemIndex are cleared. Because parents precede children, each later stem
        // inherits colored from its parent, so only the subtree under stemIndex gets endColor.
        // These colored flags are the same ones setStemColor uses.
        for (int i = 0 ; i < stemIndex ; ++i) {
            stems[i].tipColor = Color.BLACK;
            stems[i].colored = false;
            }
        stems[stemIndex].tipColor = endColor;
        stems[stemIndex].colored = true;
        for (int i = stemIndex + 1 ; i < stems.length ; ++i) {
            Stem iStem = stems[i];
            iStem.colored = iStem.above.colored;
            if (iStem.colored) iStem.tipColor = endColor;
            else               iStem.tipColor = Color.BLACK;
            }
        updateBuffer();
        }

    public void uncolorNodeTips(int stemIndex) {
        // Descendants of stemIndex all come after it, so resetting from stemIndex on clears its
        // subtree.
        for (int i = stemIndex ; i < stems.length ; ++i)
            stems[i].tipColor = Color.BLACK;
        updateBuffer();
        }

    private Graphics prepareForPaint() {
        /*
         * Do first-time buffer setup and clear buffer. Return graphics for buffer.
         */
        panelWide = treeBuffer.getWidth();
        Graphics g = treeBuffer.getGraphics();
        g.setColor(bestBack);
        g.fillRect(0, 0, treeBuffer.getWidth(), treeBuffer.getHeight() );
        g.setColor(vbiText);
        return g;
        }

    public void paintSame(int xIndent, int yIndent, int wide, int tall, Graphics g) {
        if ( treeBuffer == null              ||
             treeBuffer.getWidth() != wide   ||
             treeBuffer.getHeight() != tall    ) {
            // sameBuffer records which layout is in the buffer. A new buffer gets the opposite
            // value so the check below redraws it; paintScale does the reverse.
            sameBuffer = false;
            treeBuffer = new BufferedImage(wide, tall, BufferedImage.TYPE_INT_RGB);
            }

        if (!sameBuffer) {
             setSameBuffer();
             sameBuffer = true;
             }

        g.drawImage(treeBuffer, xIndent, yIndent, null);
        }

    private void setSameBuffer() {
        /*
         * Draw all of the nodes onto the tree panel.
         */
        Graphics g = prepareForPaint();
        // msaSide is only assigned in getPreferredSize, so that must run before the first paint.
        FontMetrics fm = msaSide.setFont(g);
        fontHeight = fm.getHeight();

        double maxWide = treeBuffer.getWidth();

        double xExpand = Double.MAX_VALUE;
        int textGap = fontHeight/4;
        for (int i = 0 ; i < tipCount ; ++i) {
            Stem nextTip = tips[i];
            // The tip whose label leaves the least room limits the pixels per step. For example,
            // panel 400, gap 3 and widest label 97 leave 300; with maxSteps 4, each step is 75
            // pixels.
            double stemRoom = maxWide - textGap - nextTip.getTipRoom(fm);
            xExpand = Math.min(stemRoom, xExpand);
            }
        xExpand /= maxSteps;

        // This is integer arithmetic. Two font heights are kept for margins, and each tip row gets
        // at least one font height, e.g. (500 - 30) / 10 = 47.
        int yExpand = treeBuffer.getHeight();
        yExpand -= 2*fontHeight;
        yExpand /= tipCount;
        yExpand = Math.max(yExpand, fontHeight);
        int headDrop = fontHeight;
        // Shifting the baseline by ascent minus half a font height centres each label on its stem
        // line.
        int textDrop = fm.getAscent() - fontHeight/2;

        for (int i = 0 ; i < stems.length ; ++i)
            stems[i].paintSame(xExpand, yExpand, headDrop, textDrop, textGap, g);

        if (locusAt >= 0) tips[locusAt].viewTip(textDrop, textGap, fm, g);

        setNodeFinder();
        }

    public void paintScale(int xIndent, int yIndent, int wide, int tall, Graphics g) {
        if ( treeBuffer == null              ||
             treeBuffer.getWidth() != wide   ||
             treeBuffer.getHeight() != tall    ) {
            sameBuffer = true;
            treeBuffer = new BufferedImage(wide, tall, BufferedImage.TYPE_INT_RGB);
            }

        if (sameBuffer) {
            setScaleBuffer();
            sameBuffer = false;
            }

        g.drawImage(treeBuffer, xIndent, yIndent, null);
        }

    private void setScaleBuffer() {
        /*
         * Draw all of the nodes onto the tree panel.
         */
        Graphics g = prepareForPaint();
        FontMetrics fm = msaSide.setFont(g);
        fontHeight = fm.getHeight();

        double maxWide = treeBuffer.getWidth();
        double xExpand = Double.MAX_VALUE;
        g.setColor(Color.BLACK);
        int textGap = fontHeight/4;
        for (int i = 0 ; i < tipCount ; ++i) {
            Stem nextTip = tips[i];
            double stemRoom = maxWide - textGap - nextTip.getTipRoom(fm);
            // This divides by the tip's full drawn length, its depth plus the minWidth offset
            // added in paintScale, so each tip's label just fits.
            stemRoom /= minWidth + nextTip.depth;
            xExpand = Math.min(stemRoom, xExpand);
            }
        // A negative value means some label is wider than the panel; the shortest branch is then
        // drawn 4 pixels long.
        if (xExpand < 0)
            xExpand = 4/minWidth; // Since width must be off screen width.

        double yExpand = treeBuffer.getHeight();
        yExpand -= 2.0*fontHeight;
        yExpand /= tipCount;
        yExpand = Math.max( yExpand, fontHeight);
        int headDrop = fm.getHeight();
        int textDrop = fm.getAscent() - fontHeight/2;

        for (int i = 0 ; i < stems.length ; ++i)
            stems[i].paintScale(xExpand, yExpand, headDrop, textDrop, textGap, g);

        if (locusAt >= 0) tips[locusAt].viewTip(textDrop, textGap, fm, g);

        setNodeFinder();
        }

    /**
     * rightStem and yRight change with every redraw, so this table is rebuilt after each paint.
     */
    private void setNodeFinder() {
        /* Collect coordinates of the internal nodes and
         * their nearby pixels to be used in finding the node.
         */
        ArrayList<NodeFinder> collect = new ArrayList<NodeFinder>();
        for (int i = 0 ; i < stems.length ; ++i)
            stems[i].setCloseFinds(i, collect);
        nodeSearch = new NodeFinder[collect.size()];
        collect.toArray(nodeSearch);
        // Sorted so findCloseNode can binary search. Pixels shared by nearby nodes may appear more
        // than once.
        Arrays.sort(nodeSearch);
        }

    public Dimension getPreferredSize(double minStem, Gblocker msaSide) {
        this.msaSide = msaSide;
        FontMetrics fm = msaSide.getAlignFm();

        // Scales branch lengths so the shortest one takes minStem pixels.
        double adjust = minStem/minWidth;
        double wideAid = maxDepth;

        for (int i = 0 ; i < tipCount ; ++i) {
             Stem nextTip = tips[i];
                             //         Stem
             double span = adjust*nextTip.depth;
                             //         Text
             span += nextTip.getTipRoom(fm);
                             //         Finger
             span += 0.5*fm.getHeight();
                          // At least the longest right edge.
             wideAid = Math.max(wideAid, span);
             }
        int wideSet = (int) (wideAid + minStem + 1);

        wideSet = Math.min(800, wideSet); // Cap the preferred width.
        // One row per tip, plus two rows matching the 2*fontHeight margin taken in the paint
        // methods.
        return new Dimension( wideSet, fm.getHeight()*(tipCount + 2));
        }
    }
