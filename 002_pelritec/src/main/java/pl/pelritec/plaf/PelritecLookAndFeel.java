/*
 * Installs a Swing look and feel built on Metal. Its colors, fonts, borders, icons and component
 * UI classes come from one static PelritecTheme and from fixed image paths and insets. When
 * defaults are built, createDefaultTheme stores the theme and passes it to Metal through setTheme.
 * The init methods then fill the UIDefaults table: they map component UI IDs to
 * pl.pelritec.plaf.ui classes, write the system colors and override Metal's component entries.
 * Every init method reads the theme through the static getTheme, so a theme must be stored before
 * they run.
 */
package pl.pelritec.plaf;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import pl.pelritec.plaf.util.ColorHelper;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.OperatingSystemHelper;

/**
 * Metal based look and feel whose colors and fonts come from one static PelritecTheme. That theme
 * is shared by all instances and set through setTheme or createDefaultTheme.
 */
public class PelritecLookAndFeel extends MetalLookAndFeel
{
	private UIDefaults uiDefaults;

	/**
	 * Runs once, when the class is loaded and before any instance exists. If OperatingSystemHelper
	 * reports a Java version below 1.4, it installs plain Metal through UIManager; on newer
	 * versions it does nothing.
	 */
	static
	{	
      // Any exception from the version check or from UIManager.setLookAndFeel is caught and
      // dropped, so a failure here never stops the class from loading.
      try {
		  // The version is compared as a number, so a reported 1.3 takes the branch while 1.4 and
		  // anything above skip it.
		  if (OperatingSystemHelper.getJavaVersion() < 1.4) {	  
         UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		  }
      } catch (Exception ex) {}
	}
	
    /**
     * Reads the same static field as getTheme and getCurrentTheme, so all three return the same
     * object, or null before a theme is stored.
     */
    public static PelritecTheme getMyTheme() { return myTheme; }
    /**
     * Name and ID are both the fixed string Standard, whatever theme is in use.
     */
    public String getName() { return "Standard"; }
    public String getID() { return "Standard"; }
    /**
     * Fixed description text; it is not taken from the theme.
     */
    public String getDescription() { return "The Contoso Standard Look and Feel"; }
    /**
     * Reports that this is not the platform's native look and feel.
     */
    public boolean isNativeLookAndFeel() { return false; }
    /**
     * Always true, so UIManager.setLookAndFeel accepts this class on any platform; Swing rejects a
     * look and feel with UnsupportedLookAndFeelException only when this returns false.
     */
    public boolean isSupportedLookAndFeel() {  return true; }
    
    /**
     * Each call delegates to PelritecBordersWrapper.getInstance. initComponentDefaults calls it
     * once for every border it needs, so it runs many times while the defaults are built.
     */
    public PelritecBordersWrapper getBorderWrapper() { return PelritecBordersWrapper.getInstance(); }
    /**
     * Icons follow the same pattern: every icon entry in initComponentDefaults goes through
     * PelritecIconsWrapper.getInstance.
     */
    public PelritecIconsWrapper getIconWrapper() { return PelritecIconsWrapper.getInstance(); }    
    
    /**
     * Metal calls this at the start of building its defaults, before the init methods run, which
     * all read getTheme(). The theme lives in a static field, so it is shared by every instance. A
     * theme set earlier through setTheme is kept rather than replaced by a new PelritecTheme.
     */
    protected void createDefaultTheme()
    {
        if(myTheme == null) 
            myTheme = new PelritecTheme();
        // setTheme runs on every build of the defaults, even when the stored theme is reused.
        // Metal's current theme and the window decoration setting are therefore applied again each
        // time.
        setTheme(myTheme);   
    }
       

    /**
     * super is not called, so neither Metal's nor Basic's system color entries are written in this
     * step. The system color keys set here are exactly those in the array below, most read from
     * the current theme and a few given as fixed Color values.
     */
    protected void initSystemColorDefaults(UIDefaults table)
    {
    	// Keys and values alternate: 31 pairs, 62 elements. getDesktopColor is Metal's static
    	// accessor and reads Metal's current theme, the same object setTheme stored there.
    	// MenuBar.rolloverEnabled carries a Boolean rather than a color, and the loop treats it
    	// like any other pair. textText, textHighlight and textHighlightText are fixed Colors, so
    	// changing the theme leaves them unchanged.
    	Object systemColors[] = {
    			"desktop", getDesktopColor(),
    			"activeCaption", getTheme().getWindowTitleBackgroundColor(), 
    			"activeCaptionLight", getTheme().getWindowTitleColorLight(), 
    			"activeCaptionDark", getTheme().getWindowTitleColorDark(), 
    			"activeCaptionText", getTheme().getWindowTitleForegroundColor(), 
    			"activeCaptionBorder", getTheme().getWindowBorderColor(), 
    			"inactiveCaption", getTheme().getWindowInactiveTitleBackgroundColor(), 
    			"inactiveCaptionLight", getTheme().getWindowInactiveTitleColorLight(), 
    			"inactiveCaptionDark", getTheme().getWindowInactiveTitleColorDark(), 
    			"inactiveCaptionText", getTheme().getWindowInactiveTitleForegroundColor(), 
    			"inactiveCaptionBorder", getTheme().getWindowInactiveBorderColor(), 
    			"window", getTheme().getInputBackgroundColor(), 
    			"windowBorder", getTheme().getBackgroundColor(),
    			"windowText", getTheme().getControlForegroundColor(),
    			"menu", getTheme().getMenuBackgroundColor(), 
    			"menuText", getTheme().getMenuForegroundColor(), 
    			"MenuBar.rolloverEnabled", Boolean.TRUE,
    			"text", getTheme().getBackgroundColor(), 
    			"textText", new Color(0x585858), 
    			"textHighlight", new Color(0xafafaf), 
    			"textHighlightText", new Color(0x585858), 
    			"textInactiveText", getTheme().getDisabledForegroundColor(), 
    			"control", getTheme().getControlBackgroundColor(), 
    			"controlText", getTheme().getControlForegroundColor(), 
    			"controlHighlight", getTheme().getControlHighlightColor(), 
    			"controlLtHighlight", getTheme().getControlHighlightColor(), 
    			"controlShadow", getTheme().getControlShadowColor(), 
    			"controlDkShadow", getTheme().getControlDarkShadowColor(), 
    			"scrollbar", getTheme().getControlBackgroundColor(), 
    			"info", getTheme().getTooltipBackgroundColor(), 
    			"infoText", getTheme().getTooltipForegroundColor()
			};
    	
        // i visits 0, 2, …, 60, taking element i as the key and i+1 as its value; an array of odd
        // length would fail on the last index. UIDefaults.put removes a key when given null, so a
        // theme getter returning null clears that entry instead of storing null.
        for (int i = 0; i < systemColors.length; i += 2)
            table.put(systemColors[i], systemColors[i + 1]);
    }

