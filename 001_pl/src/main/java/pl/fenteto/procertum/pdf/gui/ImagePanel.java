/*
 * Shows a rendered PDF page image in a Swing panel and lets the user drag a rectangle on it to
 * place a visible signature, previewing inside the frame an optional image beside or above text
 * lines built from the signer name, current time, reason and location. Mouse press, drag and
 * release record two corner points. paintComponent turns them into a rectangle through
 * computeDragRectangle and copies it into the shared selection field. Release commits that
 * rectangle and records the shown page as the selection page. getFinalRectangle then converts the
 * stored rectangle to bottom-up page coordinates using the page's media box and rotation.
 */
package pl.fenteto.procertum.pdf.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Specjalizowanie urzytecznosci GUI zwiazane z procesem podpisywania
 *
 */
@SuppressWarnings("serial")
public class ImagePanel extends JPanel implements MouseListener, MouseMotionListener {

    /**
     * Supplies the label prefixes used by getSignature; it is loaded once when the class
     * initialises, so a missing bundle makes class loading fail with MissingResourceException.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");

    private static final long serialVersionUID = -8483797305070521030L;

    /**
     * Gives a time such as year.month.day hours:minutes:seconds followed by a numeric zone offset
     * like +0100.
     */
    private static final String DATE_TIME_PATTERN = "yyyy.MM.dd HH:mm:ss Z";

    private Image image;

    /**
     * Size the page image is stretched to in paintComponent, which may differ from the image's own
     * pixel size.
     */
    private int width;
    private int height;

    // obszar, który odzwierciedla zaznaczenie myszy
    private Rectangle selection;
    // punkt, w którym wciśnięto przycisk myszy
    private Point dragStart = null;
    // punkt, w którym przycisk zwolniono
    private Point dragEnd = null;
    /**
     * Copied into selectionPageNo when a drag is committed in mouseReleased.
     */
    private int currentPageNo;

    private String signerCommonName;
    private String signatureReason;
    private String signerLocation;
    /**
     * Watermark at full loaded size; watermarkImage is the copy rescaled from it on every paint to
     * fit the current image area.
     */
    private BufferedImage sourceImage;
    private Image watermarkImage;

    /**
     * Rectangle of the drag in progress, seeded with the constructor's selection even when that
     * belongs to another page; it survives release and serves as the fallback in
     * getFinalRectangle.
     */
    private Rectangle tempSelection;
    /**
     * True from the first mouseDragged until mouseReleased; computeDragRectangle rebuilds
     * tempSelection only while it is set.
     */
    private boolean dragging;
    private Integer selectionPageNo;

    public ImagePanel(Image paramImage, int imWidth, int imHeight, PDPage page, int currentPageNo,
                      Rectangle selection, Integer selectionPageNo) {

        // A passed selection is kept only for the page being shown; with selectionPageNo 2 and
        // currentPageNo 3 the panel starts without a frame. The null check comes first so the
        // Integer is never unboxed while null.
        if (selection != null && selectionPageNo != null && selectionPageNo == currentPageNo) {
            this.selection = selection;
        }

        // image\size
        this.image = paramImage;
        this.width = imWidth;
        this.height = imHeight;

        this.currentPageNo = currentPageNo;

        // temp selection and select page no
        this.selectionPageNo = selectionPageNo;
        this.tempSelection = selection;

        // This static call changes decoration for JDialogs created afterwards anywhere in the
        // application, not just this panel.
        JDialog.setDefaultLookAndFeelDecorated(true);
        setBorder(new EmptyBorder(0, 0, 0, 0));

        addMouseListener(this);
        addMouseMotionListener(this);
        setBackground(Color.WHITE);
    }

