/*
 * Builds a fixed help panel with a centred heading at the top and an icon beside six localized
 * text lines set out in a grid. All the text comes from the pl/pelritec/pcja/Bundle resource
 * bundle. The constructor builds everything through a single initComponents call, so the panel is
 * ready to add to any container once it returns. main shows the panel on its own inside a frame
 * styled with Nimbus.
 */
package pl.pelritec.pcja.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.swingx.JXPanel;
import org.openide.awt.Mnemonics;

public class newHelp extends JXPanel {

    private JLabel jLabel1;
    private JLabel jLabel12;
    private JLabel jLabel15;
    private JLabel jLabel18;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel6;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;

    /**
     * Creates new form newHelp
     */
    public newHelp(Frame parent, boolean modal) {
        
        // A bundle key that is absent makes getString throw MissingResourceException, and the
        // panel is then not built.
        initComponents();
        
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel6 = new JLabel();
        jLabel9 = new JLabel();
        jLabel12 = new JLabel();
        jLabel15 = new JLabel();
        jLabel18 = new JLabel();

        // pack() in main sizes the frame to this 800x600. BorderLayout gives the heading the top
        // strip and gives the help grid the remaining centre.
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout());

        jPanel1.setMaximumSize(new Dimension(800, 800));
        // This explicit preferred size overrides the 763-wide size the GroupLayout below would
        // compute. BorderLayout.NORTH uses only its height of 100 and stretches the width to fit
        // the panel.
        jPanel1.setPreferredSize(new Dimension(400, 100));

        // The bundle is resolved for the default locale, and this one instance supplies every
        // label below.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        // Mnemonics.setLocalizedText treats an & in the text as a mnemonic marker and removes it
        // from the text that is shown.
        Mnemonics.setLocalizedText(jLabel1, bundle.getString("SmartSign.menuVerifyButton.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Flexible gaps with zero minimum on both sides of jLabel1, in both the horizontal and the
        // vertical groups, split the spare space equally. This keeps the heading centred at any
        // panel size.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 763, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(jLabel1)
                    .addGap(0, 0, Short.MAX_VALUE)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addComponent(jLabel1)
                    .addGap(0, 0, Short.MAX_VALUE)))
        );

        add(jPanel1, BorderLayout.NORTH);

        jPanel2.setLayout(new BorderLayout());

        jPanel3.setLayout(new GridBagLayout());

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        // If /resources/head.png is not on the classpath, getResource returns null and ImageIcon
        // throws, so the panel cannot be built without that image.
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/resources/head.png"))); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // With the default RELATIVE gridx and gridy, this first component lands in cell (0,0),
        // beside the first text line. The EAST anchor and the negative right inset pull the icon
        // toward the text column.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, -40);
        jPanel3.add(jLabel2, gridBagConstraints);
        jLabel2.getAccessibleContext().setAccessibleName(bundle.getString("SmartSign.menuVerifyButton.text")); // NOI18N

        jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
        Mnemonics.setLocalizedText(jLabel3, bundle.getString("HelpPanel.jLabelHelpLine1.text")); // NOI18N
        jLabel3.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel3.setMaximumSize(new Dimension(300, 16));
        // The minimum width of 300 keeps column 1 at least that wide when space is short.
        // GridBagLayout does not use the maximum size.
        jLabel3.setMinimumSize(new Dimension(300, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // The negative left inset narrows the gap between this first line and the icon.
        gridBagConstraints.insets = new Insets(0, -50, 0, 0);
        jPanel3.add(jLabel3, gridBagConstraints);

        jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
        Mnemonics.setLocalizedText(jLabel6, bundle.getString("HelpPanel.jLabelHelpLine2.text")); // NOI18N
        // The tooltip uses the same key as the text of the sixth line.
        jLabel6.setToolTipText(bundle.getString("HelpPanel.jLabelHelpLine6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // Each text line keeps the default CENTER anchor. A shorter line is therefore centred
        // within column 1, whose width is set by the widest line.
        gridBagConstraints.insets = new Insets(0, 0, 0, -50);
        jPanel3.add(jLabel6, gridBagConstraints);

        jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
        Mnemonics.setLocalizedText(jLabel9, bundle.getString("HelpPanel.jLabelHelpLine3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        jPanel3.add(jLabel9, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel12, bundle.getString("HelpPanel.jLabelHelpLine4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        jPanel3.add(jLabel12, gridBagConstraints);

        jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
        Mnemonics.setLocalizedText(jLabel15, bundle.getString("HelpPanel.jLabelHelpLine5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        jPanel3.add(jLabel15, gridBagConstraints);

        // Style 1 is Font.BOLD. If Garamond is not installed, the JDK substitutes a default font.
        jLabel18.setFont(new Font("Garamond", 1, 12)); // NOI18N
        jLabel18.setHorizontalAlignment(SwingConstants.LEFT);
        Mnemonics.setLocalizedText(jLabel18, bundle.getString("HelpPanel.jLabelHelpLine6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        jPanel3.add(jLabel18, gridBagConstraints);

        // At NORTH the grid keeps its preferred height at the top instead of being stretched over
        // the whole centre area.
        jPanel2.add(jPanel3, BorderLayout.NORTH);

        add(jPanel2, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        //Set the look and feel to Nimbus
        try{
            // Nimbus is chosen by name. If it is not installed, the loop ends without a change and
            // the current look and feel stays.
            for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()){
                if("Nimbus".equals(info.getName())){
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }catch(ClassNotFoundException ex){
            // Each failure is only logged through java.util.logging, and startup goes on with
            // whatever look and feel is active.
            Logger.getLogger(newHelp.class.getName()).log(Level.SEVERE, null, ex);
        }catch(InstantiationException ex){
            Logger.getLogger(newHelp.class.getName()).log(Level.SEVERE, null, ex);
        }catch(IllegalAccessException ex){
            Logger.getLogger(newHelp.class.getName()).log(Level.SEVERE, null, ex);
        }catch(UnsupportedLookAndFeelException ex){
            Logger.getLogger(newHelp.class.getName()).log(Level.SEVERE, null, ex);
        }

        
        // The Swing components are created and shown on the event dispatch thread, as Swing
        // requires.
        EventQueue.invokeLater(new Runnable(){
            @Override
            public void run(){
                newHelp dialog = new newHelp(new JFrame(), true);


                JFrame frame = new JFrame();
                frame.add(dialog);
                // pack sizes the frame to the panel's preferred 800x600 plus the window
                // decorations before show makes it visible.
                frame.pack();
                frame.show();

                
            }
        });
    }

    
}
