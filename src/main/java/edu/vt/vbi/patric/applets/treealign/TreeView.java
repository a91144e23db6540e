/*
 * Paints the tree either with every tip lined up or with branch lengths to scale, and on each
 * paint hands its scrolled top to both alignment panels so their rows stay level with the tips.
 * Moving the mouse shows the locus of the tip under the pointer. Clicking a node toggles the
 * coloring of its tips. colorStems and dropStemColors let callers pass stem colors through to the
 * Newick and then repaint.
 */
package edu.vt.vbi.patric.applets.treealign;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/* Tree panel painting the Newick tree, with the alignment panels' rows
 * kept level with its tips.
 */
public class TreeView extends JPanel implements MouseListener, MouseMotionListener {
    //============
    // Contents
    //============

    Newick newick;
    private Gblocker gblocker;
    private Aligner aligner;
    private boolean scaled = false;
    /**
     * This is the node whose tips the last click colored, or -1 when none is colored.
     */
    private int coloredNode = -1;
    private static final double MIN_STEM = 10;

    //============
    // Constructor
    //============

    public TreeView(Newick newick, Gblocker gblocker, Aligner aligner) {
        this.newick = newick;
        this.gblocker = gblocker;
        this.aligner = aligner;
        // Registers with both panels so that they can call getVisibleTop for the tree's scroll
        // offset.
        gblocker.setTreeSide(this);
        aligner.setTreeSide(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        }

    //============
    // Methods
    //============

    public int getVisibleTop() {
        /*
         * How far the scroll pane has scrolled this panel, which the
         * alignment panels take as their own row offset.
         */
        return getVisibleRect().y;
        }

    public void colorStems(Color[] colors) {
        newick.colorStems(colors);
        repaint();
        }

    public void dropStemColors() {
        newick.dropStemColors();
        repaint();
        }

    public void setScaled(boolean value) {
        scaled = value;
        repaint();
        }

    /**
     * Also hands the Gblocker to the Newick for its font, so layout must call this before the
     * first paint.
     */
    public Dimension getPreferredSize() {
        return newick.getPreferredSize(MIN_STEM, gblocker);
        }

    public void paint(Graphics g) {
        // Either mode draws over the panel's whole current size.
        if (scaled) newick.paintScale(0, 0, getWidth(), getHeight(), g);
        else        newick.paintSame(0, 0, getWidth(), getHeight(), g);

        // The alignment rows follow the tree when it has scrolled.
        int top = getVisibleTop();
        // A panel repaints only when its checkClip returns true for this offset; the scrolling
        // test shows that a scroll of 20 marks the Gblocker for repaint.
        if (gblocker.checkClip(top)) gblocker.repaint();
        if (aligner.checkClip(top)) aligner.repaint();
        }

    //============
    // Mouse Listener Methods
    //============

    public void mouseMoved(MouseEvent e) {
        int index = newick.isOverTip(e);
        // isOverTip gives a tip index, or a negative value when the pointer is off every tip; the
        // panel repaints on every move either way.
        if (index >= 0) newick.showLocus(index);
        else            newick.hideLocus();
        repaint();
        }

    public void mouseClicked(MouseEvent e) {
        /*
         * A click on an inner node colors its tips; a second click on the
         * same node clears them.
         */
        int node = newick.findCloseNode(e);
        if (node >= 0) {
            // For example, clicking node 7 colors it and stores 7, and clicking 7 again uncolors
            // it and resets the field to -1. Clicking another node in between colors that node
            // without calling uncolor for 7.
            if (node == coloredNode) {
                newick.uncolorNodeTips(node);
                coloredNode = -1;
                }
            else {
                newick.colorNodeTips(node);
                coloredNode = node;
                }
            repaint();
            }
        }

    /**
     * These bodies are empty because the listener interfaces require them; only moves and clicks
     * are used.
     */
    public void mouseDragged(MouseEvent e) {
        }

    public void mouseEntered(MouseEvent e) {
        }

    public void mouseExited(MouseEvent e) {
        }

    public void mousePressed(MouseEvent e) {
        }

    public void mouseReleased(MouseEvent e) {
        }
    }
