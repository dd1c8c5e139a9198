/*
 * Swing panel that takes a signed file as a stream and works out whether it is XAdES XML, an ASiC
 * container, a bare time-stamp token or a CMS (ETSI) signature. It then shows the file's
 * signatures, counter-signatures and attributes in tabs. The constructor buffers the whole input,
 * tries the detectors in a fixed order, and lets the matching parse method fill the shared fields
 * (signatures, xmlDocument or signedDataStream, timeStampToken). The widgets are built by
 * initComponents and wired by buildSignatureTree only if at least one signature was found.
 * Selecting a signature in the tree loads an XAdESSignature or a CMS SignerInfo into panel fields,
 * and the inner table models read those fields, so the load must come before the models are
 * created. Buttons open the signer certificate, nested time-stamps or certificate lists, save the
 * signed content, or check integrity against the signed data.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.utils.ASN1InputStream;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.UniETSIUtils;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;

/**
 * Holds one parsed file for its whole lifetime. The raw bytes stay in dataStream and are rewound
 * with reset() before each parse, save or validation. The last tree selection is mirrored in
 * selectedSignature, signerInfo or xadesSignature.
 */
public class SignaturePanel extends JPanel {

    /**
     * Format chosen by the constructor. Every later branch switches on it: which parser fills the
     * tables, which save path runs and which validation path runs. It stays UNKNOWN when the input
     * was null or no detector matched.
     */
    private enum SignatureFormat { UNKNOWN, ETSI, XADES, ASIC, TIMESTAMP };
    private SignatureFormat format = SignatureFormat.UNKNOWN;

    /**
     * Signature list produced by the matching parser; counter-signatures hang beneath its entries
     * via getCounterSignatures. It remains null when parsing failed, which makes the constructor
     * show the no-data label instead of the tabs.
     */
    private List<SignatureInfo> signatures;
    private SignatureTree signatureTree = null;
    private final  ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * Certificate of the signature last selected in the tree, handed to the info and
     * unsigned-attribute table models when they are rebuilt.
     */
    private X509Certificate signerCertificate;
    private SignatureInfo selectedSignature = null;
    /**
     * Flattened list of counter-signatures at every depth, filled once by
     * collectAllCounterSignatures and read only for the count printed on the summary tab.
     */
    private final List<SignatureInfo> counterSignatures = new ArrayList<>();
    private final UniXAdES xadesApi = UniXAdESFactory.getInstance();
    private final UniASiC asicApi = UniASiCFactory.getInstance();
    private final UniETSI etsiApi = UniETSIFactory.getInstance();
    /**
     * Whole input copied into memory so each detector, parser and validator can rewind it.
     * ByteArrayInputStream keeps its mark at offset 0 unless mark() is called, so reset() returns
     * to the first byte.
     */
    private ByteArrayInputStream dataStream;
    /**
     * CMS signer of the current selection; a selected counter-signature is converted into a
     * SignerInfo first. The CAdES table models and showTimestamp read it.
     */
    private SignerInfo signerInfo = null;
    /**
     * Set only for the TIMESTAMP format; it feeds the time-stamp tab and the integrity check for
     * that format.
     */
    private TimeStampToken timeStampToken = null;
    /**
     * DOM of the XAdES document, or for ASiC of the signature file taken out of the container. It
     * is used to find Signature and SignatureValue elements by Id and to extract embedded content
     * on save.
     */
    private Document xmlDocument;
    /**
     * Attribute row most recently selected in any of the three attribute tables; both show buttons
     * act on this shared value.
     */
    private Property selectedProperty;
    /**
     * Parsed CMS structure for ETSI and TIMESTAMP input, searched by numeric signature Id whenever
     * a signature is selected in the tree.
     */
    private SignedDataStream signedDataStream = null;
    /**
     * XML signature unmarshalled for the current XAdES or ASiC selection, read by the table models
     * and by canonizeSignatureValue.
     */
    private XAdESSignature xadesSignature;
    private static final Logger LOG = LogManager.getLogger(SignaturePanel.class);
    /**
     * Parent directory of the last file or folder picked, so the next Save As dialog opens there.
     */
    private String lastDirectory = "";
    /**
     * Embedded (IMPLICIT) or detached (EXPLICIT) CMS layout, determined in buildSignatureTree. It
     * decides whether saving is offered and whether verification must ask for external data.
     */
    private SignatureType signatureType = null;
    /**
     * Initial visibility of the verification-result label and area. It is applied when the widgets
     * are created and changed later through setSignAndCertInfoTextAreaVisible.
     */
    private boolean signAndCertInfoVisible = false;


    /**
     * A null stream skips detection, so the format stays UNKNOWN and the no-data label is shown.
     * Otherwise the input is read to its end and kept in memory while the panel exists.
     */
    public SignaturePanel(final InputStream in) throws IOException {
	    if(in != null) {
            dataStream = new ByteArrayInputStream(IOUtils.toByteArray(in));

            // Detectors run in the order XAdES, ASiC, time-stamp, ETSI, and each later one is
            // guarded by the format still being UNKNOWN, so the first match wins even if a later
            // detector would accept the bytes too. If the matching parser fails, the format stays
            // set while signatures remains null.
            if(SignatureUtils.isXAdESSignature(dataStream)) {
                format = SignatureFormat.XADES;
                parseXAdES(); // parsuje plik xml i pobiera podpisy
            }

            // The detector and parser above have consumed the buffer; rewinding lets the next
            // detector start from the first byte again.
            dataStream.reset();

            if(format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isASiCSignature(dataStream)) {
                format = SignatureFormat.ASIC;
                parseASiC(); // wyodrębnia plik xml i pobiera podpisy
            }

            dataStream.reset();

            if(format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isTimeStampToken(dataStream)) {
                format = SignatureFormat.TIMESTAMP;
                parseTimeStamp(); // pobiera podpisy i znacznik czasu
            }

            dataStream.reset();

            if(format.equals(SignatureFormat.UNKNOWN) && SignatureUtils.isETSISignature(dataStream)) {
                format = SignatureFormat.ETSI;
                parseETSI(); // pobiera podpisy i strukturę SignedData
            }
        }

		// Counter-signatures must be collected before initComponents, which prints their count.
		// The widgets must exist before buildSignatureTree attaches the tree and listeners to
		// them.
		if(signatures != null && signatures.size() > 0) {
            collectAllCounterSignatures();
			initComponents();
			buildSignatureTree();
		} else {
			add(new JLabel(messages.getString("noDataToShow")), BorderLayout.CENTER);
		}

        // The time-stamp tab is built for every format and removed here unless the input is a bare
        // time-stamp token. mainTabbedPane is null when initComponents did not run, hence the
        // check.
        if(!format.equals(SignatureFormat.TIMESTAMP)) {
            if(mainTabbedPane != null) {
                mainTabbedPane.remove(timestampTab);
            }
        }
	}


	/**
	 * A time-stamp token is itself a CMS SignedData, so parseETSI supplies its signer list and
	 * SignedDataStream first. Any failure is logged at debug level, and whatever fields parseETSI
	 * managed to set are kept.
	 */
	private void parseTimeStamp() {
        try {
            parseETSI();
            dataStream.reset();
            // After the CMS pass, the same complete buffer is decoded again as a TimeStampToken
            // for the time-stamp tab and the integrity check.
            timeStampToken = new TimeStampToken(IOUtils.toByteArray(dataStream));
        } catch(Exception ex) {
            LOG.debug("Błąd podczas parsowania znacznika czasu", ex);
        }
	}

    /**
     * Parses the buffered bytes as XML and extracts the signature list from the document. On any
     * exception it logs at debug level and returns false, leaving signatures unset.
     */
    private boolean parseXAdES() {
        try {
            dataStream.reset();
            xmlDocument = DOMUtils.parse(dataStream);
            signatures = UniXAdESUtils.getSignatures(xmlDocument);

            return true;
        } catch(Exception ex) {
            LOG.debug("Błąd podczas parsowania podpisu XAdES", ex);
        }

        return false;
    }

	/**
	 * Takes the XAdES signature bytes out of the container and parses them like a standalone XAdES
	 * file, so ASiC reuses the XAdES tables, selection and property code.
	 */
	private boolean parseASiC() {
		try {
			dataStream.reset();
			// Kept inside the try block, so a container without an extractable signature only logs
			// the error and leaves signatures null.
			byte[] xadesSignature = UniASiCFactory.getInstance().getXAdESSignature(dataStream);
			xmlDocument = DOMUtils.parse(new ByteArrayInputStream(xadesSignature));
			signatures = UniXAdESUtils.getSignatures(xmlDocument);

            return true;
		} catch(Exception ex) {
			LOG.debug("Błąd podczas parsowania podpisu ASiC", ex);
		}

        return false;
	}