    /**
     * BasicLookAndFeel.getDefaults calls this after initClassDefaults and initSystemColorDefaults,
     * so the system colors written above are already in the table.
     */
    protected void initComponentDefaults(UIDefaults table)
    {
        // Metal's component defaults go in first. Each key listed below then overwrites Metal's
        // value, and keys not listed keep Metal's.
        super.initComponentDefaults(table);
        
        // Both static initializers run before any border or icon is fetched from the wrappers
        // below, and they run again every time the defaults are built.
        PelritecBorders.initDefaults();	
        PelritecIcons.initDefaults();
        
        // Each border is fetched once and held in a local. Keys that share a local get the very
        // same Border object: for example, TextPane, TextField, FormattedTextField and
        // PasswordField all receive textFieldBorder.
        Object emptyBorder = getBorderWrapper().getEmptyBorder();
        Object lineBorder = getBorderWrapper().getLineBorder();   
        Object textFieldBorder = getBorderWrapper().getTextFieldBorder();
        Object comboBoxBorder = getBorderWrapper().getComboBoxBorder();
        Object scrollPaneBorder = getBorderWrapper().getScrollPaneBorder();
        Object tableScrollPaneBorder = getBorderWrapper().getTableScrollPaneBorder();
        Object tabbedPaneBorder = getBorderWrapper().getTabbedPaneBorder();
        Object buttonBorder = getBorderWrapper().getButtonBorder();
        Object toggleButtonBorder = getBorderWrapper().getToggleButtonBorder();
        Object menuBarBorder = getBorderWrapper().getMenuBarBorder();
        Object popupMenuBorder = getBorderWrapper().getPopupMenuBorder();
        Object menuItemBorder = getBorderWrapper().getMenuItemBorder();
        Object toolBarBorder = getBorderWrapper().getToolBarBorder();
        Object progressBarBorder = getBorderWrapper().getProgressBarBorder();
        Object toolTipBorder = getBorderWrapper().getToolTipBorder();
        // Built directly with BorderFactory rather than through the wrapper. This zero-inset
        // border is shared by List.focusCellHighlightBorder and Table.focusCellHighlightBorder, so
        // a focused cell gets no outline space.
        Object focusCellHighlightBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        Object optionPaneBorder = BorderFactory.createEmptyBorder(0,0,0,0);
        // The message area and the button area of option panes each get 8 pixels of padding on
        // every side, while the pane itself has none.
        Object optionPaneMessageAreaBorder = BorderFactory.createEmptyBorder(8,8,8,8);
        Object optionPaneButtonAreaBorder = BorderFactory.createEmptyBorder(8,8,8,8);
        
        // This one border object is shared by all eight RootPane dialog and frame border keys.
        // InternalFrame.border fetches its own border from the wrapper with a separate call.
        Object windowBorder = getBorderWrapper().getInternalFrameBorder();
        // c is read once, here. The progress bar background therefore follows the theme's
        // background as it is when the defaults are built.
        Color c = getTheme().getBackgroundColor();
        // Wrapping the result in ColorUIResource marks it as a look-and-feel value. Swing uses
        // that mark to decide whether the value may be replaced when the look and feel changes.
        ColorUIResource progressBarBackground = new ColorUIResource(ColorHelper.brighter(c, 20));
        
        // Keys and values alternate through the whole array, as in the system color table. Values
        // come from the current theme, from Metal's static helpers such as getWhite, getBlack and
        // getFocusColor, or are fixed Colors, Insets, Integers and Booleans. Entries under the
        // pelritec and fenteto prefixes are not Swing keys. They hold resource paths as plain
        // Strings, plus insets and colors, and loading any image is left to whatever code looks
        // the key up through UIManager.
        Object defaults[] = { 
        	
        	    "controlTextFont", getControlTextFont(),
        	    "systemTextFont ", getSystemTextFont(),
        	    "userTextFont", getUserTextFont(),
        	    "menuTextFont", getMenuTextFont(),
        	    "windowTitleFont", getWindowTitleFont(),
        	    "subTextFont", getSubTextFont(),
        	    
        	    "text.color.black", new Color(0x231f20),
        	
        		"Label.font", getUserTextFont(),
        	    "Label.background", getTheme().getBackgroundColor(),
        	    "Label.foreground", new Color(0x585858),
        	    "Label.disabledText", getTheme().getDisabledForegroundColor(),
        	    "Label.disabledShadow", getBlack(),
        	 
        	    "TextPane.border", textFieldBorder,
        	    "TextField.border", textFieldBorder,
				"TextField.foreground", new Color(120, 120, 120),
        	    "TextField.background", getTheme().getInputBackgroundColor(),
        	    "TextField.disabledForeground", getTheme().getDisabledForegroundColor(),
        	    "TextField.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "TextField.inactiveForeground", getTheme().getDisabledForegroundColor(),
        	    "TextField.inactiveBackground", getTheme().getDisabledBackgroundColor(), 
        	    "TextField.font", getTheme().getMyriadProSemiboldFont(14),
        	    
        	    "TextArea.foreground", new Color(0x585858),
        	    "TextArea.disabledForeground", getTheme().getDisabledForegroundColor(),
        	    "TextArea.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "TextArea.inactiveForeground", getTheme().getDisabledForegroundColor(),
        	    "TextArea.inactiveBackground", getTheme().getDisabledBackgroundColor(),
        	    
        	    "EditorPane.foreground", getTheme().getInputForegroundColor(),
        	    "EditorPane.background", getTheme().getInputBackgroundColor(),
        	    "EditorPane.disabledForeground", getTheme().getDisabledForegroundColor(),
        	    "EditorPane.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "EditorPane.inactiveForeground", getTheme().getDisabledForegroundColor(),
        	    "EditorPane.inactiveBackground", getTheme().getDisabledBackgroundColor(),
        	    
        	    "FormattedTextField.border", textFieldBorder,
        	    "FormattedTextField.foreground", getTheme().getInputForegroundColor(),
        	    "FormattedTextField.background", getTheme().getInputBackgroundColor(),
        	    "FormattedTextField.disabledForeground", getTheme().getDisabledForegroundColor(),
        	    "FormattedTextField.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "FormattedTextField.inactiveForeground", getTheme().getDisabledForegroundColor(),
        	    "FormattedTextField.inactiveBackground", getTheme().getDisabledBackgroundColor(),
        	    
        	    "PasswordField.border", textFieldBorder,
        	    "PasswordField.foreground", getTheme().getInputForegroundColor(),
        	    "PasswordField.background", getTheme().getInputBackgroundColor(),
        	    "PasswordField.disabledForeground", getTheme().getDisabledForegroundColor(),
        	    "PasswordField.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "PasswordField.inactiveForeground", getTheme().getDisabledForegroundColor(),
        	    "PasswordField.inactiveBackground", getTheme().getDisabledBackgroundColor(),

        	    "Button.background", getTheme().getTransparent(),
        	    "Button.foreground", getTheme().getButtonForegroundColor(),
        	    "Button.disabledText", Color.black,
        	    "Button.disabledShadow", getWhite(),
        	    "Button.select", getTheme().getSelectionBackgroundColor(),           	
        	    "Button.border", buttonBorder,
        	    "Button.frame", getTheme().getFrameColor(),
        	    "Button.focus", getFocusColor(),
        	    "Button.rolloverColor", getTheme().getRolloverColor(),
        	    "Button.contentMargins", new Insets(5, 5, 5, 5),
        	    
        	    
        	    "CheckBox.font", getUserTextFont(),
        	    "CheckBox.background", getTheme().getBackgroundColor(),
        	    "CheckBox.foreground", getTheme().getForegroundColor(),
        	    "CheckBox.disabledText", getTheme().getDisabledForegroundColor(),
        	    "CheckBox.disabledShadow", getWhite(),
        	    "Checkbox.select", getTheme().getSelectionBackgroundColor(),
        	    "CheckBox.focus", getFocusColor(),
        	    "CheckBox.icon", getIconWrapper().getCheckBoxIcon(),        	    
        	   
        	    "RadioButton.font", getUserTextFont(),
        	    "RadioButton.background", getTheme().getBackgroundColor(),
        	    "RadioButton.foreground", getTheme().getForegroundColor(),
        	    "RadioButton.disabledText", getTheme().getDisabledForegroundColor(),
        	    "RadioButton.disabledShadow", getBlack(),
        	    "RadioButton.select", getTheme().getSelectionBackgroundColor(),
        	    "RadioButton.icon", getIconWrapper().getRadioButtonIcon(),
        	    "RadioButton.focus", getFocusColor(),

        	    "ToggleButton.background", getTheme().getButtonBackgroundColor(),
        	    "ToggleButton.foreground", getTheme().getButtonForegroundColor(),
        	    "ToggleButton.select", getTheme().getSelectionBackgroundColor(),
        	    "ToggleButton.text", getTheme().getButtonForegroundColor(),
        	    
        	    "ToggleButton.disabledText", getTheme().getDisabledForegroundColor(),
        	    "ToggleButton.disabledShadow", getWhite(),
        	    "ToggleButton.disabledSelectedText", getTheme().getDisabledForegroundColor(),
        	    "ToggleButton.disabledBackground", getTheme().getButtonBackgroundColor(),
        	    "ToggleButton.disabledSelectedBackground", getTheme().getSelectionBackgroundColor(),
        	    
        	    
        	    "ToggleButton.focus", getFocusColor(),        	   
        	    "ToggleButton.border", toggleButtonBorder,        	   

        	    "ToolTip.border", toolTipBorder,
        	    "ToolTip.borderInactive", toolTipBorder,
        	    "ToolTip.foreground", java.awt.Color.white,
        	    "ToolTip.foregroundInactive", new Color(0x585858),
        	    "ToolTip.background", getTheme().getTransparent(),
        	    "ToolTip.backgroundInactive", getTheme().getTransparent(),
        	    "ToolTip.font", getTheme().getBigFontRegular(),
        	    
        	    "ToolTipManager.enableToolTipMode", "activeApplication", 
        	    
        	    // JSLIDER
        	    "Slider.border", null,
        	    "Slider.foreground", getTheme().getFrameColor(),
        	    "Slider.background", getTheme().getBackgroundColor(),
        	    "Slider.focus", getFocusColor(),
        	    "Slider.focusInsets", new InsetsUIResource(0,0,0,0),
        	    "Slider.trackWidth",  new Integer(7),
        	    "Slider.majorTickLength",  new Integer(6),
        	    
        	    // PROGRESSBAR
        	    "ProgressBar.border", progressBarBorder,
        	    "ProgressBar.background", progressBarBackground,
        	    "ProgressBar.selectionForeground", Color.BLACK,
        	    "ProgressBar.selectionBackground", getTheme().getForegroundColor(),
        	    
        	    // COMBOBOX
        	    "ComboBox.border", comboBoxBorder,
        	    "ComboBox.background", new Color(244, 244, 244),
        	    "ComboBox.backgroundDark", new Color(36, 42, 44),        	    
        	    "ComboBox.foreground", getTheme().getInputForegroundColor(),
        	    "ComboBox.selectionBackground", new Color(161, 166, 171),
        	    "ComboBox.selectionForeground", java.awt.Color.white,
        	    "ComboBox.selectionBorderColor", Color.yellow,
        	    "ComboBox.disabledBackground", getTheme().getDisabledBackgroundColor(),
        	    "ComboBox.disabledForeground", java.awt.Color.white,
        	    "ComboBox.listBackground", java.awt.Color.pink,
        	    "ComboBox.listForeground", getTheme().getForegroundColor(),
        	    "ComboBox.font", getTheme().getBigFontRegular(),     
        	    "ComboBox.padding", new Insets(5, 5, 5, 5),
        	           	    
        	    // PANEL
        	    "Panel.foreground", getTheme().getForegroundColor(),
        	    "Panel.background", getTheme().getBackgroundColor(),
        	    "Panel.darkBackground", getTheme().getBackgroundColor(),
        	    "Panel.lightBackground", getTheme().getBackgroundColor(),
        	    "Panel.alterBackground", getTheme().getBackgroundColor(),
        	    "Panel.font", getUserTextFont(),
        	    
        	    // ROOT PANE 
        	    "RootPane.frameBorder", windowBorder,
        	    "RootPane.plainDialogBorder", windowBorder,
        	    "RootPane.informationDialogBorder", windowBorder,
        	    "RootPane.errorDialogBorder", windowBorder,
        	    "RootPane.colorChooserDialogBorder", windowBorder,
        	    "RootPane.fileChooserDialogBorder", windowBorder,
        	    "RootPane.questionDialogBorder", windowBorder,
        	    "RootPane.warningDialogBorder", windowBorder,
        	    
        	    "InternalFrame.border", getBorderWrapper().getInternalFrameBorder(),
        	    "InternalFrame.font", getWindowTitleFont(),
        	    "InternalFrame.paletteBorder", getBorderWrapper().getPaletteBorder(),
        	    "InternalFrame.paletteTitleHeight", new Integer(11), 
        	    "InternalFrame.paletteCloseIcon", getIconWrapper().getPaletteCloseIcon(),        	    
        	    "InternalFrame.icon", getIconWrapper().getMenuIcon(),
        	    "InternalFrame.iconifyIcon", getIconWrapper().getIconIcon(),
        	    "InternalFrame.maximizeIcon", getIconWrapper().getMaxIcon(),
        	    "InternalFrame.minimizeIcon", getIconWrapper().getMinIcon(),
        	    "InternalFrame.closeIcon", getIconWrapper().getCloseIcon(),
        	    "InternalFrame.closeIcon.insets", new Insets(2, 10, 3, 10), 
        	  
        	    "pelritec.buttonBorder", "images/buttonBorder.png",     	                 
          	    "pelritec.button.imageOver", "images/buttonOver.png",
          	    "pelritec.button.imagePressed", "images/buttonPress.png",
        	    "pelritec.button.image", "images/button.png",
        	    "pelritec.button.insets", new Insets(3, 3, 3, 3),
        	    "pelritec.button.imageDisabled", "images/buttonDisabled.png",
        	    
        	    "pelritec.border.color", new Color(0, 163, 224),       	    
        	    "pelritec.button.color.inactive", new Color(0, 163, 224, 40),
        	        	  
      	        
      	        "pelritec.buttonGreen.image", "images/buttonGreen.png",
      	        "fenteto.webnotarius.image", "images/webnotarius.png",
      	        "pelritec.buttonGreen.imagePressed", "images/buttonGreenPressed.png",
      	        "pelritec.buttonGreen.imageOver", "images/buttonGreenOver.png",
      	        "pelritec.buttonRed.image", "images/buttonRed.png",
      	        "pelritec.buttonRed.imagePressed", "images/buttonRedPressed.png",
      	        "pelritec.buttonRed.imageOver", "images/buttonRedOver.png",
      	        "pelritec.buttonGray.image", "images/buttonGray.png",
      	        "pelritec.buttonGray.imagePressed", "images/buttonGrayPressed.png",
      	        "pelritec.buttonGray.imageOver", "images/buttonGrayOver.png",
      	        "pelritec.buttonBlue.image", "images/buttonBlue.png",
      	        "pelritec.buttonBlue.imagePressed", "images/buttonBluePressed.png",
      	        "pelritec.buttonBlue.imageOver", "images/buttonBlueOver.png",
      	        "pelritec.buttonOrange.image", "images/buttonOrange.png",
      	        "pelritec.buttonOrange.imagePressed", "images/buttonOrangePressed.png",
      	        "pelritec.buttonOrange.imageOver", "images/buttonOrangeOver.png",
      	      
        	    "pelritec.mainButton.addFileIcon", "images/addFileIcon.png",
         	    "pelritec.mainButton.addDirectoryIcon", "images/addDirectoryIcon.png",
         	    "pelritec.mainButton.deleteFileIcon", "images/deleteFileIcon.png",
         	    "pelritec.mainButton.removeAllIcon", "images/removeAllIcon.png",
        	    "pelritec.mainButton.signIcon", "images/signIcon.png",
        	    "pelritec.mainButton.verifyIcon", "images/verifyIcon.png",
        	    "pelritec.button.primary.enabled", "images/buttonPrimaryEnabled.png",
        	    
        	    // BORDERY I TYTULY
        	    "pelritec.titledBorder.textureIcon", "images/texture.jpg",
	      	    "TitledBorder.titleColor", new Color(95, 95, 95),
        	    "TitledBorder.border", getBorderWrapper().getTitledBorderBorder(),
                "pelritec.titledBorder","images/ramkaTitled.png",
                "pelritec.titledBorder.insetsBorder", new Insets(9,9,11,9),
                "pelritec.titledBorder.insetsTexture", new Insets(2,2,2,2),
                "TitledBorder.position", 1,
                "TitledBorder.font", getTheme().getGeomanistBookFont(12),
           
                "pelritec.lineBorder.textureIcon", "images/texture.jpg",
	      	    "LineBorder.titleColor", new Color(95, 95, 95),
                "LineBorder.border", lineBorder,
                "LineBorder.titleColor", new Color(95, 95, 95),
                "pelritec.lineBorder","images/ramkaTitled.png",
                "pelritec.lineBorder.insetsBorder", new Insets(9,9,11,9),
                "pelritec.lineBorder.insetsTexture", new Insets(2,2,2,2),
                "LineBorder.position", 1,
                "LineBorder.font", getTheme().getBigFontRegular(),

                "pelritec.emptyBorder.textureIcon", "images/texture.jpg",
                "EmptyBorder.titleColor", new Color(95, 95, 95),
                "EmptyBorder.border", emptyBorder,
                "EmptyBorder.titleColor", new Color(95, 95, 95),
                "pelritec.emptyBorder","images/ramkaTitled.png",
                "pelritec.emptyBorder.insetsBorder", new Insets(9,9,11,9),
                "pelritec.emptyBorder.insetsTexture", new Insets(2,2,2,2),
                "EmptyBorder.position", 1,
                "EmptyBorder.font", getTheme().getBigFontRegular(),
             
         	    "pelritec.titleBorder.titleBackground", "images/titleLabel.png",
         	    "pelritec.titleBorder.titleBackground.insets", new Insets(10, 3, 12, 3),
         	    "pelritec.titleBorder.titleBackground.insetsSource", new Insets(4,0,9,4),
         	    "pelritec.titleBorder.titleColor", new Color(0x73696b),

         	    // TOGGLE BUTTON
         	    "pelritec.toggleButton.imageOver", "images/toggleBtnOver.png",
         	    "pelritec.toggleButton.imageRolOver", "images/toggleBtnRolOver.png",
         	    "pelritec.toggleButton.imagePressed", "images/toggleBtnPress.png",
         	    "pelritec.toggleButton.borderIcon", "images/toggleBtn.png",
         	    "pelritec.toggleButton.borderInsets", new Insets(4, 4, 4, 4),
         	    
           	    "pelritec.toggleButton.imageOverLight", "images/toggleBtnLightOver.jpg",
         	    "pelritec.toggleButton.imageRolOverLight", "images/toggleBtnLightOver.jpg",
         	    "pelritec.toggleButton.imagePressedLight", "images/toggleBtnLightPressed.jpg",
         	    "pelritec.toggleButton.borderIconLight", "images/toggleBtnLight.jpg",

         	    "pelritec.toggleButton.borderIconFilter", "images/toggleBtnFilter.png",
         	    "pelritec.toggleButton.imageOverFilter", "images/toggleBtnFilterOver.png",
         	    "pelritec.toggleButton.imageRolOverFilter", "images/toggleBtnFilterOver.png",
         	    "pelritec.toggleButton.imageRolOverFilterSettings", "images/toggleBtnFilterOverSettings.png",
         	    "pelritec.toggleButton.imagePressedFilter", "images/toggleBtnFilterPress.png",
         	    
         	    
         	    // TEXTFIELD         	    
         	    "pelritec.textField.borderInsets", new Insets(10,10,6,8),
         	    "pelritec.textField.borderIcon",  "images/textFieldBorder.png",
         	    "pelritec.textField.borderDisabledIcon",  "images/textFieldBorderDisabled.png",
         	    "pelritec.textField.borderDarkIcon",  "images/textFieldDarkBorder.png",
         	    "pelritec.textField.borderDarkIconError",  "images/textFieldDarkBorderError.png",
         	    "pelritec.textField.borderDarkIconFocus",  "images/textFieldDarkBorderFocused.png",
         	    
         	    // TOOLBAR         	    
         	    "pelritec.toolBar", "images/toolbarBgd.png",
         	    "pelritec.toolBar.background", new Color(0x4b4446),
         	    "pelritec.toolBar.insets", new Insets(3,3,3,3),
         	   "pelritec.toolBar.insets.webnotariusImage", new Insets(3,3,3,15),

            	// COMBOBOX
            	"pelritec.comboBox", "images/comboboxBorder.png",
            	"pelritec.comboBox.Disabled", "images/comboBoxBorderDisabled.png",
            	"pelritec.comboBox.insets", new Insets(5,6,5,34),            	
            	"ComboBox.squareButton", false,
            	            	
            	// TOOLTIP
            	"pelritec.toolTip.BorderImg", "images/toolTipInfo.png",
            	"pelritec.toolTip.BorderImgWarning", "images/toolTipWarning.png",
            	"pelritec.toolTip.BorderImgError", "images/toolTipError.png",
            	"pelritec.toolTip.borderInsets", new Insets(0,0,0,0),

            	// PANEL 
            	"pelritec.configBar", "images/configBarBg.jpg",
            	
            	"pelritec.filterBar", "images/filterBarBg.png",            	          	
         	    
            	"pelritec.background.transparent", getTheme().getTransparent(),
            	
            	"pelritec.TextArea.foreground", new Color(0x585858),
            	"pelritec.Table.background", Color.WHITE,
         

            	"List.focusCellHighlightBorder", focusCellHighlightBorder,
            	"List.font", getUserTextFont(),
            	"List.foreground", getTheme().getInputForegroundColor(),
            	"List.background", getTheme().getInputBackgroundColor(),
                "List.selectionForeground", getTheme().getSelectionForegroundColor(),
                "List.selectionBackground", new Color(161, 166, 171),
            	"List.disabledForeground", getTheme().getDisabledForegroundColor(),
                "List.disabledBackground", getTheme().getDisabledBackgroundColor(),
                
                "ScrollBar.background", getTheme().getTransparent(),
                "ScrollBar.highlight", getTheme().getControlHighlightColor(),
                "ScrollBar.shadow", getTheme().getControlShadowColor(),
                "ScrollBar.darkShadow", getTheme().getControlDarkShadowColor(),
        	    "ScrollBar.thumb", getTheme().getControlBackgroundColor(),
                "ScrollBar.thumbShadow", getTheme().getControlShadowColor(),
                "ScrollBar.thumbHighlight", getTheme().getControlHighlightColor(),
                "ScrollBar.width", new Integer(14),
                "ScrollBar.allowsAbsolutePositioning", Boolean.TRUE,
                
                "ScrollPane.border", scrollPaneBorder,
                 
                "TabbedPane.border", tabbedPaneBorder,
                "TabbedPane.background", getTheme().getControlBackgroundColor(),
                "TabbedPane.tabAreaBackground", getTheme().getTabAreaBackgroundColor(),                
                "TabbedPane.unselectedBackground", getTheme().getControlColorDark(),
                "TabbedPane.foreground", getTheme().getControlForegroundColor(),
                "TabbedPane.selected", getTheme().getBackgroundColor(),					
                "TabbedPane.selectedForeground", getTheme().getTabSelectionForegroundColor(),				
				"TabbedPane.tabAreaInsets", new InsetsUIResource(1,1,1,1),
				"TabbedPane.contentBorderInsets", new InsetsUIResource(0,0,0,0),
                "TabbedPane.tabInsets", new InsetsUIResource(12, 20, 13, 20),
                "TabbedPane.selectedTabPadInsets", new InsetsUIResource(0, 0, 0, 0),
				"TabbedPane.focus", getFocusColor(),
				"TabbedPane.selected", getTheme().getButtonBackgroundColor(),
                "TabbedPane.shadow", new ColorUIResource(180, 180, 180),
                "TabbedPane.darkShadow", new ColorUIResource(120, 120, 120),
                "TabbedPane.highlight", new ColorUIResource(java.awt.Color.white),
                               
                "tab_unsel_fill", getTheme().getControlBackgroundColor(),
                "tab_sel_fill", getTheme().getControlBackgroundColor(),
            
         	    "Table.focusCellHighlightBorder", focusCellHighlightBorder,
            	"Table.scrollPaneBorder", tableScrollPaneBorder,
                "Table.foreground", new ColorUIResource(0x585858),
                "Table.background", new ColorUIResource(Color.WHITE),
                "Table.gridColor", getTheme().getGridColor(), 
        	    "TableHeader.foreground", getTheme().getControlForegroundColor(),
        	    "TableHeader.background", getTheme().getBackgroundColor(),
				"TableHeader.cellBorder", getBorderWrapper().getTableHeaderBorder(),
        	    
                "Table.selectionBackground", getTheme().getSelectionBackgroundColorLight(),
				"Table.selectionBackground.Transparent", new ColorUIResource(Color.WHITE),
				
                
                
            	"MenuBar.border", menuBarBorder,
                "MenuBar.foreground", getTheme().getMenuForegroundColor(),
                "MenuBar.background", getTheme().getMenuBackgroundColor(),
                
                "Menu.border", menuItemBorder,
                "Menu.borderPainted", java.lang.Boolean.TRUE,
                "Menu.foreground", getTheme().getMenuForegroundColor(),
                "Menu.background", getTheme().getMenuBackgroundColor(), 
                "Menu.selectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "Menu.selectionBackground", getTheme().getMenuSelectionBackgroundColor(), 
                "Menu.disabledForeground", getTheme().getDisabledForegroundColor(), 
                "Menu.acceleratorForeground", getTheme().getMenuForegroundColor(),
                "Menu.acceleratorSelectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "Menu.arrowIcon", PelritecIcons.getMenuArrowIcon(),
                
                "PopupMenu.background", getTheme().getMenuBackgroundColor(),
                "PopupMenu.border", popupMenuBorder, 
                
                "Line.border", lineBorder,
                "LineBorder", lineBorder,
                
                "MenuItem.border", menuItemBorder,
                "MenuItem.borderPainted", java.lang.Boolean.TRUE,
                "MenuItem.foreground", getTheme().getMenuForegroundColor(),
                "MenuItem.background", getTheme().getMenuBackgroundColor(),
                "MenuItem.selectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "MenuItem.selectionBackground", getTheme().getMenuSelectionBackgroundColor(),
                "MenuItem.disabledForeground", getTheme().getDisabledForegroundColor(), 
                "MenuItem.disabledShadow", getWhite(), 
                "MenuItem.acceleratorForeground", getTheme().getMenuForegroundColor(),
                "MenuItem.acceleratorSelectionForeground", getTheme().getMenuSelectionForegroundColor(),
                
                "CheckBoxMenuItem.border", menuItemBorder,
                "CheckBoxMenuItem.borderPainted", java.lang.Boolean.TRUE,
                "CheckBoxMenuItem.foreground", getTheme().getMenuForegroundColor(),
                "CheckBoxMenuItem.background", getTheme().getMenuBackgroundColor(),
                "CheckBoxMenuItem.selectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "CheckBoxMenuItem.selectionBackground", getTheme().getMenuSelectionBackgroundColor(),
                "CheckBoxMenuItem.disabledForeground", getTheme().getDisabledForegroundColor(), 
                "CheckBoxMenuItem.disabledShadow", getWhite(), 
                "CheckBoxMenuItem.acceleratorForeground", getTheme().getMenuForegroundColor(),
                "CheckBoxMenuItem.acceleratorSelectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "CheckBoxMenuItem.checkIcon",  getIconWrapper().getMenuCheckBoxIcon(),
                
                "RadioButtonMenuItem.border", menuItemBorder,
                "RadioButtonMenuItem.borderPainted", java.lang.Boolean.TRUE,
                "RadioButtonMenuItem.foreground", getTheme().getMenuForegroundColor(),
                "RadioButtonMenuItem.background", getTheme().getMenuBackgroundColor(),
                "RadioButtonMenuItem.selectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "RadioButtonMenuItem.selectionBackground", getTheme().getMenuSelectionBackgroundColor(),
                "RadioButtonMenuItem.disabledForeground", getTheme().getDisabledForegroundColor(), 
                "RadioButtonMenuItem.disabledShadow", getWhite(), 
                "RadioButtonMenuItem.acceleratorForeground", getTheme().getMenuForegroundColor(),
                "RadioButtonMenuItem.acceleratorSelectionForeground", getTheme().getMenuSelectionForegroundColor(),
                "RadioButtonMenuItem.checkIcon",  getIconWrapper().getMenuRadioButtonIcon(),
                
                // Kontrolki
                "OptionPane.errorIcon", getIconWrapper().getOptionPaneErrorIcon(),
                "OptionPane.informationIcon", getIconWrapper().getOptionPaneInformationIcon(),
                "OptionPane.warningIcon", getIconWrapper().getOptionPaneWarningIcon(),
                "OptionPane.questionIcon", getIconWrapper().getOptionPaneQuestionIcon(),
                "OptionPane.border", optionPaneBorder,
                "OptionPane.messageAreaBorder", optionPaneMessageAreaBorder,
                "OptionPane.buttonAreaBorder", optionPaneButtonAreaBorder,
                "OptionPane.opaque", true,

                "EditorPane.background", new java.awt.Color(228, 231, 235),

                
                
                
                "FileChooser.detailsViewIcon", PelritecIcons.getFileChooserDetailViewIcon(),
                "FileChooser.homeFolderIcon", MetalIconFactory.getFileChooserHomeFolderIcon(),
                "FileChooser.listViewIcon", PelritecIcons.getFileChooserListViewIcon(),
                "FileChooser.newFolderIcon", PelritecIcons.getFileChooserNewFolderIcon(),
                "FileChooser.upFolderIcon", PelritecIcons.getFileChooserUpFolderIcon(),
                
				"Separator.background", Color.black,
                "Separator.foreground", new Color(80, 80, 80),
                
                "SplitPane.centerOneTouchButtons", Boolean.TRUE,
                "SplitPane.dividerSize", new Integer(7),
                "SplitPane.border", BorderFactory.createEmptyBorder(),
                
                "Tree.openIcon",  getIconWrapper().getTreeFolderIcon(),
                "Tree.expandedIcon",  getIconWrapper().getTreeExpandedIcon(),
                "Tree.collapsedIcon",  getIconWrapper().getTreeCollapsedIcon(),
                
                "JToolBar.isRollover", Boolean.TRUE,
                "ToolBar.border", toolBarBorder,
                "ToolBar.background", getTheme().getToolbarBackgroundColor(),
                "ToolBar.foreground", getTheme().getToolbarForegroundColor(),
                "ToolBar.dockingBackground", getTheme().getToolbarBackgroundColor(),
                "ToolBar.dockingForeground", getTheme().getToolbarForegroundColor(),
                "ToolBar.floatingBackground", getTheme().getToolbarBackgroundColor(),
                "ToolBar.floatingForeground", getTheme().getToolbarForegroundColor()
          };
        
       // putDefaults walks the pairs in order, so when a key appears twice the later value wins.
       // TabbedPane.selected ends as the theme's button background, and EditorPane.background ends
       // as Color(228, 231, 235). A null value removes its key instead, which is how Slider.border
       // drops Metal's slider border. The whole batch is written first and then one property
       // change is fired for the table.
       table.putDefaults(defaults);
        
        // Specjalne opcje dla Java 5
        if (OperatingSystemHelper.getJavaVersion() >= 1.5) {
        	// Spinner entries are added only when OperatingSystemHelper reports Java 1.5 or later;
        	// below that, the Spinner keys keep whatever Metal's defaults put there. They are
        	// written one at a time with put, not in a batch.
        	table.put("Spinner.font", getControlTextFont());
            table.put("Spinner.background", getTheme().getButtonBackgroundColor());
            table.put("Spinner.foreground", getTheme().getButtonForegroundColor());
            // This border comes from the wrapper like those fetched at the top of the method, but
            // it is not kept in a local.
            table.put("Spinner.border", getBorderWrapper().getSpinnerBorder());
            // UIDefaults.put with a null value deletes the key, so Spinner.arrowButtonInsets is
            // removed rather than set.
            table.put("Spinner.arrowButtonInsets", null);
            // The spinner arrow buttons get an empty border with zero insets.
            table.put("Spinner.arrowButtonBorder", BorderFactory.createEmptyBorder());
            // The spinner UI reads this flag to decide whether the editor inside the spinner keeps
            // a border of its own.
            table.put("Spinner.editorBorderPainted", Boolean.FALSE);
        }
        
    }
    