    /**
     * Metoda wykorzystywana w celu wizualizacji obrazka
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        g.drawImage(image, 0, 0, width, height, null);
        g.setColor(Color.WHITE);
        // Paints white from the image's own right edge to the panel's right edge; when the image
        // is wider than the panel the width is negative and nothing is filled.
        g.fillRect(image.getWidth(null), 0, getWidth() - image.getWidth(null), getHeight()); // if image scaled wit one
        // side that the flat space on left, right
        // white
        Graphics2D g2 = (Graphics2D) g.create();
        // The frame and preview appear when a committed selection exists or a drag has produced an
        // end point.
        if ((selection != null) || (dragEnd != null)) {
            Rectangle r = drawSelection(g2);
            // Insets the content by one pixel on each side so it sits inside the frame line, e.g.
            // frame (10,10,100,50) gives content (11,11,98,48).
            drawContent(g2, new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2));
        }
        // g2 came from create(), so disposing it leaves the caller's Graphics usable.
        g2.dispose();
        repaint();

    }

    /**
     * Rysuje ramke aktualnego zaznaczenia
     *
     * @param g2
     * @return narysowany obszar zaznaczenia
     */
    private Rectangle drawSelection(Graphics g2) {
        g2.setColor(Color.black);
        // Overwrites the selection field with the drag rectangle, so while dragging the stored
        // selection follows the mouse.
        selection = computeDragRectangle();
        g2.drawRect((int) selection.x, (int) selection.y, selection.width, selection.height);
        return selection;
    }

    /**
     * Splits the content area along its longer side when an image is loaded: the image takes the
     * first half and the text the rest.
     */
    private void drawContent(Graphics2D g2, Rectangle r) {
        Rectangle text, image;
        boolean drawImage = (sourceImage != null);

        // A square area counts as horizontal. With r 60x101 the vertical split gives an image area
        // of height 50 and a text area of height 51.
        boolean vertical = (r.height > r.width);
        if (drawImage) {

            if (vertical) {
                int h = r.height / 2;
                image = new Rectangle(r.x, r.y, r.width, h);
                text = new Rectangle(r.x, r.y + h, r.width, r.height - h);
            } else {
                int w = r.width / 2;
                image = new Rectangle(r.x, r.y, w, r.height);
                text = new Rectangle(r.x + w, r.y, r.width - w, r.height);
            }

            // Rescaled to the image area with aspect ratio kept; scaleImage also trims two pixels
            // from each dimension and never returns a size below 1.
            watermarkImage = pl.fenteto.procertum.pdf.gui.ImageUtil.scaleImage(sourceImage,
                    new Dimension(image.width, image.height), true);


            if (vertical) {
                // In the vertical layout the image is right-aligned with a one-pixel margin; in
                // both layouts it is centred vertically in its area.
                g2.drawImage(watermarkImage, image.x + image.width - watermarkImage.getWidth(null) - 1,
                        image.y + ((image.height - watermarkImage.getHeight(null)) / 2),
                        watermarkImage.getWidth(null), watermarkImage.getHeight(null), null);
            } else {
                g2.drawImage(watermarkImage, image.x, image.y + ((image.height - watermarkImage.getHeight(null)) / 2),
                        watermarkImage.getWidth(null), watermarkImage.getHeight(null), null);
            }
        } else {
            // Without an image the text uses the whole content rectangle.
            text = new Rectangle(r.x, r.y, r.width, r.height);
        }
        drawText(g2, text);
    }

    /**
     * Produces two to four lines. The name and date lines are always present, and the name line
     * keeps its bundle prefix even when the name is blank. Reason and location lines are added
     * only when their values are not blank.
     */
    protected List<String> getSignature() {
        List<String> signature = new ArrayList<>();
        String temp;
        temp = bundle.getString("UniPdfDecoder.getSignature.001");
        if (StringUtils.isNotBlank(signerCommonName)) {
            temp = temp + signerCommonName;
        }
        signature.add(temp);
        temp = bundle.getString("UniPdfDecoder.getSignature.002") + getCurrentDateTimeString();
        signature.add(temp);
        if (StringUtils.isNotBlank(signatureReason)) {
            temp = bundle.getString("UniPdfDecoder.getSignature.003");
            if (StringUtils.isNotBlank(signatureReason)) {
                temp += signatureReason;
            }
            signature.add(temp);
        }
        if (StringUtils.isNotBlank(signerLocation)) {
            temp = bundle.getString("UniPdfDecoder.getSignature.004");
            if (StringUtils.isNotBlank(signerLocation)) {
                temp += signerLocation;
            }
            signature.add(temp);
        }
        return signature;
    }

