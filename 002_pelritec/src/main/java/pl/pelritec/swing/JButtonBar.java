/*
 * Subclasses the l2fprod button bar to add accessibility support, lazily creating an accessible
 * context whose role reports the bar as a tool bar.
 */
package pl.pelritec.swing;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;

public class JButtonBar extends com.l2fprod.common.swing.JButtonBar implements Accessible
{

	private static final long serialVersionUID = 5683616518332430327L;

	public JButtonBar ()
    {
        super();
    }

    public JButtonBar (int orientation)
    {
        super(orientation);
    }

	public AccessibleContext getAccessibleContext ()
	{
		// The context is built on first request and cached in the inherited field, so later calls
		// return the same object.
		if (this.accessibleContext == null)
		{
			this.accessibleContext = new AccessibleJButtonBar();
		}
		return this.accessibleContext;
	}

	protected class AccessibleJButtonBar extends JComponent.AccessibleJComponent
	{

		private static final long serialVersionUID = 5615772834170050776L;

		protected AccessibleJButtonBar()
		{
			super();
		}

		public AccessibleRole getAccessibleRole ()
		{
			// Assistive tools see a tool bar instead of the inherited default role.
			return AccessibleRole.TOOL_BAR;
		}
	}
}
