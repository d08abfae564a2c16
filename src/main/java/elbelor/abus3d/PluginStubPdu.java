/*
 * Remote object with no methods of its own. Constructing it exports it through
 * UnicastRemoteObject, which is why the constructor throws RemoteException.
 */
package elbelor.abus3d;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubPdu extends UnicastRemoteObject
		{
	protected Logger log	= LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = 1L;
	protected PluginStubPdu() throws RemoteException {}
	
}
