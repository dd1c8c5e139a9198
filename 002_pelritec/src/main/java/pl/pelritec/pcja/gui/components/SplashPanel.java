package pl.pelritec.pcja.gui.components;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

import pl.pelritec.pcja.Config;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class SplashPanel extends pl.pelritec.swing.JXImagePanel {

    private static final Logger log = LogManager.getLogger(SplashPanel.class);
    // Steps counted by nextStep; starts at 0 and nextStep never raises it past maxStep.
    private int step;
    // Ceiling given by setMaxSteps; it stays 0 until then, so nextStep reports completion at once.
    private int maxStep;
    JXPanel panel = new JXPanel();

    /** Creates new form SplashPanel */
    public SplashPanel() {

        initComponents();
        // step is still 0 here, so the bar's range starts at 0.
        jProgressBar1.setMinimum(step);
    }

    void setMessageVisible(boolean b) {
        messageLabel.setVisible(b);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jProgressBar1 = new javax.swing.JProgressBar();

        jProgressBar1.setStringPainted(true);
        jProgressBar1.setForeground(new java.awt.Color(104, 205, 252));
        jXPanel1 = new org.jdesktop.swingx.JXPanel();

        copyrightLabel = new javax.swing.JLabel();

        if (javax.swing.UIManager.getLookAndFeel().toString().contains("Pelritec")) {
            Font font = pl.pelritec.plaf.PelritecLookAndFeel.getTheme().getGeomanistRegularFont(12);
            copyrightLabel.setFont(font);
        }

        messageLabel = new javax.swing.JLabel();
        setImage(Config.getSplashImage());

        // Fixed preferred size, which SplashWindow's pack() uses to size the frame.
        setPreferredSize(new Dimension(500, 200));

        setStyle(pl.pelritec.swing.JXImagePanel.Style.CENTERED);
        jXPanel1.setInheritAlpha(false);
        jXPanel1.setOpaque(false);
        copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Both label texts come from this bundle; a missing key makes getString throw
        // MissingResourceException.
        ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        copyrightLabel.setText(bundle.getString("SplashPanel.copyrightLabel.text"));
        copyrightLabel.setForeground(new java.awt.Color(153, 153, 153));
        org.jdesktop.layout.GroupLayout jXPanel1Layout = new org.jdesktop.layout.GroupLayout(jXPanel1);
        jXPanel1.setLayout(jXPanel1Layout);
        jXPanel1Layout.setHorizontalGroup(
                jXPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(copyrightLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 380, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE));
        jXPanel1Layout.setVerticalGroup(
                jXPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(copyrightLabel));
        messageLabel.setText(bundle.getString("SplashPanel.messageLabel.text"));
        messageLabel.setVerticalAlignment(SwingConstants.TOP);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(layout.createSequentialGroup(
                ).addContainerGap(
                ).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(jXPanel1,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                Short.MAX_VALUE
                ).add(jProgressBar1,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                Short.MAX_VALUE
                ).add(messageLabel,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                190,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE
                )).addContainerGap(
                ))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(layout.createSequentialGroup(
                ).addContainerGap(235,
                Short.MAX_VALUE
                ).add(messageLabel
                ).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED
                ).add(jProgressBar1,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE
                ).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED
                ).add(jXPanel1,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE
                ).addContainerGap(
                ))
                );
    }// </editor-fold>
    // Variables declaration - do not modify
    private javax.swing.JLabel copyrightLabel;
    private javax.swing.JProgressBar jProgressBar1;
    private org.jdesktop.swingx.JXPanel jXPanel1;
    private javax.swing.JLabel messageLabel;
    // End of variables declaration

    public void setMaxSteps(int maxSteps) {
        jProgressBar1.setMaximum(maxSteps);
        this.maxStep = maxSteps;
    }

    // Advances only while below the ceiling, and returns false once step equals maxStep. With
    // maxStep 3 and step starting at 0, three calls give 1 true, 2 true, 3 false; later calls
    // leave step at 3 and keep returning false. Raising the ceiling afterwards lets counting
    // resume.
    public boolean nextStep() {
        if (step < maxStep)
            jProgressBar1.setValue(++step);
        if (maxStep == step)
            return false;
        else
            return true;
    }

    public int getCurrentStep() {
        return step;
    }

    // Moves the bar to the ceiling without touching step, so getCurrentStep and nextStep still see
    // only the steps actually counted.
    public void setLastStep() {
        jProgressBar1.setValue(maxStep);
    }

    // The html wrapper lets the label break long text over several lines. A null message clears
    // the label instead of showing the word null.
    public void setMessage(String message) {
        if (message != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            sb.append(message);
            sb.append("</html>");
            messageLabel.setText(sb.toString());
        } else
            messageLabel.setText("");
    }
}
