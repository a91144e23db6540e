/*
 * Draws a multiple-sequence alignment as a grid of colored letter cells, with one row per
 * sequence, one column per position, and a strip of column numbers across the top. The constructor
 * builds a table from character code to display letter and converts each input string into codes
 * from that table. `paint` sizes the cells from the panel size, takes the vertical offset from the
 * linked `TreeView`, and paints only the cells in view. A click on a column passes each row's cell
 * color for that column to the `TreeView` through `colorStems`, and `dropStemColors` clears it
 * again. `setTreeSide` must be called before the panel is painted or clicked.
 */
package edu.vt.vbi.patric.applets.treealign;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

/* Alignment panel drawing each letter in a colored box, with column
 * numbers across the top.
 */
public class Aligner extends JPanel implements MouseListener
 {
  /**
   * One display letter with its cell colors; `compareTo` orders by character code, so a sorted
   * array ends with the highest code.
   */
  private class Amino implements Comparable<Amino>
   {
    Color background, foreground;
    String letter;
    Amino(String inLetter, Color back, Color fore)
     { letter = inLetter;
       background = back; foreground = fore;
     }
    /**
     * Pixel offsets from a cell's top-left corner to the text origin; they stay zero until
     * `setLetterIndents` runs.
     */
    int xIndent, yIndent;
    /**
     * The letter color is built from the background one channel at a time, from the low byte up.
     * For REDDISH 0xe60a0a, blue 0x0a and green 0x0a are below 0x80 and red 0xe6 is not, which
     * gives 0x00ffff; LIGHT_BLUE 0xa0a0ff gives black.
     */
    Amino(String inLetter, int color)
     { letter = inLetter;
       background = new Color(color);
       // each dark channel of the background gets a full channel in the letter color
       int foreColor = 0;
       int setter = 0xff;
       for (int i=0; i<3; i++)
        { if ((color & 0xff) < 0x80) foreColor |= setter;
          setter <<= 8;
          color >>= 8;
        }
       foreground = new Color(foreColor);
     }
    public void paint(Graphics g, Rectangle at)
     { g.setColor(background);
       g.fillRect(at.x, at.y, at.width, at.height);
       g.setColor(foreground);
       g.drawString(letter, at.x+xIndent, at.y+yIndent);
     }
    public int compareTo(Amino other)
     { return letter.charAt(0) - other.letter.charAt(0); }
   }

  /**
   * `maxLength` is the longest sequence length and the column count; `letterWide` and `letterTall`
   * are the cell size in pixels, zero until the first paint.
   */
  private int maxLength = 0, letterWide = 0, letterTall = 0;
  /**
   * `seqChars[row][column]` holds a character code that always indexes a non-null entry of
   * `aminos`.
   */
  private int [] [] seqChars;
  /**
   * Indexed by character code; entries are null for characters outside the letter set.
   */
  private Amino [] aminos;
  /**
   * The tree's top offset used by the last paint, which `checkClip` compares against.
   */
  private int clipTop = 0;
  private Color bestBack = new Color (200, 200, 180);
  private TreeView treeSide = null;
  /**
   * The selected column, or -1 when no column is selected.
   */
  private int clickColumn = -1;
  private Color [] columnColors = null;
/* constants for colors
 */
private static final int
  LIGHT_BLUE = 0xa0a0ff, PALE_YELLOW = 0xffffa0, MAX_BLUE = 0x145aff,
  BLUE_GREEN = 0xdcdc, REDDISH = 0xe60a0a, MID_YELLOW = 0xe6e600,
  PALE_GREEN = 0xa0ffa0, PALE_BLUE = 0x8282d2, DEEP_GREEN = 0xf820f,
  TAN = 0xcd8535, RED_FADE = 0xdc9682, ORANGE = 0xfa9600,
  PURPLE = 0xb45ab4;

public Aligner (String [] sequences)
 { addMouseListener (this);
   ArrayList <Amino> setList = new ArrayList <Amino> ();
   setList.add (new Amino ("A", LIGHT_BLUE));
   setList.add (new Amino ("R", MAX_BLUE));
   setList.add (new Amino ("N", BLUE_GREEN));
   setList.add (new Amino ("D", REDDISH));
   setList.add (new Amino ("C", MID_YELLOW));
   setList.add (new Amino ("E", REDDISH));
   setList.add (new Amino ("Q", BLUE_GREEN));
   setList.add (new Amino ("G", PALE_GREEN));
   setList.add (new Amino ("H", PALE_BLUE));
   setList.add (new Amino ("I", DEEP_GREEN));
   setList.add (new Amino ("L", DEEP_GREEN));
   setList.add (new Amino ("K", MAX_BLUE));
   setList.add (new Amino ("M", MID_YELLOW));
   setList.add (new Amino ("F", TAN));
   setList.add (new Amino ("P", RED_FADE));
   setList.add (new Amino ("S", ORANGE));
   setList.add (new Amino ("T", ORANGE));
   setList.add (new Amino ("W", PURPLE));
   setList.add (new Amino ("Y", TAN));
   setList.add (new Amino ("V", DEEP_GREEN));
   setList.add (new Amino ("-", PALE_YELLOW));
   setList.add (new Amino ("+", PALE_YELLOW));
   Amino [] toSort = new Amino [setList.size()];
   setList.toArray(toSort);
   Arrays.sort(toSort);
   // After the sort the last entry has the largest code, so the table is just long enough for
   // every letter.
   int maxLetter = toSort[toSort.length-1].letter.charAt(0);
   aminos = new Amino [1 + maxLetter];
   for (int i=0; i<toSort.length; i++)
    { aminos [ toSort[i].letter.charAt(0) ] = toSort[i]; }
   for (int i=0; i<sequences.length; i++)
    { maxLength = Math.max(maxLength, sequences[i].length()); }
   seqChars = new int [sequences.length] [maxLength];
   columnColors = new Color [sequences.length];
   for (int i=0; i<sequences.length; i++)
    { char [] iRow = sequences[i].toCharArray();
      // Short rows and unknown characters both stay '-': with `maxLength` 3, "AX" becomes
      // 'A','-','-'.
      Arrays.fill(seqChars[i], '-');
      for (int j=0; j<iRow.length; j++)
       { int index = iRow[j];
         if ((index >=0) && (index <= maxLetter) && (aminos[index] != null))
          seqChars [i] [j] = index;
       }
    }
 }

/**
 * Appends the rows separated by tabs, each padded to `maxLength`, with unknown characters shown as
 * '-'; nothing is appended when there are no sequences.
 */
public void getSequences (StringBuffer sb)
 { if (seqChars.length > 0)
    { addSequence (seqChars[0], sb);
      for (int i=1; i<seqChars.length; i++)
       { sb.append("\t");
         addSequence (seqChars[i], sb);
       }
    }
 }
private void addSequence (int [] toAdd, StringBuffer sb)
 { for (int i=0; i<toAdd.length; i++)
    { sb.append(aminos[toAdd[i]].letter); }
 }
public void setTreeSide (TreeView panel) { treeSide = panel; }

/**
 * The width is the widest letter in the set times the column count; the height adds two font
 * lines, for the number strip, to one line per row. It also resizes the panel.
 */
public Dimension getPreferredSize(FontMetrics fm)
 { Dimension result = new Dimension();
   int [] charWidths = fm.getWidths();
   for (int i=0; i<aminos.length; i++)
    { if (aminos[i] != null)
       { result.width = Math.max(result.width, charWidths[i]);
       }
    }
   result.width *= maxLength;
   result.height = (2+seqChars.length) * fm.getHeight();
   setSize(result);
   setPreferredSize(result);
   return (result);
 }
/**
 * Returns true when the tree's top differs from the one used at the last paint, so the caller
 * knows the rows have moved.
 */
public boolean checkClip (int yTop)
 { if (clipTop != yTop) return true; else return false; }
public void paint (Graphics g)
 { FontMetrics fm = g.getFontMetrics();
   // Integer division gives each column's width; for example, 600 pixels over 200 columns is 3. A
   // change in cell size triggers `reset`, which recomputes the letter offsets.
   int nextWide = getWidth();
   nextWide /= maxLength;
   boolean reset = (nextWide != letterWide);
   int nextTall = getHeight();
   nextTall -= 2 * fm.getHeight();
   nextTall /= seqChars.length;
   reset |= (nextTall != letterTall);
   // Nothing is drawn while a cell would be zero pixels wide or tall.
   if ((nextWide > 0) && (nextTall > 0))
    { if (reset)
       { letterWide = nextWide; letterTall = nextTall;
         setLetterIndents(fm);
       }
      Rectangle clipper = getVisibleRect();
      g.setColor(bestBack);
      g.fillRect(clipper.x, clipper.y, clipper.width, clipper.height);
// find the visible columns, and the visible rows from the tree's scroll position
      Dimension bounds = new Dimension();
      getClipBounds (nextWide, clipper.x, clipper.width, bounds);
      int xStart = bounds.width;
      int xStop = Math.min(bounds.height, maxLength);
      // Rows follow the tree's scroll position, not this panel's own clip, so both sides stay
      // lined up.
      clipTop = treeSide.getVisibleTop();
      getClipBounds (nextTall, clipTop, clipper.height, bounds);
      int yStart = bounds.width;
      int yStop = Math.min(bounds.height, seqChars.length);
      Rectangle where = new Rectangle();
      where.width = letterWide; where.height = letterTall;
      where.x = (xStart * letterWide);
      // Rows start one font line down, below the number strip, and are shifted up by the tree's
      // offset.
      int yTop = fm.getHeight() + (yStart * letterTall);
      yTop -= clipTop;
      for (int i=xStart; i<xStop; i++)
       { where.y = yTop;
         for (int j=yStart; j<yStop; j++)
          { aminos [ seqChars[j] [i] ].paint(g, where);
            where.y += letterTall;
          }
         where.x += letterWide;
       }
// draw strip with black line numbers every 10 letters across top.
      xStart /= 10;
      xStart *= 10;
      int left = xStart * letterWide;
      int digitSkip = fm.getHeight() / 4;
      int lineSkip = 10 * letterWide;
      int top = clipper.y;
      int base = top + fm.getHeight();
      int digitDrop = top + fm.getMaxAscent();
      g.setColor(bestBack);
      // The number strip is drawn at the visible top, so it stays in place over scrolled rows.
      g.fillRect(clipper.x, clipper.y, clipper.width, base-top);
      g.setColor(Color.BLACK);
      for (int i = xStart; i < xStop; i+=10)
       { g.drawLine(left, top, left, base);
         g.drawString("" + (1 + i), left+digitSkip, digitDrop);
         left += lineSkip;
       }
// white stripes on both sides of the clicked column, where in view
      if (clickColumn >= 0)
       { g.setColor(Color.WHITE);
         boolean showPlace = false;
         int quarterWide = letterWide / 4;
         // The first stripe sits just left of the clicked column and the second just right of it.
         // With `clickColumn` 5 and cells 8 wide, they cover x 38–39 and 48–49.
         int stripeAt = clickColumn - 1;
         if ((xStart <= stripeAt) && (stripeAt < xStop))
          { showPlace = true;
            g.fillRect ( (clickColumn * letterWide) - quarterWide, clipper.y,
                         quarterWide, clipper.height);
          }
         stripeAt += 2;
         if ((xStart <= stripeAt) && (stripeAt < xStop))
          { showPlace = true;
            g.fillRect ( stripeAt * letterWide, clipper.y,
                         quarterWide, clipper.height);
          }
// if a stripe is in view, put a white box with black number at top above the column
         if (showPlace)
          { String placeText = " " + (1 + clickColumn) + " ";
            int placeWide = fm.stringWidth(placeText);
            // The label is centered on the column and may be wider than a cell.
            int placeLeft = (clickColumn * letterWide) +
                            ((letterWide - placeWide) / 2);
            g.fillRect(placeLeft, 0, placeWide, fm.getHeight());
            g.setColor(Color.BLACK);
            g.drawString(placeText, placeLeft, fm.getAscent());
          }
       }
    }
 }
/* index range covered by the pixel span low..low+span, cells divider wide;
 * first index goes in width, end index (rounded up) in height.
*/
void getClipBounds (int divider, int low, int span, Dimension result)
 { result.width = low / divider;
   result.height = (low + span) / divider;
   if ((divider * result.height) < low+span) result.height++;
 }
private void setLetterIndents (FontMetrics fm)
 { int drop = letterTall - fm.getAscent();
   drop /= 2;
   drop += fm.getAscent();
   int [] charWidths = fm.getWidths();
   for (int i=0; i<aminos.length; i++)
    { Amino next = aminos [i];
      if (next != null)
       { next.xIndent = charWidths[ next.letter.charAt(0) ];
         next.xIndent = (letterWide - next.xIndent) / 2;
         next.yIndent = drop;
       }
    }
 }
 /*-----------------------------------------------------------------------*
  | MouseListener methods; only clicks are used.                          |
  *-----------------------------------------------------------------------*/
  public void mouseClicked(MouseEvent e)
   { int xCheck = e.getX();
     // The click's x coordinate divided by the cell width gives the column. A click past the last
     // column clears any selection, a new column selects it, and the selected column toggles it
     // off.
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
        for (int i=0; i<seqChars.length; i++)
         { columnColors [i] = aminos [ seqChars[i] [clickColumn] ].background; }
        treeSide.colorStems(columnColors);
        repaint();
      }
     else
      { treeSide.dropStemColors();
        clickColumn = -1;
        repaint();
      }
   }
  /**
   * Only clicks are handled; the other listener events do nothing.
   */
  public void mouseEntered (MouseEvent e) { }
  public void mouseExited (MouseEvent e) { }
  public void mousePressed (MouseEvent e) { }
  public void mouseReleased (MouseEvent e) { }
 }
