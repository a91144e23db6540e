/*
 * Draws a multiple-sequence alignment as a grid in which each column's conserved letters appear
 * bright on black cells and the others in darker colors on white. A letter is conserved when its
 * count in the column reaches `conserveChop`. The cells and a numbered header strip are rendered
 * into two off-screen images; `setLetterIndents` builds them when the cell size changes, and
 * `setConserveChop` redraws the cell image. `paint` only copies these images, offset by the linked
 * `TreeView`'s top, and adds the selection marks. Font metrics come from a private image's
 * `Graphics`, so sizing works before the panel is shown. `setTreeSide` must be called before the
 * panel is painted or clicked.
 */
package edu.vt.vbi.patric.applets.treealign;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JSlider;

/* Alignment panel drawing conserved letters bright on a black box,
 * and the other letters in darker colors on white.
 */
public class Gblocker extends JPanel implements MouseListener
{


    /**
     * One display letter: `foreground` is its bright color on a conserved cell, and `background`
     * is its darker color when the letter varies.
     */
    private class Amino implements Comparable<Amino>
    {
        Color foreground, background;
        String letter;
        int xIndent, yIndent;

        Amino(String inLetter, Color back, Color fore)
        {
            letter = inLetter;
            background = back;
            foreground = fore;
        }

        public void paintConserved(Graphics g, Rectangle at)
        {
            g.setColor(conserveBack);
            g.fillRect(at.x, at.y, at.width, at.height);
            g.setColor(foreground);
            g.drawString(letter, at.x + xIndent, at.y + yIndent);
        }

        /**
         * Draws only the letter and relies on the white fill from `setAminoBuffer` for the cell.
         */
        public void paintVary(Graphics g, Rectangle at)
        {
            g.setColor(background);
            g.drawString(letter, at.x + xIndent, at.y + yIndent);
        }

        public int compareTo(Amino other)
        {
            return letter.charAt(0) - other.letter.charAt(0);
        }
    }