    /**
     * BasicLookAndFeel.getDefaults calls this first of the three init methods. UIManager.getUI
     * looks up a component's getUIClassID in this table to find the UI class name. Each ID listed
     * below is therefore served by a class from pl.pelritec.plaf.ui, and IDs not listed keep
     * Metal's class.
     */
    protected void initClassDefaults(UIDefaults table)
    {
    	// Metal's mappings are written first, so the putDefaults below replaces only the listed
    	// IDs.
    	super.initClassDefaults(table);
    	
        // The prefix is joined to each suffix, e.g. "ButtonUI" becomes
        // "pl.pelritec.plaf.ui.UButtonUI". "TitlePaneUI" maps to "pl.pelritec.plaf.ui.UTitlePane",
        // without the UI ending.
        final String metalPrefix = "pl.pelritec.plaf.ui.U";
        
        // 26 pairs of a UI class ID and a fully qualified class name. The names are only Strings
        // at this point. UIDefaults loads a class when a component first asks for its UI, so a
        // name with no matching class shows up then, not while this table is built.
        Object[] uiDefaults = { 
                "EditorPaneUI", metalPrefix + "EditorPaneUI",
                "ToolBarUI", metalPrefix + "ToolBarUI",
                "TextPaneUI", metalPrefix + "TextPaneUI",
                "SplitPaneUI", metalPrefix + "SplitPaneUI",
                "RadioButtonUI", metalPrefix + "RadioButtonUI",
                "FormattedTextFieldUI", metalPrefix + "FormattedTextFieldUI",
                "PasswordFieldUI", metalPrefix + "PasswordFieldUI",
                "LabelUI", metalPrefix + "LabelUI",
                "ToolTipUI", metalPrefix + "ToolTipUI",
                "TextAreaUI", metalPrefix + "TextAreaUI",
                "ComboBoxUI", metalPrefix + "ComboBoxUI",
                "CheckBoxUI", metalPrefix + "CheckBoxUI",
                "TextFieldUI", metalPrefix + "TextFieldUI",
                "PanelUI", metalPrefix + "PanelUI",
                "OptionPaneUI", metalPrefix + "OptionPaneUI",
                "ToggleButtonUI", metalPrefix + "ToggleButtonUI",
                "ScrollPaneUI", metalPrefix + "ScrollPaneUI",
                "ScrollBarUI", metalPrefix + "ScrollBarUI",
                "SliderUI", metalPrefix + "SliderUI",
                "ButtonUI", metalPrefix + "ButtonUI",
                "RootPaneUI", metalPrefix + "RootPaneUI",
                "TabbedPaneUI", metalPrefix + "TabbedPaneUI",
                "TableUI", metalPrefix + "TableUI",
                "TableHeaderUI", metalPrefix + "TableHeaderUI",
                "FileChooserUI", metalPrefix + "FileChooserUI",
                
                "TitlePaneUI", metalPrefix + "TitlePane"
              };
              
        
        
        // This entry goes into the table being filled here, so it is carried by this look and
        // feel's own defaults once installed.
        table.put("OptionPane.sameSizeButtons", true);
        // Same pair-wise putDefaults as in initComponentDefaults. None of these keys is
        // OptionPane.sameSizeButtons, so the order of the two writes has no effect.
        table.putDefaults(uiDefaults);
        
    }
    
    
	/**
	 * Motyw
	 */
	private static PelritecTheme myTheme = null;
	
	
    /**
     * Static, so it hides Metal's getCurrentTheme for callers that name this class. It returns the
     * PelritecTheme held here, or null before one is set.
     */
    public static MetalTheme getCurrentTheme()
    {
        // Metal's own code still calls MetalLookAndFeel.getCurrentTheme. The two agree only
        // because setTheme stores the same object in both places.
        return myTheme;
    }
    
