package de.lorneto.vplan.plan.io;

/**
 * This exception is a runtime exception but MUST be caught!
 * It is thrown if the IO produces errors during (de)serialization.
 *
 */
public class SerializationException extends RuntimeException{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked, so the compiler does not force callers of IO to catch it.
	 */
	public SerializationException(String message, Exception causedBy){
		super(message,causedBy);
	}

}