    /**
     * `maxLength` is the column count; `letterWide` and `letterTall` are the cell size in pixels,
     * zero until the first paint with a positive size.
     */
    private int maxLength = 0, letterWide = 0, letterTall = 0;
    /**
     * `seqChars[row][column]` holds a character code that always indexes a non-null entry of
     * `aminos`.
     */
    private int[][] seqChars;
    private Amino[] aminos;
    private int clipTop = 0;
    private Color placeBack = Color.GRAY;
    private Color placeFront = Color.WHITE;
    private Color conserveBack = Color.BLACK;
    private TreeView treeSide = null;
    private int clickColumn = -1;
    private Color[] columnColors = null;
    /**
     * The minimum count a letter needs in a column to be drawn as conserved.
     */
    private int conserveChop = 0;
    private JSlider chopper;
    /**
     * Per-character tally, cleared and reused for each column.
     */
    private int[] columnCounter;
    private static final Color columnMarker = new Color(32, 32, 255);
    private static final Color columnNumber = Color.yellow;
    private static final Color WEB_ORANGE = new Color(255,128,64);
    private static final Color DARK_ORANGE = new Color(192,96,48);
    private static final Color DARK_GREEN = new Color(0,192,0);
    private static final Color DARK_RED = new Color(192,0,0);
    private static final Color PURPLE = new Color(192,0,192);
    private static final Color DARK_YELLOW = new Color(192,192,0);
    private static final Color DARK_CYAN = new Color(0,192,192);
    /**
     * The cell grid at full size, with no header, and the number strip; both are null until
     * `setLetterIndents` first runs.
     */
    private BufferedImage aminoBuffer = null;
    private BufferedImage headerBuffer = null;
    private Font patricFont = new Font("Arial", Font.BOLD, 10);
    private FontMetrics fm = null;
    /**
     * Exists only to supply a `Graphics` for measuring the font in the constructor.
     */
    private BufferedImage gGetter = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);

    public Gblocker(String[] sequences)
    { Graphics g = gGetter.getGraphics();
        g.setFont(patricFont);
        fm = g.getFontMetrics();
        addMouseListener(this);
        ArrayList<Amino> setList = new ArrayList<Amino>();
        setList.add(new Amino("A", DARK_GREEN, Color.GREEN));
        setList.add(new Amino("R", DARK_RED, Color.RED));
        setList.add(new Amino("N", Color.GRAY, Color.WHITE));
        setList.add(new Amino("D", Color.GRAY, Color.WHITE));
        setList.add(new Amino("C", DARK_ORANGE, WEB_ORANGE));
        setList.add(new Amino("E", Color.GRAY, Color.WHITE));
        setList.add(new Amino("Q", Color.GRAY, Color.WHITE));
        setList.add(new Amino("G", DARK_GREEN, Color.GREEN));
        setList.add(new Amino("H", DARK_RED, Color.RED));
        setList.add(new Amino("I", PURPLE, Color.MAGENTA));
        setList.add(new Amino("L", PURPLE, Color.MAGENTA));
        setList.add(new Amino("K", DARK_RED, Color.RED));
        setList.add(new Amino("M", PURPLE, Color.MAGENTA));
        setList.add(new Amino("F", DARK_YELLOW, Color.YELLOW));
        setList.add(new Amino("P", DARK_CYAN, Color.CYAN));
        setList.add(new Amino("S", DARK_GREEN, Color.GREEN));
        setList.add(new Amino("T", DARK_GREEN, Color.GREEN));
        setList.add(new Amino("W", DARK_YELLOW, Color.YELLOW));
        setList.add(new Amino("Y", DARK_YELLOW, Color.YELLOW));
        setList.add(new Amino("V", PURPLE, Color.MAGENTA));
        setList.add(new Amino("-", Color.GRAY, Color.BLACK));
        setList.add(new Amino("+", Color.GRAY, Color.BLACK));
        Amino[] toSort = new Amino[setList.size()];
        setList.toArray(toSort);
        Arrays.sort(toSort);
        int maxLetter = toSort[toSort.length - 1].letter.charAt(0);
        aminos = new Amino[1 + maxLetter];
        for (int i = 0; i < toSort.length; i++)
        { aminos[toSort[i].letter.charAt(0)] = toSort[i];
        }
        for (int i = 0; i < sequences.length; i++)
        { maxLength = Math.max(maxLength, sequences[i].length());
        }
        seqChars = new int[sequences.length][maxLength];
        columnColors = new Color[sequences.length];
        for (int i = 0; i < sequences.length; i++)
        { char[] iRow = sequences[i].toCharArray();
            // Short rows and unknown characters both stay '-'.
            Arrays.fill(seqChars[i], '-');
            for (int j = 0; j < iRow.length; j++)
            { int index = iRow[j];
                if ((index >= 0) && (index <= maxLetter) && (aminos[index] != null))
                    seqChars[i][j] = index;
            }
        }
        int minConserve = sequences.length;
        columnCounter = new int[1 + maxLetter];
// a letter is conserved by default when more than half the sequences share it
        minConserve >>= 1;
        minConserve++;
        conserveChop = minConserve;
        // The slider runs from that majority to all rows. Its value is not read here; a new value
        // takes effect through `setConserveChop`.
        chopper = new JSlider(minConserve, seqChars.length, conserveChop);
    }