    /**
     * Picks the largest font size from 1 to 12 whose wrapped lines fit the rectangle's height,
     * then draws each paragraph wrapped to the width minus two pixels.
     */
    protected void drawText(Graphics2D g2, Rectangle r) {
        List<String> lines = getSignature();

        FontRenderContext frc = g2.getFontRenderContext();
        float wrappingWidth;
        // Size 1 is both the starting candidate and the fallback: if even size 1 is too big, size
        // 1 is still used.
        Font font = new Font("Times new roman", Font.PLAIN, 1);
        g2.setFont(font);
        Font originalFont = new Font("Times new roman", Font.PLAIN, 1);
        // font holds the last size known to fit, and originalFont is the next candidate. If
        // candidates 1 to 7 fit and 8 overflows, the loop breaks with font at 7. If the candidate
        // reaches 13, the loop stops, so 12 is the upper limit.
        while (originalFont.getSize() < 13) {
            if (isTextToBig(lines, originalFont, frc, r)) {
                break;
            } else {
                font = originalFont;
                originalFont = deriveLargerFont(font);
                if (originalFont.getSize() >= 13) {
                    break;
                }
            }
        }

        AttributedCharacterIterator it;
        AttributedCharacterIterator paragraph;
        int paragraphStart;
        int paragraphEnd;

        // Text starts one pixel inside the rectangle, matching the start used by isTextToBig.
        float drawPosy = r.y + 1;
        float drawPosx = r.x + 1;
        // The full width is used only to right-align right-to-left lines, while wrapping uses the
        // width minus two.
        wrappingWidth = (float) r.getSize().width;
        for (String line : lines) {
            it = createAttributedString(line, font).getIterator();
            paragraphStart = it.getBeginIndex();
            paragraphEnd = it.getEndIndex();
            paragraph = it;

            LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
            lineMeasurer.setPosition(paragraphStart);
            while (lineMeasurer.getPosition() < paragraphEnd) {
                // Once r is set to null, this check stops every later paragraph too, so nothing
                // more is drawn after a width of two or less or an overflow.
                if (((r == null) || ((r.getSize().width - 2) <= 0))) {
                    r = null;
                    break;
                }
                TextLayout layout = lineMeasurer.nextLayout(r.getSize().width - 2);
                // Each baseline sits one ascent below the bottom of the previous line.
                drawPosy += layout.getAscent();
                float lineX = drawPosx;
                if (layout.isLeftToRight()) {
                    lineX += 0;
                } else {
                    lineX += wrappingWidth - layout.getAdvance();
                }
                layout.draw(g2, lineX, drawPosy);
                drawPosy += layout.getDescent() + layout.getLeading();

                // Stops before the next line would cross the bottom edge, estimating that line's
                // height from the current layout's ascent and leading.
                if ((drawPosy + layout.getAscent() + layout.getLeading()) > (r.y + r.height)) {
                    r = null;
                    break;
                }
            }
        }
    }