    /**
     * Reads the buffer twice. The first pass goes through the ETSI API for the displayable
     * signature list; the second builds a streaming SignedDataStream, which is kept for looking up
     * SignerInfo objects by Id later.
     */
    private boolean parseETSI() {
        try {
            dataStream.reset();

            signatures = etsiApi.getSignatures(dataStream);

            dataStream.reset();

            signedDataStream = new SignedDataStream(new ASN1InputStream(dataStream));

            // dla podpisu odłączonego
            if(SignedDataStream.EXPLICIT == signedDataStream.getMode()) {
                // In EXPLICIT mode the signed content is detached and absent from the file, so an
                // empty stream is supplied in its place before reading on.
                signedDataStream.setInputStream(new ByteArrayInputStream(new byte[0]));
            }

            // The streaming SignedData parser makes its signer information available only after
            // its content stream has been read to the end; the content bytes themselves are
            // discarded here.
            IOUtils.copy(signedDataStream.getInputStream(), new NullOutputStream());

            return true;
        } catch(Exception ex) {
            LOG.debug("Błąd podczas parsowania podpisu ETSI", ex);
        }

        return false;
    }

	// buduje strukturę drzewa podpisów i kontrasygnat
	private void buildSignatureTree() {
		// Reached only from the constructor, after signatures is known to be non-empty.
		if(signatures != null) {
			// The callback receives the tree's current selection. A new signature is loaded only
			// when exactly one node is selected; a multi-node selection clears selectedSignature
			// but leaves the tables showing the previous signature.
			signatureTree = new SignatureTree(signatures, new SignatureTree.SignatureSelectionCallback() {
                public void handle(final List<SignatureInfo> selectedSignatures) {
                    SignatureInfo selection = null;

                    if(selectedSignatures.size() == 1) { // w przypadku zaznaczenia tylko jednego podpisu to jego wybieramy
                        selection = selectedSignatures.get(0);
                    }

                    // nie mamy nowego wyboru więc do widzenia
                    if(selectedSignature != null && selectedSignature.equals(selection)) {
                        // Re-selecting the signature already on display does nothing, so the XML
                        // is not unmarshalled again and the tables keep their row selection.
                        return;
                    }

                    // Stored even when null, so that after a multi-selection the same single
                    // signature can be picked again and is then reloaded rather than ignored.
                    selectedSignature = selection;

                    if(selectedSignature == null) {
                        return;
                    }

                    // The certificate comes from SignatureInfo before any format-specific loading,
                    // so the info and unsigned tables receive it whichever branch runs below.
                    signerCertificate = selectedSignature.getCertificate();
                    String sigId = selectedSignature.getId();

                    // XAdES and ASiC resolve the selection to a DOM Signature element and
                    // unmarshal it. ETSI and TIMESTAMP resolve it to a CMS SignerInfo inside the
                    // parsed SignedDataStream.
                    if((format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) && xmlDocument != null) {
                        Element signatureElement = null;

                        if(sigId != null) {
                            // The Id is searched from the document root, and the first element of
                            // the returned list is taken as the Signature element to unmarshal.
                            signatureElement = (Element) DOMUtil.getElement(xmlDocument.getDocumentElement(), null, null, sigId).get(0);
                        } else {
                            if(selectedSignatures.size() == 1) { // pojedynczy element Signature bez atrybutu Id
                                // Without an Id, the Signature element is looked up as a child of
                                // the document root in the XML-DSig namespace.
                                signatureElement = DOMUtil.getChildElement(xmlDocument.getDocumentElement(), XMLSignature.XMLNS, "Signature");
                            } else {
                                LOG.warn("Elementy Signature bez atrybutu Id nie są obsługiwane w przypadku plików z kilkoma podpisami równoważnymi");
                            }
                        }

                        if(signatureElement != null) {
                            // Unmarshalling through XSecProvider is what yields an XAdESSignature
                            // for the cast below. On MarshalException the failure is logged and
                            // the tables are emptied.
                            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement);

                            try {
                                XMLSignatureFactory xsigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
                                xadesSignature = (XAdESSignature) xsigFactory.unmarshalXMLSignature(validateContext);
                            } catch (MarshalException ex) {
                                LOG.error("Błąd parsowania podpisu XAdES", ex);
                                // Clearing the selection lets a later click on the same node retry
                                // the load instead of being treated as unchanged.
                                selectedSignature = null;
                                mainTable.setModel(new DefaultTableModel());
                                signedTable.setModel(new DefaultTableModel());
                                unsignedTable.setModel(new DefaultTableModel());
                                mainValueArea.setText("");
                                signedValueArea.setText("");
                                unsignedValueArea.setText("");
                                showSignedButton.setEnabled(false);
                                showUnsignedButton.setEnabled(false);
                                return;
                            }
                        }
                    } else if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                        // For CMS formats the Id is a decimal string; for example "2" becomes 2.
                        // searchForSignById then returns either a top-level SignerInfo or a
                        // CounterSignature from the parsed structure.
                        Object foundSig = UniETSIUtils.searchForSignById(signedDataStream, Integer.parseInt(sigId));

                        if(foundSig instanceof SignerInfo) {
                            signerInfo = (SignerInfo) foundSig;
                        } else if(foundSig instanceof CounterSignature) {
                            CounterSignature counterSignature = (CounterSignature) foundSig;
                            try {
                                // A counter-signature is re-encoded and decoded as a SignerInfo,
                                // so the CAdES property parsers and showTimestamp handle both
                                // kinds through one type. An encoding error is only logged.
                                signerInfo = new SignerInfo(counterSignature.toASN1Object());
                            } catch(CodingException ex) {
                                LOG.error("Błąd metody toASN1Object dla wybranej kontrasygnaty", ex);
                            }
                        }
                    }

                    // Fresh models are built on every change. Their constructors read
                    // xadesSignature or signerInfo from the panel, which is why they come after
                    // the loading above.
                    mainTable.setModel(new SignatureInfoModel(selectedSignature, signerCertificate));
                    signedTable.setModel(new SignedPropertiesModel(selectedSignature));
                    unsignedTable.setModel(new UnsignedPropertiesModel(selectedSignature, signerCertificate));
                    mainTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                    mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    signedTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                    signedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    unsignedTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                    unsignedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    // The previous row's text no longer belongs to the new models. The value areas
                    // are blanked and the show buttons stay off until a time-stamp or
                    // certificate-values row is chosen.
                    mainValueArea.setText("");
                    signedValueArea.setText("");
                    unsignedValueArea.setText("");
                    viewCertificateButton.setEnabled(true);
                    showSignedButton.setEnabled(false);
                    showUnsignedButton.setEnabled(false);
                }
            });

			// The tree becomes the sole child of signsTreePanel; showCertificate relies on finding
			// it at index 0.
			signsTreePanel.add(signatureTree, BorderLayout.CENTER);
			// All action buttons start disabled. Selecting the first signature below enables the
			// certificate button, and saving is enabled only by the format checks that follow.
			viewCertificateButton.setEnabled(false);
			showSignedButton.setEnabled(false);
            showUnsignedButton.setEnabled(false);
			saveButton.setEnabled(false);

