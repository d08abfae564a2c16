/*
 * Singleton that exports a PluginStubPdu and registers it by name in an RMI registry it creates on
 * its own port; release later unbinds and unexports it. bind overwrites the default name and port,
 * so release works on the values last passed to bind.
 */
package elbelor.abus3d;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubSvr {
	protected Logger log = LoggerFactory.getLogger(getClass());

	// singleton
	private static final PluginStubSvr instance = new PluginStubSvr();
	public static PluginStubSvr getInstance() { return instance; }

	private PluginStubPdu	istub	= null;
	
	private String			stubnm	= "MVWPLUGIN5";
	private int				rmiport	= 32315;
	public String	getStubName() { return stubnm; }
	public int		getRmiPort()  { return rmiport; }
	
	private PluginStubSvr() {}
	
	public boolean bind( String stubnm, int rmiport ) {
		boolean bSuccess	= false;
		this.stubnm	 = stubnm;
		this.rmiport = rmiport;
		try {
			istub	= new PluginStubPdu();
			// ポートが未使用の場合のみレジストリを作成して登録する
			if ( PortOccupancy.isPortOpen( this.rmiport ) == false ) {
				LocateRegistry.createRegistry( this.rmiport );
				String bindstr = "rmi://localhost:"
						+ Integer.toString( this.rmiport )
				+"/"+ this.stubnm;
				log.trace( "PluginStubSvr.bind() bindstr = "+ bindstr );
				Naming.rebind( bindstr, istub );
				bSuccess = true;
			}
			log.trace("stub svr bind succeed");
			
		}
		catch (RemoteException | MalformedURLException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}

	/**
	 * Returns early when nothing was exported or when an earlier release has set the port to -1.
	 * If unbinding fails, the error is logged and the stub is still force-unexported.
	 */
	public void release() {
		if (istub == null
		||  this.rmiport <= -1)
			return;

		try {
			log.trace("ABUS : PluginStubSvr.release()..." +"[" +this.rmiport +"]"+this.stubnm+ " end\n" );
			Registry reg = LocateRegistry.getRegistry(this.rmiport);
			if (reg != null)
				reg.unbind(this.stubnm);
		} catch (RemoteException | NotBoundException e1) {
			log.trace("release : " + e1.getMessage() );
			e1.printStackTrace();
		}
		try {
			UnicastRemoteObject.unexportObject(istub, true);
			istub = null;
			this.rmiport = -1;
		} catch (NoSuchObjectException e) {
			log.trace("unexport object : " + e.getMessage() );
			e.printStackTrace();
		}
	}
}
