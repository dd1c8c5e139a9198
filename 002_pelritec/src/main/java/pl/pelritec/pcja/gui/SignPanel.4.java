package pl.pelritec.pcja.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;
import pl.pelritec.swingx.renderer.FileLabelProvider;

public class SignPanel extends JXPanel implements Saveable, TimingTarget {

	/**
	 * Logger
	 */
	private final static Logger log = LogManager.getLogger(SignPanel.class);
	
	private final Dialogs dlgs;
	private JXTable filesTable;
	private SignatureTree signatureTree;


	/**
	 * Metoda inicjalizuje tabelę plików
	 *
	 */
	private void initTable() {
		//ustawienie koloru tła zaznaczenia
		filesTable.setSelectionBackground( PelritecLookAndFeel.getTheme().getTransparent() );
		
		//podpięcie niestandardowego renderera
		final TableCellRenderer fileLabelRenderer = new DefaultTableRenderer(new FileLabelProvider());
		// Each cell's border is chosen by a chain of independent ifs, so the last match wins. The
		// order is not-verified-signed, processing, signed OK, status 1, then selection, so a
		// selected row always shows the selection outline whatever its state. Column 0 gets the
		// left piece, column 1 the right piece, and any higher column the center piece, so the
		// pieces join into one rounded outline per row.
		filesTable.setDefaultRenderer(Object.class,
				new DefaultTableCellRenderer(){
					/* Renderer cell label */
					TableCellRenderer renderer = fileLabelRenderer;
					//kolory
					// #68CDFC
					Color selectBorder = new Color(104,205,252);
					// #69C87F
					Color signedBorder = new Color(105,200,127);
					// #E37171
					Color notSignedBorder = new Color(227,113,113);
					// #FF9933
					Color processingBorder = new Color(255,153,51);
					// #8FAFCE
					Color skippedBorder = new Color(143,175,206);
					//obramowanie
					 Border borderPadding = new EmptyBorder( 3,10,3,10 );

					/*
					 * Ramki dla zaznaczonego wiersza dla :
					 * pierwszego komórki,
					 * ostatniej komórki,
					 * środkowych komórek.
					 */
					 private Border cellLeft = new LineBorder(selectBorder, 1) {
							// The round rect is drawn width+1 wide, so its right end falls outside
							// the cell and is clipped. Only the rounded left end and the top and
							// bottom lines stay visible. The second, inset rect with a smaller arc
							// doubles the line to 2 pixels.
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width,height-3,3,3);
							}
						};
											 				 
					// Starting at x=-2 pushes the rounded left end out of the cell, so only the
					// rounded right end shows. This matches the left piece drawn in column 0.
					private Border cellRight = new MatteBorder( 1,0,1,1,selectBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					// The MatteBorder insets here are top=1, bottom=1, left=0, right=0. Each edge
					// is filled twice, one pixel apart, so the straight lines are 2 pixels thick
					// like the doubled round rects on the end cells.
					private Border cellCenter = new MatteBorder( 1,0,1,0,selectBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};
	
					 // The status borders reuse the three selection shapes in their own colour.
					 // Only the inner rect of the left piece is one pixel narrower here (width-1).
					 private Border signedCellLeft = new LineBorder(signedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};
											 				 
					private Border signedCellRight = new MatteBorder( 1,0,1,1,signedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					private Border signedCellCenter = new MatteBorder( 1,0,1,0,signedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};
				
					private Border notSignedCellLeft = new LineBorder(notSignedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};
											 				 
					private Border notSignedCellRight = new MatteBorder( 1,0,1,1,notSignedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					private Border notSignedCellCenter = new MatteBorder( 1,0,1,0,notSignedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};

				private Border processingCellLeft = new LineBorder(processingBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};

					private Border processingCellRight = new MatteBorder( 1,0,1,1,processingBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};

					private Border processingCellCenter = new MatteBorder( 1,0,1,0,processingBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};


					private Border skippedCellLeft = new LineBorder(skippedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};

					private Border skippedCellRight = new MatteBorder( 1,0,1,1,skippedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};

					private Border skippedCellCenter = new MatteBorder( 1,0,1,0,skippedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};


				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					// The delegate provider builds the label content; this wrapper only adds the
					// font fallback and the border. The cast below requires the delegate to return
					// a JComponent.
					Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					
					/*
				     * Applies the dialog font fallback to the label
				     * when its text needs it
				     */
					JComponent jc = (JComponent)c;
				     if (jc instanceof JLabel) {
				    	 JLabel label = (JLabel)jc;
				    	 FontFallbackHelper.applyDialogFallbackIfNeeded(label, label.getText());
				     }
				     
						SignTableModel tm = (SignTableModel) filesTable.getModel();
						// Map the view row to the model row, since the view order can differ from
						// the model order.
						FileToSign fileToSign = tm.getFile(filesTable.convertRowIndexToModel(row));
						FileToSign file = tm.getFile(filesTable.convertRowIndexToModel(row));
					
	/* obramowanie dla Podpisanych bez weryficacji (sama niepoprawna)*/
					if(fileToSign.isSigned() && !fileToSign.isOk()) {
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellCenter, borderPadding));			
						}
					} 

	/* obramowanie dla Podpisywanych bez weryficacji */				
					if (((FileToProcess) file).isProcessing()) {
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellLeft, borderPadding));
							
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellRight, borderPadding));
							((JLabel) c).setIcon(new ImageIcon(getClass().getResource("/resources/processingIcon.png")));
							((JLabel) c).setText("W trakcie podpisywania...");
							
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellCenter, borderPadding));
						}
					} 
	/* obramowanie dla Podpisanych poprawnie */				
					if(fileToSign.isSigned() && fileToSign.isOk()) {
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellCenter, borderPadding));			
						}
					} 
	/* obramowanie dla Pominiętych (status 1) */				
					if (fileToSign.getStatusNr() == 1) { 
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellCenter, borderPadding));			
						}
					} 

	/* nalożenie obramowania dla zaznaczonego wiersza*/

					if (isSelected)	{
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(cellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(cellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(cellCenter, borderPadding));			
						}
					}

					return c;
				}
				
		});
			
		
		
		filesTable.getColumnModel().getColumn(0).setPreferredWidth(240);
		filesTable.getColumnModel().getColumn(1).setPreferredWidth(120);
		
		// Only when the active look and feel's name contains "Pelritec" is the themed selection
		// background applied here.
		if (UIManager.getLookAndFeel().toString().contains("Pelritec") ) {
			filesTable.setSelectionBackground( PelritecLookAndFeel.getTheme().getTransparent() );
		}
		
		

		//usunięcie nagłówka tabeli
		filesTable.setTableHeader(null);
		filesTable.getSelectionModel().addListSelectionListener(selectionListener);
	    
		filesTable.addMouseListener( new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	            JTable target = (JTable)e.getSource();
	            int column = target.getSelectedColumn();
	            // Uses the selected column, not the clicked one. A double click removes the
	            // selected files only while column 0 is selected.
	            if( column == 0 && e.getClickCount() == 2)
	            removeFilesMouseActionPerformed(e);
	            
	        	}
			} );	
		
		filesTable.addMouseMotionListener( new MouseMotionListener() {

				    @Override
				    public void mouseDragged( final MouseEvent mouseEvent )
				    {
				        // empty
				    }

				    @Override
				    public void mouseMoved( final MouseEvent mouseEvent )
				    {
				        final Point mousePosition = mouseEvent.getPoint();
				        final Cursor cursor = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
				        final Cursor cursor2 =Cursor.getDefaultCursor();
				        // rowAtPoint returns -1 below the last row. The hand cursor therefore
				        // appears only over an existing row, within the first 30 pixels of column
				        // 0, and the default cursor is restored everywhere else.
				        if (filesTable.rowAtPoint( mousePosition ) > -1 && filesTable.columnAtPoint( mousePosition ) == 0 && mouseEvent.getPoint().getX() < 30) {
			        filesTable.setCursor( cursor );
				    }
				    else {
		            filesTable.setCursor( cursor2 );
				    }
                    }
		});
	
	}
	
	
	
	private void showSignatureMouseActionPerformed(MouseEvent evt) {
		SmartSign.runTask(new Task() {
			@Override
			public void run() {
    			
    			FileToSign file = getSelectedFileToSign();
    			if (file != null) {
	    			File signatureFile = file.getSignatureFile();         			
	    			
	    			if (signatureFile == null)
	    				return;
	    			
	    			log.info("Pokazywanie szczegółów podpisu z pliku: " + signatureFile.getAbsolutePath());
	    			
	    			try {
		    			// For PDF files the signature bytes are extracted from the document for
		    			// the chosen signature id. Other formats pass the signature file path
		    			// straight to the dialog.
		    			if (file.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {
		    				// Prefer the signatures selected in the tree, and fall back to all
		    				// signatures when none is selected. Only the first one is previewed;
		    				// when the list is empty nothing is shown.
		    				List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
	    	    			if (signatures.isEmpty()) {
	    	    				signatures = signatureTree.getSignatures();
	    	    			}
	    	    			if (!signatures.isEmpty()) {
		    	    			SignatureInfo signatureInfo = signatures.get(0);
		    	    			String signatureId = signatureInfo.getId();
		    	    			InputStream pdfStream = null;
								try {
									pdfStream = openFast(signatureFile);
									byte[] signature = PDFUtil.getSignature(pdfStream, signatureId);
		    	    				dlgs.changeSigTypePades(true);
		    	    				dlgs.showPreviewSignatureDialog(new ByteArrayInputStream(signature));
								} finally {
									// Runs even when extraction or the dialog fails, so the PDF
									// stream is always released.
									IOUtils.closeQuietly(pdfStream);
								}
	    	    			} 
		    			} else {
		    				dlgs.showPreviewSignatureDialog(signatureFile.getAbsolutePath());
		    			}
	    			} catch (Exception ex) {
	    				log.error("Błąd podczas pokazywania szczegółów podpisu", ex);
	    				dlgs.showErrorDialog(ex);
	    			}
    				
    			}
			}
		});
	}
	

	private void removeFilesMouseActionPerformed(MouseEvent evt) {
		SmartSign.runTask(new Task() {
			@Override
			public void run() {
				if ( filesTable.getRowCount() > 0 )
				{	
					//zapamietanie zaznaczonego wiersza
					int viewSelectedRow = filesTable.getSelectedRows()[0];
					
					SignTableModel tm = (SignTableModel) filesTable.getModel();
					
					// Removal works on model indices, so the selected view rows are converted
					// first.
					int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable
							.getSelectedRows());
					
					log.info("Usuwanie wybranych plików: " + selectedRows.length);
					
					tm.removeRows(selectedRows);
					
					filesTable.updateUI();
					
					fillFileInfos();
					
					if ( filesTable.getRowCount() > 0 )
					{	//jesli poprzednio zaznaczony wiersz w tabeli jest wyżej niż ilośc aktualnych wierszy w tabeli 
						//to zaznaczany zostanie ostatni w tabeli
						if ( viewSelectedRow > filesTable.getRowCount()-1 ) {						
							// Example: with 5 rows and row 4 selected, removing it leaves 4 rows,
							// so the selection moves to row 3, the new last row.
							viewSelectedRow = filesTable.getRowCount()-1;
						}
						//zaznaczenie poprzednio wybranego wiersza				
						filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
					}

					// The summary counters are refreshed from the model only after the rows are
					// gone, so they reflect the remaining files.
					setFileListAll(tm.getStatusForAllAfterAction());
					setSignedAll(tm.getStatusForSignedAfterAction());
					setFailedAll(tm.getStatusForNotSignedAfterAction());
					fillFilesStatusInfoForAll();
										
					requestFocusOnFilesTable();
					
				} 
			}
		});
	}
	
	
}
