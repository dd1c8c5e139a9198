/*
 * A combo box whose drop-down shows the real items followed by three action entries: add a new
 * item, edit the current one and remove the current one. Their labels come from a resource bundle.
 * setModel wraps any mutable model in ComboBoxModelWithActions, which serves the actions at
 * indexes past the real items. Before each change, setSelectedItem records the previous selection.
 * When an action entry is picked, actionPerformed puts that previous item back, opens the matching
 * dialog from createObject, editObject or removeObject, and then changes the wrapped model. Each
 * constructor calls createActions before setModel, because setModel copies the action fields into
 * the wrapper.
 */
package pl.pelritec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rozszerzona lista wyboru.
 * 
 *
 */
@SuppressWarnings("unchecked")
public class UniComboBox extends JComboBox implements ActionListener {

	/**
	 * Longest part of an item's text shown in the remove confirmation: a 150-character toString is
	 * cut to its first 100 characters plus "...".
	 */
	public final int MAXIMUM_OBJECT_NAME_LENGTH = 100;

	/**
	 * Rozszerzony dataModel właściwy dla tej klasy.
	 * 
	 *
	 */
	class ComboBoxModelWithActions implements MutableComboBoxModel {
		/**
		 * Holds the real items; every mutation and listener registration is passed to it, so
		 * listeners only hear about changes to real items.
		 */
		protected MutableComboBoxModel model = null;
		/**
		 * Starts empty, so until setActions runs the wrapper behaves exactly like the wrapped
		 * model.
		 */
		private ComboBoxAction[] actions = new ComboBoxAction[0];

		@SuppressWarnings("rawtypes")
		public ComboBoxModelWithActions(MutableComboBoxModel model) {
			this.model = model;
		}

		@Override
		public Object getSelectedItem() {
			return model.getSelectedItem();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void setSelectedItem(Object anItem) {
			model.setSelectedItem(anItem);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			model.addListDataListener(l);
		}

		@Override
		public Object getElementAt(int index) {
			// An index at or past the real size selects an action: with 4 real items, index 4
			// gives actions[0] and index 5 gives actions[1]; an index past the last action throws
			// ArrayIndexOutOfBoundsException.
			if (index >= model.getSize()) {
				int actionIndex = index - model.getSize();
				ComboBoxAction action = actions[actionIndex];
				return action;
			}

			return model.getElementAt(index);
		}

		@Override
		public int getSize() {
			// The list sees real items plus actions, e.g. 4 items and 3 actions report a size of
			// 7.
			return (model.getSize() + actions.length);
		}
		
		/**
		 * Real items only; getRealItemCount relies on this.
		 */
		public int getRealSize(){
			return model.getSize();
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			model.removeListDataListener(l);
		}
		
		/**
		 * Keeps the given array reference as is; setModel passes a new three-element array each
		 * time.
		 */
		public void setActions(ComboBoxAction[] actions) {
			this.actions = actions;
		}

		@Override
		public void addElement(Object obj) {
			model.addElement(obj);
		}

		@Override
		public void insertElementAt(Object obj, int index) {
			// The index refers to the real items, which share indexes 0 to getRealSize() with the
			// combined list because the actions come after them.
			model.insertElementAt(obj, index);
		}

		@Override
		public void removeElement(Object obj) {
			model.removeElement(obj);
		}

		@Override
		public void removeElementAt(int index) {
			model.removeElementAt(index);
		}
	}
	
	/**
	 * Akcja z listy wyboru.
	 * 
	 *
	 */
	public class ComboBoxAction {
		
		/**
		 * Label shown in the drop-down through toString.
		 */
		private String name;
		