			if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
				try {
					// Saving is offered for XAdES and ASiC when
					// UniXAdESUtils.isEnvelopingWithSingleReference accepts the signature list.
					// This matches saveSignedData, which writes the content out via
					// UniXAdESUtils.getContent. If the check throws, the button stays disabled.
					if(UniXAdESUtils.isEnvelopingWithSingleReference(signatures)) {
						saveButton.setEnabled(true);
					}
				} catch(Exception ex) {
					LOG.error("Błąd podczas sprawdzania typu podpisu", ex);
				}
			} else if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                // getSignatureType reads the buffer, so it is rewound first. IMPLICIT means the
                // content is encapsulated in the CMS, which is the case where saveSignedData can
                // copy it out.
                dataStream.reset();

                try {
                    // The result is kept in signatureType because verifyIntegrity later uses it to
                    // decide whether detached data has to be supplied.
                    signatureType = etsiApi.getSignatureType(dataStream);

					if(signatureType.equals(SignatureType.IMPLICIT)) {
						saveButton.setEnabled(true);
					}
                } catch(Exception ex) {
                    LOG.error("Błąd pobrania typu podpisu", ex);
                }

                if(format.equals(SignatureFormat.TIMESTAMP)) {
                    // The time-stamp table is filled once here, because it depends on the file
                    // rather than on the tree selection.
                    timestampTable.setModel(new TimeStampTokenProperties(timeStampToken));
                    timestampTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
                    timestampTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                }
			}

			// automatyczny wybór pierwszego podpisu
			signatureTree.selectFirstSignature();
		}

        // Shared listener for the three attribute tables. It records the chosen row as
        // selectedProperty and shows its value in that table's value area. It enables the table's
        // show button only for a time-stamp token or certificate values, the two kinds
        // showPropertyValue can open.
        class SignatureValueListener implements ListSelectionListener {

            private final JTable table;
            private final JTextArea valueArea;
            private final JButton button;

            SignatureValueListener(final JTable _table, final JTextArea _valueArea, final JButton _button) {
                table = _table;
                valueArea = _valueArea;
                button = _button;
            }

            /**
             * Registered on both the row and the column selection model, so it fires on column
             * changes too; it reads the selected row each time.
             */
            public void valueChanged(ListSelectionEvent e) {
                int selected = table.getSelectedRow();

                // -1 means no row is selected, for example after the selection has been cleared,
                // and there is nothing to show.
                if(selected == -1) {
                    return;
                }

                // The cast holds because rows exist only once a signature selection installs a
                // PropertyTableModel subclass. The placeholder DefaultTableModel has no rows and
                // so never reaches this line.
                Property property = ((PropertyTableModel) table.getModel()).getPropertyAt(selected);
                selectedProperty = property;

                if(ObjectID.timeStampToken.equals(property.getOid()) || ObjectID.id_aa_ets_certValues.equals(property.getOid())) {
                    if(button != null) {
                        button.setEnabled(true);
                    }

                    if(ObjectID.timeStampToken.equals(property.getOid())) {
                        // A time-stamp token shows its short value passed through
                        // StringUtils.addSpaces with a group size of 2. Certificate values and all
                        // other properties show their extended value.
                        valueArea.setText(StringUtils.addSpaces(property.getPropValue(), 2));
                    } else {
                        valueArea.setText(property.getExtendedPropValue());
                    }
                } else {
                    if(button != null) {
                        button.setEnabled(false);
                    }

                    valueArea.setText(property.getExtendedPropValue());
                }

                // Moves the caret to the start so a long value is displayed from its beginning
                // rather than scrolled to its end.
                valueArea.setCaretPosition(0);
            }
        }

        SignatureValueListener lsnr;

        // The main table has no show button, so null is passed and the listener's button branches
        // are skipped.
        lsnr = new SignatureValueListener(mainTable, mainValueArea, null);
        mainTable.getSelectionModel().addListSelectionListener(lsnr);
        // The column-model listener makes a click in another cell of the already selected row
        // refresh the value area as well.
        mainTable.getColumnModel().getSelectionModel().addListSelectionListener(lsnr);

        lsnr = new SignatureValueListener(signedTable, signedValueArea, showSignedButton);
        signedTable.getSelectionModel().addListSelectionListener(lsnr);
        signedTable.getColumnModel().getSelectionModel().addListSelectionListener(lsnr);

        lsnr = new SignatureValueListener(unsignedTable, unsignedValueArea, showUnsignedButton);
        unsignedTable.getSelectionModel().addListSelectionListener(lsnr);
        unsignedTable.getColumnModel().getSelectionModel().addListSelectionListener(lsnr);

        // Same row-to-value-area behaviour for the time-stamp tab, but without a show button and
        // without updating selectedProperty.
        class TimestampPropertyListener implements ListSelectionListener {

            private final JTable table;
            private final JTextArea valueArea;

            TimestampPropertyListener(final JTable _table, final JTextArea _valueArea) {
                table = _table;
                valueArea = _valueArea;
            }

            public void valueChanged(ListSelectionEvent e) {
                int selected = table.getSelectedRow();

                if(selected == -1) {
                    return;
                }

                Property property = ((PropertyTableModel) table.getModel()).getPropertyAt(selected);
                valueArea.setText(property.getExtendedPropValue().toString());
                valueArea.setCaretPosition(0);
            }
        }

        TimestampPropertyListener tslsnr = new TimestampPropertyListener(timestampTable, timestampValueArea);
        timestampTable.getSelectionModel().addListSelectionListener(tslsnr);
        timestampTable.getColumnModel().getSelectionModel().addListSelectionListener(tslsnr);
	}

	/**
	 * Counts the entries of the signature list as parsed; counter-signatures are counted
	 * separately by countCounterSignatures.
	 */
	private Integer countSignatures() {
		return signatures.size();
	}

	/**
	 * Depth-first walk that appends each level's counter-signatures before descending into them.
	 * Example: signature A countersigned by B, where B is countersigned by C, yields [B, C] and a
	 * count of 2; A itself is not added.
	 */
	private void collectCounterSignatures(SignatureInfo sig) {
		List<SignatureInfo> counterSignatures = sig.getCounterSignatures();
		// The local list shadows the field of the same name, hence the explicit this. on the
		// target list.
		this.counterSignatures.addAll(counterSignatures);

		for(SignatureInfo childSig : counterSignatures) {
			collectCounterSignatures(childSig);
		}
	}

	private Integer countCounterSignatures() {
		return counterSignatures.size();
	}

	/**
	 * Each call appends to the field again, so it runs once, from the constructor, to keep the
	 * counter-signature count correct.
	 */
	private void collectAllCounterSignatures() {
		for(SignatureInfo sig : signatures) {
			collectCounterSignatures(sig);
		}
	}

	/**
	 * Label text for the summary tab. ASiC is a literal rather than a bundle key, and UNKNOWN
	 * yields null.
	 */
	private String getSignatureTypeName() {
		if(format.equals(SignatureFormat.ETSI)) {
			return messages.getString("sigEtsi");
		} else if(format.equals(SignatureFormat.XADES)) {
			return messages.getString("sigXades");
		} else if(format.equals(SignatureFormat.ASIC)) {
			return "ASiC";
		} else if(format.equals(SignatureFormat.TIMESTAMP)) {
			return messages.getString("timestamp");
		}

		return null;
	}

	/**
	 * Replaces the format label set by initComponents; it needs the widgets, which exist only when
	 * at least one signature was found.
	 */
	public void setSigTypePades() {
		signatureTypeValue.setText(messages.getString("sigPades"));
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents() {
        // Builds three tabs. The summary tab holds the format name, the signature and
        // counter-signature counts, and the save button. The signatures tab holds the tree, the
        // certificate and verify buttons, the result area, and the main, signed and unsigned
        // attribute tables, each with a value area. The last is the time-stamp tab. Counts and
        // format name are read here, so counter-signatures must already be collected.
        GridBagConstraints gridBagConstraints;

        mainTabbedPane = new JTabbedPane();
        mainTab = new JPanel();
        saveButton = new JButton();
        dataInfoOuterPanel = new JPanel();
        dataInfoPanel = new JPanel();
        signedDataInfoPanel = new JPanel();
        signInfoLabel = new JLabel();
        separator1 = new JSeparator();
        signatureTypeLabel = new JLabel();
        signatureCountLabel = new JLabel();
        counterCountLabel = new JLabel();
        signatureTypeValue = new JLabel();
        signatureCountValue = new JLabel();
        counterCountValue = new JLabel();
        separator2 = new JSeparator();
        signsTab = new JPanel();
        signsPanel = new JPanel();
        viewCertificateButton = new JButton();
        verifyIntegrityButton = new JButton();
        signsTreePanel = new JPanel();
        signAndCertInfoLabel = new JLabel();
        signAndCertInfoScroll = new JScrollPane();
        signAndCertInfoArea = new JTextArea();
        attributesTabbedPane = new JTabbedPane();
        mainAttributesPanel = new JPanel();
        mainAttributesScroll = new JScrollPane();
        // Each attribute table overrides prepareRenderer to use the cell's full text as its
        // tooltip, so values cut off by the column width stay readable on hover; a null cell
        // clears the tooltip.
        mainTable = new JTable() {

            //Implement table cell tool tips.
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if(c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(rowIndex, vColIndex);
                    if(value != null) {
                        jc.setToolTipText(value.toString());
                    } else {
                        jc.setToolTipText(null);
                    }
                }
                return c;
            }
        };
        mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mainValueScroll = new JScrollPane();
        mainValueArea = new JTextArea();
        mainValueLabel = new JLabel();
        signedAttributesPanel = new JPanel();
        signedAttributesScroll = new JScrollPane();
        signedTable = new JTable() {

            //Implement table cell tool tips.
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if(c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(rowIndex, vColIndex);
                    if(value != null) {
                        jc.setToolTipText(value.toString());
                    } else {
                        jc.setToolTipText(null);
                    }
                }
                return c;
            }
        };
        signedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        signedValueScroll = new JScrollPane();
        signedValueArea = new JTextArea();
        signedValueLabel = new JLabel();
        showSignedButton = new JButton();
        unsignedAttributesPanel = new JPanel();
        unsignedAttributesScroll = new JScrollPane();
        unsignedTable = new JTable() {

            //Implement table cell tool tips.
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if(c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(rowIndex, vColIndex);
                    if(value != null) {
                        jc.setToolTipText(value.toString());
                    } else {
                        jc.setToolTipText(null);
                    }
                }
                return c;
            }
        };
        unsignedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        unsignedValueScroll = new JScrollPane();
        unsignedValueArea = new JTextArea();
        unsignedValueLabel = new JLabel();
        showUnsignedButton = new JButton();
        timestampTab = new JPanel();
        timestampPropertiesScroll = new JScrollPane();
        timestampTable = new JTable() {

            //Implement table cell tool tips.
            public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
                Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if(c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    Object value = getValueAt(rowIndex, vColIndex);
                    if(value != null) {
                        jc.setToolTipText(value.toString());
                    } else {
                        jc.setToolTipText(null);
                    }
                }
                return c;
            }
        };
        timestampTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        timestampValueLabel = new JLabel();
        timestampValueScroll = new JScrollPane();
        timestampValueArea = new JTextArea();

        setName("Form"); // NOI18N
        setLayout(new BorderLayout());

        mainTabbedPane.setName("mainTabbedPane"); // NOI18N

        mainTab.setName("mainTab"); // NOI18N
        mainTab.setLayout(new GridBagLayout());

        // Same bundle as the messages field; several keys here are the Polish captions themselves.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        saveButton.setText(bundle.getString("Zapisz zawartość...")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N
        // The button starts disabled; buildSignatureTree enables it depending on the format and
        // the signature layout.
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveSignedData(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        mainTab.add(saveButton, gridBagConstraints);

        dataInfoOuterPanel.setName("jPanel1"); // NOI18N
        dataInfoOuterPanel.setLayout(new GridBagLayout());

        dataInfoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Informacje o danych podpisanych"))); // NOI18N
        dataInfoPanel.setName("jPanel4"); // NOI18N
        dataInfoPanel.setLayout(new GridBagLayout());

        signedDataInfoPanel.setBackground(new Color(255, 255, 255));
        signedDataInfoPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        signedDataInfoPanel.setName("javaApi_jPanel3"); // NOI18N
        signedDataInfoPanel.setLayout(new GridBagLayout());

        signInfoLabel.setFont(new Font("Tahoma", 1, 11));
        signInfoLabel.setIcon(new ImageIcon("src/pl/pelritec/procertum/resources/images/sig.gif"));
        signInfoLabel.setText(bundle.getString("Informacje o danych podpisanych")); // NOI18N
        signInfoLabel.setName("sigInfoLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 5);
        signedDataInfoPanel.add(signInfoLabel, gridBagConstraints);

        separator1.setName("jSeparator1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 5);
        signedDataInfoPanel.add(separator1, gridBagConstraints);

        signatureTypeLabel.setFont(new Font("Tahoma", 1, 11));
        signatureTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        signatureTypeLabel.setLabelFor(signatureTypeValue);
        signatureTypeLabel.setText(bundle.getString("Format podpisu:")); // NOI18N
        signatureTypeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        signatureTypeLabel.setName("sigTypeLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoPanel.add(signatureTypeLabel, gridBagConstraints);

        signatureCountLabel.setFont(new Font("Tahoma", 1, 11));
        signatureCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
        signatureCountLabel.setText(bundle.getString("Liczba podpisów:")); // NOI18N
        signatureCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        signatureCountLabel.setName("sigCountLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoPanel.add(signatureCountLabel, gridBagConstraints);

        counterCountLabel.setFont(new Font("Tahoma", 1, 11));
        counterCountLabel.setHorizontalAlignment(SwingConstants.LEFT);
        counterCountLabel.setText(bundle.getString("Liczba kontrasygnat:")); // NOI18N
        counterCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        counterCountLabel.setName("sigCountersLabel"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 20, 5, 5);
        signedDataInfoPanel.add(counterCountLabel, gridBagConstraints);

        // Format name, signature count and counter-signature count are fixed at build time from
        // the fields filled by the constructor and are not refreshed afterwards.
        signatureTypeValue.setText(getSignatureTypeName());
        signatureTypeValue.setName("sigTypeVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signedDataInfoPanel.add(signatureTypeValue, gridBagConstraints);

        signatureCountValue.setText(countSignatures().toString());
        signatureCountValue.setName("countVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signedDataInfoPanel.add(signatureCountValue, gridBagConstraints);

        counterCountValue.setText(countCounterSignatures().toString());
        counterCountValue.setName("counterVal"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signedDataInfoPanel.add(counterCountValue, gridBagConstraints);

        separator2.setName("jSeparator2"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        signedDataInfoPanel.add(separator2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        dataInfoPanel.add(signedDataInfoPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        dataInfoOuterPanel.add(dataInfoPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainTab.add(dataInfoOuterPanel, gridBagConstraints);

        mainTabbedPane.addTab(bundle.getString("sigMain"), mainTab); // NOI18N

        signsTab.setName("signsTab"); // NOI18N
        signsTab.setLayout(new GridBagLayout());

        signsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("sigSigns"))); // NOI18N
        signsPanel.setName("jPanel2"); // NOI18N
        signsPanel.setLayout(new GridBagLayout());

        viewCertificateButton.setText(bundle.getString("Wyświetl certyfikat")); // NOI18N
        // Opens the certificate of the node currently selected in the signature tree.
        viewCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showCertificate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signsPanel.add(viewCertificateButton, gridBagConstraints);

        verifyIntegrityButton.setText(bundle.getString("Weryfikuj integralność")); // NOI18N
        verifyIntegrityButton.setName("verifyIntegrityButton"); // NOI18N
        verifyIntegrityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                verifyIntegrity(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        signsPanel.add(verifyIntegrityButton, gridBagConstraints);

        signsTreePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        signsTreePanel.setName("signsTree"); // NOI18N
        signsTreePanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 30;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        signsPanel.add(signsTreePanel, gridBagConstraints);

        signAndCertInfoLabel.setText(bundle.getString("Informacje o podpisie i certyfikacie podpisującego:")); // NOI18N
        signAndCertInfoLabel.setName("jLabel1"); // NOI18N
        // Visibility follows signAndCertInfoVisible, which defaults to false, so the result area
        // stays hidden unless setSignAndCertInfoTextAreaVisible(true) is called.
        signAndCertInfoLabel.setVisible(signAndCertInfoVisible);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signsPanel.add(signAndCertInfoLabel, gridBagConstraints);

        signAndCertInfoScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        signAndCertInfoScroll.setName("jScrollPane3"); // NOI18N
        signAndCertInfoScroll.setVisible(signAndCertInfoVisible);

        signAndCertInfoArea.setEditable(false);
        signAndCertInfoArea.setColumns(20);
        signAndCertInfoArea.setFont(new Font("Arial", 0, 11));
        signAndCertInfoArea.setLineWrap(true);
        signAndCertInfoArea.setRows(2);
        signAndCertInfoArea.setWrapStyleWord(true);
        signAndCertInfoArea.setName("signAndCertInfoTextArea"); // NOI18N
        signAndCertInfoScroll.setViewportView(signAndCertInfoArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 5);
        signsPanel.add(signAndCertInfoScroll, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        signsTab.add(signsPanel, gridBagConstraints);

        attributesTabbedPane.setMinimumSize(new Dimension(200, 187));
        attributesTabbedPane.setName("signatureAttributesTabbedPane"); // NOI18N

        mainAttributesPanel.setName("jPanel5"); // NOI18N
        mainAttributesPanel.setLayout(new GridBagLayout());

        mainAttributesScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        mainAttributesScroll.setName("jScrollPane4"); // NOI18N

        // Placeholder model with the two columns and no rows, shown until a signature is selected;
        // both columns are read-only through the canEdit array.
        mainTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        mainTable.setAlignmentY(10.0F);
        mainTable.setIntercellSpacing(new Dimension(0, 0));
        mainTable.setName("signatureTableMain"); // NOI18N
        mainTable.setShowHorizontalLines(false);
        mainTable.setShowVerticalLines(false);
        mainAttributesScroll.setViewportView(mainTable);
        // The viewport behind the rows is painted in the table background colour, so the empty
        // area below a short table matches the rows.
        mainTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        mainAttributesPanel.add(mainAttributesScroll, gridBagConstraints);

        mainValueScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        mainValueScroll.setName("jScrollPane5"); // NOI18N

        mainValueArea.setEditable(false);
        mainValueArea.setBackground(Color.WHITE);
        mainValueArea.setColumns(20);
        mainValueArea.setFont(new Font("Lucida Console", 0, 12));
        mainValueArea.setLineWrap(true);
        mainValueArea.setWrapStyleWord(true);
        mainValueArea.setName("valMain"); // NOI18N
        mainValueScroll.setViewportView(mainValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        mainAttributesPanel.add(mainValueScroll, gridBagConstraints);

        mainValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        mainValueLabel.setName("jLabel2"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        mainAttributesPanel.add(mainValueLabel, gridBagConstraints);

        attributesTabbedPane.addTab(bundle.getString("sigMain"), mainAttributesPanel); // NOI18N

        signedAttributesPanel.setName("jPanel6"); // NOI18N
        signedAttributesPanel.setLayout(new GridBagLayout());

        signedAttributesScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        signedAttributesScroll.setName("jScrollPane6"); // NOI18N

        signedTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        signedTable.setIntercellSpacing(new Dimension(0, 0));
        signedTable.setName("signedAttributesTable"); // NOI18N
        signedTable.setShowHorizontalLines(false);
        signedTable.setShowVerticalLines(false);
        signedAttributesScroll.setViewportView(signedTable);
        signedTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        signedAttributesPanel.add(signedAttributesScroll, gridBagConstraints);

        signedValueScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        signedValueScroll.setName("jScrollPane7"); // NOI18N

        signedValueArea.setEditable(false);
        signedValueArea.setBackground(Color.WHITE);
        signedValueArea.setColumns(20);
        signedValueArea.setFont(new Font("Lucida Console", 0, 12));
        signedValueArea.setLineWrap(true);
        signedValueArea.setWrapStyleWord(true);
        signedValueArea.setName("signedAttributeValueTextArea"); // NOI18N
        signedValueScroll.setViewportView(signedValueArea);
        signedValueArea.getAccessibleContext().setAccessibleName("");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        signedAttributesPanel.add(signedValueScroll, gridBagConstraints);

        signedValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        signedValueLabel.setName("jLabel3"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        signedAttributesPanel.add(signedValueLabel, gridBagConstraints);

        showSignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showSignedButton.setName("showSignedButton"); // NOI18N
        // Both show buttons end in showPropertyValue, which acts on the shared selectedProperty
        // set by the table listener.
        showSignedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSelectedProperty(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        signedAttributesPanel.add(showSignedButton, gridBagConstraints);

        attributesTabbedPane.addTab(bundle.getString("sigSignedAttr"), signedAttributesPanel); // NOI18N

        unsignedAttributesPanel.setName("jPanel7"); // NOI18N
        unsignedAttributesPanel.setLayout(new GridBagLayout());

        unsignedAttributesScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        unsignedAttributesScroll.setName("jScrollPane8"); // NOI18N

        unsignedTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        unsignedTable.setIntercellSpacing(new Dimension(0, 0));
        unsignedTable.setName("signatureTableUnsigned"); // NOI18N
        unsignedTable.setShowHorizontalLines(false);
        unsignedTable.setShowVerticalLines(false);
        unsignedAttributesScroll.setViewportView(unsignedTable);
        unsignedTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedAttributesScroll, gridBagConstraints);

        unsignedValueScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        unsignedValueScroll.setName("jScrollPane9"); // NOI18N

        unsignedValueArea.setEditable(false);
        unsignedValueArea.setBackground(Color.WHITE);
        unsignedValueArea.setColumns(20);
        unsignedValueArea.setFont(new Font("Lucida Console", 0, 12));
        unsignedValueArea.setLineWrap(true);
        unsignedValueArea.setWrapStyleWord(true);
        unsignedValueArea.setName("valUnsigned"); // NOI18N
        unsignedValueScroll.setViewportView(unsignedValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedValueScroll, gridBagConstraints);

        unsignedValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        unsignedValueLabel.setName("jLabel4"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        unsignedAttributesPanel.add(unsignedValueLabel, gridBagConstraints);

        showUnsignedButton.setText(bundle.getString("Pokaż")); // NOI18N
        showUnsignedButton.setName("showUnsignedButton"); // NOI18N
        showUnsignedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showPropertyValue(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        unsignedAttributesPanel.add(showUnsignedButton, gridBagConstraints);

        attributesTabbedPane.addTab(bundle.getString("sigUnsignedAttr"), unsignedAttributesPanel); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 2.0;
        gridBagConstraints.insets = new Insets(5, 5, 10, 5);
        signsTab.add(attributesTabbedPane, gridBagConstraints);

        mainTabbedPane.addTab(bundle.getString("sigSigns"), signsTab); // NOI18N

        timestampTab.setName("tstTab"); // NOI18N
        timestampTab.setLayout(new GridBagLayout());

        timestampPropertiesScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        timestampPropertiesScroll.setName("jScrollPane10"); // NOI18N

        timestampTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Pole", "Wartość"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        timestampTable.setIntercellSpacing(new Dimension(0, 1));
        timestampTable.setName("timestampPropertiesTable"); // NOI18N
        timestampTable.setShowHorizontalLines(false);
        timestampTable.setShowVerticalLines(false);
        timestampPropertiesScroll.setViewportView(timestampTable);
        timestampTable.getParent().setBackground(UIManager.getDefaults().getColor("Table.background"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.6;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        timestampTab.add(timestampPropertiesScroll, gridBagConstraints);

        timestampValueLabel.setText(bundle.getString("Wartość:")); // NOI18N
        timestampValueLabel.setName("jLabel5"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        timestampTab.add(timestampValueLabel, gridBagConstraints);

        timestampValueScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        timestampValueScroll.setName("jScrollPane11"); // NOI18N

        timestampValueArea.setBackground(Color.WHITE);
        timestampValueArea.setColumns(20);
        timestampValueArea.setEditable(false);
        timestampValueArea.setFont(new Font("Lucida Console", 0, 12));
        timestampValueArea.setLineWrap(true);
        timestampValueArea.setRows(5);
        timestampValueArea.setWrapStyleWord(true);
        timestampValueArea.setName("timestampPropertyValueTextArea"); // NOI18N
        timestampValueScroll.setViewportView(timestampValueArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.4;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        timestampTab.add(timestampValueScroll, gridBagConstraints);

        // Added last; the constructor removes this tab again for every format other than
        // TIMESTAMP.
        mainTabbedPane.addTab(bundle.getString("Znacznik czasu"), timestampTab); // NOI18N

        add(mainTabbedPane, BorderLayout.CENTER);
    }

    private void showSelectedProperty(ActionEvent evt)
    {
        showPropertyValue(evt);
    }

    /**
     * Dispatches on the selected attribute's OID. A time-stamp token opens a nested signature
     * dialog, certificate values open a certificate list, and any other OID does nothing. The
     * buttons that lead here are enabled only for those two OIDs.
     */
    private void showPropertyValue(ActionEvent evt) {
        iaik.asn1.ObjectID oid = selectedProperty.getOid();

        if(ObjectID.timeStampToken.equals(oid)) {
            showTimestamp(selectedProperty);
        } else if(ObjectID.id_aa_ets_certValues.equals(oid)) {
            showCertificateValues(selectedProperty);
        }
    }

    /**
     * Converts the attribute's certificate list to CertificateEntry items and shows them in a
     * modal selection dialog. The expired and qualified filters are switched off so that they do
     * not hide certificates from the attribute. Errors are logged, and no dialog appears.
     */
    private void showCertificateValues(Property property) {
        try {
            // The owner is the panel's top-level window: a JDialog or JFrame when the panel sits
            // in one, otherwise the dialog is created without an owner.
            Component component = SwingUtilities.getRoot(this);
            Collection<pl.pelritec.procertum.pkcs11.CertificateEntry> certificates = CertificateUtils.convert((List)property.getValue());

            CertificateSelectionDialog dialog;
            if(component instanceof JDialog) {
                dialog = new CertificateSelectionDialog((JDialog)component, true, certificates);
            } else if(component instanceof JFrame) {
                dialog = new CertificateSelectionDialog((JFrame)component, true, certificates);
            } else {
                dialog = new CertificateSelectionDialog((JFrame)null, true, certificates);
            }

            dialog.setFilterExpiredCertificatesSelected(false);
            dialog.setFilterQualifiedCertificatesSelected( false );
            dialog.setTitle(messages.getString("certificateValues"));
            dialog.setModal(true);
            dialog.setLocation( JFCUtils.getCascadeLocation(this, 50, 50));
            dialog.setVisible(true);
        } catch(Exception ex) {
            LOG.error("Błąd podczas wizualizacji listy certyfikatów", ex);
        }
    }

    private void showTimestamp(Property property) {
        try {
            // The attribute's raw bytes hold the embedded time-stamp token, which the nested
            // SignatureDialog receives as its input stream.
            byte[] timestamp = property.getByteValue();
            SignatureDialog dialog;
            Component c = SwingUtilities.getRoot(this);

            if(c instanceof JDialog) {
                dialog = new SignatureDialog((JDialog)c, new ByteArrayInputStream(timestamp));
            } else if(c instanceof JFrame) {
                dialog = new SignatureDialog((JFrame)c, new ByteArrayInputStream(timestamp));
            } else {
                dialog = new SignatureDialog(new ByteArrayInputStream(timestamp));
            }

            // A signature time-stamp covers the signature value. For CMS that is the raw signature
            // bytes of the selected signer; for XAdES it is the canonicalized SignatureValue
            // element. Passing it as the signed document gives the nested dialog the data to check
            // the token against.
            byte[] signatureValue = null;
            if(isEtsiOrTimestamp(format)) {
                signatureValue = signerInfo.getSignatureValue();
            } else {
                signatureValue = canonizeSignatureValue(xadesSignature);
            }
            dialog.setSignedDocument( signatureValue);

            String timestampTitle = messages.getString("Znacznik czasu");
            dialog.setTitle(timestampTitle);
            dialog.setModal(true);
            dialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
            dialog.setVisible(true);
        } catch(Exception ex) {
            LOG.error("Błąd podczas wizualizacji znacznika czasu", ex);
        }
    }

    /**
     * Locates the SignatureValue element by its own Id or, when it has none, as the child of the
     * Signature element carrying the signature's Id; with neither Id it throws. The element is
     * then serialized with inclusive canonicalization, and those bytes serve as the time-stamped
     * data.
     */
    private byte[] canonizeSignatureValue(XAdESSignature xAdESSignature) throws IOException {
        String valueId = xAdESSignature.getSignatureValue().getId();
        Element signatureValueElement = null;
        // isBlank treats a missing Id and an empty Id the same way, so both fall through to the
        // lookup via the parent Signature element.
        if(org.apache.commons.lang3.StringUtils.isBlank(valueId)) {
            String signId = xAdESSignature.getId();
            if(org.apache.commons.lang3.StringUtils.isBlank(signId)) {
                throw new RuntimeException("One of Signature or SignatureValue elements must have Id attribute");
            }
            Element sigEl = DOMUtil.getElementById(xmlDocument, signId);
            signatureValueElement = DOMUtil.getChildElement(sigEl, XMLSignature.XMLNS, "SignatureValue");
            DOMUtils.distributeNSDeclarations(signatureValueElement);
        } else {
            signatureValueElement = DOMUtil.getElementById(xmlDocument, valueId);
            DOMUtils.distributeNSDeclarations(signatureValueElement);
        }
        String signatureValueCanon = CanonicalizationMethod.INCLUSIVE;
        byte[] canonicalSignedValue = DOMUtil.canonizeNode(signatureValueElement, signatureValueCanon);
        return canonicalSignedValue;
    }

    /**
     * Groups the two CMS-based formats, which share the SignerInfo handling.
     */
    private boolean isEtsiOrTimestamp(SignatureFormat signatureFormat) {
        if(signatureFormat.equals(SignatureFormat.ETSI) || signatureFormat.equals(SignatureFormat.TIMESTAMP)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the signed content to a user-chosen file. For CMS formats it is re-read from a fresh
     * SignedDataStream over the buffer; for XAdES and ASiC, UniXAdESUtils extracts it from the
     * DOM. The finally block closes the output stream and resets the cursor on success and on
     * failure alike.
     */
    private void saveSignedData(ActionEvent evt) {
        FileOutputStream fos = null;
        String caption = null;
        String suggestedName;

        // A blank name set by the caller becomes an empty suggestion in the chooser.
        if(org.apache.commons.lang3.StringUtils.isBlank(signedDocumentFileName)) {
            suggestedName = "";
        } else {
            suggestedName = signedDocumentFileName;
        }

        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // caption is null, so the chooser uses the default saveIn title. A null stream means
            // the user cancelled, and nothing is written.
            fos = showSaveAsDialog(caption, suggestedName, true);
            if(fos != null) {
                if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                    dataStream.reset();

                    // A new parser is built instead of reusing the signedDataStream field, whose
                    // content was already drained to a null sink during parsing.
                    SignedDataStream signedDataStream = new SignedDataStream(dataStream);
                    InputStream contentStream = signedDataStream.getInputStream();

                    IOUtils.copy(contentStream, fos);
                } else if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                    // The XAdES or ASiC content is written straight from the parsed DOM into the
                    // chosen file.
                    UniXAdESUtils.getContent(xmlDocument, fos);
                }

                LOG.info("Dane zostały zapisane");
                showConfirmSuccess();
            }
        } catch(Throwable ex) {
            LOG.error("Błąd zapisu pliku", ex);
            // Every Throwable is reported in an error dialog built by FaultUtils from the bundle's
            // write-error text and the exception.
            JErrorDialog.show(null, messages.getString("FaultUtils.error"), FaultUtils.getFaultString(messages.getString("Błąd zapisu pliku"), ex));
        } finally {
            IOUtils.closeQuietly(fos);
            setCursor(null);
        }
    }

    /**
     * Shows a Save As-dialog to save the document.
     * @param   title specifies the title of the dialog, if a null value is provided the default title is displayed
     * @param   suggestedName the file name initially selected in the dialog
     * @param   acceptAll whether the accept-all file filter is used
     */
    public FileOutputStream showSaveAsDialog(String title, String suggestedName, boolean acceptAll) {
        // Returns an open FileOutputStream that the caller must close, or null when the user
        // cancels. Declining to overwrite, or a file that cannot be opened, reopens the dialog
        // recursively with the same file name. This repeats until a writable file is chosen or the
        // dialog is cancelled.
        int               returnval;
        File              chosenFile;
        FileOutputStream  outputStream = null;
        boolean           goodAccess   = true;
        String            lastDir = null;
        // The chooser starts in the last remembered directory, which is an empty string until a
        // file or folder has been picked.
        JFileChooser      fc       = new JFileChooser(getLastDirectory());

        // settings of file chooser
        if(title == null) {
            fc.setDialogTitle(messages.getString("saveIn"));
        } else {
            fc.setDialogTitle(title);
        }
        if(suggestedName != null) {
            fc.setSelectedFile(new File(suggestedName));
        }

        // filters
        fc.setAcceptAllFileFilterUsed( acceptAll );

        // show dialog
        returnval = fc.showSaveDialog(this);
        // Any result other than approve, including closing the window or a chooser error, is
        // handled like a cancel.
        if(returnval != JFileChooser.APPROVE_OPTION) {
            // User cancelled Save As dialog
            return null;
        }

        // get chosen file
        chosenFile = fc.getSelectedFile();

        // remember the chosen directory
        if(chosenFile != null) {
            // The parent directory is remembered before the overwrite check, so even a declined or
            // failed choice changes where the next dialog opens.
            lastDir = chosenFile.getParent();
            setLastDirectory(lastDir);
        }
        LOG.debug("Plik zostanie zapisany w: " + chosenFile);
        // check if file can be overwritten
        if(showConfirmOverrideDialog(chosenFile.getPath())) {
            // open stream
            try {
                // Opening the stream truncates an existing file, which is why consent was asked
                // just above.
                outputStream = new FileOutputStream(chosenFile);
            } catch(FileNotFoundException ex) {
                // FileNotFoundException covers a target that is a directory, cannot be created, or
                // cannot be opened for writing.
                goodAccess = false;
            }
            if(goodAccess) {
                return outputStream;
            } else {
                // After the no-access notice the dialog is shown again with just the file name,
                // starting in the remembered parent directory.
                LOG.info("Brak uprawnień do zapisu");
                // brak uprawnien
                showConfirmNoAccess(chosenFile.getPath());

                // Show dialog again to save file in different location
                return showSaveAsDialog(title, chosenFile.getName(), acceptAll);
            }
        } else {
            // Additional Save As
            return showSaveAsDialog(title, chosenFile.getName(), acceptAll);
        }
    }

    /**
     * Asks whether an existing file should be overwritten.
     * @param   fileName the file name to be overwritten.
     */
    public boolean showConfirmOverrideDialog(String fileName) {
        // Returns true without asking when the file does not exist yet.
        File file = new File(fileName);
        if(file.exists()) {
            // The second button, do not override, is the initial default, so pressing Enter keeps
            // the existing file.
            String[] buttonsCaption =  {messages.getString("yesOverride"), messages.getString("noDontOverride")};
            int option = javax.swing.JOptionPane.showOptionDialog(
                    null,
                    messages.getString("fileExists") + "\n\n" + file.toString() + "\n\n" + messages.getString("overrideFile") + "\n\n",
                    messages.getString("error"),
                    javax.swing.JOptionPane.YES_NO_OPTION,
                    javax.swing.JOptionPane.INFORMATION_MESSAGE,
                    null,
                    buttonsCaption, buttonsCaption[1]
                    );
            // Only index 0, the "override" button, consents. Closing the dialog returns -1,
            // which declines.
            if(option != 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Shows message informing about lack of rights to write to given file
     * @param fileName file name not to be written
     */
    public boolean showConfirmNoAccess( String fileName )
    {
        // Reports the parent directory of the path, not the file name, as the place lacking write
        // access; the method returns true in every case.
        File file = new File( fileName );

        String[] buttonsCaption =  { messages.getString("okButton") };

        // The custom one-element button array replaces the YES_NO buttons, so only the OK button
        // appears.
        javax.swing.JOptionPane.showOptionDialog(
                null,
                messages.getString("noAccess") + "\n" + file.getParent(),
                messages.getString("error"),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                null,
                buttonsCaption, buttonsCaption[0]
                );

        return true;
    }

    /**
     * Shows message to confirm saving file to disc
     */
    public boolean showConfirmSuccess()
    {
        String[] buttonsCaption =  { messages.getString("okButton") };

        javax.swing.JOptionPane.showOptionDialog(
                null,
                messages.getString("saveSuccess"),
                messages.getString("success"),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                null,
                buttonsCaption, buttonsCaption[0]
                );

        return true;
    }

    /**
     * Metoda przechowująca ostatnio używany katalog.
     * @param lastDir string zawierający nazwę katalogu
     */
    private void setLastDirectory(String lastDir) {
        this.lastDirectory = lastDir;
    }

    private String getLastDirectory() {
        return lastDirectory;
    }

    /**
     * Weryfikacja integralności podpisu.
     */
    private void verifyIntegrity(ActionEvent evt) {
        // Checks the signature against its signed data and reports the outcome in the result area
        // and in a dialog. result becomes true only when the validate call of the chosen branch
        // returns without throwing; any Throwable is caught and shown. Cancelling a file or
        // directory chooser returns early with no message.
        boolean dataExist = false;
        Throwable exception = null;
        FileInputStream fis = null;
        Boolean result = false;

        // Rewound once up front; in every path exactly one validate call reads the buffer.
        dataStream.reset();

        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                // Only the first signature and its references are examined to choose how the data
                // is supplied; the validator itself receives the whole file.
                SignatureInfo firstSig = signatures.get(0); // zakładam 1 podpis

                List<SignedDataReference> refs = firstSig.getSignedDataReferences();
                // The first reference's URI decides the single-reference case below. A fragment
                // such as "#obj1", or a blank URI, points inside the file; anything else, for
                // example "invoice.pdf", names detached data.
                URI ref = refs.get(0).getURI(); // zakładamy 1 referencję do danych

                // wiele referencji do danych - katalog z danymi jest wskazywany tylko raz
                if(refs.size() > 1) {
                    // sprawdzenie czy podpis ma referencje do danych lokalnych

                    boolean hasLocalReferences = UniXAdESUtils.hasReferencesToLocalData(firstSig);

                    // With several references pointing at local files, the user picks the
                    // directory holding them once, and its path is passed to the XAdES validator.
                    // ASiC validates from the container alone even after a directory was chosen.
                    if(hasLocalReferences) { // jeżeli zawiera referencje, wskaż tylko katalog z danymi
                        LOG.debug("Wskazywanie katalogu z danymi do weryfikacji integralności");

                        JFileChooser fc = new JFileChooser();
                        // ustaw bieżący katalog, jeżeli katalog podpisywanych plików jest zdefiniowany
                        if(signedDocumentsDir != null && signedDocumentsDir.isDirectory()) {
                            // The chooser starts in signedDocumentsDir when the caller set it to
                            // an existing directory.
                            fc.setCurrentDirectory( signedDocumentsDir );
                        }

                        fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                        fc.setDialogTitle(messages.getString("chooseDir"));

                        int returnVal = fc.showOpenDialog(this);
                        if(returnVal == JFileChooser.APPROVE_OPTION) {
                            dataExist = true;
                        } else if(returnVal == JFileChooser.CANCEL_OPTION) {
                            return;
                        }

                        if(dataExist) {
                            File chosenDir = fc.getSelectedFile();
                            LOG.debug("Wskazano katalog: {}", chosenDir);

                            String chosenDirPath = chosenDir.getPath();

                            // The chosen directory is also remembered as the starting point for
                            // the next Save As dialog.
                            setLastDirectory(chosenDirPath);

                            if(format.equals(SignatureFormat.XADES)) {
                                xadesApi.validate(dataStream, chosenDirPath);
                            } else if(format.equals(SignatureFormat.ASIC)) {
                                asicApi.validate(dataStream);
                            }
                            result = true;
                        }
                    } else { // wskazanie katalogu nie jest wymagane
                        // None of the references point at local data, so no directory is needed
                        // and each validator works from the file alone.
                        if(format.equals(SignatureFormat.XADES)) {
                            xadesApi.validate(dataStream);
                        } else if(format.equals(SignatureFormat.ASIC)) {
                            asicApi.validate(dataStream);
                        }

                        result = true;
                    }
                } else { // ewentualnie pojedyncza referencja do danych
                    // Detached-data case: the URI is not a same-document fragment, is not blank,
                    // and the input is not ASiC, whose container carries its own data. In-memory
                    // signedDocument bytes take precedence; otherwise the user picks the file.
                    if(ref != null && !ref.toString().startsWith("#") && !org.apache.commons.lang3.StringUtils.isBlank(ref.toString()) && !format.equals(SignatureFormat.ASIC)) {
                        if(signedDocument != null) {
                            xadesApi.validate(dataStream, new ByteArrayInputStream(signedDocument));
                            result = true;
                        } else {
                            JFileChooser fc = new JFileChooser();
                            if(signedDocumentFileName != null) {
                                fc.setSelectedFile(new File(signedDocumentFileName));
                            }

                            fc.setDialogTitle(messages.getString("chooseFile"));

                            int returnVal = fc.showOpenDialog(this);
                            if(returnVal == JFileChooser.APPROVE_OPTION) {
                                dataExist = true;
                            } else if (returnVal == JFileChooser.CANCEL_OPTION) {
                                return;
                            }

                            if(dataExist) {
                                File chosenFile = fc.getSelectedFile();
                                // The file's parent directory goes to the validator as a third
                                // argument when present; a file without a parent falls back to the
                                // two-argument call.
                                String chosenFilePath = chosenFile.getParent();

                                setLastDirectory(chosenFilePath);

                                fis = new FileInputStream(chosenFile);

                                if(chosenFilePath != null) {
                                    xadesApi.validate(dataStream, fis, chosenFilePath);
                                } else {
                                    xadesApi.validate(dataStream, fis);
                                }
                                result = true;
                            }
                        }
                    } else {
                        // Fragment or blank URI, or ASiC: the data lies within the file, so the
                        // buffered stream alone is validated.
                        if(format.equals(SignatureFormat.XADES)) {
                            xadesApi.validate(dataStream);
                        } else if(format.equals(SignatureFormat.ASIC)) {
                            asicApi.validate(dataStream);
                        }
                        result = true;
                    }
                }
            } else if( format.equals(SignatureFormat.ETSI) ) {
				// signatureType was set in buildSignatureTree. EXPLICIT (detached) needs the
				// content from signedDocument or a chosen file, while IMPLICIT carries it inside
				// and passes null as the data.
				if( signatureType.equals( SignatureType.EXPLICIT ) ) {
					if( signedDocument != null ) {
						etsiApi.validate(dataStream, new ByteArrayInputStream(signedDocument));
						result = true;
					} else {
						JFileChooser fc = new JFileChooser();
						if( signedDocumentFileName != null ) {
							fc.setSelectedFile(new File(signedDocumentFileName));
						}

						fc.setDialogTitle(messages.getString("chooseFile"));

						int returnVal = fc.showOpenDialog(this);
						if(returnVal == JFileChooser.APPROVE_OPTION) {
							dataExist = true;
						} else if (returnVal == JFileChooser.CANCEL_OPTION) {
							return;
						}

						if(dataExist) {
							File chosenFile = fc.getSelectedFile();
							if(chosenFile != null) {
								setLastDirectory(chosenFile.getParent());
							}
							fis = new FileInputStream(chosenFile);
							etsiApi.validate(dataStream, fis);
							result = true;
						}
					}
				} else if( signatureType.equals( SignatureType.IMPLICIT ) ) {
					etsiApi.validate( dataStream, null );
					result = true;
				}
			} else if(format.equals(SignatureFormat.TIMESTAMP)) {
                // A bare time-stamp token is checked against the data it stamps, supplied as the
                // in-memory document or as a chosen file, using the token's encoded form.
                if(signedDocument != null) {
                    UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), signedDocument);
                    result = true;
                } else {
                    JFileChooser fc = new JFileChooser();
                    if(signedDocumentFileName != null) {
                        fc.setSelectedFile(new File(signedDocumentFileName));
                    }

                    fc.setDialogTitle(messages.getString("chooseFile"));

                    int returnVal = fc.showOpenDialog(this);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                        dataExist = true;
                    } else if (returnVal == JFileChooser.CANCEL_OPTION) {
                        return;
                    }

                    if(dataExist) {
                        File chosenFile = fc.getSelectedFile();
                        if(chosenFile != null) {
                            setLastDirectory(chosenFile.getParent());
                        }
                        fis = new FileInputStream(chosenFile);
                        UniTSTFactory.getInstance().verifyTimeStamp(timeStampToken.getEncoded(), fis);
                        result = true;
                    }
                }
            }
        } catch(Throwable ex) {
            // Catching Throwable turns a validator failure of any kind into the error outcome
            // instead of letting it escape the button handler.
            result = false;
            exception = ex;
            LOG.error("Błąd weryfikacji integralności podpisu", ex);
        } finally {
            // The cursor is restored and the chosen data file closed before any result dialog
            // opens; early returns on cancel pass through this block too.
            setCursor(null);
            IOUtils.closeQuietly(fis);
        }

        // The outcome is written to the result area, which is hidden by default, and is also shown
        // as a message or error dialog.
        if(result.equals(true)) {
            signAndCertInfoArea.setText(messages.getString("verifiedOK"));
            JOptionPane.showMessageDialog(this, messages.getString("verifiedOK"), messages.getString("success"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            signAndCertInfoArea.setText(messages.getString("verifiedError") + SystemUtils.LINE_SEPARATOR + exception.getMessage());
            FaultDialogs.showError(this, messages.getString("verifiedError"), exception);
        }

        signAndCertInfoArea.setCaretPosition(0);
    }

    /**
     * Pokazuje lub ukrywa przycisk "Weryfikuj integralność".
     */
    public void setVerifyIntegrityButtonVisible(boolean visible) {
        // The null check covers panels without signatures, where initComponents never created the
        // button.
        if(verifyIntegrityButton != null) {
            verifyIntegrityButton.setVisible(visible);
        }
    }

    /**
     * Pokazuje okno certyfikatu.
     */
    private void showCertificate(ActionEvent evt) {
        // The tree is the only component added to signsTreePanel, so index 0 retrieves it. Its
        // selected certificate is shown, and nothing happens when no certificate is selected.
        SignatureTree signTree = (SignatureTree) signsTreePanel.getComponent(0);

        if(signTree.getSelectedCertificate() != null) {
            try {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));

                CertificateDialog certDialog;
                Component c = SwingUtilities.getRoot(this);
                if(c instanceof JDialog) {
                    certDialog = new CertificateDialog((JDialog)c, signTree.getSelectedCertificate());
                } else if(c instanceof JFrame) {
                    certDialog = new CertificateDialog((JFrame)c, signTree.getSelectedCertificate());
                } else {
                    certDialog = new CertificateDialog(signTree.getSelectedCertificate());
                }

                certDialog.setModal(true);
                certDialog.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
                certDialog.setVisible(true);
            } catch(CertificateException ex) {
                LOG.error("Błąd pobierania certyfikatu", ex);
            } finally {
                setCursor(null);
            }
        }
    }

    /**
     * Name preselected in the Save As dialog and in the verification file choosers.
     */
    public void setSignedDocumentFileName(String signedDocumentFileName) {
        this.signedDocumentFileName = signedDocumentFileName;
    }

    /**
     * Signed content held in memory. When set, verification of detached data uses it instead of
     * asking the user for a file.
     */
    public void setSignedDocument(byte[] signedDocument) {
        this.signedDocument = signedDocument;
    }

    public boolean isSignAndCertInfoTextAreaVisible() {
        return signAndCertInfoVisible;
    }

    /**
     * Touches the result label and area directly, so it needs the widgets built by initComponents.
     */
    public void setSignAndCertInfoTextAreaVisible(boolean visible) {
        this.signAndCertInfoVisible = visible;
        signAndCertInfoScroll.setVisible(visible);
        signAndCertInfoLabel.setVisible(visible);
    }

    /**
     * Directory where the chooser for multi-reference XAdES verification starts; it is ignored
     * unless it is an existing directory.
     */
    public void setSignedDocumentsDir(File signedDocumentsDir) {
        this.signedDocumentsDir = signedDocumentsDir;
    }

    /**
     * Widgets created in initComponents; all of them stay null when no signature was found and
     * initComponents did not run.
     */
    private JScrollPane timestampPropertiesScroll;
    private JLabel signAndCertInfoLabel;
    private JButton saveButton;
    private JLabel counterCountValue;
    private JLabel mainValueLabel;
    private JTextArea mainValueArea;
    private JTextArea signedValueArea;
    private JLabel signedValueLabel;
    private JTextArea unsignedValueArea;
    private JLabel unsignedValueLabel;
    private JLabel signatureCountValue;
    private JLabel signInfoLabel;
    private JLabel signatureCountLabel;
    private JScrollPane unsignedValueScroll;
    private JPanel dataInfoOuterPanel;
    private JSeparator separator2;
    private JTabbedPane attributesTabbedPane;
    private JLabel timestampValueLabel;
    private JSeparator separator1;
    private JScrollPane mainAttributesScroll;
    private JLabel counterCountLabel;
    private JTable signedTable;
    private JScrollPane signAndCertInfoScroll;
    private JLabel signatureTypeValue;
    private JScrollPane mainValueScroll;
    private JPanel unsignedAttributesPanel;
    private JPanel timestampTab;
    private JButton showSignedButton;
    private JTextArea signAndCertInfoArea;
    private JPanel signedDataInfoPanel;
    private JButton showUnsignedButton;
    private JTabbedPane mainTabbedPane;
    private JLabel signatureTypeLabel;
    private JScrollPane signedValueScroll;
    private JTextArea timestampValueArea;
    private JPanel mainAttributesPanel;
    private JScrollPane timestampValueScroll;
    private JScrollPane unsignedAttributesScroll;
    private JPanel signedAttributesPanel;
    private JScrollPane signedAttributesScroll;
    private JButton verifyIntegrityButton;
    private JPanel signsPanel;
    private JTable unsignedTable;
    private JTable mainTable;
    private JPanel signsTab;
    private JPanel dataInfoPanel;
    private JPanel signsTreePanel;
    private JButton viewCertificateButton;
    private JTable timestampTable;
    private JPanel mainTab;

    private String signedDocumentFileName = "";

    /**
     * Null until setSignedDocument is called; while null, verification of detached data asks the
     * user for a file.
     */
    private byte[] signedDocument;

    private File signedDocumentsDir;

    /**
     * An implementation of a property table model for unsigned signature properties.
     */
    class UnsignedPropertiesModel extends PropertyTableModel {

        /**
         * Constructs and initializes a table array of parameters.
         */
        public UnsignedPropertiesModel(SignatureInfo sig, X509Certificate cert) {
            // Rows come from the panel's current xadesSignature (XAdES, ASiC) or signerInfo (ETSI,
            // TIMESTAMP), so the selection callback has to load those first. For UNKNOWN the model
            // stays empty.
            SignaturePropertiesParser parser = new SignaturePropertiesParser();

            if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                List<Property> unsigned = parser.parseXAdESUnsignedProperties(xadesSignature);
                properties.addAll(unsigned);
            } else if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                List<Property> unsigned = parser.parseCAdESUnsignedProperties(signerInfo);
                properties.addAll(unsigned);
            }
        }
    }

    /**
     * An implementation of a property table model for signed signature properties.
     */
    class SignedPropertiesModel extends PropertyTableModel {

        /**
         * Constructs and initializes a table array of parameters.
         */
        public SignedPropertiesModel(SignatureInfo sig) {
            // Like the unsigned model, it reads the shared xadesSignature or signerInfo set by the
            // selection callback, here through the signed-attribute parsers.
            SignaturePropertiesParser parser = new SignaturePropertiesParser();

            if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                List<Property> signed = parser.parseXAdESSignedProperties(xadesSignature);
                properties.addAll(signed);
            } else if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                List<Property> signed = parser.parseCAdESSignedProperties(signerInfo);
                properties.addAll(signed);
            }
        }

    }

    /**
     * An implementation of a property table model for signature parameters.
     */
    @SuppressWarnings({ "deprecation", "static-access" })
    class SignatureInfoModel extends PropertyTableModel {

        /**
         * Constructs and initializes a table array of parameters.
         */
        public SignatureInfoModel(SignatureInfo sig, X509Certificate cert) {
            // Row order: issuer and serial number from the certificate, each skipped when its
            // helper returns null. Format-specific rows follow, and addSignatureProperties adds
            // the signature algorithm and value last.
            Property p = null;

            p = CertificateInfoHelpers.getIssuerProperty(cert);
            if (p != null) {
                properties.add(p);
            }

            p = CertificateInfoHelpers.getSerialNumberProperty(cert);
            if (p != null) {
                properties.add(p);
            }

            // Version and digest rows are added for ETSI only; a TIMESTAMP input, although also
            // CMS, gets just the certificate and signature rows.
            if(format.equals(SignatureFormat.ETSI)) {
                // The CMS version is shown with a V prefix, so version 1 appears as "V1".
                p = new Property(bundle.getString("certPropVer"), "V" + signerInfo.getVersion(), 1);
                properties.add(p);

                String sha = "";
                try {
                    // If the digest algorithm has no implementation name, the error is logged and
                    // the row is still added with an empty value.
                    sha = signerInfo.getDigestAlgorithm().getImplementationName();
                } catch(NoSuchAlgorithmException ex) {
                    LOG.error("Błąd pobierania nazwy algorytmu skrótu", ex);
                }

                p = new Property(bundle.getString("sigAlg"), sha, 1);
                properties.add(p);
            } else if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                // All data references are joined into one multi-line value; the reference typed as
                // XAdES SignedProperties is left out of the listing.
                StringBuilder refStr = new StringBuilder();

                List refs = xadesSignature.getSignedInfo().getReferences();
                for(int i = 0; i < refs.size(); i++) {
                    Reference ref = (Reference)refs.get(i);

                    if(!"http://uri.etsi.org/01903#SignedProperties".equals(ref.getType())) {
                        // Numbering follows the position in SignedInfo and counts skipped entries.
                        // With references [data, SignedProperties] only "[1]" is printed, but with
                        // [SignedProperties, data] the data reference appears as "[2]".
                        refStr.append(bundle.getString("Referencja") + "[" + (i + 1) + "]:" + SystemUtils.LINE_SEPARATOR);

                        if(org.apache.commons.lang3.StringUtils.isNotBlank(ref.getId())) {
                            refStr.append("ID: " + ref.getId() + SystemUtils.LINE_SEPARATOR);
                        }

                        refStr.append("URI: " + ref.getURI() + SystemUtils.LINE_SEPARATOR);
                        // The digest is printed as hex through HexUtil, and each reference block
                        // ends with an empty line so the blocks stand apart.
                        refStr.append(bundle.getString("Skrót") + ": " + HexUtil.bytesToHex(ref.getDigestValue()) + SystemUtils.LINE_SEPARATOR);
                        refStr.append(SystemUtils.LINE_SEPARATOR);
                    }
                }

                // podzielono wartość aby pokazać różne referencje w różnych liniach
                p = new Property(bundle.getString("sigPropRef"), "", refStr.toString());

                properties.add(p);
            }

            // Runs last, so the signature algorithm and value row follows the certificate and
            // reference rows.
            addSignatureProperties();
        }

        /**
         * Adds signature properties.
         */
        private void addSignatureProperties() {
            // Adds one row naming the signature algorithm, with the hex signature value as its
            // detail. For CMS it uses the algorithm's implementation name and the signer's
            // signature bytes; for XML-DSig, the SignatureMethod URI and the SignatureValue
            // content.
            Property p = null;

            if(format.equals(SignatureFormat.ETSI) || format.equals(SignatureFormat.TIMESTAMP)) {
                try {
                    String algorithm = "";
                    algorithm = signerInfo.getSignatureAlgorithm().getImplementationName();

                    // The hex string passes through StringUtils.addSpaces with a group size of 2
                    // before display.
                    String bytes = StringUtils.addSpaces(HexUtil.bytesToHex(signerInfo.getSignatureValue()), 2);
                    p = new Property(bundle.getString("sigPropHash"), algorithm, bytes);
                    properties.add(p);
                } catch(NoSuchAlgorithmException ex) {
                    LOG.error("Błąd pobierania nazwy algorytmu podpisu", ex);
                    // An algorithm without an implementation name still yields a row, carrying the
                    // bundle's read-error text instead of the value.
                    p = new Property(bundle.getString("sigPropHash"), bundle.getString("Błąd podczas odczytu atrybutu"));
                    properties.add(p);
                }
            } else if(format.equals(SignatureFormat.XADES) || format.equals(SignatureFormat.ASIC)) {
                String algUri = xadesSignature.getSignedInfo().getSignatureMethod().getAlgorithm();

                String hexSig = StringUtils.addSpaces(HexUtil.bytesToHex(xadesSignature.getSignatureValue().getValue()), 2);

                p = new Property(bundle.getString("sigPropHash"), algUri, hexSig);
                properties.add(p);
            }
        }

    }

}