    /**
     * Simulates the same wrapping as drawText without drawing and returns true as soon as the
     * accumulated line heights pass the bottom edge. A width of two or less returns false, so for
     * a very narrow area drawText keeps enlarging the font up to 12.
     */
    protected boolean isTextToBig(List<String> lines, Font font, FontRenderContext frc, Rectangle r) {

        AttributedCharacterIterator it;
        AttributedCharacterIterator paragraph;
        int paragraphStart;
        int paragraphEnd;
        float drawPosy = r.y + 1;
        for (String line : lines) {
            it = createAttributedString(line, font).getIterator();
            paragraphStart = it.getBeginIndex();
            paragraphEnd = it.getEndIndex();
            paragraph = it;
            LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
            lineMeasurer.setPosition(paragraphStart);
            while (lineMeasurer.getPosition() < paragraphEnd) {
                if (((r.getSize().width - 2) <= 0)) {
                    return false;
                }
                TextLayout layout = lineMeasurer.nextLayout(r.getSize().width - 2);
                drawPosy += layout.getAscent() + layout.getDescent() + layout.getLeading();
                if (drawPosy > (r.y + r.height)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private AttributedString createAttributedString(String text, Font font) {
        // style the text
        Map attributes = new HashMap();
        // A single font attribute spans the whole string, so every character is measured and drawn
        // in the chosen font.
        attributes.put(TextAttribute.FONT, font);
        return new AttributedString(text, attributes);
    }

    private Font deriveLargerFont(Font font) {
        // Keeps the family name, forces plain style and adds one point.
        return new Font(font.getName(), Font.PLAIN, font.getSize() + 1);
    }

    /**
     * Turns two drag corners into a rectangle with non-negative size whatever the drag direction,
     * e.g. start (50,40) and end (20,70) give x 20, y 40, width 30, height 30.
     */
    private Rectangle computeDragRectangle() {
        // Before any drag this returns the committed selection unchanged.
        if (dragStart == null || dragEnd == null) {
            return selection;
        }

        if (dragging) {
            if (dragStart.x < dragEnd.x) {
                if (dragStart.y < dragEnd.y) {
                    tempSelection = new Rectangle(dragStart.x, dragStart.y, (dragEnd.x - dragStart.x),
                            (dragEnd.y - dragStart.y));
                } else {
                    tempSelection = new Rectangle(dragStart.x, dragEnd.y, (dragEnd.x - dragStart.x),
                            (dragStart.y - dragEnd.y));
                }
            } else {
                if (dragStart.y < dragEnd.y) {
                    tempSelection = new Rectangle(dragEnd.x, dragStart.y, (dragStart.x - dragEnd.x),
                            (dragEnd.y - dragStart.y));
                } else {
                    tempSelection = new Rectangle(dragEnd.x, dragEnd.y, (dragStart.x - dragEnd.x),
                            (dragStart.y - dragEnd.y));
                }
            }
        }

        // Falls back to the committed selection when no drag rectangle has been built.
        return (tempSelection != null ? tempSelection : selection);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Pressing starts a new drag and clears the old end point, so a click without movement
        // leaves the selection unchanged.
        dragStart = e.getPoint();
        dragEnd = null;

    }

    @Override
    public void mouseReleased(MouseEvent event) {
        dragging = false;
        // A release without any drag discards the points and keeps the existing selection.
        if (dragStart == null || dragEnd == null) {
            dragStart = null;
            dragEnd = null;
            return;
        }
        // areaSelected stores the same rectangle the drag showed, and the current page becomes the
        // selection page.
        areaSelected(dragStart, dragEnd);
        selectionPageNo = currentPageNo;

        // Clearing the points ends the drag state; the frame stays visible because selection is
        // now set.
        dragStart = null;
        dragEnd = null;

    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        // The end point is updated on every drag event, and the next paint builds the rectangle
        // from it.
        dragging = true;
        dragEnd = event.getPoint();
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }

    /**
     * Normalises the corners the same way as computeDragRectangle. It fills a SelectionEvent with
     * the inset-adjusted area but stores the rectangle in panel coordinates as the selection.
     */
    protected void areaSelected(Point start, Point end) {
        SelectionEvent selectionEvent;
        selectionEvent = new SelectionEvent(this);
        Rectangle temp = null;
        if (start.x < end.x) {
            if (start.y < end.y) {
                temp = new Rectangle(start.x, start.y, (end.x - start.x), (end.y - start.y));
            } else {
                temp = new Rectangle(start.x, end.y, end.x - start.x, start.y - end.y);
            }
        } else {
            if (start.y < end.y) {
                temp = new Rectangle(end.x, start.y, start.x - end.x, end.y - start.y);
            } else {
                temp = new Rectangle(end.x, end.y, start.x - end.x, start.y - end.y);
            }
        }
        selectionEvent.setSelectedArea(documentAreaSelected(temp));
        setSelection(temp);
    }

    private void setSelection(Rectangle temp) {
        selection = temp;
    }

    /**
     * Shifts x by the top inset and y by the bottom inset. With the zero EmptyBorder set in the
     * constructor, both insets are 0 and the rectangle is returned at the same position.
     */
    protected Rectangle documentAreaSelected(Rectangle rectangle) {
        int left, top, bottom;

        left = 0;
        top = getInsets().top;
        bottom = getInsets().bottom;

        int x = rectangle.x - (left + top);
        int y = rectangle.y - (bottom);
        rectangle = new Rectangle(x, y, rectangle.width, rectangle.height);
        return rectangle;
    }

    public void setSignerCommonName(String signerCommonName) {
        this.signerCommonName = signerCommonName;
    }

    public void setSignatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
    }

    /**
     * Returns a new Rectangle, so callers cannot change the panel's selection through it.
     */
    public Rectangle getSelection() {
        if (selection == null) {
            return null;
        } else {
            int currentX = (int) selection.getX();
            int currentY = (int) selection.getY();
            int currentWidth = selection.width;
            int currentHeight = selection.height;
            Rectangle newRectangle = new Rectangle(currentX, currentY, currentWidth, currentHeight);
            return newRectangle;
        }
    }

    /**
     * Zwraca tymczasowe zaznaczenie pola
     *
     * @return prostokatu oznaczaacy podpisywany obszar
     */
    public Rectangle getTempSelection() {
        if (tempSelection == null) {
            return null;
        } else {
            int currentX = (int) tempSelection.getX();
            int currentY = (int) tempSelection.getY();
            int currentWidth = tempSelection.width;
            int currentHeight = tempSelection.height;
            Rectangle newRectangle = new Rectangle(currentX, currentY, currentWidth, currentHeight);
            return newRectangle;
        }
    }

    /**
     * Zwraca formatowaną datę aktualnego czasu. Formatowanie daty odbywa się zgodnie ze specyfikacją klasy
     * SimpleDateFormat (czytaj SimpleDateFormat.java)
     *
     * @return formatowana data aktualnego czasu
     */
    protected String getCurrentDateTimeString() {

        // A new formatter is built on each call; it uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_PATTERN);
        Date date = new Date();
        return formatter.format(date);
    }

    public void setSignerLocation(String signerLocation) {
        this.signerLocation = signerLocation;
    }

    /**
     * A null file clears both images. A path that is not a regular file changes nothing. A file
     * ImageIO cannot decode clears only the scaled copy and keeps the previous source. Read errors
     * propagate as IOException.
     */
    void loadWaterMarkImage(File file) throws IOException {

        // is file equal null

        if (file != null) {
            if (file.isFile()) {
                BufferedImage im = ImageIO.read(file);
                watermarkImage = null;
                if (im != null) {
                    this.sourceImage = ImageUtil
                            .convertToBufferedImage(im);
                }
            }
        } else {
            this.sourceImage = null;
            this.watermarkImage = null;
            validate();
        }
    }

    /**
     * Returns the copy scaled during the last paint, or null before an image has been painted or
     * after it is cleared.
     */
    public Image getWaterMarkImage() {
        return watermarkImage;
    }

    public Integer getSelectionPageNo() {
        return selectionPageNo;
    }

    /**
     * Metoda wykorzystywana do konfiguracji identyfikatora wskazujacego wybrana strone dokumentu PDF
     *
     * @param selectionPageNo identyfikator wklazujacy wybrana strone dokumentu
     */
    public void setSelectionPageNo(Integer selectionPageNo) {
        this.selectionPageNo = selectionPageNo;
    }

    /**
     * @param page aktualnie przegladana strona dokumentu PDF
     * @return obszar Rectangle jako zbior punktow okreslajacych polozenie aktualnie wybranego obszaru
     */
    public Rectangle getFinalRectangle(PDPage page) {
        // The committed selection takes precedence, and tempSelection is used only when no
        // selection exists.
        if ((selection == null) && (tempSelection == null)) {
            return null;
        }

        // funkcja getX() na obiekcie klasy
        // java.awt.geom.Rectangle2D Returns the X coordinate of this
        // Rectangle2D in double precision. Returns:the X coordinate of this
        // Rectangle2D
        int x = (int) (selection != null ? selection.getX() : tempSelection != null ? tempSelection.getX() : 0);

        // funkcja getY() Returns the Y coordinate of this Rectangle2D in
        // double precision.
        // Returns:the Y coordinate of this Rectangle2D
        int y = (int) (selection != null ? selection.getY() : tempSelection != null ? tempSelection.getY() : 0);

        // szerokosc wybranego obszaru
        int width = (selection != null ? selection.width : tempSelection != null ? tempSelection.width : 0);

        // wysokosc wybranego obszaru
        int height = (selection != null ? selection.height : tempSelection != null ? tempSelection.height : 0);

        int deltaY;

        // For pages rotated 90 or 270 degrees the displayed height corresponds to the media box
        // width, so the flip measures against the width.
        switch (page.getRotation()) {
            case 90:
            case 270:

                // Converts the panel's top-down y to bottom-up page coordinates, e.g. media box
                // height 842, y 100 and height 50 give deltaY 692.
                deltaY = (int) (page.getMediaBox().getWidth() - (y + height));
                break;

            default:
                deltaY = (int) (page.getMediaBox().getHeight() - (y + height));
                break;
        }
        // The third and fourth fields hold the right and top edges rather than a size, e.g. x 30
        // and width 100 put 130 in the width field.
        return new Rectangle(x, deltaY, x + width, deltaY + height);
    }

}
