/*
 * Runs a standalone test frame that shows two yes/no questions at startup and asks for
 * confirmation before it closes. main builds the frame and calls go, which sizes and shows it,
 * attaches a window adapter and then opens each question as a modal option dialog in turn. The
 * adapter routes the close request to showExitConfirmation. That method disposes the frame only on
 * Yes, and the resulting windowClosed event ends the JVM when Config allows exiting after close.
 */
package pl.pelritec.pcja;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import pl.pelritec.plaf.PelritecBordersWrapper;

public class SmartSign2 extends javax.swing.JFrame  implements WindowListener {

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args){
		SmartSign2 smartSign2 = new SmartSign2();
		smartSign2.go();
		
		
	}
	
	private void go(){
		// Closing does nothing by itself. The frame is disposed only when the user answers Yes in
		// showExitConfirmation.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// pack below takes this 400x300 size as the frame's size.
		setPreferredSize(new Dimension(400,300));
		setLocation(100,400);;
		pack();
		setVisible(true);
		
		// Added after setVisible; windowClosed is forwarded to this frame's own windowClosed so
		// the exit rule lives in one method.
		addWindowListener(new WindowAdapter() { 
		    public void windowClosing(WindowEvent e) {
		    	showExitConfirmation();
		    }
		    public void windowClosed(WindowEvent e) {
		    	SmartSign2.this.windowClosed(e);
		    }
		});
		
		
		JEditorPane ep = new JEditorPane("text/html","Wprowadzili\u015bmy mo\u017cliwo\u015b\u0107 korzystania z darmowego kwalifikowanego znacznika czasu dla posiadaczy certyfikat\u00f3w Certum.<br>Potwierdza on dat\u0119 uwierzytelnienia dokumentu i pozwala zabezpieczy\u0107 go przed sfa\u0142szowaniem i antydatowaniem.<br>Czy chcesz u\u017cywa\u0107 darmowego kwalifikowanego znacznika czasu?<br>");
		ep.setBorder(PelritecBordersWrapper.getInstance().getLineBorder());
	
		ep.setEditable(false);
					    
		// Built directly instead of through showConfirmDialog so its button panel can be reached
		// and resized before the dialog is created.
		JOptionPane jOptionPane = new JOptionPane(ep, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		
		// Assumes the look-and-feel puts the message area at index 0 and the button panel at index
		// 1; another layout throws ClassCastException or ArrayIndexOutOfBoundsException.
		JPanel buttonPanel = (JPanel) jOptionPane
				.getComponent(1);
		
		// With YES_NO_OPTION the first button is Yes, which is made 100x50.
		JButton buttonOk = (JButton) buttonPanel.getComponent(0);
		buttonOk.setPreferredSize(new Dimension(100, 50));
		
		JDialog dialog = jOptionPane.createDialog(this, "proCertum SmartSign");
		dialog.setVisible(true);
		dialog.dispose();
		Object value = jOptionPane.getValue();
		// A pressed button yields an Integer. Closing the dialog leaves null or an uninitialized
		// marker, and both map to CLOSED_OPTION.
		int ans = value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
		
		
		
		
		JEditorPane ep2 = new JEditorPane("text/html","<html><font face=\"Myriad Pro, Tahoma\" color=\"#585858\">Oprogramowanie proCertum SmartSign od wersji 7.0 sugeruje u\u017cytkownikowi<br/> domy\u015blne w\u0142\u0105czenie generowania podpisu PAdES z symbolem graficznym dla plik\u00f3w PDF.<br/><br/>W celu automatycznego skonfigurowania aplikacji proCertum SmartSign wybierz TAK.</font></html>");
		ep2.setEditable(false);
		
		// The second answer replaces the first in ans.
		ans = JOptionPane.showConfirmDialog(this, ep2, "Uwaga!", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
		
		
		
	}
	/**
	 * The text and checkbox are stacked as one message. A null value, which closing the dialog
	 * window gives, keeps the frame open. Yes disposes the frame and so triggers windowClosed.
	 */
	private void showExitConfirmation(){
		
		  JOptionPane optionPane = new JOptionPane();
		    JCheckBox checkBox = new JCheckBox("blabla");
		    Object[] msg = { "Czy chcesz wyjsc?", checkBox };
		    optionPane.setMessage(msg);
		    optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
		    optionPane.setOptionType(JOptionPane.YES_NO_OPTION);
		    JDialog dialog = optionPane.createDialog(this,"Pytanie");
		    dialog.setVisible(true);

		    Object value = optionPane.getValue();
		    if (value != null) {
		      int i = ((Integer) value).intValue();
		      if (i == JOptionPane.YES_OPTION) {
		    	  dispose();
		      }
		    }
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
		
	}

	/**
	 * Shows the same dialog with the same outcome as showExitConfirmation.
	 */
	@Override
	public void windowClosing(WindowEvent arg0) {
		 JOptionPane optionPane = new JOptionPane();
		    JCheckBox checkBox = new JCheckBox("blabla");
		    Object[] msg = { "Czy chcesz wyjsc?", checkBox };
		    optionPane.setMessage(msg);
		    optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
		    optionPane.setOptionType(JOptionPane.YES_NO_OPTION);
		    JDialog dialog = optionPane.createDialog(this,"Pytanie");
		    dialog.setVisible(true);

		    Object value = optionPane.getValue();
		    if (value != null) {
		      int i = ((Integer) value).intValue();
		      if (i == JOptionPane.YES_OPTION) {
		    	  dispose();
		      }
		    }
		
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
		// With the flag at its default of true, closing the frame ends the JVM with status 0;
		// otherwise the process keeps running.
		if(Config.isSystemExitAfterCloseEnabled()){
			System.exit(0);
		}		
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
		
	}

    
}