// slider for the conservation threshold
    public JSlider getConserveSetter()
    { return chopper;
    }

    /**
     * Redraws the cell image only once it exists and does not request a repaint, so the screen
     * changes at the next paint.
     */
    public void setConserveChop(int value)
    { conserveChop = value;
        if (aminoBuffer != null) setAminoBuffer();
    }

    /**
     * Appends the rows separated by tabs, each padded to `maxLength`; nothing is appended when
     * there are no sequences.
     */
    public void getSequences(StringBuffer sb)
    { if (seqChars.length > 0)
        { addSequence(seqChars[0], sb);
            for (int i = 1; i < seqChars.length; i++)
            { sb.append("\t");
                addSequence(seqChars[i], sb);
            }
        }
    }

    private void addSequence(int[] toAdd, StringBuffer sb)
    { for (int i = 0; i < toAdd.length; i++)
        { sb.append(aminos[toAdd[i]].letter);
        }
    }

    public void setTreeSide(TreeView panel)
    { treeSide = panel;
    }

    public FontMetrics getAlignFm()
    { return fm;
    }

    /**
     * Puts the panel's bold font on the given `Graphics` and returns the metrics measured in the
     * constructor for that font.
     */
    public FontMetrics setFont(Graphics g)
    { g.setFont(patricFont);
        return fm;
    }

    /**
     * The width is the widest letter times the column count; the height adds two font lines to one
     * line per row. It also resizes the panel.
     */
    public Dimension getPreferredDim()
    { Dimension result = new Dimension();
        int[] charWidths = fm.getWidths();
        for (int i = 0; i < aminos.length; i++)
        { if (aminos[i] != null)
            { result.width = Math.max(result.width, charWidths[i]);
            }
        }
        result.width *= maxLength;
        result.height = (2 + seqChars.length) * fm.getHeight();
        setSize(result);
        setPreferredSize(result);
        return (result);
    }

    public boolean checkClip(int yTop)
    { if (clipTop != yTop) return true;
        else return false;
    }

    /**
     * Cell sizes come from the panel size by integer division, as in `getPreferredDim`; a change
     * runs `setLetterIndents`, which also rebuilds the images.
     */
    public void paint(Graphics g)
    { int nextWide = getWidth();
        nextWide /= maxLength;
        boolean reset = (nextWide != letterWide);
        int nextTall = getHeight();
        nextTall -= 2 * fm.getHeight();
        nextTall /= seqChars.length;
        reset |= (nextTall != letterTall);
        if ((nextWide > 0) && (nextTall > 0))
        { if (reset)
            { letterWide = nextWide;
                letterTall = nextTall;
                setLetterIndents();
            }
            Rectangle clipper = getVisibleRect();
            g.setColor(Color.WHITE);
            g.fillRect(clipper.x, clipper.y, clipper.width, clipper.height);
            clipTop = treeSide.getVisibleTop();
            // The cell image is placed one font line down and shifted by the tree's top so rows
            // line up with the tree. The header is drawn afterwards at the visible top, covering
            // rows scrolled beneath it.
            g.drawImage(aminoBuffer, 0, fm.getHeight() - clipTop, null);
            g.drawImage(headerBuffer, 0, clipper.y, null);
// marker stripes on both sides of the clicked column
            if (clickColumn >= 0)
            { g.setFont(patricFont);
                g.setColor(columnMarker);
                int quarterWide = letterWide / 4;
                // Both stripes are drawn whether or not the column is in view; anything outside
                // the clip is simply not shown.
                g.fillRect((clickColumn * letterWide) - quarterWide, clipper.y,
                        quarterWide, clipper.height);
                g.fillRect((clickColumn + 1) * letterWide, clipper.y,
                        quarterWide, clipper.height);
// marker-colored box with the column number above the selected column
                String placeText = " " + (1 + clickColumn) + " ";
                int placeWide = fm.stringWidth(placeText);
                int placeLeft = (clickColumn * letterWide) +
                        ((letterWide - placeWide) / 2);
                g.fillRect(placeLeft, 0, placeWide, fm.getHeight());
                g.setColor(columnNumber);
                g.drawString(placeText, placeLeft, fm.getAscent());
            }
        }
    }

    /**
     * Computes letter offsets for the new cell size, then rebuilds the header when the grid width
     * changes and rebuilds the cell image when the width or height changes.
     */
    private void setLetterIndents()
    { int drop = letterTall - fm.getAscent();
        drop /= 2;
        drop += fm.getAscent();
        int[] charWidths = fm.getWidths();
        for (int i = 0; i < aminos.length; i++)
        { Amino next = aminos[i];
            if (next != null)
            { next.xIndent = charWidths[next.letter.charAt(0)];
                next.xIndent = (letterWide - next.xIndent) / 2;
                next.yIndent = drop;
            }
        }
        int xRoom = letterWide * maxLength;
        int yRoom = letterTall * seqChars.length;
        // Only the grid width affects the header, so a height change alone keeps it.
        boolean newHeader = (headerBuffer == null) ||
                (xRoom != headerBuffer.getWidth());
        if (newHeader)
        { int base = fm.getHeight();
            headerBuffer = new BufferedImage(xRoom,
                    base, BufferedImage.TYPE_INT_RGB);
            Graphics g = headerBuffer.getGraphics();
            int left = 0;
            int digitSkip = fm.getHeight() / 4;
            int lineSkip = 10 * letterWide;
            int digitDrop = fm.getMaxAscent();
            g.setColor(placeBack);
            g.fillRect(0, 0, xRoom, base);
            g.setColor(placeFront);
            int digit = 1;
            // A tick and label every 10 columns, labeled 1, 11, 21 and so on, until the grid width
            // is passed.
            while (left < xRoom)
            { g.drawLine(left, 0, left, base);
                g.drawString("" + digit, left + digitSkip, digitDrop);
                digit += 10;
                left += lineSkip;
            }
        }
        // On the first call `newHeader` is true, so the short-circuit `||` keeps the null
        // `aminoBuffer` from being read.
        if (newHeader || (yRoom != aminoBuffer.getHeight()))
        { aminoBuffer = new BufferedImage(xRoom, yRoom, BufferedImage.TYPE_INT_RGB);
            setAminoBuffer();
        }
    }

    private void setAminoBuffer()
    { Graphics g = aminoBuffer.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, aminoBuffer.getWidth(), aminoBuffer.getHeight());
        Rectangle where = new Rectangle();
        where.width = letterWide;
        where.height = letterTall;
        where.x = 0;