		public ComboBoxAction(String name){
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public String toString(){
			return this.name;
		}

		private UniComboBox getOuterType() {
			return UniComboBox.this;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the owning combo together with the name, matching equals, so actions with the
			// same label in two different combos are not equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ComboBoxAction other = (ComboBoxAction) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
		
	}

    private static final Logger log = LogManager.getLogger(UniComboBox.class);
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    /**
     * Selection as it was before the latest setSelectedItem; null and -1 when nothing was
     * selected.
     */
    protected Object oldSelection = null;
    protected int oldSelectionIndex = -1;
    
    /**
     * Created by createActions; actionPerformed recognises them with equals.
     */
    protected ComboBoxAction addAction = null;
    protected ComboBoxAction editAction = null;
    protected ComboBoxAction removeAction = null;

    public UniComboBox() {
    	createActions();
        setModel(new DefaultComboBoxModel());
        init();
    }
    
    /**
     * Tworzenie akcji.
     */
    public void createActions(){
		// A missing bundle key throws MissingResourceException here, during construction.
		addAction = new ComboBoxAction(bundle.getString("UniComboBox.addNewElement"));
		editAction = new ComboBoxAction(bundle.getString("UniComboBox.editCurrent"));
		removeAction = new ComboBoxAction(bundle.getString("UniComboBox.removeCurrent"));
    }


    /**
     * The model must implement MutableComboBoxModel, or setModel throws RuntimeException.
     */
    public UniComboBox(ComboBoxModel model) {
    	createActions();
        setModel(model);
        init();
    }


    public UniComboBox(Object[] items) {
    	createActions();
        setModel(new DefaultComboBoxModel(items));
        init();
    }


    public UniComboBox(Vector<?> items) {
    	createActions();
        setModel(new DefaultComboBoxModel(items));
        init();
    }

    /**
     * Ustawianie wlasnosci.
     */
    private void init() {
        installAncestorListener();
        setOpaque(true);
        updateUI();
        // Goes through the overridden addActionListener, which appends this combo to the listener
        // list.
        addActionListener(this);
    }

    /**
     * Ustawianie modelu.
     * @param newModel nowy model
     */
    @Override
    public void setModel(ComboBoxModel newModel) {
        if (!(newModel instanceof MutableComboBoxModel)) {
            throw new RuntimeException("Cannot use this method with a non-Mutable data model.");
        }
        
        ComboBoxModelWithActions dataModelExt =
            new ComboBoxModelWithActions((MutableComboBoxModel) newModel);
        
        // The order fixes where the actions sit: add at getRealSize(), edit one index after it,
        // remove two after it.
        ComboBoxAction[] actions = new ComboBoxAction[] { addAction, editAction, removeAction };
        
        dataModelExt.setActions(actions);

        super.setModel(dataModelExt);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Runs on every selection change, including the ones actionPerformed makes itself, so
        // oldSelection can be overwritten during an action.
        oldSelection = getSelectedItem();
        oldSelectionIndex = getSelectedIndex();
        
        super.setSelectedItem(anObject);
    }

    /**
     * W zależności od rodzaju zdarzenia dodaje nowy obiekt, edytuje go, usuwa.
     */
    @SuppressWarnings("rawtypes")
	@Override
	public void actionPerformed(ActionEvent e) {
        JComboBox source = (JComboBox) e.getSource();
        
        Object selectedItem = source.getSelectedItem();
        
        // Picking a real item ends here, as does any action event fired while actionPerformed puts
        // the previous item back.
        if (!(selectedItem instanceof ComboBoxAction)){ // jeśli nie wybrano akcji to nic nie rób
        	return;
        }
        
        ComboBoxAction action = (ComboBoxAction) selectedItem;
        // On an empty selection, edit falls back to add and remove only clears the selection.
        if(oldSelection == null && action.equals(editAction)){ // jesli to komponent pusty to zostaw mozliwosc dodania nowego obiektu
        	action = addAction;
        }
        if(oldSelection == null && action.equals(removeAction)){ // jesli to komponent pusty to nie ma czego usuwac
        	setSelectedItem(null);
        	return;
        }

        if (action.equals(addAction)) {
        	// Puts the previously selected item back before the dialog opens, so a cancelled
        	// dialog (null result) leaves the old selection.
        	setSelectedItem(oldSelection);
            updateUI();
            Object newObject = createObject();
            if (newObject != null) {
                log.debug("Dodawanie elementu {}",newObject);
                ((MutableComboBoxModel) dataModel).insertElementAt(newObject, 0);
                setSelectedItem(newObject);
            }
        } else if (action.equals(editAction)) {
            // Copied first because the setSelectedItem call below sets oldSelection and
            // oldSelectionIndex to the selected action entry.
            Object oldValue = oldSelection;
            int oldIndex = oldSelectionIndex;
            setSelectedItem(oldSelection);
            updateUI();
            Object newValue = editObject(oldValue);
            if (newValue != null) {
                log.debug("Zmiana wartości elementu z {} na {}",oldValue,newValue);
                // Removing and re-inserting at the saved index keeps the position: editing b in
                // [a, b, c] gives [a, b', c].
                removeItem(oldValue);
                insertItemAt(newValue, oldIndex);
                setSelectedItem(newValue);
            }
        } else if (action.equals(removeAction)) {
            Object oldValue = oldSelection;
            setSelectedItem(oldSelection);
            updateUI();
            if (oldValue == null){
            	return;
            }
            int option = removeObject(oldValue);
            // YES_OPTION and OK_OPTION share the value 0, so Yes in the yes/no dialog removes the
            // item.
            if (option == JOptionPane.OK_OPTION) {
                log.debug("Usuwanie elementu {}",oldValue);
                removeItem(oldValue);
                setSelectedItem(null);
            }
        }
    }

	/**
	 * usuwanie obiektu
	 * @param removedObject obiekt do usuniecia
	 * @return wybrana opcja
	 */
	protected int removeObject(Object removedObject) {
		String objectDescription = removedObject.toString();
		if(objectDescription.length() > MAXIMUM_OBJECT_NAME_LENGTH){
			objectDescription = objectDescription.substring(0, MAXIMUM_OBJECT_NAME_LENGTH) + "...";
		}
		
		// The description fills the bundle message through String.format.
		int option = JOptionPane.showConfirmDialog(null,
		        String.format(bundle.getString("UniComboBox.removeMessage"),objectDescription),
		        bundle.getString("UniComboBox.removeTitle"),
		        JOptionPane.YES_NO_OPTION
		);
		return option;
	}

	/**
	 * edytowanie obiektu
	 * @param oldValue stary obiekt
	 * @return nowy obiekt
	 */
	protected Object editObject(Object oldValue) {
		// Shows a text field preset to the old value; Cancel returns null, which actionPerformed
		// treats as no change.
		Object newValue = JOptionPane.showInputDialog(null,
		        bundle.getString("UniComboBox.editInputMessage"),
		        bundle.getString("UniComboBox.editTitle"),
		        JOptionPane.QUESTION_MESSAGE,
		        null, null, oldValue
		);
		return newValue;
	}

	/**
	 * tworzanie faktycznego obiektu
	 * @return obiekt
	 */
	protected Object createObject() {
		// Returns the typed text, or null on Cancel, in which case actionPerformed inserts
		// nothing; it is protected, so a subclass may return other objects.
		Object newObject = JOptionPane.showInputDialog(null,
		        bundle.getString("UniComboBox.newInputMessage"),
		        bundle.getString("UniComboBox.newTitle"),
		        JOptionPane.QUESTION_MESSAGE
		);
		return newObject;
	}

	/**
	 * Liczba obiektów w komponencie (bez akcji).
	 * @return liczba obiektów
	 */
	public int getRealItemCount(){
		// The cast holds because setModel always installs the wrapper.
		return ((ComboBoxModelWithActions) dataModel).getRealSize();
	}


	/**
	 * obsluga restrykcji
	 */
	@Override
	public void setInputVerifier(final InputVerifier inputVerifier) {
		if(inputVerifier == null){
			super.setInputVerifier(null);
		}else{
			// Lets focus leave while an action entry is selected; otherwise the given verifier
			// decides.
			super.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					UniComboBox combo = (UniComboBox) input;
					if(combo.getSelectedItem() instanceof ComboBoxAction){
						return true;
					}
					return inputVerifier.verify(input);
				}
			});
		}

	}

	@Override
	public void addActionListener(ActionListener l) {
		// Moves this combo's own listener to the end of the listener list after each other
		// listener is added.
		if(l != this){
			// kolejnosc aby nasz nie byl pierwszy
			removeActionListener(this);
			listenerList.add(ActionListener.class, l);
			listenerList.add(ActionListener.class, this);
		}else {
			listenerList.add(ActionListener.class, this);
		}
	}
	
}
