/*
 * Unchecked exception the services throw to stop a provisioning request.
 */
package io.jaldavex.agent.exception;

public class JaldaVexException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JaldaVexException(String msg) {	
		super(msg);
	}

}
