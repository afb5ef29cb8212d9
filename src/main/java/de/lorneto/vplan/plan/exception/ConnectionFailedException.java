/*
 * Checked exception that only hands a message and a possibly null cause to Exception.
 */
package de.lorneto.vplan.plan.exception;

public class ConnectionFailedException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public ConnectionFailedException(String message, Exception causedBy){
		super(message,causedBy);
	}

}
