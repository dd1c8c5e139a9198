package pl.pelritec.procertum.dialogs.swing;

import javax.swing.JToolTip;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Tool tip that shows each line of its text on its own line (plain JToolTip shows one line).
 */
public class MultilineToolTip extends JToolTip {
	private static final long serialVersionUID = 1L;

	@Override
	public void setTipText(String tipText) {
		if (tipText == null || tipText.regionMatches(true, 0, "<html>", 0, 6)) {
			super.setTipText(tipText);
		} else {
			super.setTipText("<html>" + StringEscapeUtils.escapeHtml4(tipText).replaceAll("\r?\n", "<br>") + "</html>");
		}
	}
}