    /**
     * Returns null until createDefaultTheme or setTheme(PelritecTheme) has stored a theme. The init
     * methods in this class call it without a null check. They therefore rely on Metal's
     * getDefaults calling createDefaultTheme before it builds the tables.
     */
    public static PelritecTheme getTheme()
    {
        return myTheme;
    }
    /**
     * Stores the theme in Metal and in the static field, then passes the theme's window decoration
     * flag to ComponentsHelper. A null argument returns at once, keeping the earlier theme and
     * decoration setting. Nothing here rebuilds the UIDefaults tables; the init methods read a new
     * theme only when defaults are built again.
     */
    public static void setTheme(PelritecTheme theme)
    {
    	if (theme == null)
    		return;
    	
        // Metal is told first, so its static helpers such as getDesktopColor, getWhite and
        // getFocusColor read the same theme the init methods get from getTheme.
        MetalLookAndFeel.setCurrentTheme(theme);
        myTheme = theme;  
        // getTheme now returns the argument, so this reads the new theme's flag. decorateWindows
        // receives Boolean.TRUE when the flag is on and Boolean.FALSE otherwise, and it is called
        // whether or not the setting changed.
        if (getTheme().isWindowDecorationOn())
        {
			ComponentsHelper.decorateWindows(Boolean.TRUE);
        }
        else
        {
			ComponentsHelper.decorateWindows(Boolean.FALSE);        	
        }
    }
    
    public static void setTheme(String name)
    {
    }
}
