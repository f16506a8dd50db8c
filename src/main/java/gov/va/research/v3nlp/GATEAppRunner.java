/*
 * Two-step contract for running a GATE application: initialize prepares it, then execute runs it.
 */
package gov.va.research.v3nlp;

import gate.util.GateException;

import mellalix.util.InitializationException;

import java.io.IOException;

public interface GATEAppRunner {
	
	public void initialize() throws InitializationException;
	public void execute() throws GateException, InitializationException, IOException;

}
