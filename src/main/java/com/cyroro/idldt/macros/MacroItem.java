/*
 * Holds one macro entry as seven strings plus a toolbar flag, with getters and setters over them.
 * The action that runs a macro reads its label, command and toolbar flag from here. The command is
 * trimmed both when stored and when read. Equality and hashing cover all eight fields, so two
 * entries with the same content are interchangeable as keys.
 */
package com.cyroro.idldt.macros;

import org.eclipse.jface.bindings.keys.KeySequence;

/**
 * Represents an IDL macro entry.
 *
 */
public class MacroItem implements Cloneable {
	private String _name;
	private String _label;
	private String _tooltip;
	private String _icon;
	private String _accelerator;
	private String _command;
	private String _description;
	private boolean _inToolbar;

	/**
	 * Every field but the name starts as an empty string and the toolbar flag starts true, so the
	 * getters return "" rather than null until a setter stores null.
	 */
	public MacroItem(String nameIn) {
		_name = nameIn;
		_label = "";
		_tooltip = "";
		_icon = "";
		_accelerator = "";
		_command = "";
		_description = "";
		_inToolbar = true;
	}

	/**
	 * Maps both null and empty to null, so callers need only a null test; getIcon returns the
	 * stored value unchanged.
	 */
	public String getIconFile() {
		if (_icon == null || _icon.length() == 0) return null;

		return _icon;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getLabel() {
		return _label;
	}

	/**
	 * Joins the accelerator after a tab, for example label "Run" with accelerator "Ctrl+R" gives
	 * "Run\tCtrl+R"; with no accelerator the label is returned alone.
	 */
	public String getActionLabel() {
		String s = _label;
		
		if (_accelerator != null && _accelerator.length() > 0)
			s += "\t" + _accelerator;
		
		return s;
	}

	public void setLabel(String label) {
		this._label = label;
	}

	public String getTooltip() {
		return _tooltip;
	}

	public void setTooltip(String tooltip) {
		this._tooltip = tooltip;
	}

	public String getIcon() {
		return _icon;
	}

	public void setIcon(String icon) {
		this._icon = icon;
	}

	public String getAccelerator() {
		return _accelerator;
	}

	public void setAccelerator(String accelerator) {
		this._accelerator = accelerator;
	}

	/**
	 * Keeps only the sequence's string form, so later reads see plain text.
	 */
	public void setAccelerator(KeySequence sequence) {
		this._accelerator = sequence.toString();
	}

	public String getCommand() {
		// Remove surrounding whitespace
		return _command.trim();
	}

	/**
	 * A null command throws NullPointerException here, because trim is called on it.
	 */
	public void setCommand(String command) {
		// Remove surrounding whitespace
		this._command = command.trim();
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public boolean isInToolbar() {
		return _inToolbar;
	}

	public void setInToolbar(boolean inToolbar) {
		this._inToolbar = inToolbar;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same eight fields that equals compares, with null strings adding 0 and the
		// flag adding 1231 or 1237. Items that are equal therefore always get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((_accelerator == null) ? 0 : _accelerator.hashCode());
		result = prime * result + ((_command == null) ? 0 : _command.hashCode());
		result = prime * result
		+ ((_description == null) ? 0 : _description.hashCode());
		result = prime * result + ((_icon == null) ? 0 : _icon.hashCode());
		result = prime * result + (_inToolbar ? 1231 : 1237);
		result = prime * result + ((_label == null) ? 0 : _label.hashCode());
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		result = prime * result + ((_tooltip == null) ? 0 : _tooltip.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		
		if (obj == null) return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// MacroItem, and a null field matches only null.
		if (getClass() != obj.getClass()) return false;
		
		MacroItem other = (MacroItem) obj;
		if (_accelerator == null) {
			if (other._accelerator != null) return false;
		} else
			if (!_accelerator.equals(other._accelerator)) return false;
		if (_command == null) {
			if (other._command != null) return false;
		} else
			if (!_command.equals(other._command)) return false;
		if (_description == null) {
			if (other._description != null) return false;
		} else
			if (!_description.equals(other._description)) return false;
		if (_icon == null) {
			if (other._icon != null) return false;
		} else
			if (!_icon.equals(other._icon)) return false;
		if (_inToolbar != other._inToolbar) return false;
		if (_label == null) {
			if (other._label != null) return false;
		} else
			if (!_label.equals(other._label)) return false;
		if (_name == null) {
			if (other._name != null) return false;
		} else
			if (!_name.equals(other._name)) return false;
		if (_tooltip == null) {
			if (other._tooltip != null) return false;
		} else
			if (!_tooltip.equals(other._tooltip)) return false;
		
		return true;
	}

}