//for each column, count each letter; if a letter reaches the threshold
// (gaps excepted), draw it bright on a black box and the others in
// their darker color; otherwise draw all letters in their darker color
        for (int i = 0; i < maxLength; i++)
        { where.y = 0;
            Arrays.fill(columnCounter, 0);
            for (int j = 0; j < seqChars.length; j++)
                columnCounter[seqChars[j][i]]++;
            // Takes the lowest character code whose count reaches the threshold; setting `j` past
            // the end stops the scan.
            int conserveAt = -1;
            for (int j = 0; j < columnCounter.length; j++)
            { if (conserveChop <= columnCounter[j])
                { conserveAt = j;
                    j = columnCounter.length;
                }
            }
            // Gap letters have a black `foreground`, so a column led by '-' or '+' counts as not
            // conserved. Example with 5 rows and threshold 3: for A,A,A,G,- the three A cells are
            // drawn conserved, and G and '-' in their darker colors.
            if ((conserveAt >= 0) && (aminos[conserveAt].foreground != Color.BLACK))
            { for (int j = 0; j < seqChars.length; j++)
                { if (conserveAt != seqChars[j][i])
                    aminos[seqChars[j][i]].paintVary(g, where);
                else
                    aminos[seqChars[j][i]].paintConserved(g, where);
                    where.y += letterTall;
                }
            }
            else
            { for (int j = 0; j < seqChars.length; j++)
                { aminos[seqChars[j][i]].paintVary(g, where);
                    where.y += letterTall;
                }
            }
            where.x += letterWide;
        }
    }


    /*-----------------------------------------------------------------------*
     | MouseListener methods; only clicks are used.                          |
     *-----------------------------------------------------------------------*/
    public void mouseEntered(MouseEvent e)
    { }

    public void mouseExited(MouseEvent e)
    { }

    public void mousePressed(MouseEvent e)
    { }

    public void mouseReleased(MouseEvent e)
    { }

    /**
     * The column is the click's x coordinate divided by the cell width. A click past the last
     * column clears any selection, a new column passes each row's darker color to the tree, and
     * the selected column toggles off.
     */
    public void mouseClicked(MouseEvent e)
    { int xCheck = e.getX();
        xCheck /= letterWide;
        if (maxLength <= xCheck)
        { if (clickColumn >= 0)
            { treeSide.dropStemColors();
                clickColumn = -1;
                repaint();
            }
        }
        else if (xCheck != clickColumn)
        { clickColumn = xCheck;
            for (int i = 0; i < seqChars.length; i++)
            { columnColors[i] = aminos[seqChars[i][clickColumn]].background;
            }
            treeSide.colorStems(columnColors);
            repaint();
        }
        else
        { treeSide.dropStemColors();
            clickColumn = -1;
            repaint();
        }
    }
}
