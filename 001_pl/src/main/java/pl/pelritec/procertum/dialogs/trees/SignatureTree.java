package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.time.DateFormatUtils;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Tree of signatures: each signature of a file is a top-level node and its countersignatures are
 * its children, at any depth. A node reads the signer's name and the signing time. One node can be
 * selected at a time; each new selection is passed to the callback.
 */
public class SignatureTree extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Told of each new selection (never empty). */
	public interface SignatureSelectionCallback {
		void handle(List<SignatureInfo> selected);
	}

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
	private final SignatureSelectionCallback callback;
	private List<SignatureInfo> signatures = Collections.emptyList();

	public SignatureTree() {
		this(null, null);
	}

	public SignatureTree(List<SignatureInfo> signatures, SignatureSelectionCallback callback) {
		super(new BorderLayout());
		this.callback = callback;
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(e -> {
			List<SignatureInfo> selected = getSelectedSignatures();
			if (this.callback != null && !selected.isEmpty()) {
				this.callback.handle(selected);
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		setSignatures(signatures);
	}

	/** Shows the signatures, with every node expanded; null empties the tree. */
	public void setSignatures(List<SignatureInfo> signatures) {
		this.signatures = signatures == null ? Collections.<SignatureInfo>emptyList() : signatures;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (SignatureInfo signature : this.signatures) {
			root.add(node(signature));
		}
		tree.setModel(new DefaultTreeModel(root));
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** The top-level signatures; empty, never null, when there are none. */
	public List<SignatureInfo> getSignatures() {
		return signatures;
	}

	/** The selected signature or countersignature in a list; empty when nothing is selected. */
	public List<SignatureInfo> getSelectedSignatures() {
		List<SignatureInfo> selected = new ArrayList<>();
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				selected.add(((SignatureNode) path.getLastPathComponent()).signature);
			}
		}
		return selected;
	}

	/** Selects the first signature, if any, which tells the callback. */
	public void selectFirstSignature() {
		if (tree.getRowCount() > 0) {
			tree.setSelectionRow(0);
		}
	}

	/** Signer's certificate of the selected signature, or null. */
	public X509Certificate getSelectedCertificate() {
		List<SignatureInfo> selected = getSelectedSignatures();
		return selected.isEmpty() ? null : selected.get(0).getCertificate();
	}

	private SignatureNode node(SignatureInfo signature) {
		SignatureNode node = new SignatureNode(signature, label(signature));
		List<SignatureInfo> counterSignatures = signature.getCounterSignatures();
		if (counterSignatures != null) {
			for (SignatureInfo counterSignature : counterSignatures) {
				node.add(node(counterSignature));
			}
		}
		return node;
	}

	private String label(SignatureInfo signature) {
		X509Certificate cert = signature.getCertificate();
		String label = cert == null ? bundle.getString("unknownSigner") : CertificateInfoUtil.getSubjectFriendlyName(cert);
		if (signature.getSigningTime() != null) {
			label += " (" + DateFormatUtils.format(signature.getSigningTime(), "yyyy-MM-dd HH:mm:ss") + ")";
		}
		return label;
	}

	private static final class SignatureNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		final transient SignatureInfo signature;

		SignatureNode(SignatureInfo signature, String label) {
			super(label);
			this.signature = signature;
		}
	}
}
