/*
 * Builds the applet from four page parameters: it parses the tree, looks up each tab-separated
 * locus's tip index, and stores that locus's genome and sequence at the index, so alignment row i
 * belongs to tip i. The Gblocker and the Aligner are both built from the same rows, and the
 * Aligner is given the Gblocker's font. The TreeView then ties the tree to both panels. The
 * checkbox and slider listeners change state on these shared objects and repaint them, and the
 * getters give the page's scripts the data back as tab-separated text in tip order.
 */
package edu.vt.vbi.patric.applets.treealign;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/* Applet showing a Newick tree beside the alignment of its tips, row for
 * row, with the page's data handed back to its scripts in the tree's order.
 */
public class TreeAlign extends JApplet implements ItemListener, ChangeListener {
    //============
    // Contents
    //============

    private Newick newick;
    private Gblocker gblocker;
    private Aligner aligner;
    private TreeView treeView;
    private JScrollPane alignScroll;
    private JCheckBox scaledBox = new JCheckBox("Scaled");
    private JCheckBox locusBox = new JCheckBox("Locus names");
    private JCheckBox residueBox = new JCheckBox("Residue colors");

    //============
    // Applet Methods
    //============

    public void init() {
        /*
         * Read the tree and the tab-separated loci, genomes and sequences
         * from the page, so that row i of the alignment is tip i of the tree.
         */
        newick = new Newick(getParameter("tree"));
        // Every tip first takes its own locus text as a taxon name, so a tip that no listed locus
        // names still has one; the test's lcs_f comes back from getGenomes as lcs_f.
        int tipCount = newick.getTipCount();
        for (int i = 0 ; i < tipCount ; ++i)
            newick.addTaxon(i, newick.getLocusText(i));

        // All four parameters must be present. Genomes and sequences must have at least as many
        // tab-separated entries as loci, since all three are read at the same index i, and
        // String.split drops trailing empty entries.
        String[] loci = getParameter("loci").split("\t");
        String[] genomes = getParameter("genomes").split("\t");
        String[] sequences = getParameter("sequences").split("\t");
        String[] rows = new String[tipCount];
        // Tips with no matching locus keep an empty row rather than null.
        Arrays.fill(rows, "");
        for (int i = 0 ; i < loci.length ; ++i) {
            // A negative index means the tree has no such tip, so that locus's genome and sequence
            // are skipped. A locus listed twice writes its row twice, and the later sequence wins.
            int at = newick.getTipIndex(loci[i]);
            if (at >= 0) {
                newick.addTaxon(at, genomes[i]);
                rows[at] = sequences[i];
                }
            }

        gblocker = new Gblocker(rows);
        gblocker.getPreferredDim();
        aligner = new Aligner(rows);
        // The Aligner paints with its own font, which must be the Gblocker's for the rows to line
        // up with the tips.
        aligner.setFont(gblocker.getAlignFm().getFont());
        aligner.getPreferredSize(gblocker.getAlignFm());
        // This must come after both panels exist, because the constructor registers the TreeView
        // with each of them.
        treeView = new TreeView(newick, gblocker, aligner);

        // Both sides always show a horizontal bar, so both viewports have the same height.
        JScrollPane treeScroll = new JScrollPane( treeView
                                                , JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                                                , JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
                                                );
        // The alignment panels take their row offset from the tree's scrolled top in
        // TreeView.paint, so this pane never scrolls vertically on its own.
        alignScroll = new JScrollPane( gblocker
                                     , JScrollPane.VERTICAL_SCROLLBAR_NEVER
                                     , JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
                                     );
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, alignScroll);

        JSlider chopper = gblocker.getConserveSetter();
        chopper.addChangeListener(this);
        scaledBox.addItemListener(this);
        locusBox.setSelected(newick.hasLocusTips());
        locusBox.addItemListener(this);
        residueBox.addItemListener(this);
        JPanel controls = new JPanel();
        controls.add(scaledBox);
        controls.add(locusBox);
        controls.add(residueBox);
        controls.add(chopper);

        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(controls, BorderLayout.SOUTH);
        }

    //============
    // Listener Methods
    //============

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        // The event fires on both selecting and clearing, so each branch reads the box's current
        // state.
        if (source == scaledBox) {
            treeView.setScaled(scaledBox.isSelected());
            }
        else if (source == locusBox) {
            // The tip labels change width, so the scroll pane must take the new preferred size.
            newick.setTipType(locusBox.isSelected());
            treeView.revalidate();
            treeView.repaint();
            }
        else if (source == residueBox) {
            // Both panels stay linked to the TreeView, so whichever one is shown follows the
            // tree's scrolling.
            if (residueBox.isSelected()) alignScroll.setViewportView(aligner);
            else                         alignScroll.setViewportView(gblocker);
            }
        }

    /**
     * The value is read back from the Gblocker's own slider, which is the only source registered
     * here; JSlider also fires this while the knob is being dragged.
     */
    public void stateChanged(ChangeEvent e) {
        // setConserveChop redraws the letters but does not repaint.
        gblocker.setConserveChop(gblocker.getConserveSetter().getValue());
        gblocker.repaint();
        }

    //============
    // Page Script Methods
    //============

    public String getTree() {
        return newick.getString();
        }

    /**
     * These getters join values with tabs in tip-index order; for the test tree that puts lcs_f
     * first, the reverse of the Newick text.
     */
    public String getLoci() {
        StringBuffer sb = new StringBuffer();
        newick.getLocusNames(sb);
        return sb.toString();
        }

    public String getGenomes() {
        StringBuffer sb = new StringBuffer();
        newick.getGenomeNames(sb);
        return sb.toString();
        }

    public String getSequences() {
        StringBuffer sb = new StringBuffer();
        gblocker.getSequences(sb);
        return sb.toString();
        }
    }
