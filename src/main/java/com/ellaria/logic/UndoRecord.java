/*
 * Serializable pair of a cell index and a state value, recorded for undo.
 */
package com.ellaria.logic;

import java.io.Serializable;

public class UndoRecord implements Serializable {
	private static final long serialVersionUID = -293162641780486298L;
	int cell;
	int state;
	
	public UndoRecord(int cell, int state) {
		this.cell = cell;
		this.state = state;
	}
}
