package com.quatelin.utils;

import java.util.Vector;

//class for keeping track of a frequent dataset filled with some type
//of value
public class SimpleTable<T>  {

	private Vector<Vector<T>> data = new Vector<Vector<T>>();
	
	//adds a row to the end of the table
	public void addRow(Vector<T> row) {
		data.add(row);
	}
	
	//inserts a row in the table at a specified index
	public void insertRow(int index, Vector<T> row) {
		data.insertElementAt(row, index);
	}
	
	//removes a row from a table
	public void removeRow(int index) {
		data.remove(index);
	}
	
	//moves a column in the table from one position to another
	public void moveColumn(int from,int to) {
		// Each row is treated as a column list here; every row must have at least from+1 cells,
		// e.g. moving 0 to 2 in [a,b,c] gives [b,c,a].
		for ( Vector<T> column : data ) {
			T t = column.remove(from);
			column.insertElementAt(t, to);
		}
	}
	
	//sets the value of an object in the table at a particular row & column
	public void addItemToCell(int row, int column,T e) throws Exception {
		
		// Only the upper bound is checked; a negative index reaches Vector and throws
		// ArrayIndexOutOfBoundsException.
		if ( row > data.size()-1 ) {
			throw new Exception("Row index out of bounds " + row);
		}
		
		if ( column > data.get(row).size() -1) {
			throw new Exception("Column index out of bounds " + column);
		}
				
		data.get(row).set(column, e);
	}
	
	//gets the object held at a row and column from a table
	public T getItemFromCell(int row, int column) throws Exception {
		
		if ( row > data.size()-1 ) {
			throw new Exception("Row index out of bounds " + row);
		}
		
		if ( column > data.get(row).size() -1) {
			throw new Exception("Column index out of bounds " + column);
		}
				
		return data.get(row).get(column);
	}
	
}
