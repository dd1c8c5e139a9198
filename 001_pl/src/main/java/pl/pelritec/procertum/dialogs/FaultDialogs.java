/*
 * Shows a modal-style error dialog for a message and a throwable, optionally logging them first.
 * The two shorter overloads pass null for the logger or the parent and delegate to the
 * four-argument form. The dialog title comes from a shared bundle, and the body comes from
 * FaultUtils.getFaultString.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;

final class FaultDialogs {
  private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");

  static void showError(final Component parent, final String message, final Throwable throwable) {
    showError(null, parent, message, throwable);
  }

  static void showError(final Logger logger, final String message, final Throwable throwable) {
    showError(logger, null, message, throwable);
  }

  /**
   * A null logger skips logging, and a null parent is handed straight to JErrorDialog.
   */
  static void showError(final Logger logger, final Component parent, final String message, final Throwable throwable) {
    if (logger != null) {
      logger.error(message, throwable);
    }
    JErrorDialog.show(parent, bundle.getString("FaultUtils.error"), FaultUtils.getFaultString(message, throwable));
  }

}
