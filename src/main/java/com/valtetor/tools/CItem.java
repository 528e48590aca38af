package com.valtetor.tools;

/**
 * A spinner entry: an id kept behind the text that the list shows.
 */
public class CItem {
	private String ID;
	private String Value;

	public CItem(String _ID, String _Value) {
		ID = _ID;
		Value = _Value;
	}

	public String GetID() {
		return ID;
	}

	@Override
	public String toString() {
		// The spinner shows toString, so this gives the text, not the id.
		return Value;
	}
}
